package com.selrefen.ereader.view;

import android.content.Context;
import android.webkit.WebViewClient;

/**
 * Placeholder for the book view used on API level 10 and below, which the issue "Reading a book"
 * writes.
 */
public class EpubWebView23 extends EpubWebView {

	public EpubWebView23(Context context) {
		super(context);
		throw new UnsupportedOperationException("Reading a book");
	}

	@Override
	public void loadChapter(String resourceUri) {
		throw new UnsupportedOperationException("Reading a book");
	}

	@Override
	public WebViewClient createViewClient() {
		throw new UnsupportedOperationException("Reading a book");
	}
}
