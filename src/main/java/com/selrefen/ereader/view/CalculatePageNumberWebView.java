/*
 * Lays out one chapter of a book in CSS columns and counts how many screen-wide pages it fills.
 * loadChapter reads the chapter HTML through the book and loads it. onPageFinished then injects
 * column styles, image limits and a trailing spacer, and reads
 * document.documentElement.scrollWidth. That width goes back through the MYHTMLOUT bridge, which
 * stores the chapter's count on the current spine item, adds it to the book total and posts
 * message 111 to the handler. setmBook, setmCurrentSpine and setNotifyCalculateNextChapterHandler
 * must all be set before a chapter finishes loading, because the bridge uses all three.
 */
package com.selrefen.ereader.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selrefen.ereader.epub.entity.ManifestItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import unnamed.Book;

public class CalculatePageNumberWebView extends WebView {

    /**
     * Source of chapter streams for loadChapter; must be set before the first load.
     */
    private Book mBook;

    /**
     * Receives message 111 once each chapter has been measured, so the caller can load the next
     * chapter.
     */
    private Handler notifyCalculateNextChapterHandler;

    // Static callback in android.webkit.BrowserFrame, cleared on destroy
    private static Field configCallbackField = null;

    /**
     * Default layout in pixels: margin 20 and a 350x650 screen give 310px-wide columns, a 40px gap
     * and a 310x610 html box.
     */
    private int margin = 20;
    private int screenWidth = 350;
    private int screenHeight = 650;
    private int fontSize = 35;
    private String columnsNumber = "one";
    /**
     * Running sum of page counts over every chapter measured so far; the bridge only ever adds to
     * it.
     */
    private int totalPageCountForBook = 0;
    private ManifestItem currentSpine;
    /**
     * Stays -1 until the first measurement arrives, then holds the latest chapter's page count.
     */
    private int pageCountChapter = -1;
    /**
     * When true, onPageFinished neither styles nor measures, so no count is taken and no message
     * is posted.
     */
    private boolean needBlockJS = false;
    private int scrollWidth;
    private boolean landscape;

