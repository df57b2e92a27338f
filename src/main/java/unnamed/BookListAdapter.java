/*
 * Binds a list of BookEntity rows to SlideView items, each wrapping an inflated book_item layout
 * whose slide menu either archives or restores a book, or favourites or removes it. getView fills
 * a BookViewHolder from the entity, loads the cover through ImageLoader, shows per-book flags
 * (sample, downloaded, first open, reading percent, favourite), and attaches any running download
 * task from the application's extras to the row. Two mode flags, restoreMode and removeMode,
 * change the menu labels and what the clicks do, so they should be set before the list redraws.
 * Menu clicks write flags through BookDataManager, post a message to the Handler set by
 * setHandler, and may drop the entity from the shared list before redrawing.
 */
package unnamed;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrefen.ereader.R;
import com.selrefen.ereader.activity.LibraryActivity;
import com.selrefen.ereader.application.SelrefenApplication;
import com.selrefen.ereader.bean.AuthResult;
import com.selrefen.ereader.bean.BookEntity;
import com.selrefen.ereader.util.SlideView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookListAdapter extends ArrayAdapter<BookEntity> {

/**
 * Backing list shared with ArrayAdapter via super(); click handlers remove from it directly.
 * setBooks replaces only this reference, so getCount, getItem and getPosition all read this field.
 */
private List<BookEntity> books;

/**
 * Returns a drawable at once, or null, and may later deliver one through ImageLoadCallback.
 */
private ImageLoader imageLoader;

private BookDataManager bookManager;

private LibraryActivity activity;

private Handler handler;

/**
 * Maps each product code to the SlideView last bound to it. With recycled rows, one view can stay
 * registered under several codes.
 */
private Map<String, View> slideViews = new HashMap<String, View>();

/**
 * When true, the favourite button reads "Remove", and a click clears the favourite flag and drops
 * the book from the list.
 */
private boolean removeMode;

/**
 * When true, the archive button reads "Restore", and the favourite button and status icon are
 * hidden.
 */
private boolean restoreMode;

/** The book list application. */
private SelrefenApplication application;
/**
* Instantiates a new book list adapter.
* 
* @param activity
*            the activity
* @param books
*            the books
*/
public BookListAdapter(final Activity activity, final List<BookEntity> books) {
// ArrayAdapter receives the same list object, so its own notify and item calls work on it.
// Resource id 0 is never inflated because getView builds its own rows.
super(activity, 0, books);
this.imageLoader = new ImageLoader(activity);
this.books = books;
this.bookManager = BookDataManager.getInstance(activity);
// The casts require the host to be a LibraryActivity whose application is a SelrefenApplication.
// Any other host throws ClassCastException here.
this.activity = (LibraryActivity) activity;
this.application = (SelrefenApplication) activity.getApplication();
}

/*
* (non-Javadoc)
* 
* @see android.widget.ArrayAdapter#getCount()
*/
@Override
public int getCount() {
// A null list counts as empty, although getItem does not guard against null.
return this.books == null ? 0 : this.books.size();
}

/*
* (non-Javadoc)
* 
* @see android.widget.Adapter#getView(int, android.view.View,
* android.view.ViewGroup)
*/
@Override
public View getView(final int position, final View convertView,
	final ViewGroup parent) {

// Get the data item.
final BookEntity book = this.getItem(position);
SlideView slideView = null;
BookViewHolder holder = null;

// A new row inflates its content, wraps it in a SlideView and stores the holder as the tag. A
// recycled row gets its holder back from that tag.
if (convertView == null) {

	// Create a new slide view.
	final View itemView = this.activity.getLayoutInflater().inflate(
			R.layout.book_item, null);
	slideView = new SlideView(this.activity);
	// The handler is copied into the SlideView only when the view is created, so a later
	// setHandler does not reach rows that already exist.
	slideView.setHandler(this.handler);
	slideView.setContentView(itemView);
	holder = new BookViewHolder(slideView);

	// Set listeners.
	slideView.setOnSlideListener(this.activity);
	slideView.setTag(holder);

} else {
	slideView = (SlideView) convertView;
	holder = (BookViewHolder) slideView.getTag();
}

this.slideViews.put(book.getProductCode(), slideView);
book.setSlideView(slideView);

// Set the slide menu.
final TextView actionText = holder.getActionText();
final ViewGroup layout = holder.getActionLayout();
if (this.restoreMode) {
	actionText.setText("Restore");
	layout.setVisibility(View.INVISIBLE);
} else {
	actionText.setText("Archive");
	layout.setVisibility(View.VISIBLE);
}
final TextView favouriteText = holder.getFavouriteText();
if (this.removeMode) {
	favouriteText.setText("Remove");
} else {
	favouriteText.setText("Favourite");
}

String url;

// Sample books get no URL and no status icon, so their cover comes from the bundled drawables
// below. getSampleFlag must not return null.
if (book.getSampleFlag().equals("true")) {
	holder.getStatusIcon().setVisibility(View.GONE);
	url = "";
} else {
	url = book.getImage().getMedium();
}

final ImageView imageView = holder.getCoverImage();
// The ImageView is tagged with the URL so the late callback finds it by that tag. If the row has
// since been rebound to another book, the tag differs and the late image is dropped.
if (!"".equals(url) && url != null) {
	imageView.setTag(url);
	try {
		final Drawable drawable = this.imageLoader.load(url,
				new ImageLoader.ImageLoadCallback() {
					@Override
					public void onImageLoaded(
							final Drawable drawable, final String url) {
						final ImageView imageViewByTag = (ImageView) imageView
								.findViewWithTag(url);
						if (imageViewByTag != null) {
							if (drawable == null) {
								imageViewByTag
										.setImageResource(R.drawable.no_cover);
							} else {
								imageViewByTag.setImageDrawable(drawable);
							}
						}
					}
				}, BookListAdapter.this.activity.getFilesDir()
						.getAbsolutePath(), book);

		// A null result means no image is available yet, so the placeholder shows until the
		// callback replaces it.
		if (drawable == null) {
			imageView.setImageResource(R.drawable.no_cover);
		} else {
			imageView.setImageDrawable(drawable);
			drawable.setCallback(null);
		}
	} catch (final OutOfMemoryError exception) {
		exception.printStackTrace();
		imageView.setImageResource(R.drawable.no_cover);
	}
} else if (book.getProductCode().equals("9781780789491")) {
	imageView.setImageResource(R.drawable.sample_1);
} else if (book.getProductCode().equals("9781780789507")) {
	imageView.setImageResource(R.drawable.sample_2);
} else {
	imageView.setImageResource(R.drawable.no_cover_small);
}

holder.getTitleText().setText(book.getTitle() == null ? "" : book.getTitle());
holder.getAuthorText().setText(book.getAuthorsStr());

final ImageView statusIcon = holder.getStatusIcon();
// The icon carries the product code and takes no clicks or focus, so touches go to the row.
statusIcon.setTag(book.getProductCode());
statusIcon.setClickable(false);
statusIcon.setFocusable(false);
statusIcon.setFocusableInTouchMode(false);

final ImageView badge = holder.getNewBadge();
final LinearLayout progressLayout = holder.getProgressLayout();
final TextView progressPercent = holder.getPercentText();

if ("true".equals(book.getIsTick())) {
	progressLayout.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.percent_bk));
} else {
	progressLayout.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.percent));
}

