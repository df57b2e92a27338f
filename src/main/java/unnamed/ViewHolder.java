/*
 * Wraps one inflated grid cell and looks each child up by id on every getter call, so nothing is
 * cached and a getter returns null when the cell's layout lacks that id.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrefen.ereader.R;

/**
 * The views of one library grid cell (layout book_grid_item).
 */
public class ViewHolder {

	/**
	 * The cell's root view; every lookup searches under it.
	 */
	private final View cell;

	public ViewHolder(View view) {
		this.cell = view;
	}

	/** The cover. */
	public ImageView getCoverImage() {
		return (ImageView) cell.findViewById(R.id.cover_image);
	}

	/** The download status icon over the cover. */
	public ImageView getStatusIcon() {
		return (ImageView) cell.findViewById(R.id.status_icon);
	}

	/**
	 * Each call repeats findViewById, so callers that use a view often may keep the result.
	 */
	public ImageView getFirstOpenIcon() {
		return (ImageView) cell.findViewById(R.id.first_open_icon);
	}

	public LinearLayout getProgressLayout() {
		return (LinearLayout) cell.findViewById(R.id.progress_layout);
	}

	public TextView getPercentText() {
		return (TextView) cell.findViewById(R.id.percent_text);
	}

	public ProgressBar getProgressBar() {
		return (ProgressBar) cell.findViewById(R.id.download_progress);
	}

	public ImageView getActionButton() {
		return (ImageView) cell.findViewById(R.id.action_button);
	}
}
