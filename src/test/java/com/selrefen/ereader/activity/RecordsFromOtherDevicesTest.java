/*
 * Checks that reading positions, bookmarks, highlights and notes that another device posted to the
 * bookstore server are pulled in when the library is shown, and are then used by the reader and
 * its lists. The @Before logs in through LoginActivity, keeps the intent the login starts for the
 * library, copies the book's epub into the files directory and records it as downloaded. Each test
 * posts form data with otherDevice, rebuilds the library with showLibrary so it syncs, and waits
 * for the synced data to reach local storage. It then opens the book through openBook, and prompt
 * and row read back what the screens show.
 */
package com.selrefen.ereader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.FreshApp.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.selrefen.ereader.R;
import com.selrefen.ereader.bean.BookEntity;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import bookstore.BookstoreServer;
import unnamed.BookDataManager;
import unnamed.DatabaseHelper;
import unnamed.FreshApp;

/**
 * What another device sent to the stand-in bookstore comes down when the library shows, after a
 * login from the start: reading positions (the reader's "further ahead" prompt), bookmarks,
 * highlights and notes.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordsFromOtherDevicesTest {

	/**
	 * Customer code that otherDevice sends with every post, and that the local record lookups use,
	 * so records from the server and records in local storage belong to the same customer.
	 */
	private static final String CC = "C1001";
	private static final String BOOK = "9780000000011";
	/**
	 * Must equal the dialog's message exactly, or prompt() returns null and the first test fails
	 * at getButton with a NullPointerException.
	 */
	private static final String PROMPT = "You are further ahead on another Device. Do you want to go to that page?";
	private final Context context = RuntimeEnvironment.getApplication();
	private BookDataManager data;
	private BookstoreServer server;
	/**
	 * The intent the login starts, reused by every showLibrary call so each library is built as it
	 * would be right after login.
	 */
	private Intent toLibrary;
	private LibraryActivity library;

	@Rule
	public final FreshApp fresh = new FreshApp();

	@Before
	public void logIn() throws Exception {
		server = fresh.bookstore();
		data = BookDataManager.getInstance(context);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.getUsernameInput().setText("reader");
		login.getPasswordInput().setText("reader123");
		login.findViewById(R.id.login_button).performClick();
		// The assignment inside the lambda stores the started intent; waitFor keeps polling until
		// the login has started its next activity.
		waitFor(() -> (toLibrary = shadowOf(login).peekNextStartedActivity()) != null);
		// the book as its download leaves it
		Files.copy(new File("stubs/bookstore/books/" + BOOK + ".epub").toPath(),
				new File(context.getFilesDir(), BOOK + ".epub").toPath());
		// Records the copied file as downloaded for this customer and book, so the library treats
		// the book as one it has locally.
		data.setHadDownload("true", BOOK, CC);
	}

	@Test
	public void aPositionFurtherAheadIsOfferedAndYesGoesThere() throws Exception {
		// 0.6 overall, chapter index 2 at its half-way point; the asserts below show index 2 opens
		// ch3.xhtml and that 0.6 is kept locally as "60".
		otherDevice("progress/sync", "progress=0.6&date=2026-12-12+10:00:00&chapter=2&chapterProgress=0.5");
		showLibrary();
		// Opening the book before the synced position is stored would show no prompt, so the test
		// waits for the sync first.
		waitFor(() -> data.loadServerProgress(BOOK) != null);

		ReadingPageActivity reader = openBook();
		// Accepting loads the chapter at its chapterProgress of 0.5, saves the overall 0.6
		// locally, and clears the pending server position.
		prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(reader.epubWebView).getLastLoadDataWithBaseURL().baseUrl.endsWith("ch3.xhtml"));
		assertEquals(0.5, reader.epubWebView.getReadingPercent(), 0);
		assertEquals("60", data.getReadingProgress(BOOK, CC).getReadingPercent());
		assertNull(data.loadServerProgress(BOOK));

		// Further on in the same chapter: compared by percent (the local one is kept with "%").
		otherDevice("progress/sync", "progress=0.8&date=2026-12-12+11:00:00&chapter=2&chapterProgress=0.9");
		showLibrary();
		waitFor(() -> data.loadServerProgress(BOOK) != null);
		openBook();
		// Declining also clears the pending server position, so reopening the book shows no
		// prompt.
		prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs queued main-looper work so the decline has finished before its effect is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(data.loadServerProgress(BOOK));
		openBook();
		assertNull(prompt());
	}

	@Test
	public void bookmarksHighlightsAndNotesAppearOnTheBooksListScreen() throws Exception {
		// Bookmark in chapter index 1; its row on the list screen shows that chapter's title,
		// "Chapter Two".
		otherDevice("bookmark/add", "chapterProgress=0.25&markDate=2026-12-11+09:30:00&chapter=1");
		// XPath range shared by both annotations; only the offsets, the word and the notes differ.
		String range = "&startOffset=0&endXPath=/html[1]/body[1]/p[1]/text()[1]&startXPath=/html[1]/body[1]/p[1]/text()[1]&colour=0";
		// Empty notes make this one a highlight; the next one carries notes and is listed as a
		// note.
		otherDevice("annotation/save", "chapter=0&chapterProgress=0.1&endOffset=4&selectedWord=Keep&notes=&date=2026-12-11+09:40:00" + range);
		otherDevice("annotation/save", "chapter=0&chapterProgress=0.2&endOffset=5&selectedWord=Light&notes=Read+again&date=2026-12-11+09:45:00" + range);
		showLibrary();
		waitFor(() -> data.getHighlights(CC, BOOK).size() == 2 && !data.getBookmarks(CC, BOOK).isEmpty());
		// The form's '+' arrives as a space, so the stored mark date is plain "date time" text.
		assertEquals("2026-12-11 09:30:00", DatabaseUtils.stringForQuery(
				DatabaseHelper.getInstance(context).getReadableDatabase(), "select mark_date from bookmark", null));

		ReadingPageActivity reader = openBook();
		// The TOC menu item starts the list screen; it is built from the started intent, because
		// Robolectric does not launch it on its own.
		shadowOf(reader).clickMenuItem(R.id.menu_toc);
		HighlightNoteBookmarkActivity list = Robolectric
				.buildActivity(HighlightNoteBookmarkActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
		assertEquals("Keep", row(list, R.id.highlight, android.R.id.text1));
		assertEquals("Read again", row(list, R.id.note, android.R.id.text1));
		assertEquals("Chapter Two", row(list, R.id.bookmark, android.R.id.text1));
	}

	/** What another device of the account posts to the stand-in. */
	private void otherDevice(String route, String form) throws Exception {
		// setDoOutput makes the request a POST; customerCode and productCode come first in the
		// url-encoded body, followed by the caller's fields.
		HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + route).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("customerCode=" + CC + "&productCode=" + BOOK + "&" + form).getBytes(StandardCharsets.UTF_8));
		}
		// Reading the response code sends the request, and a rejected post fails here instead of
		// at a later wait.
		assertEquals(200, c.getResponseCode());
	}

	private void showLibrary() {
		// A new LibraryActivity is built on each call, and the field is replaced, so openBook taps
		// in the newest one.
		library = Robolectric.buildActivity(LibraryActivity.class, toLibrary).setup().get();
	}

	/** Taps the book in the library and opens the reader it starts, its chapter loaded. */
	private ReadingPageActivity openBook() {
		ListView list = library.findViewById(R.id.book_list);
		// Refreshes the list, then clicks every row whose product code is BOOK; the reader is
		// built from the next activity the library started.
		library.showBooks();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (BOOK.equals(((BookEntity) list.getAdapter().getItem(i)).getProductCode())) {
				list.performItemClick(null, i, i);
			}
		}
		ReadingPageActivity reader = Robolectric
				.buildActivity(ReadingPageActivity.class, shadowOf(library).getNextStartedActivity()).setup().get();
		// Waits until the book is parsed and a chapter has been loaded into the web view.
		waitFor(() -> reader.book != null && shadowOf(reader.epubWebView).getLastLoadDataWithBaseURL() != null);
		return reader;
	}

	/** The "further ahead" prompt when it shows. */
	private static AlertDialog prompt() {
		// Scans every dialog shown so far. isShowing skips the prompts that earlier opens
		// dismissed, and null means no matching prompt is up.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && PROMPT.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/**
	 * Text of the first row of the given list; the empty check makes an empty list fail as an
	 * assertion, not as an index error.
	 */
	private static String row(HighlightNoteBookmarkActivity list, int listId, int textId) {
		ListView view = list.findViewById(listId);
		assertFalse(view.getAdapter().isEmpty());
		return ((TextView) view.getAdapter().getView(0, null, view).findViewById(textId)).getText().toString();
	}
}