// A downloaded book outside restore mode shows either the new badge, on its first open, or its
// reading progress. Any other book hides both and shows the status icon unless restore mode is on.
if (book.getHadDownload().equals("true") && this.restoreMode == false) {

	statusIcon.setVisibility(View.GONE);
	
	
	if (book.getFirstOpen().equals("true")) {
		badge.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.GONE);
	} else {
		badge.setVisibility(View.GONE);
		String readingPercent = book.getReadingPercent();
		// "-1%" (the seeded value), "0", empty and null all hide the progress. "45%" shows as
		// "45%", while "120%" parses to 120 and shows "100%". A value that is not numeric once "%"
		// is stripped throws NumberFormatException.
		if (readingPercent == null || "".equals(readingPercent)
				|| "-1%".equals(readingPercent) || "0".equals(readingPercent)) {
			progressLayout.setVisibility(View.GONE);
		} else {
			progressLayout.setVisibility(View.VISIBLE);
			if (Integer.parseInt(readingPercent.replace("%", "")) >= 100) {
				progressPercent.setText("100%");
			} else {
				progressPercent.setText(readingPercent);
			}
		}
	}
} else {
	badge.setVisibility(View.GONE);
	progressLayout.setVisibility(View.GONE);
	if (this.restoreMode) {
		statusIcon.setVisibility(View.GONE);
	} else {
		statusIcon.setVisibility(View.VISIBLE);
	}
}

final ProgressBar downloadProgress = holder.getDownloadProgress();
// Running downloads are keyed by product code. Re-attaching this row's icon and bar lets a task
// keep updating after the row is recycled or rebuilt.
LibraryActivity.DownloadTask task = (LibraryActivity.DownloadTask) application.getExtras().get(book.getProductCode());
if (task != null) {
	downloadProgress.setVisibility(View.VISIBLE);
	statusIcon.setImageDrawable(this.activity.getResources().getDrawable(
			R.drawable.download_cancel_icon));
	task.attachView(statusIcon);
	task.attachView(downloadProgress);
} else {
	statusIcon.setImageDrawable(this.activity.getResources().getDrawable(
			R.drawable.download_icon));
	downloadProgress.setVisibility(View.GONE);
}

