package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrefen.ereader.R;
import com.selrefen.ereader.bean.BookEntity;
import com.selrefen.ereader.bean.RecommandBookEntity;

import java.util.List;

/**
 * The rate and share screen's grids of recommended books and books by the same author: the cover
 * and title of each book. A tap (the screen's item listener) opens the book's product page.
 */
public class RecommendedBookAdapter extends ArrayAdapter<RecommandBookEntity> {

	private final ImageLoader imageLoader;

	public RecommendedBookAdapter(Context context, List<RecommandBookEntity> books) {
		super(context, 0, books);
		// One loader per adapter, so its set of fetches in progress only spans this grid.
		imageLoader = new ImageLoader(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.recommended_book_item, parent, false);
		RecommandBookEntity book = getItem(position);
		((TextView) view.findViewById(R.id.recommended_title)).setText(book.getTitle());

		final ImageView cover = (ImageView) view.findViewById(R.id.recommended_cover);
		// Reset on every bind, so a recycled cell never shows the previous book's cover while the
		// new one loads.
		cover.setImageResource(R.drawable.placeholder);
		cover.setTag(book.getCoverURL());
		// With no URL the placeholder stays.
		if (book.getCoverURL() != null && !book.getCoverURL().equals("")) {
			// The tag drops a late cover once the cell shows another book.
			Drawable drawable = imageLoader.load(book.getCoverURL(), new ImageLoader.ImageLoadCallback() {
				@Override
				public void onImageLoaded(Drawable drawable, String url) {
					if (drawable != null && url.equals(cover.getTag())) {
						cover.setImageDrawable(drawable);
					}
				}
			}, getContext().getFilesDir().getAbsolutePath(), new BookEntity(book.getProductCode()));
			// A cover already on disk comes back at once. Otherwise this is null and the callback
			// fills it in later.
			if (drawable != null) {
				cover.setImageDrawable(drawable);
			}
		}
		return view;
	}
}
