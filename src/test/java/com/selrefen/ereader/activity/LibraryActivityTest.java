/*
 * Robolectric tests that drive LibraryActivity through its list and grid views, row swipes,
 * search, sorting, shelves and book downloads. Each test either clicks the guest button on
 * LoginActivity or stores an account and its books through CustomerManager and BookDataManager,
 * then opens the activity with start(), which idles the main looper so posted work is done before
 * any assertion. The helpers read rows and BookEntity items from whichever of book_list or
 * book_grid is visible, so the same checks work in both display modes. The FreshApp rule provides
 * the application for each test and, when asked, a bookstore server. The server must be assigned
 * before entity() runs so that cover URLs point at it.
 */
package com.selrefen.ereader.activity;

import unnamed.FreshApp;
import org.junit.Rule;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrefen.ereader.R;
import com.selrefen.ereader.application.SelrefenApplication;
import com.selrefen.ereader.bean.AuthResult;
import com.selrefen.ereader.bean.BookEntity;
import com.selrefen.ereader.bean.BookEntityImages;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bookstore.BookstoreServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.BookDataManager;
import unnamed.CustomerManager;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {

	/**
	 * Customer code shared by the seeded account, loginIntent() and the stored library rows; these
	 * must all use the same value or the activity's queries find nothing.
	 */
	private static final String CC = "C1001";
	/**
	 * Stays null unless a test calls fresh.bookstore(); entity() then leaves every cover URL
	 * empty.
	 */
	private BookstoreServer server;

	@Rule
	public final FreshApp fresh = new FreshApp();

	@Test
	public void guestSeesTheSamplesAndOpensOne() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.guest_button).performClick();
		LibraryActivity library = start(shadowOf(login).getNextStartedActivity());

		// Compared after sorting because this test does not fix the order of the two sample books.
		assertEquals(Arrays.asList("Grace Abounding to the Chief of Sinners", "Holy in Christ"), sorted(titles(library)));
		for (int i = 0; i < 2; i++) {
			View row = row(library, i);
			int cover = shadowOf(((ImageView) row.findViewById(R.id.cover_image)).getDrawable()).getCreatedFromResId();
			String title = ((TextView) row.findViewById(R.id.title_text)).getText().toString();
			// Each sample title has its own bundled cover resource, so the expected drawable is
			// picked from the row's title.
			assertEquals(title.startsWith("Holy") ? R.drawable.sample_1 : R.drawable.sample_2, cover);
			// Neither sample has been opened yet, so both rows show the new badge.
			assertEquals(View.VISIBLE, row.findViewById(R.id.new_badge).getVisibility());
		}
		// The guest's settings (all OFF) switch the reading screens' sync off.
		SelrefenApplication app = (SelrefenApplication) library.getApplication();
		assertFalse(app.isHighlightSyncEnabled() || app.isNoteSyncEnabled() || app.isBookmarkSyncEnabled());

		Intent reader = tap(library, 0);
		String code = reader.getStringExtra("productCode");
		assertEquals(ReadingPageActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("samples/" + code + ".epub", reader.getStringExtra("file_name"));
		assertEquals(titles(library).get(0), reader.getStringExtra("bookTitle"));
		// The expected author is chosen from the tapped book's product code, because either sample
		// may sit at position 0.
		assertEquals(code.endsWith("491") ? "Rev. Andrew Murray" : "John Bunyan", reader.getStringExtra("author_name"));
		assertTrue(reader.getBooleanExtra("sample_epub", false));
		assertTrue(reader.getBooleanExtra("list_view_display", false));
		// The open is recorded: no new badge any more, and the book is now the newest opened.
		library.showBooks();
		idle();
		assertEquals(code, book(library, 0).getProductCode());
		assertEquals("false", book(library, 0).getFirstOpen());
	}

	@Test
	public void aRowSlidesOpenToItsButtonsAndATapClosesIt() {
		// Only a guest auth result is stored, and the intent carries no extras; taps below still
		// open ReadingPageActivity.
		CustomerManager.saveAuthResult(RuntimeEnvironment.getApplication(), account("guest", "sample"));
		LibraryActivity library = start(new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class));
		ListView list = library.findViewById(R.id.book_list);
		View row = row(library, 0);
		// Every event uses the vertical middle of row 0, so the whole gesture lands on that row.
		int y = row.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// Each pair is {action, x}: a leftward drag from x=300 through 250 to 100, then release at
		// 100. All events share down time t.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 300 }, { MotionEvent.ACTION_MOVE, 250 },
				{ MotionEvent.ACTION_MOVE, 100 }, { MotionEvent.ACTION_UP, 100 } }) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], y, 0));
		}
		// Advancing the clock 500 ms lets the row's slide animation settle before its scroll
		// offset is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Open: the Archive button's right edge is at the row's right edge; the swipe opened no book.
		assertTrue(row.getScrollX() > 0);
		// Once open, the row is scrolled left exactly far enough that archive_layout's right edge,
		// less scrollX, equals the row width.
		assertEquals(row.getWidth(), row.findViewById(R.id.archive_layout).getRight() - row.getScrollX());
		assertNull(shadowOf(library).getNextStartedActivity());

		// While a row is open, a tap only closes it and starts nothing; the next tap on the same
		// row opens the reader.
		assertNull(tap(library, 1));
		assertEquals(0, row.getScrollX());
		assertEquals(ReadingPageActivity.class.getName(), tap(library, 1).getComponent().getClassName());
	}

	@Test
	public void gridShowsTheBooksAndOpensOne() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class);
		// list_view_display=false selects the grid, and sample_epub=true marks the shown books as
		// samples.
		intent.putExtra("list_view_display", false);
		intent.putExtra("sample_epub", true);
		CustomerManager.saveAuthResult(RuntimeEnvironment.getApplication(), account("guest", "sample"));
		LibraryActivity library = start(intent);

		AbsListView grid = library.findViewById(R.id.book_grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, library.findViewById(R.id.book_list).getVisibility());
		assertEquals(2, grid.getAdapter().getCount());
		View cell = grid.getChildAt(0);
		// In grid cells, first_open_icon plays the role the new badge plays in list rows.
		assertEquals(View.VISIBLE, cell.findViewById(R.id.first_open_icon).getVisibility());
		Intent reader = tap(library, 0);
		// The default is true, so a false result shows the grid mode was passed on to the reader.
		assertFalse(reader.getBooleanExtra("list_view_display", true));
		assertTrue(reader.getStringExtra("file_name").startsWith("samples/"));
	}

	@Test
	public void accountLibrarySearchesAndSorts() {
		// seedAccount returns the customer code, so only note sync is turned off for that account;
		// highlight and bookmark sync stay on.
		BookDataManager.getInstance(RuntimeEnvironment.getApplication()).setNotes("OFF", seedAccount(false));
		LibraryActivity library = start(loginIntent());
		// 5 = the 3 seeded books plus the 2 samples, as the title sort below shows.
		assertEquals(5, titles(library).size());
		assertTrue(titles(library).contains("The Lighthouse Keeper"));
		SelrefenApplication app = (SelrefenApplication) library.getApplication();
		assertTrue(app.isHighlightSyncEnabled());
		assertFalse(app.isNoteSyncEnabled());
		assertTrue(app.isBookmarkSyncEnabled());

		EditText search = library.findViewById(R.id.search_field);
		// Filtering runs without idling and ignores case: "tides" matches only "Tides of Autumn".
		search.setText("tides");
		assertEquals(Arrays.asList("Tides of Autumn"), titles(library));
		search.setText("nothing like this");
		assertEquals(0, titles(library).size());
		// When the filter matches nothing, empty_text is shown.
		assertEquals(View.VISIBLE, library.findViewById(R.id.empty_text).getVisibility());
		// Clearing the field brings back all five books before sorting.
		search.setText("");

		library.findViewById(R.id.sort_title).performClick();
		assertEquals(Arrays.asList("A Short Walk", "Grace Abounding to the Chief of Sinners", "Holy in Christ",
				"The Lighthouse Keeper", "Tides of Autumn"), titles(library));
		// In the author sort, the two Ada Marlow books tie. "Ben Ortiz,Cora Lind" is one
		// comma-joined string and sorts under its first name.
		library.findViewById(R.id.sort_author).performClick();
		List<String> authors = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			authors.add(book(library, i).getAuthorsStr());
		}
		assertEquals(Arrays.asList("Ada Marlow", "Ada Marlow", "Ben Ortiz,Cora Lind", "John Bunyan",
				"Rev. Andrew Murray"), authors);
	}

	@Test
	public void aLibraryOfMoreThan500BooksIsListedWhole() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		BookDataManager.getInstance(context).insertUser(account("reader", CC));
		CustomerManager.saveAuthResult(context, account("reader", CC));
		List<BookEntity> books = new ArrayList<BookEntity>();
		for (int i = 0; i < 501; i++) {
			// 13-digit codes with no repeats: i=0 gives "9780000011000" and i=500 gives
			// "9780000011500".
			books.add(entity("978000001" + (1000 + i), "Book " + i, "Ada Marlow"));
		}
		CustomerManager.saveLibrary(context, books);
		// Both stores are written, in the same order seedAccount uses.
		CustomerManager.syncLibrary(context, books);
		assertEquals(501, titles(start(loginIntent())).size());
	}

	@Test
	public void archiveRestoreFavouriteAndRemove() {
		seedAccount(false);
		LibraryActivity library = start(loginIntent());
		// Sorting by title puts "A Short Walk" at row 0 for the slide-menu clicks that follow.
		library.findViewById(R.id.sort_title).performClick();
		idle();

		// Archive "A Short Walk" from its row's slide menu; restore it from the archived shelf.
		click(row(library, 0), R.id.archive_layout);
		assertFalse(titles(library).contains("A Short Walk"));
		library.findViewById(R.id.shelf_archived).performClick();
		idle();
		assertEquals(Arrays.asList("A Short Walk"), titles(library));
		// On the archived shelf, the same button reads "Restore", and clicking it empties that
		// shelf.
		assertEquals("Restore", ((TextView) row(library, 0).findViewById(R.id.action_text)).getText().toString());
		click(row(library, 0), R.id.archive_layout);
		assertEquals(0, titles(library).size());
		library.findViewById(R.id.shelf_books).performClick();
		assertTrue(titles(library).contains("A Short Walk"));

		// Favourite "A Short Walk"; remove it from the favourites shelf.
		idle();
		// Favouriting hides the row's action_layout (INVISIBLE). On the favourites shelf, the
		// button reads "Remove" and clicking it empties the shelf.
		click(row(library, 0), R.id.action_layout);
		assertEquals(View.INVISIBLE, row(library, 0).findViewById(R.id.action_layout).getVisibility());
		library.findViewById(R.id.shelf_favourites).performClick();
		idle();
		assertEquals(Arrays.asList("A Short Walk"), titles(library));
		assertEquals("Remove", ((TextView) row(library, 0).findViewById(R.id.favourite_text)).getText().toString());
		click(row(library, 0), R.id.action_layout);
		assertEquals(0, titles(library).size());
	}

	@Test
	public void downloadsWithProgressThenOpens() throws Exception {
		// The server is set before seedAccount so the seeded books' cover URLs point at it.
		server = fresh.bookstore();
		seedAccount(false);
		LibraryActivity library = start(loginIntent());
		((EditText) library.findViewById(R.id.search_field)).setText("Lighthouse");
		int pos = 0;
		// A visible status icon marks a book that is not on the device yet.
		assertEquals(View.VISIBLE, row(library, pos).findViewById(R.id.status_icon).getVisibility());

		// Tapping a book that is not downloaded starts no activity. Instead, the app's extras map
		// holds a DownloadTask keyed by the book's product code for as long as the download runs.
		assertNull(tap(library, pos));
		SelrefenApplication app = (SelrefenApplication) library.getApplication();
		assertTrue(app.getExtras().get("9780000000011") instanceof LibraryActivity.DownloadTask);
		// A row drawn while the download runs shows the cancel icon and the progress bar.
		ListView list = library.findViewById(R.id.book_list);
		// A null convertView makes the adapter build a new row, which shows the in-progress state.
		View row = list.getAdapter().getView(pos, null, list);
		ProgressBar bar = row.findViewById(R.id.download_progress);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(R.drawable.download_cancel_icon,
				shadowOf(((ImageView) row.findViewById(R.id.status_icon)).getDrawable()).getCreatedFromResId());
		waitForDownloads(app);
		// The progress went to whichever row showed the book last.
		assertEquals(100, Math.max(bar.getProgress(),
				((ProgressBar) row(library, pos).findViewById(R.id.download_progress)).getProgress()));

		File saved = new File(library.getFilesDir(), "9780000000011.epub");
		// The saved file must match the served book byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/bookstore/books/9780000000011.epub").toPath()),
				Files.readAllBytes(saved.toPath()));
		assertEquals("true", book(library, pos).getHadDownload());
		assertEquals(View.GONE, row(library, pos).findViewById(R.id.status_icon).getVisibility());
		// The cover came from the stand-in into the files folder and replaced the placeholder.
		File cover = new File(library.getFilesDir(), "9780000000011.cover");
		// The cover is fetched on its own, so the test polls for its file for up to 1000 × 10 ms.
		for (int i = 0; i < 1000 && !cover.exists(); i++) {
			Thread.sleep(10);
		}
		// Reloading rebinds the row, so the saved cover replaces no_cover.
		library.showBooks();
		assertNotEquals(R.drawable.no_cover, shadowOf(((ImageView) row(library, pos).findViewById(R.id.cover_image))
				.getDrawable()).getCreatedFromResId());
		Intent reader = tap(library, pos);
		// After the download, file_name is the path in the files folder instead of a samples/
		// asset.
		assertEquals(saved.getPath(), reader.getStringExtra("file_name"));
		assertEquals("9780000000011", reader.getStringExtra("productCode"));
	}

	@Test
	public void refusedDownloadShowsAMessageAndLeavesTheBook() throws Exception {
		server = fresh.bookstore();
		// seedAccount(true) adds "The Last Orchard", a book the server here does not deliver.
		seedAccount(true);
		LibraryActivity library = start(loginIntent());
		((EditText) library.findViewById(R.id.search_field)).setText("Orchard");
		int pos = 0;

		assertNull(tap(library, pos));
		waitForDownloads((SelrefenApplication) library.getApplication());
		assertEquals("Could not download The Last Orchard.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("The Last Orchard"), titles(library));
		assertEquals("false", book(library, pos).getHadDownload());
		assertEquals(View.VISIBLE, row(library, pos).findViewById(R.id.status_icon).getVisibility());
		// A failed download leaves no file, and the book stays in the list marked as not
		// downloaded.
		assertFalse(new File(library.getFilesDir(), "9780000000015.epub").exists());
	}

	// The login chain's storing of the account and its library (LoginActivity, case 8).
	private String seedAccount(boolean withUnowned) {
		// Stores the user, their records, the auth result and the book list for CC, in the order
		// the login chain does. Returns CC so callers can pass it on.
		android.content.Context context = RuntimeEnvironment.getApplication();
		AuthResult auth = account("reader", CC);
		BookDataManager manager = BookDataManager.getInstance(context);
		manager.insertUser(auth);
		manager.initUserRecords(CC);
		CustomerManager.saveAuthResult(context, auth);
		List<BookEntity> books = new ArrayList<BookEntity>();
		books.add(entity("9780000000011", "The Lighthouse Keeper", "Ada Marlow"));
		books.add(entity("9780000000012", "Tides of Autumn", "Ada Marlow"));
		books.add(entity("9780000000013", "A Short Walk", "Ben Ortiz", "Cora Lind"));
		if (withUnowned) {
			books.add(entity("9780000000015", "The Last Orchard", "Ada Marlow"));
		}
		CustomerManager.saveLibrary(context, books);
		CustomerManager.syncLibrary(context, books);
		return CC;
	}

	/**
	 * Sets only the name and customer code; no other fields are filled.
	 */
	private static AuthResult account(String name, String code) {
		AuthResult auth = new AuthResult();
		auth.setUserName(name);
		auth.setCustomerCode(code);
		return auth;
	}

	private BookEntity entity(String code, String title, String... authors) {
		BookEntity book = new BookEntity(code);
		book.setTitle(title);
		book.setAuthors(Arrays.asList(authors));
		BookEntityImages image = new BookEntityImages();
		// With no server running, the small, medium and large cover URLs are all empty.
		String cover = server == null ? "" : server.getUrl() + "cover/" + code;
		image.setSmall(cover);
		image.setMedium(cover);
		image.setLarge(cover);
		book.setImage(image);
		return book;
	}

	private static Intent loginIntent() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class);
		// The authResult extra names the account to show, and sample_epub=false marks the books as
		// the account's own.
		intent.putExtra("authResult", account("reader", CC));
		intent.putExtra("sample_epub", false);
		return intent;
	}

	private static LibraryActivity start(Intent intent) {
		// setup() runs the activity through create, start and resume; the idle then runs what
		// those steps posted.
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();
		idle();
		return library;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitForDownloads(SelrefenApplication app) throws InterruptedException {
		// Up to 1000 rounds, each idling the looper so download callbacks run, then sleeping 10
		// ms. The loop ends once no task is left in the extras map.
		for (int i = 0; i < 1000 && !app.getExtras().isEmpty(); i++) {
			idle();
			Thread.sleep(10);
		}
		idle();
		// Fails if a download is still registered after the wait.
		assertTrue(app.getExtras().isEmpty());
	}

	private static AbsListView shown(LibraryActivity library) {
		AbsListView list = library.findViewById(R.id.book_list);
		// The grid is used whenever the list is not visible.
		return list.getVisibility() == View.VISIBLE ? list : (AbsListView) library.findViewById(R.id.book_grid);
	}

	private static BookEntity book(LibraryActivity library, int position) {
		return (BookEntity) shown(library).getAdapter().getItem(position);
	}

	private static List<String> titles(LibraryActivity library) {
		List<String> titles = new ArrayList<String>();
		AbsListView list = shown(library);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(book(library, i).getTitle());
		}
		return titles;
	}

	private static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<String>(list);
		java.util.Collections.sort(copy);
		return copy;
	}

	private static View row(LibraryActivity library, int position) {
		idle();
		AbsListView list = shown(library);
		// getChildAt counts only the children on screen, so the first visible position is
		// subtracted. For example, position 5 with first visible 3 gives child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void click(View row, int id) {
		row.findViewById(id).performClick();
		idle();
	}

	/** Taps the book at position; returns the activity it started, if any. */
	private static Intent tap(LibraryActivity library, int position) {
		AbsListView list = shown(library);
		// The position also serves as the item id.
		list.performItemClick(row(library, position), position, position);
		// Takes the next started intent from the queue, or null when the tap started nothing.
		return shadowOf(library).getNextStartedActivity();
	}
}
