/*
 * Each test builds ReadingPageActivity from a book intent, replays by hand the page's answers, and
 * checks the results in the database through BookDataManager, the WebView's last loaded URL,
 * dialogs, started intents and menu icons. The FreshApp rule runs around every test. Most tests
 * open the sample book after a guest login. The sync test saves an account, opens a book from the
 * stubs folder, and reads the private maps of the rule's BookstoreServer by reflection to see what
 * it received.
 */
package com.selrefen.ereader.activity;

import static unnamed.FreshApp.waitFor;
import unnamed.FreshApp;
import org.junit.Rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrefen.ereader.R;
import com.selrefen.ereader.application.SelrefenApplication;
import com.selrefen.ereader.bean.AuthResult;
import com.selrefen.ereader.view.EpubWebView;
import com.selrefen.ereader.webview.mark.TextSelectionSupport;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import bookstore.BookstoreServer;
import unnamed.Annotation;
import unnamed.BookDataManager;
import unnamed.Bookmark;
import unnamed.CustomerManager;

/**
 * Highlights, notes and bookmarks in the reader and on its list screen. Robolectric's WebView runs
 * no script: the tests make the bridge calls the page makes (TextSelection.selectionChanged after a
 * long press, MYHTMLOUT with the range MyApp_HighlightSelectedString returned, GetLink with what
 * GetLinkAtPoint returns for a tap on a highlight or note).
 */
@RunWith(RobolectricTestRunner.class)
public class HighlightNoteBookmarkTest {
	/**
	 * A range as the page reports it: start node path, start offset, end node path, end offset;
	 * here the first four characters of the second paragraph's text, the length of "Holy".
	 */
	private static final String RANGE = "/html[1]/body[1]/p[2]/text()[1],0,/html[1]/body[1]/p[2]/text()[1],4";
	/**
	 * Same form: the first three characters of the third paragraph, the length of "See".
	 */
	private static final String NOTE_RANGE = "/html[1]/body[1]/p[3]/text()[1],0,/html[1]/body[1]/p[3]/text()[1],3";
	/**
	 * Prefix of each chapter's base URL; CHAPTER + "2.xhtml" is the address checked in the list
	 * test.
	 */
	private static final String CHAPTER = "file:///OEBPS/text/chapter";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Not final: the sync test switches both to its account and book, and annotations() and
	 * bookmarks() query with whatever they hold.
	 */
	private String customer = "sample";
	private String product = "9781780789491";
	/**
	 * Replaced by each open, so the helpers always act on the latest reader.
	 */
	private ReadingPageActivity reader;

	@Rule
	public final FreshApp fresh = new FreshApp();

	@Test
	public void aHighlightInAColourIsStoredShownAgainAndDeletedFromItsMenu() {
		openSample();
		TextSelectionSupport selection = select("Holy");
		// The menu item tagged 22 starts a highlight, and highlighted plays the page's reply.
		click(selection.getMenuView(), 22);
		highlighted();
		assertEquals(View.VISIBLE, selection.getColourView().getVisibility());
		// The colour item tagged 666 sets the application's highlight colour, and the stored
		// record gets colour code 1.
		click(selection.getColourView(), 666);
		assertEquals("rgba(255,239,0,1.0)", ((SelrefenApplication) reader.getApplication()).getHighlightColor());
		// a tap beside the selection ends it, which stores the highlight
		touch(MotionEvent.ACTION_DOWN, 0);
		touch(MotionEvent.ACTION_UP, 0);
		assertFalse(selection.isSelectionMode());
		Annotation stored = annotations().get(0);
		assertEquals(RANGE, stored.getRangeInfo().toRangeString());
		assertEquals(1, stored.getColourCode());

		// Reopening fills the view's highlights list from the database before any tap.
		openSample();
		assertEquals(RANGE, reader.epubWebView.highlights.get(0).getRangeInfo().toRangeString());
		// A tap on a mark as the page reports it: parts split by ;;;;;, the first holding, split
		// by ,||||,, the note (null for a plain highlight), the id, the range and a 0, then the
		// tap point 120, 300 used by select.
		link("highlightOrNote;;;;;null,||||,hl1,||||," + RANGE + ",||||,0;;;;;120;;;;;300");
		// Item 0 deletes, and the page is told through MyApp_DeleteNoteHighlight with the id hl1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(lastUrl().contains("MyApp_DeleteNoteHighlight('hl1')"));
		assertTrue(annotations().isEmpty());
	}

