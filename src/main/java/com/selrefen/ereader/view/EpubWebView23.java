package com.selrefen.ereader.view;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.EpubResource;

/**
 * The book view for API level 10 and below. It loads chapters as EpubWebView30 does, but those
 * WebViews never call shouldInterceptRequest, so the chapter's images and style sheets from the
 * zip go into the page itself as data: URLs before it is loaded.
 */
public class EpubWebView23 extends EpubWebView30 {
	private static final Pattern LINK = Pattern.compile("(src|href)=\"([^\"#:]+)\"");

	public EpubWebView23(Context context) {
		super(context);
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		StringBuffer page = new StringBuffer();
		Matcher matcher = LINK.matcher(data);
		while (matcher.find()) {
			EpubResource resource = getBook().getResource(Uri.parse(URI.create(baseUrl).resolve(matcher.group(2)).toString()));
			String link = matcher.group(0);
			if (resource != null && !resource.getMimeType().contains("html")) {
				link = matcher.group(1) + "=\"data:" + resource.getMimeType() + ";base64,"
						+ Base64.encodeToString(readBytes(resource.getData()), Base64.NO_WRAP) + "\"";
			}
			matcher.appendReplacement(page, Matcher.quoteReplacement(link));
		}
		matcher.appendTail(page);
		super.loadDataWithBaseURL(baseUrl, page.toString(), mimeType, encoding, historyUrl);
	}

	private static byte[] readBytes(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}
}
