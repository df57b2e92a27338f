package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selrefen.ereader.epub.entity.NavPoint;
import com.selrefen.ereader.view.EpubWebView;

import java.util.ArrayList;

/**
 * The rows of the table-of-contents dialog: one per NavPoint, its label in the row's text view,
 * the chapter open in the reader in bold, and a last row that opens rate and share.
 */
public class TableOfContentsAdapter extends ArrayAdapter<NavPoint> {
	private final int resource;
	private final int textViewResourceId;
	private final ArrayList<NavPoint> navPoints;
	private final EpubWebView epubWebView;

	public TableOfContentsAdapter(Context context, int resource, int textViewResourceId,
			ArrayList<NavPoint> navPoints, EpubWebView epubWebView) {
		super(context, resource, textViewResourceId, navPoints);
		this.resource = resource;
		this.textViewResourceId = textViewResourceId;
		this.navPoints = navPoints;
		this.epubWebView = epubWebView;
	}

	/** The chapters plus the rate-and-share row. */
	@Override
	public int getCount() {
		// The extra row comes after the last chapter. getItem must not be asked for it, since
		// navPoints has no entry there.
		return navPoints.size() + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(resource, parent, false);
		TextView title = (TextView) row.findViewById(textViewResourceId);
		boolean current = false;
		// Positions past the chapters are the rate-and-share row, which is never bold.
		if (position < navPoints.size()) {
			NavPoint navPoint = navPoints.get(position);
			title.setText(navPoint.getLabel());
			// Compared as paths via Book.uriToPath, so URIs naming the same chapter file match. A
			// null current URI means no row is bold.
			current = epubWebView.getmCurrentResourceUri() != null
					&& Book.uriToPath(navPoint.getContentUri()).equals(Book.uriToPath(epubWebView.getmCurrentResourceUri()));
		} else {
			title.setText("Rate & Share");
		}
		// Set on every row, so a recycled row never keeps another row's bold.
		title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		return row;
	}
}
