package com.selrefen.ereader.view;

import android.content.Context;

/**
 * The book view for API level 10 and below, which the manifest's minSdkVersion rules out; it
 * loads chapters as EpubWebView30 does.
 */
public class EpubWebView23 extends EpubWebView30 {

	/**
	 * Adds nothing to EpubWebView30 and passes the context straight on.
	 */
	public EpubWebView23(Context context) {
		super(context);
	}
}
