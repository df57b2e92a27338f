/*
 * Runs BookstoreClient's rating, review, highlight, note, bookmark, progress and recommendation
 * calls against a BookstoreServer that the FreshApp rule starts for each test. Each call's replies
 * reach a handler on the main looper, which copies them into replies. The next helpers then take
 * them in the order they arrived, check each message's what code and cast obj to the bean under
 * test. A test must take every reply a call posts, in order, or later assertions read the wrong
 * message.
 */
package unnamed;

import org.junit.Rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selrefen.ereader.bean.BookEntity;
import com.selrefen.ereader.bean.BookStatusResult;
import com.selrefen.ereader.bean.FinalPageEntity;
import com.selrefen.ereader.bean.HighLightOrNoteRequestResult;
import com.selrefen.ereader.bean.Library;
import com.selrefen.ereader.bean.RatingReviewEntity;
import com.selrefen.ereader.bean.RecommandBookEntity;
import com.selrefen.ereader.bean.ReviewEntity;

import bookstore.BookstoreServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The reading, annotation and rating calls: the codes and beans their callers' handlers read. */
@RunWith(RobolectricTestRunner.class)
public class BookstoreClientTest {

	/**
	 * The tests expect customer C1001 to own this code: the first book of C1001's library must
	 * carry it.
	 */
	private static final String PC = "9780000000011";
	private BookstoreServer server;
	/**
	 * Robolectric builds and creates a real Activity for the client calls that take one.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
	private final List<Message> replies = new ArrayList<>();
	/**
	 * Bound to the main looper, so a reply is delivered only when next() runs that looper through
	 * Robolectric's shadow.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The message is copied because the looper recycles the original after handleMessage
			// returns, which would clear what and obj before the test reads them.
			replies.add(Message.obtain(msg));
		}
	};

	/**
	 * FreshApp clears the singleton data classes before each test. Afterwards it stops the server
	 * and resets BookstoreClient.serverUrl.
	 */
	@Rule
	public final FreshApp fresh = new FreshApp();

	@Before
	public void startServer() throws Exception {
		// Starts the server on a free port and points BookstoreClient.serverUrl at it.
		server = fresh.bookstore();
	}

	@Test
	public void ratingsAndReviewsAreKeptPerCustomerAndBook() {
		// The server stores the rating through Math.round, so 3.6 is kept as 4, as asserted below.
		BookstoreClient.addRating(activity, handler, PC, "C1001", 3.6f);
		assertEquals(258, next().what);
		BookstoreClient.getRating(activity, handler, PC, "C1002");
		// With no stored rating the server answers 0 through getOrDefault. getRating posts 252 and
		// then 254, and the 254 is taken next so the later call's replies line up.
		assertEquals(0, ((RatingReviewEntity) next(252).obj).getRating());
		next(254);
		BookstoreClient.getRating(activity, handler, PC, "C1001");
		assertEquals(4, ((RatingReviewEntity) next(252).obj).getRating());
		// Only review/add fills the server's reviews, so reviewed is still false after a bare
		// rating.
		assertFalse(((RatingReviewEntity) next(254).obj).isReviewed());
		BookstoreClient.getRatingReview(activity, handler, PC, "C1001");
		// Without a review, getRatingReview answers 260 rather than the 250 seen after addReview.
		assertEquals(260, next().what);

		BookstoreClient.addReview(activity, handler, PC, "C1001",
				new ReviewEntity("Calm", "A quiet book.", "Ann", 5, new Date(), "VIDEO", ""));
		assertEquals(258, next().what);
		BookstoreClient.getRatingReview(activity, handler, PC, "C1001");
		RatingReviewEntity reviewed = (RatingReviewEntity) next(250).obj;
		assertEquals("Ann", reviewed.getReview().getName());
		// review/add also overwrites the stored rating with the review's 5, replacing the earlier
		// 4.
		assertEquals(5, reviewed.getRating());
		assertNotNull(reviewed.getReview().date);

		BookstoreClient.requestRatingReview(activity, handler, PC, "nobody");
		// The server refuses an unknown customer code with 40104 before reaching any rating route,
		// and the client reports it as 261.
		assertEquals(261, next().what);
	}

