package com.selrefen.ereader.view;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import com.selrefen.ereader.epub.entity.ManifestItem;

import java.util.ArrayList;

import unnamed.Book;
import unnamed.SearchResult;

/**
 * Placeholder for the off-screen view that searches the book chapter by chapter, which the issue
 * "Search in a book" writes.
 */
public class SearchTextWebView extends WebView {

	public SearchTextWebView(Context context) {
		super(context);
		throw new UnsupportedOperationException("Search in a book");
	}

	public void setLandscape(boolean landscape) {
		throw new UnsupportedOperationException("Search in a book");
	}

	public void setTotalPageCountForBook(int totalPageCount) {
		throw new UnsupportedOperationException("Search in a book");
	}

	public void setFontSize(int fontSize) {
		throw new UnsupportedOperationException("Search in a book");
	}

	public void setMargin(float margin) {
		throw new UnsupportedOperationException("Search in a book");
	}

	public void setColumnsNumber(String columnsNumber) {
		throw new UnsupportedOperationException("Search in a book");
	}

	public void setScreenWidth(int screenWidth) {
		throw new UnsupportedOperationException("Search in a book");
	}

	public void setScreenHeight(int screenHeight) {
		throw new UnsupportedOperationException("Search in a book");
	}

	public void setmBook(Book book) {
		throw new UnsupportedOperationException("Search in a book");
	}

	public void setmCurrentSpineIndex(int spineIndex) {
		throw new UnsupportedOperationException("Search in a book");
	}

	public void setmCurrentSpine(ManifestItem spine) {
		throw new UnsupportedOperationException("Search in a book");
	}

	public void loadChapter(String href) {
		throw new UnsupportedOperationException("Search in a book");
	}

	public void setNotifySearchNextChapterHandler(Handler handler) {
		throw new UnsupportedOperationException("Search in a book");
	}

	public void setQueryStr(String query) {
		throw new UnsupportedOperationException("Search in a book");
	}

	public String getQueryStr() {
		throw new UnsupportedOperationException("Search in a book");
	}

	public void resetSearch() {
		throw new UnsupportedOperationException("Search in a book");
	}

	public int getAlreadFoundMatches() {
		throw new UnsupportedOperationException("Search in a book");
	}

	public ArrayList<SearchResult> getSearchResultList() {
		throw new UnsupportedOperationException("Search in a book");
	}
}
