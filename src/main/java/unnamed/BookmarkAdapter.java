package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selrefen.ereader.epub.entity.ManifestItem;
import com.selrefen.ereader.epub.entity.NavPoint;

import java.util.ArrayList;

/**
 * The list of bookmarks: the title of the bookmark's chapter from the table of contents, then its
 * page, or a placeholder while pages are counted.
 */
public class BookmarkAdapter extends ArrayAdapter<Bookmark> {
	private final ArrayList<NavPoint> navPoints;
	private final ArrayList<ManifestItem> spine;
	private boolean recalculating;

	public BookmarkAdapter(Context context, ArrayList<Bookmark> bookmarks, ArrayList<NavPoint> navPoints,
			ArrayList<ManifestItem> spine) {
		// Resource id 0 is never inflated, because getView builds every row through
		// AnnotationAdapter.row.
		super(context, 0, bookmarks);
		this.navPoints = navPoints;
		this.spine = spine;
	}

	/**
	 * This does not call notifyDataSetChanged, so rows change only when the list next redraws.
	 */
	public void setRecalculating(boolean recalculating) {
		this.recalculating = recalculating;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Bookmark b = getItem(position);
		return AnnotationAdapter.row(getContext(), convertView, parent, chapterTitle(b.getChapterIndex()),
				AnnotationAdapter.pageText(getContext(), recalculating, b.getPageNumber(), b.getProgressText(),
						b.getPercentInChapter()));
	}

	/** The label of the contents entry that opens the chapter's spine item. */
	private String chapterTitle(int chapterIndex) {
		// With no spine or contents, or an index outside the spine, the title falls back to the
		// number.
		if (spine != null && navPoints != null && chapterIndex >= 0 && chapterIndex < spine.size()) {
			String href = spine.get(chapterIndex).getHref();
			for (NavPoint p : navPoints) {
				// Entries without a content URI are skipped, and the first match wins.
				if (p.getContentUri() != null && href.equals(Book.uriToPath(p.getContentUri()))) {
					return p.getLabel();
				}
			}
		}
		// One-based: chapter index 0 shows "1".
		return "" + (chapterIndex + 1);
	}
}
