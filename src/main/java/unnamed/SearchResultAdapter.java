package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selrefen.ereader.R;

import java.util.ArrayList;

/**
 * The rows of the search results dialog: the page of each match in the whole book and the text
 * around it, in the order the list is given (the activity sorts it as SearchResult compares).
 */
public class SearchResultAdapter extends ArrayAdapter<SearchResult> {

	public SearchResultAdapter(Context context, ArrayList<SearchResult> results) {
		// The layout passed to super only serves the default getView; this class inflates the same
		// layout itself.
		super(context, android.R.layout.simple_list_item_2, results);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// Rows are recycled, so both text views are set on every call to leave no stale text.
			row = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		// The page is passed as the format argument of search_result_page.
		SearchResult result = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(getContext().getString(R.string.search_result_page, result.getPageIndex()));
		((TextView) row.findViewById(android.R.id.text2)).setText(result.getTextAround());
		return row;
	}
}
