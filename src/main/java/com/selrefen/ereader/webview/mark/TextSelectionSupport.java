package com.selrefen.ereader.webview.mark;

import android.app.Activity;
import android.view.View;

import com.selrefen.ereader.view.EpubWebView;

/**
 * Placeholder for text selection in the book view, which the issue "Highlights, notes and
 * bookmarks" writes.
 */
public class TextSelectionSupport {

	public interface SelectionListener {
		void onActionClicked(int actionType, String originalSelectedWord, String selectedText);

		void onSelectionStart();

		void onSelectionEnd();

		void onSelectionChanged(String text, String id);
	}

	public static TextSelectionSupport create(Activity activity, EpubWebView webView) {
		throw new UnsupportedOperationException("Highlights, notes and bookmarks");
	}

	public void setSelectionListener(SelectionListener listener) {
		throw new UnsupportedOperationException("Highlights, notes and bookmarks");
	}

	public void setOnTouchListener(View.OnTouchListener listener) {
		throw new UnsupportedOperationException("Highlights, notes and bookmarks");
	}

	public void endSelectionMode() {
		throw new UnsupportedOperationException("Highlights, notes and bookmarks");
	}

	public boolean isSelectionMode() {
		throw new UnsupportedOperationException("Highlights, notes and bookmarks");
	}

	public boolean isSelecting() {
		throw new UnsupportedOperationException("Highlights, notes and bookmarks");
	}

	public View getMenuView() {
		throw new UnsupportedOperationException("Highlights, notes and bookmarks");
	}

	public View getColourView() {
		throw new UnsupportedOperationException("Highlights, notes and bookmarks");
	}

	public View getStartHandle() {
		throw new UnsupportedOperationException("Highlights, notes and bookmarks");
	}

	public View getEndHandle() {
		throw new UnsupportedOperationException("Highlights, notes and bookmarks");
	}
}
