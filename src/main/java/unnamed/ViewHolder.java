package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Placeholder for the views of one library grid cell, which the issue "Library screen" writes.
 */
public class ViewHolder {

	public ViewHolder(View view) {
		throw new UnsupportedOperationException("Library screen");
	}

	public ImageView getImageView() {
		throw new UnsupportedOperationException("Library screen");
	}

	public ImageView getCoverView() {
		throw new UnsupportedOperationException("Library screen");
	}

	public ImageView getFirstOpenIcon() {
		throw new UnsupportedOperationException("Library screen");
	}

	public LinearLayout getProgressLayout() {
		throw new UnsupportedOperationException("Library screen");
	}

	public TextView getPercentText() {
		throw new UnsupportedOperationException("Library screen");
	}

	public ProgressBar getProgressBar() {
		throw new UnsupportedOperationException("Library screen");
	}

	public ImageView getActionButton() {
		throw new UnsupportedOperationException("Library screen");
	}
}
