package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.selrefen.ereader.bean.HighLightOrNoteRequestResult;
import com.selrefen.ereader.bean.ReviewEntity;

import java.util.List;

/**
 * Placeholder for the calls to the bookstore server, which the issue "Bookstore server calls"
 * writes.
 */
public class AnnotationSyncHelper {

	public static void login(Activity activity, Handler handler, String username, String password) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void loginUser(Activity activity, Handler handler, String customerCode, String userToken,
			String androidId) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void registerDevice(Activity activity, Handler handler, String customerCode, String token,
			String deviceId) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void reRegisterDevice(Activity activity, Handler handler, String customerCode,
			String userToken, String deviceId, String username, String password) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void getEntityList(Activity activity, Handler handler, String customerCode) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void syncLibrary(Activity activity, Handler handler, String customerCode) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void getRating(Activity activity, Handler handler, String productCode, String customerCode) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void getRatingReview(Activity activity, Handler handler, String productCode,
			String customerCode) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void requestRatingReview(Activity activity, Handler handler, String productCode,
			String customerCode) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void requestRecommendedReads(Activity activity, Handler handler, String productCode,
			String customerCode) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void addRating(Activity activity, Handler handler, String productCode, String customerCode,
			float rating) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void addReview(Activity activity, Handler handler, String productCode, String customerCode,
			ReviewEntity review) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void handleHighlightAddAck(Activity activity, Handler handler,
			HighLightOrNoteRequestResult result) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void handleHighlightUpdateAck(Activity activity, Handler handler,
			HighLightOrNoteRequestResult result) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void handleHighlightDeleteAck(Activity activity, Handler handler, String customerCode,
			String productCode, String highlightId) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void handleNoteDeleteAck(Activity activity, Handler handler, String customerCode,
			String productCode, String noteId) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void syncHighlightDeletion(Activity activity, Handler handler, String customerCode,
			String productCode, String highlightId) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void syncNoteDeletion(Activity activity, Handler handler, String customerCode,
			String productCode, String noteId) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void syncBookmarkDeletion(Activity activity, Handler handler, String customerCode,
			String productCode, String bookmarkId) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void uploadNote(Context context, String customerCode, String productCode,
			Annotation annotation) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void syncAnnotation(Context context, Handler handler, boolean offlineMode, boolean autoUpdate,
			String customerCode, String productCode, Annotation annotation) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void addBookmark(Activity activity, Handler handler, String customerCode, String productCode,
			double readingPercent, String markDate, String chapter) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void deleteBookmark(Activity activity, Handler handler, String customerCode,
			String productCode, String bookmarkId) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void syncReadingProgress(Activity activity, Handler handler, String customerCode,
			String productCode, String ratio, String date, int chapter, double percentInChapter) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}

	public static void uploadOfflineRecords(Activity activity, String deviceToken,
			List<HighLightOrNoteRequestResult> deletedRecords, List<HighLightOrNoteRequestResult> insertedRecords,
			List<HighLightOrNoteRequestResult> updatedRecords, List<Bookmark> bookmarks, boolean offlineMode,
			boolean autoUpdate, boolean pendingSync, String customerCode) {
		throw new UnsupportedOperationException("Bookstore server calls");
	}
}