    static {
        // Looked up once when the class loads; on any failure the field stays null and destroy
        // skips clearing it.
        try {
            configCallbackField = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sConfigCallback");
            configCallbackField.setAccessible(true);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void destroy() {
        // The static field is cleared only after the WebView itself has been torn down; a failure
        // to write it surfaces as a RuntimeException.
        super.destroy();
        try {
            if (null != configCallbackField) {
                configCallbackField.set(null, null);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    public CalculatePageNumberWebView(Context context) {
        this(context, null);
    }

    public CalculatePageNumberWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings webSettings = this.getSettings();
        // Caching is off, so every chapter is laid out from freshly loaded content.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDefaultFontSize(fontSize);
        setScrollContainer(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setInitialScale(100);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            webSettings.setLoadWithOverviewMode(true);
        }
        webSettings.setJavaScriptEnabled(true);
        // The measuring script calls window.MYHTMLOUT.getScrollWidth, so this name must match the
        // one used in onPageFinished.
        addJavascriptInterface(new ScrollWidthBridge(), "MYHTMLOUT");
        setWebViewClient(createWebViewClient());
    }

    /**
     * Called from page script rather than from Java callers; its result reaches the caller only
     * through the handler message.
     */
    class ScrollWidthBridge {
        @JavascriptInterface
        public void getScrollWidth(String reportedWidth) {
            // A non-integer string makes Integer.valueOf throw before any count or total changes.
            scrollWidth = Integer.valueOf(reportedWidth);
            // Integer division floors, and a chapter narrower than one screen is still counted as
            // one page. Example: width 1400 on a 350 screen gives 4 pages; width 300 gives 0,
            // which becomes 1.
            if (scrollWidth / screenWidth <= 0) {
                currentSpine.setmPageNumberCount(1);
                pageCountChapter = 1;
                totalPageCountForBook = totalPageCountForBook + 1;
            } else {
                currentSpine.setmPageNumberCount(scrollWidth / screenWidth);
                pageCountChapter = (scrollWidth / screenWidth);
                totalPageCountForBook = totalPageCountForBook + scrollWidth / screenWidth;
            }
            // Dropping any pending 111 before posting a new one leaves at most one notice queued,
            // and the 10 ms delay merges reports that arrive close together.
            notifyCalculateNextChapterHandler.removeMessages(111);
            notifyCalculateNextChapterHandler.sendEmptyMessageDelayed(111, 10);
        }
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public void setMargin(float margin) {
        this.margin = (int) margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setColumnsNumber(String columnsNumber) {
        this.columnsNumber = columnsNumber;
    }

    public int getMargin() {
        return margin;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Set to 0 before measuring a whole book, because the bridge only adds to this total.
     */
    public void setTotalPageCountForBook(int totalPageCountForBook) {
        this.totalPageCountForBook = totalPageCountForBook;
    }

    public int getTotalPageCountForBook() {
        return totalPageCountForBook;
    }

    public void setPageCountChapter(int pageCountChapter) {
        this.pageCountChapter = pageCountChapter;
    }

    public int getPageCountChapter() {
        return pageCountChapter;
    }

    /**
     * The font size is applied to the settings at once as well as stored.
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        this.getSettings().setDefaultFontSize(this.fontSize);
    }

    public String getColumnsNumber() {
        return columnsNumber;
    }

    public Handler getNotifyCalculateNextChapterHandler() {
        return notifyCalculateNextChapterHandler;
    }

    public void setNotifyCalculateNextChapterHandler(Handler handler) {
        notifyCalculateNextChapterHandler = handler;
    }

    public void setmCurrentSpine(ManifestItem item) {
        currentSpine = item;
    }

    public ManifestItem getmCurrentSpine() {
        return currentSpine;
    }

    public Book getmBook() {
        return mBook;
    }

    public void setmBook(Book mBook) {
        this.mBook = mBook;
    }

    public void setNeedBlockJS(boolean value) {
        needBlockJS = value;
    }

    public WebViewClient createWebViewClient() {
        WebViewClient client = new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (needBlockJS) {
                    return;
                }
                // Two columns are used only in landscape with columnsNumber "two". Example:
                // screenWidth 800 and margin 20 give a 400px column, so column-width is 360px.
                int columnWidth = (isLandscape() && columnsNumber.equals("two")) ? (screenWidth / 2) : screenWidth;

                String formatted = "margin:" + margin + "px; -webkit-column-gap:" + 2 * margin + "px; -webkit-column-width:" + (columnWidth - 2 * margin) + "px; width:" + (screenWidth - 2 * margin) + "px; height:" + (screenHeight - 2 * margin) + "px;";


                // Each call to addCSSRule appends its own style element to the head, so these
                // rules come after the page's own sheets.
                String javaScript = " var mySheet = document.styleSheets[0];" +
                        "function addCSSRule(selector, newRule) {" +
                        "var styleElement = document.createElement('style');" +
                        "styleElement.setAttribute('type', 'text/css');" +
                        "styleElement.appendChild(document.createTextNode(selector + '{' + newRule + ';}'));" +
                        "document.head.appendChild(styleElement);}" +
                        "addCSSRule('html','" + formatted + "');" +
                        "addCSSRule('body *','word-wrap:break-word;word-break:normal;line-height: 150% !important;');";

                // Runs only when the page has an element with id 'Cover'. It then fits every image
                // inside the page, with max height screenHeight - 6*margin, which is 530px by
                // default.
                String replaceImage = "var id ='Cover';var s=document.getElementById(id);if(s){var imgList = document.getElementsByTagName('img'); for (var i=0; i<imgList.length; i++){ imgList[i].style.margin='" + margin + "px'; imgList[i].style.maxWidth='" + (screenWidth - 2 * margin) + "px'; imgList[i].style.maxHeight='" + (screenHeight - 6 * margin) + "px'; imgList[i].style.height='auto'; }}";
                // Only the first svg on the page is changed, and it gets preserveAspectRatio
                // xMidYMid whether or not it already had the attribute.
                String fillImageVectors = ("javascript:(function(){"
                        + "var imgList = document.getElementsByTagName('svg');"
                        + "if(imgList.length > 0){var cover = imgList[0];"
                        + "if(!cover.hasAttribute('preserveAspectRatio')){cover.setAttribute('preserveAspectRatio','xMidYMid');}"
                        + " else{var attr = cover.getAttribute('preserveAspectRatio');cover.setAttribute('preserveAspectRatio','xMidYMid');}}")
                        + "})()";
                // Appends a 10px-wide div one content-height tall at the end of the body, so it
                // joins the column layout before scrollWidth is read.
                String addLastFakePage = "var div=document.createElement('div'); div.setAttribute('style', 'height:" + (screenHeight - 2 * margin) + "px;width:10px;'); document.body.appendChild(div);";
                // The scripts run in this order, so styles, image limits and the spacer are all in
                // place before the final script reports scrollWidth.
                loadUrl("javascript:(function(){" + javaScript + "})()");
                loadUrl("javascript:(function(){" + replaceImage + "})()");
                loadUrl(fillImageVectors);
                loadUrl("javascript:(function(){" + addLastFakePage + "})()");
                loadUrl("javascript:( function () { " +
                        "var mScrollWidth = document.documentElement.scrollWidth; " +
                        "window.MYHTMLOUT.getScrollWidth(mScrollWidth); " +
                        "} ) ()");
            }
        };
        return client;
    }

    /**
     * If the stream is null or reading fails, content stays empty and an empty document is still
     * loaded and measured.
     */
    public synchronized void loadChapter(String chapterPath) {
        String baseUrl;
        String content = "";
        try {
            InputStream in = getmBook().getResourceStream(chapterPath);
            if (in != null) {
                content = readStream(in);
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("pat", "content----calculate " + content);
        // The spaced form is first collapsed to "<title/>", and that is then expanded, so both
        // self-closing spellings end as "<title></title>".
        content = content.replace("<title />", "<title/>").replace("<title/>", "<title></title>");
        // Relative links in the chapter resolve against its path inside the book.
        baseUrl = "file:///" + chapterPath;
        clearCache(true);
        loadDataWithBaseURL(baseUrl, content, "text/html", "utf-8", null);
    }

    /**
     * Lines are joined with a single space, so the original line breaks are lost. The reader uses
     * the platform default charset.
     */
    public String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
            builder.append(" ");
        }
        return builder.toString();
    }
}
