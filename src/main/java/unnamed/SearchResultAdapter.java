package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Placeholder for the list of search results, which the issue "Search in a book" writes.
 */
public class SearchResultAdapter extends ArrayAdapter<SearchResult> {

	public SearchResultAdapter(Context context, ArrayList<SearchResult> results) {
		super(context, 0, results);
		throw new UnsupportedOperationException("Search in a book");
	}
}
