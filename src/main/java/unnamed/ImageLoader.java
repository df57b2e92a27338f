package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.selrefen.ereader.bean.BookEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads book covers: a cover already saved in the given folder (named by the book's product code)
 * is returned at once; otherwise it is fetched from its URL on a background thread, saved, and
 * handed to the callback on the main thread (null when it could not be had).
 */
public class ImageLoader {

	public interface ImageLoadCallback {
		void onImageLoaded(Drawable drawable, String url);
	}

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** URLs being fetched, so a row drawn again does not fetch its cover twice. */
	private final Set<String> loading = new HashSet<String>();

	public ImageLoader(Context context) {
		this.context = context;
	}

	public Drawable load(final String url, final ImageLoadCallback callback, String directory, BookEntity book) {
		// Covers on disk are keyed by product code, while fetches in progress are keyed by URL.
		final File file = new File(directory, book.getProductCode() + ".cover");
		if (file.exists()) {
			return decode(file);
		}
		// add is false while this URL is already being fetched. That caller gets null and no
		// callback, so only the first caller's view is updated.
		if (!loading.add(url)) {
			return null;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Downloads into a .part file and renames it only when complete, so a broken fetch
				// never leaves a truncated file that file.exists() would accept.
				File part = new File(file.getPath() + ".part");
				try {
					InputStream in = new URL(url).openStream();
					OutputStream out = new FileOutputStream(part);
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
					out.close();
					in.close();
					part.renameTo(file);
				} catch (Exception e) {
					// The partial file is dropped, and the callback below receives null.
					part.delete();
				}
				// Decoding happens off the main thread; only the result is posted.
				final Drawable drawable = file.exists() ? decode(file) : null;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The set is changed here on the main thread, so load must also be called
						// there for the unsynchronised HashSet to stay consistent.
						loading.remove(url);
						callback.onImageLoaded(drawable, url);
					}
				});
			}
		}).start();
		return null;
	}

	private Drawable decode(File file) {
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		// Null when the file is not a decodable image.
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}
}