	@Test
	public void aNoteIsAddedEditedAndDeletedAndABlankNoteKeepsItsMarker() {
		openSample();
		click(select("Holy").getMenuView(), 55);
		// The page's reply to the note action, carrying the selection's range and text.
		bridge().getNoteRangePathAndMergeSelectedText(RANGE, "Holy", 0, "/html[1]/body[1]/p[2]/text()[1]", 1);
		// NEGATIVE saves here, and the note reaches the page encoded, so the space becomes %20.
		noteDialog("", "Holy living", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(lastUrl().contains("MyApp_SaveNoteHighlight('Holy%20living','')"));
		assertEquals("Holy living", annotations().get(0).getNote());

		// The tap without its note part; each link call puts the stored note, encoded, in front of
		// it.
		String tap = ",||||,hl1,||||," + RANGE + ",||||,0;;;;;120;;;;;300";
		link("highlightOrNote;;;;;" + Uri.encode("Holy living") + tap);
		noteDialog("Holy living", "Walk in it", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Walk in it", annotations().get(0).getNote());
		link("highlightOrNote;;;;;" + Uri.encode("Walk in it") + tap);
		// Emptying an existing note and pressing POSITIVE deletes the whole record and its mark in
		// the page.
		noteDialog("Walk in it", "", DialogInterface.BUTTON_POSITIVE);
		assertTrue(lastUrl().contains("MyApp_DeleteNoteHighlight('hl1')"));
		assertTrue(annotations().isEmpty());

		click(select("Holy").getMenuView(), 55);
		bridge().getNoteRangePathAndMergeSelectedText(RANGE, "Holy", 0, "/html[1]/body[1]/p[2]/text()[1]", 1);
		// A note of only spaces is kept, stored as BLANK_Commands_CXF, and the dialog shows it as
		// empty.
		noteDialog("", "  ", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("BLANK_Commands_CXF", annotations().get(0).getNote());
		link("highlightOrNote;;;;;BLANK_Commands_CXF" + tap);
		// NEUTRAL on a blank note removes its underline in the page.
		noteDialog("", "", DialogInterface.BUTTON_NEUTRAL);
		assertTrue(lastUrl().contains("clearUnderLineForNoteArea('hl1')"));
	}

	@Test
	public void aChapterWithAHighlightWithoutAStartPathOpensWithAllItsHighlights() {
		openSample();
		BookDataManager data = BookDataManager.getInstance(app);
		data.insertHighlight(customer, product, 0, RANGE, "", "Holy", 0.0, 0, "", 1, false, 2);
		// This range has empty node paths; the check is that loading the chapter keeps both rows.
		data.insertHighlight(customer, product, 0, ",0,,5", "", "Grace", 0.0, 0, "", 1, false, 2);
		// Reopened so the reader reads both rows when the chapter loads.
		open("samples/9781780789491.epub", true);
		assertEquals(2, reader.epubWebView.highlights.size());
	}

	@Test
	public void copyShareAndLookUpOpenTheirIntents() {
		openSample();
		TextSelectionSupport selection = select("Holy");
		click(selection.getMenuView(), 66);
		// Tag 66 copies the selection to the clipboard, confirms with a toast and ends selection
		// mode.
		assertEquals("Holy", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
				.getItemAt(0).getText().toString());
		assertEquals("Text copied.", ShadowToast.getTextOfLatestToast());
		assertFalse(selection.isSelectionMode());

		// Expected per item of the dialog opened by tag 44; index 1 is null and the loop skips it,
		// opening items 0, 2, 3 and 4.
		String[] opened = { Intent.ACTION_CHOOSER, null, "http://translate.google.com/m/translate?sl=en&tl=en&q=Holy",
				"http://en.m.wiktionary.org/wiki/Holy", "http://www.google.com/search?q=Holy" };
		// Each pass selects again before opening the dialog.
		for (int item : new int[] { 0, 2, 3, 4 }) {
			click(select("Holy").getMenuView(), 44);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			Intent intent = shadowOf(reader).getNextStartedActivity();
			// Item 0 starts a chooser, checked by its action; the others open addresses, checked
			// by their data.
			assertEquals(opened[item], item == 0 ? intent.getAction() : intent.getDataString());
		}
	}

	@Test
	public void theMenuBookmarksThePageAndRemovesIt() {
		openSample();
		shadowOf(reader).clickMenuItem(R.id.menu_bookmark);
		// The icon's state is read from the drawable resource it was created from.
		assertEquals(R.drawable.filled_bookmark, shadowOf(reader.bookmarkMenuItem.getIcon()).getCreatedFromResId());
		assertEquals(1, bookmarks().size());
		shadowOf(reader).clickMenuItem(R.id.menu_bookmark);
		assertEquals(R.drawable.empty_bookmark, shadowOf(reader.bookmarkMenuItem.getIcon()).getCreatedFromResId());
		assertTrue(bookmarks().isEmpty());
	}

	@Test
	public void theListScreenShowsPagesReturnsToThePlaceAndDeletesAfterConfirming() throws Exception {
		openSample();
		for (int chapter = 1; chapter <= 3; chapter++) { // the page counter lays out 2 pages a chapter
			// The counter bridge is reached by reflection, through the interface name MYHTMLOUT on
			// the calculator WebView.
			Object counter = shadowOf(reader.calculatorWebView).getJavascriptInterface("MYHTMLOUT");
			Method getScrollWidth = counter.getClass().getMethod("getScrollWidth", String.class);
			getScrollWidth.setAccessible(true);
			getScrollWidth.invoke(counter, "" + 2 * reader.calculatorWebView.getScreenWidth());
			idle(50);
		}
		// 6 is 3 chapters of 2 pages each.
		waitFor(() -> reader.book.getTotalPageCount() == 6);
		BookDataManager data = BookDataManager.getInstance(app);
		// Chapter index 1 at 1.0 lists as Page 4: chapter 0 covers pages 1 and 2, chapter 1 pages
		// 3 and 4.
		data.insertHighlight(customer, product, 1, RANGE, "", "Holy", 1.0, 0, "", 1, false, 2);
		// A blank-marker note in chapter 0, which the notes list shows as empty text.
		data.insertHighlight(customer, product, 0, RANGE, "BLANK_Commands_CXF", "Grace", 0.0, 0, "", 1, false, 0);
		// Chapter 2 at half way lists as Page 5, the first of that chapter's pages 5 and 6.
		data.insertBookmark(customer, product, 2, 0.5, false);

		// The contents item starts the list screen; its intent is reused both to build that screen
		// and to hand the result back.
		shadowOf(reader).clickMenuItem(R.id.menu_toc);
		Intent toList = shadowOf(reader).getNextStartedActivity();
		HighlightNoteBookmarkActivity list = Robolectric.buildActivity(HighlightNoteBookmarkActivity.class, toList).setup().get();
		ListView highlights = list.findViewById(R.id.highlight);
		assertEquals("Holy", row(highlights, 0, android.R.id.text1));
		assertTrue(row(highlights, 0, android.R.id.text2).startsWith("Page 4"));
		ListView notes = list.findViewById(R.id.note);
		assertEquals("", row(notes, 0, android.R.id.text1));
		ListView marks = list.findViewById(R.id.bookmark);
		assertEquals("Conclusion", row(marks, 0, android.R.id.text1));
		assertTrue(row(marks, 0, android.R.id.text2).startsWith("Page 5"));

		// Tapping the row finishes the list with RESULT_OK; given that result, the reader loads
		// CHAPTER + "2.xhtml", the file of chapter index 1, at 1.0.
		highlights.performItemClick(highlights.getChildAt(0), 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		shadowOf(reader).receiveResult(toList, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertEquals(CHAPTER + "2.xhtml", shadowOf(reader.epubWebView).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals(1.0, reader.epubWebView.getReadingPercent(), 0.0);

		// A new list screen, because the first one has already handled its tap.
		list = Robolectric.buildActivity(HighlightNoteBookmarkActivity.class, toList).setup().get();
		ListView listed = list.findViewById(R.id.highlight);
		// The long-click listener is called directly, with no row view.
		listed.getOnItemLongClickListener().onItemLongClick(listed, null, 0, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Highlight", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs pending main-looper work before the counts are checked.
		idle(0);
		// Only the note row is left, and the highlights adapter is empty.
		assertEquals(1, annotations().size());
		assertEquals(0, listed.getAdapter().getCount());
	}

	@Test
	public void withSyncOnEachAddAndDeleteReachesTheStandInAndTheRecordGetsItsId() throws Exception {
		BookstoreServer server = fresh.bookstore();
		AuthResult auth = new AuthResult();
		// customer is set in the same statement, so annotations() and bookmarks() query this
		// account.
		auth.customerCode = customer = "C1001";
		CustomerManager.saveAuthResult(app, auth); // as the login stores an account
		BookDataManager.getInstance(app).insertUser(auth);
		BookDataManager.getInstance(app).initUserRecords(customer);
		product = "9780000000011";
		SelrefenApplication application = (SelrefenApplication) app;
		// as LibraryActivity sets them from the account's settings (all on by default)
		application.setHighlightSyncEnabled(true);
		application.setNoteSyncEnabled(true);
		application.setBookmarkSyncEnabled(true);
		open(new File("stubs/bookstore/books/9780000000011.epub").getAbsolutePath(), false);
		// The server's private maps show what sync delivered.
		Map<?, ?> annotations = field(server, "annotations");
		Map<?, ?> bookmarks = field(server, "bookmarks");

		click(select("Holy").getMenuView(), 22);
		highlighted();
		click(reader.epubWebView.getmTextSelectionSupport().getColourView(), 33);
		// A record's highlight id stays empty until sync fills it.
		waitFor(() -> !annotations().get(0).getHighlightId().isEmpty());
		assertEquals(1, annotations.size());

		click(select("See").getMenuView(), 55);
		bridge().getNoteRangePathAndMergeSelectedText(NOTE_RANGE, "See", 0, "", 1);
		noteDialog("", "Free", DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> annotations.size() == 2 && annotations().stream().allMatch(a -> !a.getHighlightId().isEmpty()));

		shadowOf(reader).clickMenuItem(R.id.menu_bookmark);
		// Bookmark ids are read apart from the rows, through getBookmarkId with the row id.
		waitFor(() -> !BookDataManager.getInstance(app).getBookmarkId(customer, product, bookmarks().get(0).getRowId()).isEmpty());
		assertEquals(1, bookmarks.size());

		// The highlight is deleted, then the note emptied, then the bookmark toggled off; every
		// server map must end empty.
		link("highlightOrNote;;;;;null,||||,hl1,||||," + RANGE + ",||||,0;;;;;120;;;;;300");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		link("highlightOrNote;;;;;Free,||||,hl2,||||," + NOTE_RANGE + ",||||,0;;;;;120;;;;;300");
		noteDialog("Free", "", DialogInterface.BUTTON_POSITIVE);
		shadowOf(reader).clickMenuItem(R.id.menu_bookmark);
		waitFor(() -> annotations.isEmpty() && bookmarks.isEmpty());
	}

	private void openSample() {
		// A guest login through a new LoginActivity comes before each sample is opened.
		Robolectric.buildActivity(LoginActivity.class).setup().get().guestButton.performClick();
		open("samples/9781780789491.epub", true);
	}

	/** The reader as the library opens a book, with its first chapter shown. */
	private void open(String file, boolean sample) {
		// The extras the reader takes to open a book; the title and author are the same in every
		// test.
		Intent intent = new Intent(app, ReadingPageActivity.class).putExtra("productCode", product)
				.putExtra("bookTitle", "Holy in Christ").putExtra("coverImagePath", "").putExtra("author_name", "A. Murray")
				.putExtra("file_name", file).putExtra("list_view_display", true).putExtra("sample_epub", sample);
		reader = Robolectric.buildActivity(ReadingPageActivity.class, intent).setup().get();
		// The chapter is shown through loadDataWithBaseURL, so a recorded base URL means its
		// content is in place.
		waitFor(() -> shadowOf(reader.epubWebView).getLastLoadDataWithBaseURL() != null);
		idle(200);
		EpubWebView view = reader.epubWebView;
		// With no script running, the page's load replies are made here in its order:
		// onPageFinished, a scroll width of one screen, setVisible, then the progress update.
		shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
		bridge().getScrollWidth("" + view.getScreenWidth());
		idle(0);
		((ReadingPageActivity.JavascriptBridge) shadowOf(view).getJavascriptInterface("HTMLOUT")).setVisible();
		bridge().notifyActivityUpdateProgressBar();
		idle(300);
	}

	/** A long press, and the page's answer: the word under the finger is selected. */
	private TextSelectionSupport select(String word) {
		// Holding the press for 1000 ms of looper time makes the view ask the page to start
		// selecting at 120, 300.
		touch(MotionEvent.ACTION_DOWN, 120);
		idle(1000);
		assertTrue(lastUrl().contains("android.selection.startAt(120,300)"));
		touch(MotionEvent.ACTION_UP, 120);
		// The page's answers enable both the highlight and the note buttons.
		bridge().checkIfNeedShowHighLightButton("1");
		bridge().checkIfNeedShowNoteButton("1");
		// The word and its bounds as the page reports them once the word is selected.
		EpubWebView view = reader.epubWebView;
		((TextSelectionSupport.Bridge) shadowOf(view).getJavascriptInterface("TextSelection")).selectionChanged(word, 100, 320, 180, 320, 290);
		idle(0);
		TextSelectionSupport selection = view.getmTextSelectionSupport();
		assertTrue(selection.isSelectionMode());
		assertEquals(View.VISIBLE, selection.getMenuView().getVisibility());
		return selection;
	}

	/** What the page returns to the highlight action. */
	private void highlighted() {
		// Choosing highlight first clears the page's selection.
		assertTrue(lastUrl().contains("android.selection.clearSelection()"));
		bridge().getHighlightRangePathAndMergeSelectedText(RANGE, "Holy", 0, "/html[1]/body[1]/p[2]/text()[1]", 1);
		idle(0);
	}

	private void noteDialog(String shown, String typed, int button) {
		idle(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view is the note's EditText.
		EditText text = (EditText) shadowOf(dialog).getView();
		assertEquals(shown, text.getText().toString());
		text.setText(typed);
		dialog.getButton(button).performClick();
		idle(0);
	}

	private void click(View menu, int action) {
		// findViewWithTag compares with equals, so the boxed int matches an Integer tag.
		menu.findViewWithTag(action).performClick();
		idle(0);
	}

	private void touch(int action, int x) {
		long now = SystemClock.uptimeMillis();
		// Every touch is at y 300, the y of the tap point given in link.
		reader.epubWebView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 300, 0));
	}

	private void link(String hit) {
		bridge().GetLink(hit);
		idle(0);
	}

	private EpubWebView.JsBridge bridge() {
		return (EpubWebView.JsBridge) shadowOf(reader.epubWebView).getJavascriptInterface("MYHTMLOUT");
	}

	private String lastUrl() {
		return shadowOf(reader.epubWebView).getLastLoadedUrl();
	}

	private static String row(ListView list, int position, int id) {
		// Builds the row afresh from the adapter, so the list need not be laid out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private ArrayList<Annotation> annotations() {
		return BookDataManager.getInstance(app).getHighlights(customer, product);
	}

	private ArrayList<Bookmark> bookmarks() {
		return BookDataManager.getInstance(app).getBookmarks(customer, product);
	}

	private static Map<?, ?> field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (Map<?, ?>) f.get(o);
	}

	private static void idle(long millis) {
		// idleFor runs the tasks due within the span; idle(0) runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

}