	@Test
	public void highlightsNotesAndBookmarksGetServerIds() {
		HighLightOrNoteRequestResult highlight = new HighLightOrNoteRequestResult();
		highlight.setCustomerCode("C1001");
		highlight.setProductCode(PC);
		highlight.setChapterIndex("1");
		highlight.setStartXPath("/html/body/p[2]");
		highlight.setStartOffset("4");
		highlight.setEndXPath("/html/body/p[2]");
		highlight.setEndOffset("19");
		BookstoreClient.handleHighlightAddAck(activity, handler, highlight);
		BookStatusResult saved = (BookStatusResult) next(24).obj;
		// The server joins the start XPath, start offset, end XPath and end offset with commas
		// into xPath.
		assertEquals("/html/body/p[2],4,/html/body/p[2],19", saved.getxPath());

		highlight.setNotes("Remember this");
		BookstoreClient.handleHighlightUpdateAck(activity, handler, highlight);
		BookStatusResult note = (BookStatusResult) next(28).obj;
		assertEquals("Remember this", note.getNotes());
		// The server keeps a sent id only when it is known and belongs to the same customer. The
		// ids can differ only if the update reaches annotation/save without the first record's id.
		assertNotEquals(saved.getId(), note.getId());

		BookstoreClient.addBookmark(activity, handler, "C1001", PC, 0.25, "2026-01-02 03:04:05", "1");
		// The bookmark reply echoes the markDate that was sent, not the server's current time.
		assertEquals("2026-01-02 03:04:05", ((BookStatusResult) next(20).obj).getMarkDate());
		BookstoreClient.addBookmark(activity, handler, "nobody", PC, 0.25, "2026-01-02 03:04:05", "1");
		// An unknown customer is refused with errorCode 40104, which the client posts under 21.
		assertEquals("40104", ((BookStatusResult) next(21).obj).getErrorCode());
	}

	@Test
	public void progressAndRecommendationsComeBack() {
		// The server stores progress as the string and shows it as Math.round(0.456 * 100) = 46
		// followed by "%".
		BookstoreClient.syncReadingProgress(activity, handler, "C1001", PC, "0.456", "2026-01-02 03:04:05", 1, 0.5);
		BookEntity book = null;
		// No reply is awaited after syncReadingProgress, so the library is fetched up to 20 times
		// until readingPercent is filled. Both null and "" mean the progress has not arrived yet.
		for (int i = 0; i < 20 && (book == null || "".equals(book.getReadingPercent()) || book.getReadingPercent() == null); i++) {
			BookstoreClient.syncLibrary(activity, handler, "C1001");
			book = ((Library) next(8).obj).getLibrary().get(0);
		}
		assertEquals(PC, book.getProductCode());
		assertEquals("46%", book.getReadingPercent());

		// The server leaves out PC itself. Catalogue entries that share an author with PC go to
		// author, and other books C1001 does not own go to recommended, both in catalogue file
		// order.
		BookstoreClient.requestRecommendedReads(activity, handler, PC, "C1001");
		FinalPageEntity page = (FinalPageEntity) next(256).obj;
		assertEquals(Arrays.asList("9780000000012", "9780000000015"), codes(page.getAuthor()));
		assertEquals(Arrays.asList("9780000000014"), codes(page.getRecommended()));
	}

	/**
	 * Reduces the beans to their product codes in order, so whole lists can be compared with
	 * assertEquals.
	 */
	private static List<String> codes(List<RecommandBookEntity> books) {
		List<String> codes = new ArrayList<>();
		for (RecommandBookEntity book : books) {
			codes.add(book.getProductCode());
		}
		return codes;
	}

	private Message next(int what) {
		Message msg = next();
		assertEquals(what, msg.what);
		return msg;
	}

	/** The next reply posted to the handler, waiting for the request's thread. */
	private Message next() {
		// Up to 400 rounds of 25 ms, about 10 seconds. Each round runs the queued main-looper
		// messages, then sleeps so the client's thread can post. If nothing arrives, replies is
		// still empty and remove(0) throws IndexOutOfBoundsException, failing the test.
		for (int i = 0; i < 400 && replies.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return replies.remove(0);
	}
}
