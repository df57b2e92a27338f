package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.selrefen.ereader.R;
import com.selrefen.ereader.bean.AuthResult;
import com.selrefen.ereader.bean.BookStatusResult;
import com.selrefen.ereader.bean.DeviceResult;
import com.selrefen.ereader.bean.FinalPageEntity;
import com.selrefen.ereader.bean.HighLightOrNoteRequestResult;
import com.selrefen.ereader.bean.Library;
import com.selrefen.ereader.bean.ReadingBookMarkListResult;
import com.selrefen.ereader.bean.RatingReviewEntity;
import com.selrefen.ereader.bean.ReviewEntity;

import java.io.InterruptedIOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Calls to the bookstore server. Each call is a form POST made on its own thread through
 * HttpHelper; the JSON answer ("status" "success" or "fail" with "errorCode" and "message") is read
 * into the caller's bean and handed to the caller's Handler: the success code, the refusal code, or
 * 10001 for a timeout and 10002 for another network failure. The rating and review screens get
 * their failure code for a network failure instead.
 */
public class BookstoreClient {

	/** Reads the beans; view fields (BookEntity's SlideView) are not part of an answer. */
	private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss")
			.setExclusionStrategies(new ExclusionStrategy() {
				// No single field is skipped; only View types are.
				@Override
				public boolean shouldSkipField(FieldAttributes field) {
					return false;
				}

				@Override
				public boolean shouldSkipClass(Class<?> type) {
					// Any View type, subclasses included, is left out whole when reading or
					// writing. This lets a bean holding a row's SlideView pass through Gson.
					return View.class.isAssignableFrom(type);
				}
			}).create();

	/** The server address; null reads the server_url string resource. Tests set their stand-in's. */
	public static String serverUrl;

	/** The server address, ending with "/". */
	public static String getServerUrl(Context context) {
		// Read on every call, so setting serverUrl takes effect from the next request. Routes are
		// appended directly, giving base + "login".
		return serverUrl != null ? serverUrl : context.getString(R.string.server_url);
	}

	/** A reply to a request: the server's JSON answer and whether it says success. */
	private interface Answer {
		void answer(JsonObject reply, boolean ok);
	}

