package com.selrefen.ereader.activity;

import static unnamed.FreshApp.waitFor;
import unnamed.FreshApp;
import org.junit.Rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.selrefen.ereader.view.EpubWebView;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Searching the sample book from the reader's search box. Robolectric's WebView runs no script, so
 * the tests make the calls the pages make: the counter's and the search view's getScrollWidth once
 * a chapter is laid out, then the search script's foundMatch for each match and searchDone.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Rule
	public final FreshApp fresh = new FreshApp();
	/**
	 * Chapter n loads with this base URL plus n and ".xhtml", counting from 1.
	 */
	private static final String CHAPTER = "file:///OEBPS/text/chapter";
	private ReadingPageActivity reader;
	/**
	 * Match offsets and scroll widths are given in the counter's width; a scroll width of 2 *
	 * width makes a chapter two pages.
	 */
	private int width;

	/** A guest opens the first sample book; each of its three chapters lays out to two pages. */
	@Before
	public void openSampleBook() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// No active network info, so the app's connectivity check finds no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(LoginActivity.class).setup().get().guestButton.performClick();
		Intent intent = new Intent(app, ReadingPageActivity.class)
				.putExtra("productCode", "9781780789491").putExtra("bookTitle", "Holy in Christ")
				.putExtra("coverImagePath", "").putExtra("author_name", "Rev. Andrew Murray")
				.putExtra("file_name", "samples/9781780789491.epub").putExtra("list_view_display", true)
				.putExtra("sample_epub", true);
		reader = Robolectric.buildActivity(ReadingPageActivity.class, intent).setup().get();
		waitFor(() -> shadowOf(reader.epubWebView).getLastLoadDataWithBaseURL() != null);
		// Lets the reader's delayed work after loading run before the page is reported finished.
		idle(200);
		EpubWebView view = reader.epubWebView;
		// Robolectric never calls onPageFinished itself.
		shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
		((EpubWebView.JsBridge) shadowOf(view).getJavascriptInterface("MYHTMLOUT")).getScrollWidth("" + 2 * view.getScreenWidth());
		idle(300);
		// The counter's width, not the display view's, is what match offsets are measured against.
		width = reader.calculatorWebView.getScreenWidth();
		// counted once: the counts are kept for the next test
		for (int chapter = 1; chapter <= 3 && reader.calculatorWebView.getmCurrentSpine() != null; chapter++) {
			call(reader.calculatorWebView, "getScrollWidth", "" + 2 * width);
			idle(50);
		}
		// Three chapters of two pages each make 6.
		waitFor(() -> reader.pageSeekBar.getVisibility() == View.VISIBLE && reader.book.getTotalPageCount() == 6);
		// The search box must be open for setQuery's submit to reach the activity's listener.
		reader.searchView.setIconified(false);
	}

	@Test
	public void aWordInSeveralChaptersIsListedByPageAndPickingOneTurnsThereMarked() throws Exception {
		reader.searchView.setQuery("sample", true);
		// chapter 1: on its first and second page; chapter 2: on its first; chapter 3: none
		chapterSearched(1, "sample", 10, "A short sample of this book.", width + 10, "The opening pages of the sample. (12)");
		// The progress message counts matches across chapters as they arrive.
		assertEquals("2 matches found", shadowOf(reader.searchProgressDialog).getMessage().toString());
		chapterSearched(2, "sample", 10, "The middle of the sample. (1)");
		assertEquals("3 matches found", shadowOf(reader.searchProgressDialog).getMessage().toString());
		chapterSearched(3, "sample");

		assertFalse(reader.searchProgressDialog.isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Search Results(3matches)", shadowOf(dialog).getTitle().toString());
		assertEquals("Page 1 A short sample of this book.", row(dialog, 0));
		assertEquals("Page 2 The opening pages of the sample. (12)", row(dialog, 1));
		assertEquals("Page 3 The middle of the sample. (1)", row(dialog, 2));

		// page 3 of the book is the first page of chapter 2, where the word is marked
		shadowOf(dialog).clickOnItem(2);
		idle(0);
		assertEquals(CHAPTER + "2.xhtml", shadowOf(reader.epubWebView).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals(0.5, reader.epubWebView.getReadingPercent(), 0.0);
		assertEquals("sample", reader.epubWebView.queryStr);

		// closing the search takes the marks away
		shadowOf(reader).clickMenuItem(android.R.id.home);
		// Closing the search removes the marks through a javascript: URL and empties queryStr.
		assertEquals("javascript:MyApp_RemoveAllHighlights();", shadowOf(reader.epubWebView).getLastLoadedUrl());
		assertEquals("", reader.epubWebView.queryStr);
	}

	@Test
	public void anEmptyQueryWarnsAndAWordFoundNowhereSaysSo() throws Exception {
		// the search box itself submits no blank query: the activity's listener is called as it would be
		reader.onQueryTextSubmit("  ");
		assertEquals("Please enter a word to search for.", ShadowToast.getTextOfLatestToast());

		reader.searchView.setQuery("zebra", true);
		for (int chapter = 1; chapter <= 3; chapter++) {
			chapterSearched(chapter, "zebra");
		}
		// With no match in any chapter only a toast appears, no results dialog.
		assertEquals("No matches found.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCancelledSearchRepeatedSearchesAgain() throws Exception {
		reader.searchView.setQuery("holy", true);
		chapterSearched(1, "holy", 10, "Holy in Christ");
		chapterSearched(2, "holy");
		chapterSearched(3, "holy");
		AlertDialog holy = ShadowAlertDialog.getLatestAlertDialog();
		holy.dismiss();

		reader.searchView.setQuery("sample", true);
		// Chapter 1's reports still arrive after the cancel, but no dialog comes back.
		reader.searchProgressDialog.cancel();
		chapterSearched(1, "sample", 10, "A short sample of this book.");
		assertFalse(reader.searchProgressDialog.isShowing());

		// the same query again is searched anew, not answered with the results for "holy"
		reader.searchView.setQuery("sample", true);
		assertFalse(holy.isShowing());
		assertTrue(reader.searchProgressDialog.isShowing());
		// The count starts again from 0 for the repeated query.
		assertEquals(0, reader.searchWebView.getAlreadFoundMatches());
		chapterSearched(1, "sample", 10, "A short sample of this book.");
		chapterSearched(2, "sample");
		chapterSearched(3, "sample");
		assertEquals("Page 1 A short sample of this book.", row(ShadowAlertDialog.getLatestAlertDialog(), 0));
	}

	/**
	 * What the search view's page does for a chapter: it is laid out, the script is asked for the
	 * query, reports each match (its left offset in the columns, the words around it), then is done.
	 */
	private void chapterSearched(int chapter, String query, Object... matches) throws Exception {
		WebView view = reader.searchWebView;
		assertEquals(CHAPTER + chapter + ".xhtml", shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
		// The search script must be linked in the chapter's head, or the javascript: call below
		// has nothing to run.
		assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("src=\"file:///android_asset/js/epubreader.js\"></script></head>"));
		call(view, "getScrollWidth", "" + 2 * width);
		idle(0);
		// The query goes unescaped inside single quotes.
		assertEquals("javascript:MyApp_ReportSearchMatches('" + query + "');", shadowOf(view).getLastLoadedUrl());
		// Matches come in pairs of offset and context text; an odd count throws.
		for (int i = 0; i < matches.length; i += 2) {
			call(view, "foundMatch", matches[i], matches[i + 1]);
		}
		call(view, "searchDone");
		idle(0);
	}

	private static String row(AlertDialog dialog, int position) {
		View row = dialog.getListView().getAdapter().getView(position, null, dialog.getListView());
		return ((TextView) row.findViewById(android.R.id.text1)).getText() + " "
				+ ((TextView) row.findViewById(android.R.id.text2)).getText();
	}

	private static void call(WebView view, String name, Object... args) throws Exception {
		Object bridge = shadowOf(view).getJavascriptInterface("MYHTMLOUT");
		// Only the bridge class's own methods are searched, and every method of that name is
		// invoked with the same arguments.
		for (Method method : bridge.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				method.invoke(bridge, args);
			}
		}
	}

	private static void idle(long millis) {
		// Advances the main looper's clock by millis, running tasks due by then; idle(0) runs only
		// tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