// Both buttons carry the entity as their tag, so each click acts on the book bound at click time,
// not the book bound when the listener was created.
holder.getArchiveLayout().setTag(book);
layout.setTag(book);
holder.getArchiveLayout().setOnClickListener(new View.OnClickListener() {
	@Override
	public void onClick(final View v) {
		final BookEntity book = (BookEntity) v.getTag();
		final String productCode = book.getProductCode();
		// Message 619 carries the product code and is sent before the flags are written. The
		// handler must be set before the first click.
		Message msg = new Message();
		msg.obj = productCode;
		msg.what = 619;
		BookListAdapter.this.handler.sendMessage(msg);
		
		// Restoring passes "false" as the first flag. The third flag is "true" only for the two
		// sample codes. Archiving passes "true" first and "false" for the rest. loadAuthResult
		// must return non-null here.
		if (BookListAdapter.this.restoreMode) {
			if (book.getProductCode().equals("9781780789491") || book.getProductCode().equals("9781780789507")) {
				BookListAdapter.this.bookManager.updateBookFlags("false", "false", "true",
						productCode, CustomerManager.loadAuthResult(
								BookListAdapter.this.getContext())
								.getCustomerCode());
			} else {
				BookListAdapter.this.bookManager.updateBookFlags("false", "false", "false",
						productCode, CustomerManager.loadAuthResult(
								BookListAdapter.this.getContext())
								.getCustomerCode());						
			}
		} else {
			BookListAdapter.this.bookManager.updateBookFlags("true", "false", "false",
					productCode, CustomerManager.loadAuthResult(
							BookListAdapter.this.getContext())
							.getCustomerCode());
		}
		// Removing the entity from the shared list and notifying redraws the list without that
		// book.
		BookListAdapter.this.books.remove(book);
		BookListAdapter.this.notifyDataSetChanged();
	}
});
layout.setOnClickListener(new View.OnClickListener() {
	@Override
	public void onClick(final View v) {
		final BookEntity book = (BookEntity) v.getTag();
		final String productCode = book.getProductCode();
		// In remove mode the favourite is cleared and the book is dropped. Otherwise the favourite
		// is set and the button hides at once.
		if (BookListAdapter.this.removeMode) {
			BookListAdapter.this.bookManager.setFavourite("false", productCode,
					CustomerManager.loadAuthResult(
							BookListAdapter.this.getContext())
							.getCustomerCode());
			BookListAdapter.this.books.remove(book);
		} else {
			BookListAdapter.this.bookManager.setFavourite("true", productCode,
					CustomerManager.loadAuthResult(
							BookListAdapter.this.getContext())
							.getCustomerCode());
			v.setVisibility(View.INVISIBLE);
		}

		Message msg = new Message();
		msg.what = 424;
		BookListAdapter.this.handler.sendMessage(msg);
		
		// The in-memory favourite flag becomes "true" only when neither mode is on.
		if ((!BookListAdapter.this.removeMode)
				&& (!BookListAdapter.this.restoreMode)) {
			book.setIsFavourite("true");
		} else {
			book.setIsFavourite("false");
		}
		
		BookListAdapter.this.notifyDataSetChanged();
	}
});
// In normal mode, books already marked favourite hide the favourite button. The other modes keep
// the visibility set above.
if ((!this.removeMode) && (this.restoreMode == false)) {
	if ("true".equals(book.getIsFavourite())) {
		layout.setVisibility(View.INVISIBLE);
	} else {
		layout.setVisibility(View.VISIBLE);
	}
}

return slideView;
}

public void setRestoreMode(boolean restoreMode) {
this.restoreMode = restoreMode;
}

public void setRemoveMode(boolean removeMode) {
this.removeMode = removeMode;
}

public void onAuthResult(AuthResult authResult) {
}

/**
 * Reads the field directly, so a position out of range throws IndexOutOfBoundsException.
 */
public BookEntity getItem(int position) {
return books.get(position);
}

/**
 * Sets the handler.
 * 
 * @param handler
 *            the new handler
 */
public void setHandler(final Handler handler) {
this.handler = handler;
}

/**
 * Gets the slide views.
 * 
 * @return the slide views
 */
public Map<String, View> getSlideViews() {
return this.slideViews;
}

/**
 * Only this field changes. The list passed to ArrayAdapter stays in the parent, and callers need
 * notifyDataSetChanged to redraw.
 */
public void setBooks(List<BookEntity> books) {
this.books = books;
}

public List<BookEntity> getBooks() {
return books;
}

/**
 * Relies on BookEntity.equals and returns -1 when the book is absent.
 */
public int getPosition(BookEntity book) {
return books.indexOf(book);
}
}
