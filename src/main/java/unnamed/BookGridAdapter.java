/*
 * Binds a list of BookEntity objects to grid cells, recycling each inflated cell through a
 * ViewHolder kept in the view's tag. getView picks a cover: a bundled drawable, or an image
 * fetched by ImageLoader. It then sets the status, first-open and reading-progress indicators from
 * the editing flag and the book's string flags, and attaches any DownloadTask stored in the
 * application's extras map under the product code. In dark theme an action button sends a message
 * to the Handler given by setHandler, writes new flags through BookDataManager, then drops the
 * book from the list and refreshes. setHandler must be called before such a click, since the
 * listener sends through the handler field.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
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
import com.selrefen.ereader.bean.BookEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookGridAdapter extends ArrayAdapter<BookEntity> {

    /**
     * Backing list read by getItem and getCount, and edited directly by the action button.
     * setBooks only swaps this field, so getCount and getItem follow the new list while the
     * ArrayAdapter superclass keeps the list passed to its constructor.
     */
    public List<BookEntity> books;
    public ImageLoader imageLoader;
    public BookDataManager bookManager;
    public Context context;
    /**
     * Maps each product code to the last cell view bound for it. With recycling, one view can
     * appear under several codes, and entries are never removed in this class.
     */
    public Map<String, View> views;
    public Handler handler;
    public SelrefenApplication app;
    /**
     * When true, cells hide the status, first-open and progress indicators, and the action button
     * uses the restore background and the restore flag values.
     */
    public boolean editing;

    /**
     * Resource id 0 is passed to ArrayAdapter because getView inflates its own layout. The
     * application context must be a SelrefenApplication, or the cast below throws
     * ClassCastException.
     */
    public BookGridAdapter(Context context, List<BookEntity> books) {
        super(context, 0, books);
        this.views = new HashMap<String, View>();
        this.imageLoader = new ImageLoader(context);
        this.bookManager = BookDataManager.getInstance(context);
        this.books = books;
        this.context = context;
        this.app = (SelrefenApplication) context.getApplicationContext();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setEditing(boolean isEditing) {
        this.editing = isEditing;
    }

    public List<BookEntity> getBooks() {
        return this.books;
    }

    public void setBooks(List<BookEntity> books) {
        this.books = books;
    }

    @Override
    public BookEntity getItem(int position) {
        return books.get(position);
    }

    @Override
    public int getCount() {
        // A null list, possible through setBooks(null), is reported as empty instead of throwing.
        return books == null ? 0 : books.size();
    }

    public Map<String, View> getViews() {
        return this.views;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final BookEntity book = this.getItem(position);
        ViewHolder viewHolder;
        // Only fresh cells are inflated and given a ViewHolder; recycled cells reuse the holder
        // stored in their tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.book_grid_item, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        views.put(book.getProductCode(), convertView);
        ImageView statusIcon = viewHolder.getStatusIcon();
        statusIcon.setTag(book.getProductCode());

        // Sample books keep cover empty and hide the status icon, while other books use the medium
        // image URL. getSampleFlag must not return null, or equals throws NullPointerException.
        String cover = "";
        if (book.getSampleFlag().equals("true")) {
            statusIcon.setVisibility(View.GONE);
        } else {
            cover = book.getImage().getMedium();
        }
        ImageView imageView = viewHolder.getCoverImage();
        // Without a cover URL, two specific product codes get their own bundled covers and every
        // other book gets the generic sample drawable.
        if ("".equals(cover) || cover == null) {
            if (book.getProductCode().equals("9781780789491")) {
                imageView.setImageResource(R.drawable.sample_one);
            } else if (book.getProductCode().equals("9781780789507")) {
                imageView.setImageResource(R.drawable.sample_two);
            } else {
                imageView.setImageResource(R.drawable.sample);
            }
        } else {
            // The URL is stored as the image view's tag so the async callback can find the cell by
            // tag. If the cell was rebound to another book in the meantime, its tag differs,
            // findViewWithTag returns null, and the late image is dropped.
            imageView.setTag(cover);
            try {
                // Any drawable returned here is shown at once. A null result shows the placeholder
                // until the callback delivers an image for the same URL tag.
                Drawable drawable = imageLoader.load(cover, new ImageLoader.ImageLoadCallback() {

                    @Override
                    public void onImageLoaded(Drawable drawable, String imageUrl) {
                        ImageView imageViewByTag = (ImageView) imageView.findViewWithTag(imageUrl);
                        if (imageViewByTag != null) {
                            if (drawable == null) {
                                imageViewByTag.setImageResource(R.drawable.placeholder);
                            } else {
                                imageViewByTag.setImageDrawable(drawable);
                            }
                        }
                    }
                }, context.getFilesDir().getAbsolutePath(), book);
                if (drawable == null) {
                    imageView.setImageResource(R.drawable.placeholder);
                } else {
                    imageView.setImageDrawable(drawable);
                    drawable.setCallback(null);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                imageView.setImageResource(R.drawable.placeholder);
            }
        }
        ImageView firstOpenIcon = viewHolder.getFirstOpenIcon();
        LinearLayout progressLayout = viewHolder.getProgressLayout();
        TextView percentText = viewHolder.getPercentText();
        // Ticked books get the tick background for the progress area, and all others get the
        // percent background.
        if ("true".equals(book.getIsTick())) {
            progressLayout.setBackgroundDrawable(this.getContext().getResources().getDrawable(R.drawable.book_status_tick));
        } else {
            progressLayout.setBackgroundDrawable(this.getContext().getResources().getDrawable(R.drawable.book_status_percent));
        }
        boolean hadDownload = book.getHadDownload().equals("true");
        // Downloaded books outside edit mode show either the first-open icon or reading progress.
        // Every other case hides both, and the status icon is shown only when not editing.
        if (hadDownload && !editing) {
            statusIcon.setVisibility(View.GONE);
            boolean firstOpen = book.getFirstOpen().equals("true");
            if (firstOpen) {
                firstOpenIcon.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            } else {
                firstOpenIcon.setVisibility(View.GONE);
                String readingPercent = book.getReadingPercent();
                // Null, empty, -1% and 0 all count as no progress and hide the progress area. A
                // value such as 45% is shown as given.
                if (readingPercent == null || "".equals(readingPercent) || "-1%".equals(readingPercent) || "0".equals(readingPercent)) {
                    progressLayout.setVisibility(View.GONE);
                } else {
                    progressLayout.setVisibility(View.VISIBLE);
                    // The percent sign is stripped before parsing, so 120% parses to 120 and is
                    // shown capped as 100%. A value that is not a whole number after stripping
                    // throws NumberFormatException.
                    int percent = Integer.parseInt(readingPercent.replace("%", ""));
                    if (percent >= 100) {
                        percentText.setText("100%");
                    } else {
                        percentText.setText(readingPercent);
                    }
                }

            }
        } else {
            progressLayout.setVisibility(View.GONE);
            firstOpenIcon.setVisibility(View.GONE);
            if (editing) {
                statusIcon.setVisibility(View.GONE);
            } else {
                statusIcon.setVisibility(View.VISIBLE);
            }
        }

        ProgressBar progressBar = viewHolder.getProgressBar();
        // A running download for this book takes over the status icon and the progress bar
        LibraryActivity.DownloadTask task = (LibraryActivity.DownloadTask) app.getExtras().get(book.getProductCode());
        // The task receives this cell's icon and bar on every bind, so after recycling its
        // progress is sent to the cell that now shows its book.
        if (task != null) {
            statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.library_list_cell_delete));
            task.setStatusView(statusIcon);
            task.setProgressBar(progressBar);
            task.updateProgress();
        } else {
            // Without a task, the icon shows the download image and the progress bar is hidden.
            statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.library_list_cell_download));
            progressBar.setVisibility(View.GONE);
        }

        ImageView actionButton = viewHolder.getActionButton();
        // The action button is shown only in dark theme; in any other theme it is hidden.
        if (app.isDarkTheme()) {
            actionButton.setVisibility(View.VISIBLE);
            // The book is stored as the button's tag, so the listener reads the entity from the
            // clicked view instead of capturing a position.
            actionButton.setTag(book);
            if (editing) {
                actionButton.setBackgroundResource(R.drawable.restore_bg);
            } else {
                actionButton.setBackgroundResource(R.drawable.archive_bg);
            }
            actionButton.setId(position);
            actionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BookEntity entity = (BookEntity) v.getTag();
                    Message msg = new Message();
                    msg.obj = entity.getProductCode();
                    // Code 619 with the product code is sent before the flags change. A null
                    // handler field makes this throw NullPointerException.
                    msg.what = 619;
                    handler.sendMessage(msg);
                    // In edit mode the first two flags become false, and the third becomes true
                    // only for the two product codes that also get bundled covers. Outside edit
                    // mode the first flag becomes true. The customer code comes from the stored
                    // auth result.
                    if (editing) {
                        if (entity.getProductCode().equals("9781780789491")
                                || entity.getProductCode().equals("9781780789507")) {
                            bookManager.updateBookFlags("false", "false", "true",
                                    entity.getProductCode(), CustomerManager.loadAuthResult(BookGridAdapter.this.getContext()).getCustomerCode());
                        } else {
                            bookManager.updateBookFlags("false", "false", "false",
                                    entity.getProductCode(), CustomerManager.loadAuthResult(BookGridAdapter.this.getContext()).getCustomerCode());
                        }
                    } else {
                        bookManager.updateBookFlags("true", "false", "false",
                                entity.getProductCode(), CustomerManager.loadAuthResult(BookGridAdapter.this.getContext()).getCustomerCode());
                    }
                    // Removing the entity from the list that getCount reads, then notifying,
                    // redraws the grid without this book.
                    books.remove(entity);
                    notifyDataSetChanged();
                }
            });
        } else {
            actionButton.setVisibility(View.GONE);
        }
        return convertView;
    }

    public void setEditingFlag(boolean isEditMode) {
    }
}
