package com.selrefen.ereader.view;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;

import unnamed.SearchResult;

/**
 * The off-screen view that searches the book one chapter at a time. It lays each chapter out as
 * the page counter does (same font, margin, columns and size), and once the chapter is laid out the
 * reader's script marks the query and reports each match's offset in the columns, which gives its
 * page. When the chapter is done it posts 113 to the handler it was given.
 */
public class SearchTextWebView extends CalculatePageNumberWebView {

	public static final int MSG_FOUND_MATCHES = 113;

	/**
	 * Must be set before a chapter is loaded, because both bridge callbacks use it with no null
	 * check.
	 */
	private Handler notifySearchNextChapterHandler;
	private String queryStr = "";
	private int mCurrentSpineIndex;
	private ArrayList<SearchResult> searchResultList = new ArrayList<>();

	public SearchTextWebView(Context context) {
		super(context);
		// replaces the counter's bridge: the search keeps the page counts it was given
		addJavascriptInterface(new SearchBridge(), "MYHTMLOUT");
	}

	class SearchBridge {
		/** The page counter's report that the chapter is laid out: now the matches can be found. */
		@JavascriptInterface
		public void getScrollWidth(String scrollWidth) {
			// on the main thread through the activity's handler: this view is never attached
			notifySearchNextChapterHandler.post(new Runnable() {
				@Override
				public void run() {
					// Backslashes are doubled before quotes are escaped, so the backslash a quote
					// gains is not doubled again; the query it's reaches the script as 'it\'s'.
					loadUrl("javascript:MyApp_ReportSearchMatches('"
							+ queryStr.replace("\\", "\\\\").replace("'", "\\'") + "');");
				}
			});
		}

		/** One match, left its offset in the laid-out chapter, text the words around it. */
		@JavascriptInterface
		public void foundMatch(int left, String text) {
			// Pages within the chapter count from 1: at a screen width of 1080, a match at left
			// 2200 is page 3 of the chapter. The earlier chapters' page counts are then added, so
			// they must be counted before the search.
			int pageIndex = left / getScreenWidth() + 1;
			for (int i = 0; i < mCurrentSpineIndex; i++) {
				pageIndex += getmBook().getSpines().get(i).getmPageNumberCount();
			}
			// The second value is the match's place over the whole search, not within the chapter.
			searchResultList.add(new SearchResult(pageIndex, searchResultList.size(), text));
		}

		@JavascriptInterface
		public void searchDone() {
			// Called on the bridge's thread; the message is handled on the handler's own thread.
			notifySearchNextChapterHandler.sendEmptyMessage(MSG_FOUND_MATCHES);
		}
	}

	/** Loads the chapter with the reader's script, which finds the matches. */
	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data.replace("</head>",
				"<script type=\"text/javascript\" src=\"file:///android_asset/js/epubreader.js\"></script></head>"),
				mimeType, encoding, historyUrl);
	}

	public void setNotifySearchNextChapterHandler(Handler handler) {
		notifySearchNextChapterHandler = handler;
	}

	/**
	 * Must match the chapter being loaded, since foundMatch adds the pages of every chapter before
	 * it.
	 */
	public void setmCurrentSpineIndex(int spineIndex) {
		mCurrentSpineIndex = spineIndex;
	}

	public void setQueryStr(String query) {
		queryStr = query;
	}

	public String getQueryStr() {
		return queryStr;
	}

	/** Starts a new search: the results found so far are left to whoever holds them. */
	public void resetSearch() {
		searchResultList = new ArrayList<>();
	}

	/** The matches found so far over the chapters searched. */
	public int getAlreadFoundMatches() {
		return searchResultList.size();
	}

	public ArrayList<SearchResult> getSearchResultList() {
		return searchResultList;
	}
}
