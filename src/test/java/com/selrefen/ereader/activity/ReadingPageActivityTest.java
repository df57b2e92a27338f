/*
 * Drives the reading screen for a guest with no network. Before each test the login screen's guest
 * button is clicked. open() then builds the reader on a sample epub and waits until the first
 * chapter's HTML is loaded into the WebView. Each helper plays one reply from the page. pageLoaded
 * fires onPageFinished, reports a scroll width of so many screen widths and calls setVisible.
 * turned reports a finished page turn, link feeds a GetLink hit string, and chapterCounted answers
 * the second, page-counting WebView. Tests read back loaded URLs and scripts, started activities
 * and toasts, and step the main looper with idle() so posted work runs.
 */
package com.selrefen.ereader.activity;

import static unnamed.FreshApp.waitFor;
import unnamed.FreshApp;
import org.junit.Rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrefen.ereader.R;
import com.selrefen.ereader.application.SelrefenApplication;
import com.selrefen.ereader.service.TaskRemoveListenedService;
import com.selrefen.ereader.view.EpubWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The reading page as the guest library opens a sample book. Robolectric's WebView runs no
 * script, so the tests make the calls the chapter's page makes (onPageFinished, the MYHTMLOUT and
 * HTMLOUT bridges, GetLink with what GetLinkAtPoint returns).
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingPageActivityTest {

	/**
	 * The rule is imported together with its static waitFor, which polls until a condition holds.
	 */
	@Rule
	public final FreshApp fresh = new FreshApp();
	private static final String CHAPTER = "file:///OEBPS/text/chapter";
	/**
	 * Kept so tests can pause, resume and destroy the reader; open() replaces both this and
	 * reader.
	 */
	private ActivityController<ReadingPageActivity> controller;
	private ReadingPageActivity reader;

	@Before
	public void guestOffline() {
		Context app = RuntimeEnvironment.getApplication();
		// No active network, so the guest path is taken offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(LoginActivity.class).setup().get().guestButton.performClick();
	}

	@Test
	public void opensTheSampleBookServesItsResourcesAndCountsItsPages() throws Exception {
		open("samples/9781780789491.epub");
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(reader.epubWebView).getLastLoadDataWithBaseURL();
		assertEquals(CHAPTER + "1.xhtml", page.baseUrl);
		// The reader script is injected into the chapter just before its closing head tag.
		assertTrue(page.data.contains("<script type=\"text/javascript\" src=\"file:///android_asset/js/epubreader.js\"></script></head>"));
		assertTrue(page.data.contains("<h1>Introduction</h1>"));
		// Opening a book starts TaskRemoveListenedService.
		assertEquals(TaskRemoveListenedService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		WebViewClient client = shadowOf(reader.epubWebView).getWebViewClient();
		// The client serves book files out of the epub with a MIME type from the extension, and
		// returns null for the app's own asset script so the WebView loads that itself.
		WebResourceResponse css = client.shouldInterceptRequest(reader.epubWebView, "file:///OEBPS/styles/book.css");
		assertEquals("text/css", css.getMimeType());
		assertTrue(new String(css.getData().readAllBytes()).contains("text-indent"));
		assertEquals("image/png", client.shouldInterceptRequest(reader.epubWebView, "file:///OEBPS/images/cover.png").getMimeType());
		assertNull(client.shouldInterceptRequest(reader.epubWebView, "file:///android_asset/js/epubreader.js"));

		// Three screen widths of content make chapter 1 three pages long.
		pageLoaded(3);
		// styled, measured and scrolled to its first page in the reader's page direction
		assertTrue(shadowOf(reader.epubWebView).getLastLoadedUrl().contains("window.scroll(0,0); window.HTMLOUT.setVisible();"));
		assertEquals(View.VISIBLE, reader.epubWebView.getVisibility());

		// the counter lays out each chapter in turn; the total shows once all are counted
		for (int chapter = 1; chapter <= 3; chapter++) {
			// Each report of two screen widths makes the counter load the next chapter, so three
			// chapters of two pages each give a total of 6.
			assertTrue(shadowOf(reader.calculatorWebView).getLastLoadDataWithBaseURL().baseUrl.equals(CHAPTER + chapter + ".xhtml"));
			chapterCounted();
		}
		waitFor(() -> reader.pageSeekBar.getVisibility() == View.VISIBLE && reader.book.getTotalPageCount() == 6);
		assertEquals("1/7", ((TextView) reader.findViewById(R.id.current_pageno_tv)).getText().toString());

		// the seek bar jumps to a page (page 3 is half-way through chapter 2); one past the end rates
		seekTo(3);
		// With two pages per chapter, seek position 3 falls in chapter 2 at half its width, so the
		// reading percent is exactly 0.5.
		assertEquals(CHAPTER + "2.xhtml", shadowOf(reader.epubWebView).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals(0.5, reader.epubWebView.getReadingPercent(), 0.0);
		seekTo(reader.pageSeekBar.getMax());
		assertStarted(RateShareActivity.class);
	}

	@Test
	public void settingsLeftDuringTheCountKeepItsLabelAndTheCountGoesOn() throws Exception {
		open("samples/9781780789491.epub");
		pageLoaded(1);
		// Settings starts ViewOptionActivity; a cancelled result between pause and resume must
		// leave the percent label as it was, and the count still reaches 6.
		shadowOf(reader).clickMenuItem(R.id.menu_setting);
		Intent settings = assertStarted(ViewOptionActivity.class);
		controller.pause();
		shadowOf(reader).receiveResult(settings, Activity.RESULT_CANCELED, null);
		controller.resume();
		assertEquals("calculating page numbers 0%", ((TextView) reader.findViewById(R.id.current_pageno_tv)).getText().toString());
		// Lets 300 ms of posted work run before the counter's replies come in.
		idle(300);
		for (int chapter = 1; chapter <= 3; chapter++) {
			chapterCounted();
		}
		waitFor(() -> reader.book.getTotalPageCount() == 6);
	}

	@Test
	public void aDamagedFileShowsItsMessage() throws Exception {
		// Plain text is not a valid zip, so opening fails with the corrupted-file toast instead of
		// loading a chapter.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "damaged.epub");
		FileOutputStream out = new FileOutputStream(file);
		out.write("not a zip".getBytes());
		out.close();
		// Built directly instead of through open(), which waits for a chapter load that never
		// comes.
		reader = Robolectric.buildActivity(ReadingPageActivity.class, intent(file.getPath())).setup().get();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("ePub file is corrupted,please re-download it.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapsAndSwipesTurnPagesAcrossChaptersAndPastTheEnd() {
		open("samples/9781780789491.epub");
		pageLoaded(2);
		// Taps 10 px from the right edge turn forward and taps 10 px from the left edge turn back.
		int width = reader.screenWidth;
		tap(width - 10);
		assertEquals(2, reader.epubWebView.getmCurrentPageNumber());
		turned();
		// From the last page of chapter 1, a forward tap loads chapter 2 at page 1; a back tap
		// from there reloads chapter 1 at its last page, 2.
		tap(width - 10);
		assertEquals(CHAPTER + "2.xhtml", shadowOf(reader.epubWebView).getLastLoadDataWithBaseURL().baseUrl);
		pageLoaded(2);
		assertEquals(1, reader.epubWebView.getmCurrentPageNumber());
		tap(10);
		assertEquals(CHAPTER + "1.xhtml", shadowOf(reader.epubWebView).getLastLoadDataWithBaseURL().baseUrl);
		pageLoaded(2);
		assertEquals(2, reader.epubWebView.getmCurrentPageNumber());

		// A right-to-left drag of half the screen width turns forward, into chapter 2 and then,
		// since that chapter is one page here, into chapter 3.
		swipe(width * 3 / 4, width / 4);
		assertEquals(CHAPTER + "2.xhtml", shadowOf(reader.epubWebView).getLastLoadDataWithBaseURL().baseUrl);
		pageLoaded(1);
		swipe(width * 3 / 4, width / 4);
		pageLoaded(1);
		assertEquals(CHAPTER + "3.xhtml", shadowOf(reader.epubWebView).getLastLoadDataWithBaseURL().baseUrl);
		// Forward from the last page of the last chapter starts the rate screen.
		tap(width - 10);
		assertStarted(RateShareActivity.class);
	}

	@Test
	public void thePreviousPageInVerticalModeIsOneScreenUp() {
		open("samples/9781780789491.epub");
		pageLoaded(2);
		((SelrefenApplication) reader.getApplication()).setScrollDirection("vertical");
		EpubWebView view = reader.epubWebView;
		// In vertical mode a page is one screen high, so from scroll distance 2000 in a 3000-tall
		// view, previousPage scrolls to 2000 minus the screen height.
		view.setmCurrentPageNumber(2);
		view.setWebviewHeight(3000);
		view.setScrollDistance(2000);
		view.previousPage();
		assertTrue(shadowOf(view).getLastLoadedUrl().contains("window.scroll(0," + (2000 - view.getScreenHeight()) + ");"));
	}

	@Test
	public void theTableOfContentsListsTheChaptersAndOpensOne() {
		open("samples/9781780789491.epub");
		pageLoaded(1);
		// The menu_rate_share item shows a list of four rows: row 1, titled Holiness, loads
		// chapter 2, and row 3 starts the rate screen.
		shadowOf(reader).clickMenuItem(R.id.menu_rate_share);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter rows = dialog.getListView().getAdapter();
		assertEquals(4, rows.getCount());
		assertEquals("Holiness", ((TextView) rows.getView(1, null, dialog.getListView()).findViewById(R.id.chapter_title)).getText());
		shadowOf(dialog).clickOnItem(1);
		assertEquals(CHAPTER + "2.xhtml", shadowOf(reader.epubWebView).getLastLoadDataWithBaseURL().baseUrl);

		pageLoaded(1);
		shadowOf(reader).clickMenuItem(R.id.menu_rate_share);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertStarted(RateShareActivity.class);
	}

	@Test
	public void linksOpenTheirChapterAndAnchorOrTheBrowser() {
		open("samples/9781780789491.epub");
		pageLoaded(1);
		// A hit string is fields split by ";;;;;": kind, target, x and y. An in-book link loads
		// its chapter and, once the page loads, scrolls to the element with the fragment's id.
		link("a;;;;;file:///OEBPS/text/chapter3.xhtml#closing;;;;;100;;;;;100");
		assertEquals(CHAPTER + "3.xhtml", shadowOf(reader.epubWebView).getLastLoadDataWithBaseURL().baseUrl);
		pageLoaded(2);
		assertTrue(shadowOf(reader.epubWebView).getLastLoadedUrl().contains("getElementById('closing')"));

		// A web target opens in the browser through ACTION_VIEW.
		link("a;;;;;http://www.example.com/books/9781780789491;;;;;100;;;;;100");
		Intent browser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/books/9781780789491", browser.getDataString());
		// a percent sign that starts no escape is kept as it stands
		link("a;;;;;http://www.example.com/search?q=100%;;;;;100;;;;;100");
		assertEquals("http://www.example.com/search?q=100%", shadowOf(reader).getNextStartedActivity().getDataString());
	}

	@Test
	public void thePositionIsSavedOnPauseAndRestoredAndBackReturnsToTheLibrary() {
		open("samples/9781780789491.epub");
		pageLoaded(1);
		// Chapter 1 is one page here, so the first tap loads chapter 2, laid out as three pages,
		// and the second tap moves to its page 2.
		tap(reader.screenWidth - 10);
		pageLoaded(3);
		tap(reader.screenWidth - 10);
		assertEquals(2, reader.epubWebView.getmCurrentPageNumber());
		turned();
		// Tearing the reader down stops the service it started, and the position of chapter 2,
		// page 2 is kept for the next open.
		controller.pause().stop().destroy();
		assertEquals(TaskRemoveListenedService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

		// Reopening loads chapter 2 again and, once the page reports three widths, returns to page
		// 2.
		open("samples/9781780789491.epub");
		assertEquals(CHAPTER + "2.xhtml", shadowOf(reader.epubWebView).getLastLoadDataWithBaseURL().baseUrl);
		pageLoaded(3);
		assertEquals(2, reader.epubWebView.getmCurrentPageNumber());

		// Drains the intent started while reopening, so the next one read is the back key's.
		shadowOf(reader).getNextStartedActivity();
		reader.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		Intent library = assertStarted(LibraryActivity.class);
		// Back opens the library with exactly FLAG_ACTIVITY_CLEAR_TOP and sample_epub set, and
		// finishes the reader.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, library.getFlags());
		assertTrue(library.getBooleanExtra("sample_epub", false));
		assertTrue(reader.isFinishing());
	}

	@Test
	public void theServiceStopsWhenTheTaskIsRemoved() {
		TaskRemoveListenedService service = Robolectric.setupService(TaskRemoveListenedService.class);
		// onTaskRemoved, even with a null intent, makes the service stop itself.
		service.onTaskRemoved(null);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/** The extras LibraryActivity passes for a guest sample book. */
	private static Intent intent(String fileName) {
		return new Intent(RuntimeEnvironment.getApplication(), ReadingPageActivity.class)
				.putExtra("productCode", "9781780789491").putExtra("bookTitle", "Holy in Christ")
				.putExtra("coverImagePath", "").putExtra("author_name", "Rev. Andrew Murray")
				.putExtra("file_name", fileName).putExtra("list_view_display", true).putExtra("sample_epub", true);
	}

	private void open(String fileName) {
		// setup() runs create through resume; waiting for the first chapter's HTML and then 200 ms
		// of idle lets the work that open posts finish.
		controller = Robolectric.buildActivity(ReadingPageActivity.class, intent(fileName)).setup();
		reader = controller.get();
		waitFor(() -> shadowOf(reader.epubWebView).getLastLoadDataWithBaseURL() != null);
		idle(200);
	}

	/** What the counter's chapter reports: its width, two pages. */
	private void chapterCounted() throws Exception {
		// The counter's bridge is not used by type, so getScrollWidth is looked up and made
		// accessible by reflection; the width goes in as a string, here two of the counter's
		// screen widths, or two pages.
		Object counter = shadowOf(reader.calculatorWebView).getJavascriptInterface("MYHTMLOUT");
		Method getScrollWidth = counter.getClass().getMethod("getScrollWidth", String.class);
		getScrollWidth.setAccessible(true);
		getScrollWidth.invoke(counter, "" + 2 * reader.calculatorWebView.getScreenWidth());
		idle(50);
	}

	/** What the loaded chapter does: styles itself, reports its width, shows the page. */
	private void pageLoaded(int pages) {
		EpubWebView view = reader.epubWebView;
		// onPageFinished comes before the width report; the width string is pages times the screen
		// width, so pageLoaded(3) sets three pages.
		shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
		((EpubWebView.JsBridge) shadowOf(view).getJavascriptInterface("MYHTMLOUT")).getScrollWidth("" + pages * view.getScreenWidth());
		// idle(0) runs only the tasks that are already due.
		idle(0);
		((ReadingPageActivity.JavascriptBridge) shadowOf(view).getJavascriptInterface("HTMLOUT")).setVisible();
		// The first page then reports itself as turned to.
		turned();
	}

	/** The page's answer once it has scrolled to a page. */
	private void turned() {
		((EpubWebView.JsBridge) shadowOf(reader.epubWebView).getJavascriptInterface("MYHTMLOUT")).notifyActivityUpdateProgressBar();
		// Lets 300 ms of delayed updates after a turn run.
		idle(300);
	}

	private void tap(int x) {
		touch(MotionEvent.ACTION_DOWN, x);
		touch(MotionEvent.ACTION_UP, x);
		// A tap makes the view ask the page for the link at that point, with y fixed at 300. The
		// hit "other;;;;;;;;;;x;;;;;300" splits into kind other, an empty target, x and 300, which
		// means no link, so the tap turns the page.
		assertTrue(shadowOf(reader.epubWebView).getLastLoadedUrl().contains("GetLinkAtPoint(" + x + ",300)"));
		link("other;;;;;;;;;;" + x + ";;;;;300");
	}

	private void swipe(int fromX, int toX) {
		touch(MotionEvent.ACTION_DOWN, fromX);
		// The move to toX before the up gives the drag its length and direction.
		touch(MotionEvent.ACTION_MOVE, toX);
		touch(MotionEvent.ACTION_UP, toX);
	}

	private void touch(int action, int x) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same; x is in the view's coordinates and y is always
		// 300.
		reader.epubWebView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 300, 0));
	}

	/** GetLink with what GetLinkAtPoint returned for the tapped point. */
	private void link(String hit) {
		((EpubWebView.JsBridge) shadowOf(reader.epubWebView).getJavascriptInterface("MYHTMLOUT")).GetLink(hit);
		idle(0);
	}

	private void seekTo(int progress) {
		// The listener is called around setProgress, so the tracking start and stop callbacks run
		// as they would for a real drag.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(reader.pageSeekBar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(reader.pageSeekBar);
		reader.pageSeekBar.setProgress(progress);
		listener.onStopTrackingTouch(reader.pageSeekBar);
		idle(0);
	}

	private Intent assertStarted(Class<?> activity) {
		// Takes the next started intent from the shadow's queue, so successive calls see
		// successive starts.
		Intent started = shadowOf(reader).getNextStartedActivity();
		assertEquals(activity.getName(), started.getComponent().getClassName());
		return started;
	}

	private static void idle(long millis) {
		// idleFor moves the looper's clock on by millis and runs every task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

}
