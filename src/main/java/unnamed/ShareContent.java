package unnamed;

/**
 * What a share post from the reading page carries: the book title, the book's web page, the
 * selected text and the cover image.
 */
public class ShareContent {
	/**
	 * Final fields: a share, once built, cannot change on its way to the post.
	 */
	public final String title;
	public final String url;
	public final String text;
	public final String imageUrl;

	public ShareContent(String title, String url, String text, String imageUrl) {
		this.title = title;
		this.url = url;
		this.text = text;
		this.imageUrl = imageUrl;
	}
}
