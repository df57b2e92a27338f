package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.selrefen.ereader.epub.entity.ManifestItem;
import com.selrefen.ereader.epub.entity.NavPoint;

import java.util.ArrayList;

/**
 * Placeholder for the list of bookmarks, which the issue "Highlights, notes and bookmarks" writes.
 */
public class BookmarkAdapter extends ArrayAdapter<Bookmark> {

	public BookmarkAdapter(Context context, ArrayList<Bookmark> bookmarks, ArrayList<NavPoint> navPoints,
			ArrayList<ManifestItem> spine) {
		super(context, 0, bookmarks);
		throw new UnsupportedOperationException("Highlights, notes and bookmarks");
	}

	public void setRecalculating(boolean recalculating) {
		throw new UnsupportedOperationException("Highlights, notes and bookmarks");
	}
}
