/*
 * Gives typed access to the child views of one library row, looking each one up in the row every
 * time a getter is called. Nothing is cached, so a getter returns whatever view carries that id at
 * that moment, and the cast fails if the layout changes that view's type.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrefen.ereader.R;
import com.selrefen.ereader.util.SlideView;

/**
 * The views of one library list row (layout book_item inside a SlideView).
 */
public class BookViewHolder {

	/**
	 * The row itself; every lookup searches its view tree, and findViewById gives null when the id
	 * is absent.
	 */
	private final SlideView row;

	public BookViewHolder(SlideView slideView) {
		this.row = slideView;
	}

	/** The slide menu's Archive/Restore button. */
	public View getArchiveLayout() {
		return row.findViewById(R.id.archive_layout);
	}

	public ImageView getCoverImage() {
		return (ImageView) row.findViewById(R.id.cover_image);
	}

	public TextView getTitleText() {
		return (TextView) row.findViewById(R.id.title_text);
	}

	public TextView getAuthorText() {
		return (TextView) row.findViewById(R.id.author_text);
	}

	public ImageView getStatusIcon() {
		return (ImageView) row.findViewById(R.id.status_icon);
	}

	public ImageView getNewBadge() {
		return (ImageView) row.findViewById(R.id.new_badge);
	}

	public LinearLayout getProgressLayout() {
		return (LinearLayout) row.findViewById(R.id.progress_layout);
	}

	public TextView getPercentText() {
		return (TextView) row.findViewById(R.id.percent_text);
	}

	public ProgressBar getDownloadProgress() {
		return (ProgressBar) row.findViewById(R.id.download_progress);
	}

	public TextView getActionText() {
		return (TextView) row.findViewById(R.id.action_text);
	}

	/** The slide menu's Favourite/Remove button. */
	public ViewGroup getActionLayout() {
		// Cast to ViewGroup rather than a set layout type, so any container with this id fits.
		return (ViewGroup) row.findViewById(R.id.action_layout);
	}

	public TextView getFavouriteText() {
		return (TextView) row.findViewById(R.id.favourite_text);
	}
}
