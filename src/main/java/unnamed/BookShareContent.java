package unnamed;

/**
 * What a share post from the rate and share page carries: the book title, the book's web page, the
 * author's name and the cover image path.
 */
public class BookShareContent {
	public final String title;
	public final String url;
	public final String authorName;
	public final String coverImagePath;

	/**
	 * Values are kept as given, nulls included; the fields are final, so the content never changes
	 * once built.
	 */
	public BookShareContent(String title, String url, String authorName, String coverImagePath) {
		this.title = title;
		this.url = url;
		this.authorName = authorName;
		this.coverImagePath = coverImagePath;
	}
}