	/** Posts the name/value pairs to the route and returns the JSON answer. */
	private static JsonObject post(Context context, String route, String... params) {
		// params alternate name and value. An odd count throws on the last name, and request
		// reports that as a network failure.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (int i = 0; i < params.length; i += 2) {
			pairs.add(new BasicNameValuePair(params[i], params[i + 1]));
		}
		String body = HttpHelper.postForString(getServerUrl(context) + route, pairs.toArray(new NameValuePair[0]));
		// An answer that is not a JSON object throws here and is also reported as a network
		// failure.
		return JsonParser.parseString(body).getAsJsonObject();
	}

	private static void request(Context context, Handler handler, String route, Answer answer,
			String... params) {
		request(context, handler, 0, route, answer, params);
	}

	/** failed: the code a network failure sends; 0 sends 10001 for a timeout, 10002 otherwise. */
	private static void request(final Context context, final Handler handler, final int failed,
			final String route, final Answer answer, final String... params) {
		// Each call gets its own thread. The Handler carries the result back to its own thread,
		// and the shared Gson instance may be used from several threads at once.
		new Thread() {
			@Override
			public void run() {
				try {
					JsonObject reply = post(context, route, params);
					// A reply without "status" throws here. Exceptions from the Answer, such as a
					// bean that fails to parse, also reach the catch below.
					answer.answer(reply, "success".equals(reply.get("status").getAsString()));
				} catch (Exception e) {
					e.printStackTrace();
					// Socket timeouts are InterruptedIOExceptions, hence 10001. With a null
					// Handler the failure goes unseen.
					send(handler, failed != 0 ? failed : e instanceof InterruptedIOException ? 10001 : 10002, null);
				}
			}
		}.start();
	}

	private static void call(Context context, Handler handler, int ok, int fail, Class<?> type, String route,
			String... params) {
		call(context, handler, ok, fail, 0, type, route, params);
	}

	/**
	 * Answers success with ok, a refusal with fail, the bean of the given type in obj either way;
	 * a network failure sends failed (0: 10001 or 10002).
	 */
	private static void call(Context context, final Handler handler, final int ok, final int fail, int failed,
			final Class<?> type, String route, String... params) {
		request(context, handler, failed, route, new Answer() {
			@Override
			public void answer(JsonObject reply, boolean success) {
				// The bean is read on refusal too, so the caller still gets its error code and
				// message.
				send(handler, success ? ok : fail, GSON.fromJson(reply, type));
			}
		}, params);
	}

	private static void send(Handler handler, int what, Object obj) {
		// Callers may pass null, as uploadNote does, and the result is then dropped.
		if (handler != null) {
			handler.obtainMessage(what, obj).sendToTarget();
		}
	}

	/**
	 * Ignores the answer, success or refusal alike. Network failures still reach the handler
	 * through request.
	 */
	private static final Answer NO_REPLY = new Answer() {
		@Override
		public void answer(JsonObject reply, boolean ok) {
		}
	};

	/** 1 AuthResult (customer code, user token); 0 the server's message. */
	public static void login(Activity activity, final Handler handler, String username, String password) {
		request(activity, handler, "login", new Answer() {
			@Override
			public void answer(JsonObject reply, boolean ok) {
				AuthResult result = GSON.fromJson(reply, AuthResult.class);
				// A refusal sends only the message string, not the bean.
				send(handler, ok ? 1 : 0, ok ? result : result.getMessage());
			}
		}, "userName", username, "password", password);
	}

	/**
	 * Registers the device with a user token or renews an earlier device token: 3 DeviceResult
	 * (device token and its expiry time); 2 DeviceResult (error code 10203, 10204 or 10205, message).
	 */
	public static void registerDevice(Activity activity, Handler handler, String customerCode, String token,
			String deviceId) {
		call(activity, handler, 3, 2, DeviceResult.class, "device/register", "customerCode", customerCode,
				"token", token, "deviceId", deviceId);
	}

	/** Checks the name and password again: 7 so the caller logs in anew; 0 the server's message. */
	public static void reRegisterDevice(Activity activity, final Handler handler, String customerCode,
			String userToken, String deviceId, String username, String password) {
		request(activity, handler, "login", new Answer() {
			@Override
			public void answer(JsonObject reply, boolean ok) {
				// Success carries no object.
				send(handler, ok ? 7 : 0, ok ? null : GSON.fromJson(reply, AuthResult.class).getMessage());
			}
		}, "userName", username, "password", password);
	}

	/** The customer's books: 8 Library; 9 Library when refused. */
	public static void syncLibrary(Activity activity, Handler handler, String customerCode) {
		call(activity, handler, 8, 9, Library.class, "library", "customerCode", customerCode);
	}

	/** The customer's rating of the book: 252 and then 254 RatingReviewEntity; 255 when refused or unreachable. */
	public static void getRating(Activity activity, final Handler handler, String productCode, String customerCode) {
		request(activity, handler, 255, "rating", new Answer() {
			@Override
			public void answer(JsonObject reply, boolean ok) {
				RatingReviewEntity entity = GSON.fromJson(reply, RatingReviewEntity.class);
				// Success sends two messages, 252 then 254, both carrying the same entity.
				send(handler, ok ? 252 : 255, entity);
				if (ok) {
					send(handler, 254, entity);
				}
			}
		}, "customerCode", customerCode, "productCode", productCode);
	}

	/**
	 * The customer's review of the book: 250 RatingReviewEntity; 260 when there is none, which asks
	 * again; 255, as getRating, when the server can't be reached.
	 */
	public static void getRatingReview(Activity activity, final Handler handler, String productCode,
			String customerCode) {
		request(activity, handler, 255, "rating", new Answer() {
			@Override
			public void answer(JsonObject reply, boolean ok) {
				RatingReviewEntity entity = GSON.fromJson(reply, RatingReviewEntity.class);
				// A success whose review is null also sends 260.
				send(handler, ok && entity.getReview() != null ? 250 : 260, entity);
			}
		}, "customerCode", customerCode, "productCode", productCode);
	}

	/** 252 RatingReviewEntity; 261 when the server does not know the customer; 255 other refusals and network failures. */
	public static void requestRatingReview(Activity activity, Handler handler, String productCode,
			String customerCode) {
		rateShareCall(activity, handler, 252, 255, RatingReviewEntity.class, "rating", productCode, customerCode);
	}

	/** 256 FinalPageEntity (recommended books, books by the same author); 261; 257 (also network failures). */
	public static void requestRecommendedReads(Activity activity, Handler handler, String productCode,
			String customerCode) {
		rateShareCall(activity, handler, 256, 257, FinalPageEntity.class, "recommended", productCode, customerCode);
	}

	private static void rateShareCall(Activity activity, final Handler handler, final int ok, final int fail,
			final Class<?> type, String route, String productCode, String customerCode) {
		request(activity, handler, fail, route, new Answer() {
			@Override
			public void answer(JsonObject reply, boolean success) {
				// 40104 is compared as text, so it matches whether the server sends a string or a
				// number. It only matters on a refusal.
				boolean unknown = reply.has("errorCode") && "40104".equals(reply.get("errorCode").getAsString());
				send(handler, success ? ok : unknown ? 261 : fail, GSON.fromJson(reply, type));
			}
		}, "customerCode", customerCode, "productCode", productCode);
	}

	/** 258 RatingReviewEntity; 259 when refused or unreachable. */
	public static void addRating(Activity activity, Handler handler, String productCode, String customerCode,
			float rating) {
		// Network failures also send 259, but with a null object in place of the bean.
		call(activity, handler, 258, 259, 259, RatingReviewEntity.class, "rating/add", "customerCode", customerCode,
				"productCode", productCode, "rating", String.valueOf(rating));
	}

	/** 258 RatingReviewEntity; 259 when refused or unreachable. */
	public static void addReview(Activity activity, Handler handler, String productCode, String customerCode,
			ReviewEntity review) {
		call(activity, handler, 258, 259, 259, RatingReviewEntity.class, "review/add", "customerCode", customerCode,
				"productCode", productCode, "title", review.getTitle(), "text", review.getText(), "name",
				review.getName(), "rating", String.valueOf(review.getRating()), "date",
				CustomerManager.formatDate(review.date), "type", review.type, "url", review.url);
	}

	/** Sends a new highlight: 24 BookStatusResult (server id, date, range); 25 when refused. */
	public static void handleHighlightAddAck(Activity activity, Handler handler,
			HighLightOrNoteRequestResult result) {
		call(activity, handler, 24, 25, BookStatusResult.class, "annotation/save", annotationParams(result));
	}

	/** Sends a new note: 28 BookStatusResult (server id, date, range, notes); 29 when refused. */
	public static void handleHighlightUpdateAck(Activity activity, Handler handler,
			HighLightOrNoteRequestResult result) {
		call(activity, handler, 28, 29, BookStatusResult.class, "annotation/save", annotationParams(result));
	}

	private static String[] annotationParams(HighLightOrNoteRequestResult r) {
		// A null chapter progress falls back to the reading percent, and a null date falls back to
		// getDate(). Null notes are sent as "".
		return new String[] { "customerCode", r.getCustomerCode(), "productCode", r.getProductCode(), "id",
				r.getHighLightOrNoteId(), "chapter", r.getChapterIndex(), "chapterProgress",
				r.getChapterProgress() != null ? r.getChapterProgress() : r.getReadingPercent(), "startXPath",
				r.getStartXPath(), "startOffset", r.getStartOffset(), "endXPath", r.getEndXPath(), "endOffset",
				r.getEndOffset(), "selectedWord", r.getSelectedWord(), "notes",
				r.getNotes() != null ? r.getNotes() : "", "colour", r.getColour(), "date",
				r.getDateStr() != null ? r.getDateStr() : r.getDate() };
	}

	/** Deletes a highlight or note on the server; no reply. */
	public static void handleHighlightDeleteAck(Activity activity, Handler handler, String customerCode,
			String productCode, String highlightId) {
		request(activity, handler, "annotation/delete", NO_REPLY, "customerCode", customerCode, "productCode",
				productCode, "id", highlightId);
	}

	/**
	 * Sends a highlight or note (added, or its note changed: same server id) and, on success, stores
	 * the server's id on its row.
	 */
	public static void uploadNote(final Context context, final String customerCode, final String productCode,
			final Annotation annotation) {
		HighlightRange r = annotation.getRangeInfo();
		// The range reads "startXPath,startOffset,endXPath,endOffset", for example
		// "/body/p[3],4,/body/p[3],19". This string picks the row that updateHighlightId writes.
		final String range = r.getStartXPath() + "," + r.getStartOffset() + "," + r.getEndXPath() + ","
				+ r.getEndOffset();
		// There is no Handler, so failures and refusals go unreported. A refusal leaves the row
		// without a server id.
		request(context, null, "annotation/save", new Answer() {
			@Override
			public void answer(JsonObject reply, boolean ok) {
				BookStatusResult result = GSON.fromJson(reply, BookStatusResult.class);
				if (ok) {
					BookDataManager.getInstance(context).updateHighlightId(result.getId(), result.getMarkDate(),
							customerCode, productCode, annotation.getChapterIndex(), range, annotation.getNotes());
				}
			}
		}, "customerCode", customerCode, "productCode", productCode, "id", annotation.getHighlightId(), "chapter",
				"" + annotation.getChapterIndex(), "chapterProgress", "" + annotation.getPercentInChapter(),
				"startXPath", r.getStartXPath(), "startOffset", "" + r.getStartOffset(), "endXPath", r.getEndXPath(),
				"endOffset", "" + r.getEndOffset(), "selectedWord", annotation.getSelectedWord(), "notes",
				annotation.getNotes(), "colour", "" + annotation.getColourCode(), "date", annotation.getMarkDate());
	}

	/** uploadNote when its kind is synced: highlights in offline mode, notes with auto update. */
	public static void syncAnnotation(Context context, Handler handler, boolean offlineMode, boolean autoUpdate,
			String customerCode, String productCode, Annotation annotation) {
		// Null or empty notes make a highlight.
		boolean isNote = annotation.getNotes() != null && !annotation.getNotes().equals("");
		if (isNote ? autoUpdate : offlineMode) {
			uploadNote(context, customerCode, productCode, annotation);
		}
	}

	/** 20 BookStatusResult (server id, mark date); 21 when refused. */
	public static void addBookmark(Activity activity, Handler handler, String customerCode, String productCode,
			double readingPercent, String markDate, String chapter) {
		call(activity, handler, 20, 21, BookStatusResult.class, "bookmark/add", "customerCode", customerCode,
				"productCode", productCode, "chapterProgress", "" + readingPercent, "markDate", markDate,
				"chapter", chapter);
	}

	/** Deletes a bookmark on the server; no reply. */
	public static void deleteBookmark(Activity activity, Handler handler, String customerCode,
			String productCode, String bookmarkId) {
		request(activity, handler, "bookmark/delete", NO_REPLY, "customerCode", customerCode, "productCode",
				productCode, "id", bookmarkId);
	}

	/**
	 * The customer's reading positions, one a book: 30 List of BookStatusResult (product code,
	 * progress as a ratio of the book, chapter, chapterProgress).
	 */
	public static void getReadingPositions(Activity activity, Handler handler, String customerCode) {
		// The list is read from the answer's "progress" member. A refusal sends nothing.
		list(activity, handler, 30, "progress/list", "progress", new TypeToken<List<BookStatusResult>>() {
		}.getType(), customerCode);
	}

	/** The customer's bookmarks: 31 ReadingBookMarkListResult; 32 when refused. */
	public static void getBookmarks(Activity activity, Handler handler, String customerCode) {
		call(activity, handler, 31, 32, ReadingBookMarkListResult.class, "bookmark/list", "customerCode",
				customerCode);
	}

	/** The customer's highlights and notes: 33 List of HighLightOrNoteRequestResult. */
	public static void getHighlights(Activity activity, Handler handler, String customerCode) {
		list(activity, handler, 33, "annotation/list", "annotations",
				new TypeToken<List<HighLightOrNoteRequestResult>>() {
				}.getType(), customerCode);
	}

	/** Sends what with the list in the answer's member when the server answers success. */
	private static void list(Activity activity, final Handler handler, final int what, String route,
			final String member, final Type type, String customerCode) {
		request(activity, handler, route, new Answer() {
			@Override
			public void answer(JsonObject reply, boolean ok) {
				if (ok) {
					// A missing member gives null. Refusals send no message at all, so the caller
					// hears nothing.
					send(handler, what, GSON.fromJson(reply.get(member), type));
				}
			}
		}, "customerCode", customerCode);
	}

	/** Stores the reading position (ratio of the book, 0 to 1) on the server; no reply. */
	public static void syncReadingProgress(Activity activity, Handler handler, String customerCode,
			String productCode, String ratio, String date, int chapter, double percentInChapter) {
		request(activity, handler, "progress/sync", NO_REPLY, "customerCode", customerCode, "productCode",
				productCode, "progress", ratio, "date", date, "chapter", "" + chapter, "chapterProgress",
				"" + percentInChapter);
	}

	/**
	 * Sends what was kept on the device (highlights in offline mode, notes with auto update,
	 * bookmarks with pending sync) in one background pass, storing each server id on its row.
	 */
	public static void uploadOfflineRecords(final Activity activity, String deviceToken,
			final List<HighLightOrNoteRequestResult> deletedRecords,
			final List<HighLightOrNoteRequestResult> insertedRecords,
			final List<HighLightOrNoteRequestResult> updatedRecords, final List<Bookmark> bookmarks,
			final boolean offlineMode, final boolean autoUpdate, final boolean pendingSync,
			final String customerCode) {
		final BookDataManager db = BookDataManager.getInstance(activity);
		new Thread() {
			@Override
			public void run() {
				try {
					List<HighLightOrNoteRequestResult> records = new ArrayList<HighLightOrNoteRequestResult>();
					// Records are sent in this order: deleted, then inserted, then updated. A null
					// list is skipped, and all three go through the same save route.
					for (List<HighLightOrNoteRequestResult> list : new List[] { deletedRecords, insertedRecords,
							updatedRecords }) {
						if (list != null) {
							records.addAll(list);
						}
					}
					for (HighLightOrNoteRequestResult r : records) {
						// Here only notes equal to "" count as a highlight. Null notes are treated
						// as a note and go by autoUpdate.
						if ("".equals(r.getNotes()) ? offlineMode : autoUpdate) {
							// Posts run one after another on this thread, not through request, so
							// no Handler hears of them.
							BookStatusResult s = GSON.fromJson(post(activity, "annotation/save", annotationParams(r)),
									BookStatusResult.class);
							db.updateHighlightId(s.getId(), s.getMarkDate(), customerCode, r.getProductCode(),
									Integer.parseInt(r.getChapterIndex()), r.getRangeXPathAndOffset(), r.getNotes());
						}
					}
					// Nothing runs unless pendingSync is set.
					for (int i = 0; pendingSync && bookmarks != null && i < bookmarks.size(); i++) {
						Bookmark b = bookmarks.get(i);
						// Each bookmark is sent with the upload time as its mark date.
						String markDate = CustomerManager.formatDate(new Date());
						BookStatusResult s = GSON.fromJson(post(activity, "bookmark/add", "customerCode", customerCode,
								"productCode", Book.productCode, "chapterProgress", "" + b.getPercentInChapter(),
								"markDate", markDate, "chapter", "" + b.getChapterIndex()), BookStatusResult.class);
						db.updateBookmark(s.getId(), s.getMarkDate(), Book.productCode, customerCode,
								"" + b.getChapterIndex());
					}
				} catch (Exception e) {
					// Any exception ends the whole pass. Records after it are not sent, and ids
					// already stored stay.
					e.printStackTrace();
				}
			}
		}.start();
	}
}
