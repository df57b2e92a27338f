package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrefen.ereader.util.SlideView;

/**
 * Placeholder for the views of one library list row, which the issue "Library screen" writes.
 */
public class BookViewHolder {

	public BookViewHolder(SlideView slideView) {
		throw new UnsupportedOperationException("Library screen");
	}

	public View getRootView() {
		throw new UnsupportedOperationException("Library screen");
	}

	public ImageView getCoverImage() {
		throw new UnsupportedOperationException("Library screen");
	}

	public TextView getTitleText() {
		throw new UnsupportedOperationException("Library screen");
	}

	public TextView getAuthorText() {
		throw new UnsupportedOperationException("Library screen");
	}

	public ImageView getStatusIcon() {
		throw new UnsupportedOperationException("Library screen");
	}

	public ImageView getNewBadge() {
		throw new UnsupportedOperationException("Library screen");
	}

	public LinearLayout getProgressLayout() {
		throw new UnsupportedOperationException("Library screen");
	}

	public TextView getPercentText() {
		throw new UnsupportedOperationException("Library screen");
	}

	public ProgressBar getDownloadProgress() {
		throw new UnsupportedOperationException("Library screen");
	}

	public TextView getActionText() {
		throw new UnsupportedOperationException("Library screen");
	}

	public ViewGroup getActionLayout() {
		throw new UnsupportedOperationException("Library screen");
	}

	public TextView getFavouriteText() {
		throw new UnsupportedOperationException("Library screen");
	}
}
