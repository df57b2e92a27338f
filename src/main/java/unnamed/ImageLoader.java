package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.selrefen.ereader.bean.BookEntity;

/**
 * Placeholder for the book cover loader, which the issue "Library screen" writes.
 */
public class ImageLoader {

	public interface ImageLoadCallback {
		void onImageLoaded(Drawable drawable, String url);
	}

	public ImageLoader(Context context) {
		throw new UnsupportedOperationException("Library screen");
	}

	public Drawable load(String url, ImageLoadCallback callback, String directory, BookEntity book) {
		throw new UnsupportedOperationException("Library screen");
	}

}
