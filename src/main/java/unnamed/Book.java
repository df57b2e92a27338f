package unnamed;

import android.content.Context;
import android.net.Uri;

import com.selrefen.ereader.epub.entity.ManifestItem;
import com.selrefen.ereader.epub.entity.NavPoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Placeholder for the opened EPUB book, which the issue "Reading a book" writes. The static codes
 * name the customer and the product whose book is open.
 */
public class Book {
	public static String customerCode;
	public static String productCode;

	/** Placeholder for the book's table of contents. */
	public static class TableOfContents {

		public ArrayList<NavPoint> getNavPoints() {
			throw new UnsupportedOperationException("Reading a book");
		}
	}

	public Book(Context context, String path) throws IOException {
		throw new UnsupportedOperationException("Reading a book");
	}

	public static String uriToPath(Uri uri) {
		throw new UnsupportedOperationException("Reading a book");
	}

	public static Uri pathToUri(String path) {
		throw new UnsupportedOperationException("Reading a book");
	}

	public String getTitle() {
		throw new UnsupportedOperationException("Reading a book");
	}

	public void setTitle(String title) {
		throw new UnsupportedOperationException("Reading a book");
	}

	public String getCoverImagePath() {
		throw new UnsupportedOperationException("Reading a book");
	}

	public void setCoverImagePath(String coverImagePath) {
		throw new UnsupportedOperationException("Reading a book");
	}

	public int getTotalPageCount() {
		throw new UnsupportedOperationException("Reading a book");
	}

	public void setTotalPageCount(int totalPageCount) {
		throw new UnsupportedOperationException("Reading a book");
	}

	public ArrayList<ManifestItem> getSpines() {
		throw new UnsupportedOperationException("Reading a book");
	}

	public ArrayList<ManifestItem> getManifestItems() {
		throw new UnsupportedOperationException("Reading a book");
	}

	public Uri getSpine(int index) {
		throw new UnsupportedOperationException("Reading a book");
	}

	public int getSpineIndex(String path) {
		throw new UnsupportedOperationException("Reading a book");
	}

	public Uri getFirstResource() {
		throw new UnsupportedOperationException("Reading a book");
	}

	public Uri getNextResource(Uri uri) {
		throw new UnsupportedOperationException("Reading a book");
	}

	public Uri getPreviousResource(Uri uri) {
		throw new UnsupportedOperationException("Reading a book");
	}

	public TableOfContents getTableOfContents() {
		throw new UnsupportedOperationException("Reading a book");
	}

	public EpubResource getResource(Uri uri) {
		throw new UnsupportedOperationException("Reading a book");
	}

	public InputStream getResourceStream(String path) {
		throw new UnsupportedOperationException("Reading a book");
	}

	public void close() {
		throw new UnsupportedOperationException("Reading a book");
	}
}
