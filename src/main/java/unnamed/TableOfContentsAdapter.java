package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.selrefen.ereader.epub.entity.NavPoint;
import com.selrefen.ereader.view.EpubWebView;

import java.util.ArrayList;

/**
 * Placeholder for the table-of-contents list, which the issue "Reading a book" writes.
 */
public class TableOfContentsAdapter extends ArrayAdapter<NavPoint> {

	public TableOfContentsAdapter(Context context, int resource, int textViewResourceId,
			ArrayList<NavPoint> navPoints, EpubWebView epubWebView) {
		super(context, resource, textViewResourceId, navPoints);
		throw new UnsupportedOperationException("Reading a book");
	}
}
