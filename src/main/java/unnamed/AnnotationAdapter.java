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
 * The list of highlights or of notes: the selected text (a note shows its note text, and the
 * blank marker shows empty), then the entry's page, or a placeholder while pages are counted.
 */
public class AnnotationAdapter extends ArrayAdapter<Annotation> {
	private final boolean isNoteList;
	private boolean recalculating;

	public AnnotationAdapter(Context context, ArrayList<Annotation> annotations, boolean isNoteList) {
		super(context, 0, annotations);
		this.isNoteList = isNoteList;
	}

	public void setRecalculating(boolean recalculating) {
		this.recalculating = recalculating;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Annotation a = getItem(position);
		String title = a.getSelectedWord();
		String detail = pageText(getContext(), recalculating, a.getPageNumber(), a.getProgressText(), a.getPercentInChapter());
		if (isNoteList) {
			title = "BLANK_Commands_CXF".equals(a.getNote()) ? "" : a.getNote();
			// For notes the selected text moves into the detail, on the line above the page.
			detail = a.getSelectedWord() + "\n" + detail;
		}
		return row(getContext(), convertView, parent, title, detail);
	}

	/** "Page N  P%" once pages are counted, the percent within the chapter otherwise. */
	static String pageText(Context context, boolean recalculating, int page, String progress, double percentInChapter) {
		// The placeholder wins even over a page already counted.
		if (recalculating) {
			return context.getString(R.string.counting_pages);
		}
		// Pages count from 1, so 0 or less means the page is not known.
		if (page > 0) {
			return context.getString(R.string.search_result_page, page) + (progress == null ? "" : "  " + progress);
		}
		// Truncates, so 0.456 shows as 45%.
		return (int) (percentInChapter * 100) + "%";
	}

	static View row(Context context, View convertView, ViewGroup parent, String title, String detail) {
		// A recycled row must be a simple_list_item_2 row, which holds text1 and text2.
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		((TextView) view.findViewById(android.R.id.text1)).setText(title);
		((TextView) view.findViewById(android.R.id.text2)).setText(detail);
		return view;
	}
}
