/*
 * Shows one EPUB chapter at a time in a WebView and handles paging, search marks, highlights,
 * notes and link taps by sending JavaScript through loadUrl and taking callbacks on the MYHTMLOUT
 * bridge. After a chapter loads, applyReaderStyle injects layout CSS, replays stored highlights
 * and asks the page for its scroll width. JsBridge.getScrollWidth then turns that width into
 * totalPageCount and posts to messageHandler, which scrolls to the page derived from
 * readingPercent. readingPercent and currentPageNumber are shared state kept in step by the
 * updatePage/updatePercent helpers, and the app's scroll direction picks between horizontal pages
 * and vertical scrolling. Highlight and note actions pass range data from the page into fields,
 * then dialogs and handler messages write it to BookDataManager and queue sync requests on
 * highLightOrNoteHandler.
 */
package com.selrefen.ereader.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selrefen.ereader.R;
import com.selrefen.ereader.activity.RateShareActivity;
import com.selrefen.ereader.application.SelrefenApplication;
import com.selrefen.ereader.bean.HighLightOrNoteRequestResult;
import com.selrefen.ereader.facebook.FacebookUtil;
import com.selrefen.ereader.webview.mark.TextSelectionSupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import unnamed.BookstoreClient;
import unnamed.Annotation;
import unnamed.Bookmark;
import unnamed.Book;
import unnamed.BookDataManager;
import unnamed.ColourCodes;
import unnamed.CustomerManager;
import unnamed.ShareContent;

/**
 * Subclasses supply loadChapter and createViewClient. The constructor casts its Context to
 * Activity and the application to SelrefenApplication, so the view can only be built inside an
 * Activity of that application.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class EpubWebView extends WebView {

    /**
     * URI to current resource.
     */
    public Uri currentResourceUri;
    /**
     * Page margin in CSS pixels. The column gap is twice this value, and column width and height
     * are screen size minus two margins. For example, 350 minus 40 gives 310.
     */
    public int margin = 20;
    /**
     * Width of one horizontal page. Page n is shown by scrolling to (n - 1) * screenWidth, and the
     * page count is scrollWidth divided by this value.
     */
    public int screenWidth = 350;
    public int screenHeight = 650;
    /**
     * Content height in pixels, stored by the MSG_WHAT_UPDATE_WEBVIEW_HEIGHT handler. In vertical
     * mode the scroll target is webviewHeight * readingPercent.
     */
    public int webviewHeight;
    /**
     * Vertical scroll offset supplied through setScrollDistance. updatePercentFromScroll reads it,
     * and previousPage scrolls one screenHeight above it.
     */
    public int scrollDistance;
    /**
     * Pushed into WebSettings as the default font size here and again in setFontSize.
     */
    public int fontSize = 35;
    /**
     * The value "black" makes applyReaderStyle skip every colour override. Any other value is
     * written into the injected CSS as it is.
     */
    public String fontColor = "black";
    /**
     * Spine index of current resource.
     */
    public int currentSpineIndex = 0;

    public Book book;
    public FacebookUtil facebook;
    /**
     * Element id to open at. When it is non-blank as the scroll width arrives, the handler
     * positions on that element and then sets it to null, so it applies to one layout only.
     */
    public String anchorId;
    /**
     * Current page number in current resource.
     */
    public int currentPageNumber = 1;
    /**
     * total page count in current resource.
     */
    public int totalPageCount = 1;
    /**
     * Current reading percent in current resource.
     */
    public double readingPercent = 0.0;
    /**
     * Note text for the annotation being saved. An empty string marks a plain highlight, and
     * saveNewHighlight uses that to pick the highlight or note colour table and sync flag. A blank
     * saved note is replaced by the "BLANK_Commands_CXF" sentinel.
     */
    public String notes;
    /**
     * startPath, startOffset, endPath and childNodeCount hold the range values the page returns
     * through the bridge. saveNewAddedHighlight and the save-note message consume them later, so
     * they must be set before those run.
     */
    public String startPath;
    public int startOffset;
    public String endPath;
    public int childNodeCount;
    public String selectedWord;
    /**
     * Search term that is re-marked after every layout and scroll. Callers set it, and
     * clearHighlights resets it to "".
     */
    public String queryStr = "";
    /**
     * Existing highlights or notes that overlap the current selection, as reported by
     * getRepeatedHighlightOrNote. saveHighlights deletes them before the merged annotation is
     * stored. Selection actions clear the set first.
     */
    public HashSet<HighlightRecord> highlightSet = new HashSet<HighlightRecord>();
    /**
     * Texts of the overlapped notes, one per line, used to prefill the Add Note dialog.
     */
    public String noteText = "";
    public String authorName;
    public SelrefenApplication app;
    public WebViewClient viewClient;
    public LinkListener linkListener;
    public TextSelectionSupport textSelectionSupport;
    public Handler updateProgressHandler;
    /**
     * The value "two" halves the column width, and only in landscape.
     */
    public String columnsNumber = "one";
    public int scrollWidth;
    /**
     * Most recently shown dialog. reload and refreshCurrentResource dismiss it if it is still
     * showing.
     */
    public Dialog dialog;
    /**
     * Dismissed in onConfigurationChanged so it does not stay open across a rotation.
     */
    public Dialog configDialog;

    public ArrayList<Bookmark> bookMarks = new ArrayList<Bookmark>();
    /**
     * Stored annotations that applyReaderStyle draws back into each freshly laid out chapter.
     */
    public ArrayList<Annotation> highlights = new ArrayList<Annotation>();
    public BookDataManager epubDbService;
    public Context context;
    /**
     * Set by loadHighlight from a range path. It stays null when no stored annotation matches,
     * which the save and update handlers check for.
     */
    public Annotation currentHighlight;
    public ShareContent shareInfo = null;
    /**
     * Receives the add and delete sync requests built here. It must be set before any highlight or
     * note is saved while syncing is enabled.
     */
    public Handler highLightOrNoteHandler;
    public boolean noteButtonShown;
    public boolean highlightButtonShown;
    public boolean landscape;// default landscape is false;

    /**
     * Static reflective handle. It remains null when the lookup below fails, and destroy then
     * skips clearing it.
     */
    public static Field configCallbackField;

    // Reflective handle to the static configuration callback, cleared in destroy().
    static {
        // Any lookup failure is swallowed, leaving configCallbackField null.
        try {
            Class browserFrameClz = Class.forName("android.webkit.BrowserFrame");
            configCallbackField = browserFrameClz.getDeclaredField("sConfigCallback");
            configCallbackField.setAccessible(true);
        } catch (Exception e) {
        }
    }


    /**
     * Delegates all setup to the two-argument constructor.
     */
    public EpubWebView(Context context) {
        this(context, null);
        this.context = context;
    }

    /**
     * Constructor.
     *
     * @param context context
     * @param attrs   AttributeSet
     */
    public EpubWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // The cast fails with ClassCastException unless the context is an Activity whose
        // application is a SelrefenApplication.
        this.app = (SelrefenApplication) ((Activity) this.context).getApplication();

        WebSettings settings = this.getSettings();
        // Each chapter load reads the resource again rather than a cached copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDefaultFontSize(this.fontSize);
        setScrollContainer(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setInitialScale(100);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            settings.setLoadWithOverviewMode(true);
        }
        this.setBackgroundColor(Color.TRANSPARENT);

        settings.setJavaScriptEnabled(true);
        // The name MYHTMLOUT must match every window.MYHTMLOUT call in the injected scripts.
        addJavascriptInterface(new JsBridge(), "MYHTMLOUT");

        // Kept in a field so the getWebViewClient override can return it.
        viewClient = createViewClient();
        setWebViewClient(viewClient);

        configureLayer();
        setupTextSelection(context);
        setWebChromeClient(new MediaChromeClient());
        setClickable(true);
        setSelected(true);
        //disable long click. good UX
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            setLongClickable(false);
        } else {
            setLongClickable(true);
        }

        // Runs after app has been assigned, because updateScrollBar reads the scroll direction
        // from it.
        this.updateScrollBar();
    }

    /**
     * Asks the page to pass the body's innerText to a bridge method named GetTextForTTS.
     */
    public void getTextForTTS() {
        this.loadUrl("javascript:window.MYHTMLOUT.GetTextForTTS(document.getElementsByTagName('body')[0].innerText);");

    }

    public void setAnchorIDStr(String anchorIdStr) {
        this.anchorId = anchorIdStr;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getColumnsNumber() {
        return columnsNumber;
    }

    public void setColumnsNumber(String columnsNumber) {
        this.columnsNumber = columnsNumber;
    }

    /**
     * get total page count in current resource.
     */
    public int getTotalPageCountInChapter() {
        return this.totalPageCount;
    }

    public void setHighLightOrNoteHandler(Handler handler) {
        this.highLightOrNoteHandler = handler;
    }

    public Handler getHighLightOrNoteHandler() {
        return this.highLightOrNoteHandler;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (configDialog != null && configDialog.isShowing()) {
            configDialog.dismiss();
        }
    }

    public void clearHighlights() {
        this.queryStr = "";
        // Resets queryStr as well, so the next layout or scroll does not mark the search term
        // again.
        this.loadUrl("javascript:MyApp_RemoveAllHighlights();");
    }

    public void clearTextSelection() {
        if (textSelectionSupport != null) {
            textSelectionSupport.endSelectionMode();

        }
    }

    public void setmUpdateProgressHandler(Handler handler) {
        this.updateProgressHandler = handler;
    }

    public void setMyOnTouchListener(View.OnTouchListener listener) {
        if (textSelectionSupport != null) {
            textSelectionSupport.setOnTouchListener(listener);
        }
    }

    /**
     * Returning false from onError tells MediaPlayer the error was not handled, which by
     * MediaPlayer's contract leads to onCompletion being called.
     */
    public class MediaChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return false;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
        }
    }

    /**
     * The callback class for the javascript code.
     */
    public class JsBridge {
        /**
         * The WebView calls bridge methods on a thread other than the UI thread, so the link data
         * is handed to messageHandler. A null link becomes "" and is reported as no hit, with x
         * and y set to -1.
         */
        @JavascriptInterface
        public void GetLink(final String linkString) {
            String linkStr = linkString;
            if (linkStr == null) {
                linkStr = "";
            }
            Message msg1 = new Message();
            msg1.what = MSG_WHAT_HIT_TEST_RESULT;
            Bundle bundle = new Bundle();
            bundle.putString("linkString", linkStr);
            msg1.setData(bundle);
            messageHandler.sendMessage(msg1);

        }

        /**
         * The script at the highlight action supplies, in order, the drawn range path, the
         * selected word, the original span count, the original child-node path and the added span
         * count. These values land in startPath, selectedWord, startOffset, endPath and
         * childNodeCount.
         */
        @JavascriptInterface
        public void getHighlightRangePathAndMergeSelectedText(final String start, final String selectedText, final int startOffset, final String end, final int childNodeCount) {
            // on the UI thread: merging re-stores other highlights through the WebView
            post(new Runnable() {
                @Override
                public void run() {
                    // saveHighlights deletes the overlapped records collected for this selection
                    // before the new range fields are stored.
                    selectedWord = selectedText;
                    saveHighlights(highlightSet);
                    selectedWord = selectedText;
                    startPath = start;
                    EpubWebView.this.startOffset = startOffset;
                    endPath = end;
                    EpubWebView.this.childNodeCount = childNodeCount;
                }
            });
        }

        /**
         * Stores the same range values as the highlight callback, then opens the Add Note dialog
         * on the UI thread with isEdit false and isNote true.
         */
        @JavascriptInterface
        public void getNoteRangePathAndMergeSelectedText(final String start, final String selectedText, final int startOffset, final String end, final int childNodeCount) {
            selectedWord = selectedText;
            startPath = start;
            EpubWebView.this.startOffset = startOffset;
            endPath = end;
            EpubWebView.this.childNodeCount = childNodeCount;
            post(new Runnable() {
                @Override
                public void run() {
                    showNoteEditDialog("", "", "", -1, -1, false, true);
                }
            });
        }

        @JavascriptInterface
        public void checkIfNeedShowHighLightButton(String str) {
            // Only the exact string "1" shows the button. Any other value, including null, hides
            // it.
            if ("1".equals(str)) {
                highlightButtonShown = true;
            } else {
                highlightButtonShown = false;
            }
        }

        @JavascriptInterface
        public void checkIfNeedShowNoteButton(String str) {
            if ("1".equals(str)) {
                noteButtonShown = true;
            } else {
                noteButtonShown = false;
            }
        }

        /**
         * Called once per existing annotation the new selection overlaps. The span tag arrives
         * URI-encoded, and a record equal by span id and range path is ignored, so repeated
         * reports add nothing.
         */
        @JavascriptInterface
        public void getRepeatedHighlightOrNote(String spanNodeTag, String rangePath, int originalSpanCount, String decodedNotes, int spanIndexDelta) {

            String tmpSpanNodeTag = Uri.decode(spanNodeTag);

            HighlightRecord record = new HighlightRecord(tmpSpanNodeTag, rangePath, originalSpanCount, decodedNotes, spanIndexDelta);
            //如果记录已经存在，则不进行如下操作
            if (highlightSet.contains(record)) {
                return;
            }

            // Non-blank note texts are collected for the dialog, except the sentinel that stands
            // for a blank note.
            if (!"BLANK_Commands_CXF".equals(tmpSpanNodeTag) && !"".equals(tmpSpanNodeTag.trim())) {
                noteText = noteText + tmpSpanNodeTag + "\n";
            }
            highlightSet.add(record);
        }

        @JavascriptInterface
        public void clickHighlightOrNote(String notes, String rangePath, String originSpanCnt, String addedSpanCnt, String spanNodeTag) {
        }

        /**
         * Integer.valueOf throws NumberFormatException on non-numeric input. Example: width 1400
         * with screenWidth 350 gives 4 pages, and width 300 gives 0, which becomes 1.
         */
        @JavascriptInterface
        public void getScrollWidth(String scrollWidth) {
            EpubWebView.this.scrollWidth = Integer.valueOf(scrollWidth);

            int repeatTimes = EpubWebView.this.scrollWidth / screenWidth;
            if (repeatTimes <= 0) {
                totalPageCount = 1;
            } else {
                totalPageCount = EpubWebView.this.scrollWidth / screenWidth;
            }

            // An anchor takes precedence over the saved position. Both paths end in
            // scrollToCurrentPage.
            if (anchorId != null && !"".equals(anchorId.trim())) {
                messageHandler.sendEmptyMessage(MSG_WHAT_GET_ANCHOR_ID);
            } else {
                messageHandler.sendEmptyMessage(MSG_WHAT_SCROLL_TO_CURRENT_PAGE);
            }

        }

        /**
         * Position as a fraction of body height. For example, offset 600 in a body of 2400 gives
         * 0.25, which updatePageFromPercent turns into a page.
         */
        @JavascriptInterface
        public void getAnchorOffsetTop(String anchorOffsetTop, String webViewOffsetTop) {
            readingPercent = Double.parseDouble(anchorOffsetTop) / Double.parseDouble(webViewOffsetTop);
            messageHandler.sendEmptyMessage(MSG_WHAT_SCROLL_TO_CURRENT_PAGE);

        }

        @JavascriptInterface
        public void notifyActivityUpdateProgressBar() {
            // updateProgressHandler must be set. The 200 ms delay lets the scroll in the same
            // script land before progress is read.
            updateProgressHandler.sendEmptyMessageDelayed(MSG_WHAT_UPDATE_PROGRESS_BAR, 200);
        }
    }


    /**
     * Identifies an overlapped annotation by span id and range path. hashCode uses the span id
     * alone, which stays consistent with equals. saveHighlights reuses the note field to carry the
     * database row id.
     */
    public class HighlightRecord {
        public String spanId;
        public String rangePath;
        public int spanCount;
        public String note;

        public void setNote(String note) {
            this.note = note;
        }

        public HighlightRecord(String spanId, String rangePath, int spanCount, String note, int spanIndexDelta) {
            this.spanId = spanId;
            this.rangePath = rangePath;
            this.spanCount = spanCount;
        }

        public String getNote() {
            return note;
        }

        /**
         * Shift passed to adjustHighlightRanges. For example, spanCount 3 gives -2, the same
         * formula the hit-test handler uses for addedSpanCnt.
         */
        public int getOffset() {
            return 1 - spanCount;
        }

        public String getSpanId() {
            return spanId;
        }

        public String getRangePath() {
            return rangePath;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o.getClass() == HighlightRecord.class) {

                HighlightRecord rhs = (HighlightRecord) o;
                if (!rhs.spanId.equals(this.spanId) || !rhs.rangePath.equals(this.rangePath))
                    return false;
                return true;
            }
            return false;

        }

        @Override
        public int hashCode() {
            return this.spanId.hashCode();
        }

    }


    public void setDelegate(LinkListener newDelegate) {
        this.linkListener = newDelegate;
    }

    /**
     * type is a LINK_TYPE_* code or 0 for an unrecognised tag. When the hit string did not split
     * into four parts, URL is "" and x and y are -1.
     */
    public interface LinkListener {
        void onLinkHit(int type, String URL, int x, int y);
    }

    public void setEPubDBService(BookDataManager newEPubDBService) {
        epubDbService = newEPubDBService;
    }

    public void setmProgressBar(ProgressBar newProgressBar) {

    }


    public void setQueryStr(String queryStr) {
        this.queryStr = queryStr;
    }

    /**
     * Loads resource.
     *
     * @param resourceUri
     */
    public abstract void loadChapter(String resourceUri);


    public void setFacebook(FacebookUtil facebook) {
        this.facebook = facebook;

    }

    /**
     * Sets current page number.
     *
     * @param newCurrentPageNumber
     */
    public void setmCurrentPageNumber(int newCurrentPageNumber) {
        this.currentPageNumber = newCurrentPageNumber;
    }

    public Handler getmUpdateProgressHandler() {
        return updateProgressHandler;
    }

    public TextSelectionSupport getmTextSelectionSupport() {
        return textSelectionSupport;
    }

    public int getMargin() {
        return margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    /**
     * Truncates toward zero, so 20.7 becomes 20.
     */
    public void setMargin(float margin) {
        this.margin = (int) margin;
    }


    /**
     * Gets current page number.
     */
    public int getmCurrentPageNumber() {
        return currentPageNumber;
    }

    /**
     * Gets URI to current resource.
     */
    public Uri getmCurrentResourceUri() {
        return currentResourceUri;
    }

    /**
     * Gets spine index of current resource.
     */
    public int getmCurrentSpineIndex() {
        return currentSpineIndex;
    }

    public int getmScrollWidth() {
        return scrollWidth;
    }

    /**
     * Sets URI to current resource.
     *
     * @param newCurrentResourceUri
     */
    public void setmCurrentResourceUri(Uri newCurrentResourceUri) {
        currentResourceUri = newCurrentResourceUri;
    }

    public int getWebviewHeight() {
        return webviewHeight;
    }

    public void setWebviewHeight(int webviewHeight) {
        this.webviewHeight = webviewHeight;
    }

    public int getScrollDistance() {
        return scrollDistance;
    }

    public void setScrollDistance(int scrollDistance) {
        this.scrollDistance = scrollDistance;
    }

    public double getReadingPercent() {
        return readingPercent;
    }

    public void setReadingPercent(double readingPercent) {
        this.readingPercent = readingPercent;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * Sets spine index of current resource.
     *
     * @param newCurrentSpineIndex
     */
    public void setmCurrentSpineIndex(int newCurrentSpineIndex) {
        currentSpineIndex = newCurrentSpineIndex;
    }


    public Book getBook() {
        return book;
    }

    public void setBook(Book newEpub) {
        this.book = newEpub;
    }

    @Override
    public WebViewClient getWebViewClient() {
        return viewClient;
    }


    /**
     * Called from the constructor, before the subclass's own field initializers have run.
     */
    public abstract WebViewClient createViewClient();

    /**
     * Converts the page into a percent before reloading the same resource at that position. For
     * example, page 3 of 6 gives 0.5, and the first and last pages give exactly 0 and 1.
     */
    @Override
    public void reload() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

        if (this.currentPageNumber == 1) {
            readingPercent = 0.0;
        } else if (this.currentPageNumber == this.totalPageCount) {
            readingPercent = 1.0;
        } else {
            readingPercent = this.currentPageNumber / (0.0 + this.totalPageCount);
        }
        this.loadResource(currentResourceUri, false);
    }

    /**
     * Reloads current resource without recomputing the reading percent.
     */
    public void refreshCurrentResource() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        this.loadResource(currentResourceUri, false);
    }

    /**
     * Pending handler messages are dropped first, so no queued loadUrl or dialog work reaches a
     * destroyed view. The static callback is then set to null.
     */
    @Override
    public void destroy() {
        messageHandler.removeCallbacksAndMessages(null);
        super.destroy();
        try {
            if (configCallbackField != null) {
                configCallbackField.set(null, null);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets current column height.
     */
    public int getColumnHeight() {
        // Usable column height, for example 650 - 2 * 20 = 610.
        return screenHeight - 2 * margin;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    /**
     * Gets current column width.
     */
    public int getColumnWidth() {
        return screenWidth - 2 * margin;
    }

    /**
     * Sets font color.
     *
     * @param newFontColor
     */
    public void setFontColor(String newFontColor) {
        fontColor = newFontColor;
    }

    /**
     * Sets font size.
     *
     * @param newFontSize
     */
    public void setFontSize(int newFontSize) {
        fontSize = newFontSize;
        // Applied to WebSettings right away, so text already shown resizes without a reload.
        this.getSettings().setDefaultFontSize(this.fontSize);
    }


    /**
     * Gets current column height value, include unit.
     */
    public float getColumnHeightPx() {
        // Full screen height times display density, with no margin subtracted. For example, 650 at
        // density 2.0 gives 1300 pixels.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        float density = dm.density;

        return screenHeight * density;
    }

    /**
     * Gets current column width value, include unit.
     */
    public float getColumnWidthPx() {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        float density = dm.density;

        return screenWidth * density;
    }

    public ArrayList<Bookmark> getBookMarksList() {
        return bookMarks;
    }

    /**
     * A null direction leaves the scrollbar as it is. Only "vertical" turns it on.
     */
    public void updateScrollBar() {
        if (this.app.getScrollDirection() != null) {
            if (this.app.getScrollDirection().equals("vertical")) {
                setVerticalScrollBarEnabled(true);
            } else {
                setVerticalScrollBarEnabled(false);
            }
        }
    }


    /**
     * Scrolls current page.
     */
    public void scrollToCurrentPage() {
        // The page is first derived from readingPercent. Horizontal mode then scrolls to (page -
        // 1) * screenWidth, for example page 3 gives 700. Vertical mode scrolls to webviewHeight *
        // percent, for example 4000 * 0.25 gives 1000.
        this.updatePageFromPercent();

        if (queryStr != null && !"".equals(queryStr.trim())) {
            // Backslashes are doubled before quotes are escaped, so the backslashes added for
            // quotes are not doubled again.
            this.loadUrl("javascript:MyApp_HighlightAllOccurencesOfString('"
                    + queryStr.replace("\\", "\\\\").replace("'", "\\'") + "');");
        }
        if (this.app.getScrollDirection().equals("horizontal")) {
            this.loadUrl("javascript:(function(){ window.scroll(" + (this.currentPageNumber - 1) * this.screenWidth
                    + ",0); window.HTMLOUT.setVisible(); window.MYHTMLOUT.notifyActivityUpdateProgressBar();})()");
        } else {
            this.loadUrl("javascript:(function(){ window.scroll(0," + webviewHeight * readingPercent
                    + "); window.HTMLOUT.setVisible(); window.MYHTMLOUT.notifyActivityUpdateProgressBar();})()");
        }
    }

    /**
     * Injects the page layout, colour and highlight styles into the loaded chapter.
     */
    public void applyReaderStyle() {
        // Half width applies only in landscape with two columns. For example, a 700 screen gives
        // 350 per page and a column width of 350 - 40 = 310.
        int pageWidth = isLandscape() && columnsNumber.equals("two") ? screenWidth / 2 : screenWidth;
        String layoutRule;
        // Horizontal mode sets a column width so content flows sideways in page-sized columns.
        // Vertical mode leaves it out so text runs downward.
        if (this.app.getScrollDirection().equals("horizontal")) {
            layoutRule = "addCSSRule('html','margin:" + margin + "px; -webkit-column-gap:" + margin * 2
                    + "px; -webkit-column-width:" + (pageWidth - margin * 2) + "px; width:" + (screenWidth - margin * 2)
                    + "px; height:" + (screenHeight - margin * 2) + "px;');";
        } else {
            layoutRule = "addCSSRule('html','margin:" + margin + "px; -webkit-column-gap:" + margin * 2
                    + "px; width:" + (screenWidth - margin * 2) + "px; height:" + (screenHeight - margin * 2) + "px;');";
        }
        // Each rule is appended as a new style element in the head, so it follows the book's own
        // stylesheets in cascade order.
        String styleScript = " var mySheet = document.styleSheets[0];function addCSSRule(selector, newRule) {var styleElement = document.createElement('style');styleElement.setAttribute('type', 'text/css');styleElement.appendChild(document.createTextNode(selector + '{' + newRule + ';}'));document.head.appendChild(styleElement);}"
                + layoutRule
                + "addCSSRule('body *','word-wrap:break-word;word-break:normal;line-height: 150% !important;');addCSSRule('searchHighlight', 'background-color: #FFFF00;')";
        this.loadUrl("javascript:(function(){" + styleScript + "})()");

        // Runs only when the chapter has an element with id Cover. Its images are limited to the
        // column width and to screen height minus six margins, for example 650 - 120 = 530.
        String coverScript = "var id ='Cover';var s=document.getElementById(id);if(s){var imgList = document.getElementsByTagName('img'); for (var i=0; i<imgList.length; i++){ imgList[i].style.margin='"
                + margin + "px'; imgList[i].style.maxWidth='" + (screenWidth - margin * 2) + "px'; imgList[i].style.maxHeight='"
                + (screenHeight - margin * 6) + "px';imgList[i].style.height='auto'}}";
        this.loadUrl("javascript:(function(){" + coverScript + "})()");
        // Forces xMidYMid on the chapter's first svg element, whether or not it already had the
        // attribute.
        this.loadUrl("javascript:(function(){"
                + "var imgList = document.getElementsByTagName('svg');if(imgList.length > 0){var cover = imgList[0];if(!cover.hasAttribute('preserveAspectRatio')){cover.setAttribute('preserveAspectRatio','xMidYMid');} else{var attr = cover.getAttribute('preserveAspectRatio');cover.setAttribute('preserveAspectRatio','xMidYMid');}}"
                + "})()");

        // Non-black text colours also grey the borders and links and set list item colour inline.
        if (!"black".equals(fontColor)) {
            this.loadUrl("javascript: addCSSRule('p','border-color:#CCCCCC !important;');");
            this.loadUrl("javascript: addCSSRule('div','border-color:#CCCCCC !important;');");
            this.loadUrl("javascript: addCSSRule('span','border-color:#CCCCCC !important;');");
            this.loadUrl("javascript: addCSSRule('body','color: " + fontColor
                    + " !important; background-color:transparent; -webkit-text-fill-color:" + fontColor + ";');");
            String listScript = "var lists =document.getElementsByTagName('li');for(var i=0;i<lists.length;i++){lists[i].style.color = '"
                    + fontColor + "';}";
            this.loadUrl("javascript:(function(){" + listScript + "})()");
            this.loadUrl("javascript:(function(){"
                    + "var links = document.getElementsByTagName('a');for(var i=0;i<links.length;i++){if(links[i].hasAttribute('href') && links[i].getAttribute('href').trim() !=''){links[i].style.webkitTextFillColor = '"
                    + "#CCCCCC" + "';}}" + "})()");
        }

        // Horizontal mode appends a narrow block, one column tall, to the body before the scroll
        // width is measured below.
        if (this.app.getScrollDirection().equals("horizontal")) {
            String spacerScript = "var div=document.createElement('div'); div.setAttribute('style', 'height:" + (screenHeight - margin * 2)
                    + "px;width:10px;'); document.body.appendChild(div);";
            this.loadUrl("javascript:(function(){" + spacerScript + "})()");
        }

        // Annotations with an empty note use the highlight palette, others the note palette. The
        // note is URI-encoded and then has apostrophes escaped, because Uri.encode leaves the
        // apostrophe unencoded.
        for (Annotation highlight : highlights) {
            String colour = "".equals(highlight.getNote())
                    ? ColourCodes.getColour(CustomerManager.highlightColours, highlight.getColourCode())
                    : ColourCodes.getColour(CustomerManager.noteColours, highlight.getColourCode());
            this.loadUrl("javascript: MyApp_HighlightAllSelectedString('" + escapeJsString(highlight.getRangeInfo().getStartXPath()) + "', '"
                    + escapeJsString(String.valueOf(highlight.getRangeInfo().getStartOffset())) + "','" + escapeJsString(highlight.getRangeInfo().getEndXPath()) + "','"
                    + escapeJsString(String.valueOf(highlight.getRangeInfo().getEndOffset())) + "','" + colour + "','"
                    + Uri.encode(highlight.getNote()).replace("'", "\\'") + "');");
        }

        if (queryStr != null && !"".equals(queryStr.trim())) {
            this.loadUrl("javascript:MyApp_HighlightAllOccurencesOfString('"
                    + queryStr.replace("\\", "\\\\").replace("'", "\\'") + "');");
        }
        // Measured after all the layout scripts above have been queued. The result drives
        // getScrollWidth, then the page count, then the scroll.
        this.loadUrl("javascript:( function () { var mScrollWidth = document.documentElement.scrollWidth; window.MYHTMLOUT.getScrollWidth(mScrollWidth); } ) ()");
        // Content height is read 500 ms later, once the injected layout has had time to apply.
        Message msg = new Message();
        msg.what = MSG_WHAT_UPDATE_WEBVIEW_HEIGHT;
        messageHandler.sendMessageDelayed(msg, 500L);
    }

    /**
     * Updates current page number.
     * readingPercent 0~1
     * currentPageNumber 1~totalPageCount
     */
    public void updatePageFromPercent() {
        // Rounds to the nearest page. With 6 pages, 0.4 gives (int) 2.9 = 2 and 0.45 gives (int)
        // 3.2 = 3. Any percent below 1.0 gives at most totalPageCount.
        if (readingPercent == 0.0) {
            currentPageNumber = 1;
        } else if (readingPercent == 1.0) {
            currentPageNumber = totalPageCount;
        } else {
            //计算前一位数字的四舍五入数
            currentPageNumber = (int) (totalPageCount * readingPercent + 0.5);
        }

        // Small percents round to 0, for example 0.05 * 6 + 0.5 = 0.8, so the result is clamped to
        // page 1.
        if (currentPageNumber < 1) {
            currentPageNumber = 1;
        }

    }


    /**
     * Updates current reading percent.
     * <p/>
     * readingPercent 0~1
     * currentPageNumber 1~totalPageCount
     */
    public void updatePercentFromPage() {
        // Inverse of updatePageFromPercent. The end pages map exactly to 0 and 1, and page 3 of 6
        // gives 0.5, which maps back to page 3.
        if (currentPageNumber == 1) {
            readingPercent = 0.0;
        } else if (currentPageNumber == totalPageCount) {
            readingPercent = 1.0;
        } else {
            readingPercent = currentPageNumber / (totalPageCount + 0.0);
        }
    }

    public void updatePercentFromScroll() {

        if (scrollDistance == 0) {
            readingPercent = 0.0;
        } else if (Math.abs(webviewHeight - scrollDistance) <= 1) {//设置误差
            readingPercent = 1.0;
        } else {
            readingPercent = scrollDistance / (double) webviewHeight;
        }
    }


    /**
     * Goes to previous page.
     */
    public void previousPage() {
        // Any active selection is ended before the page turns.
        this.textSelectionSupport.endSelectionMode();

        if (this.currentPageNumber == 1) {
            // Percent 1.0 opens the previous chapter at its last page. The spine index is stepped
            // here because loadResource with false leaves it unchanged.
            Uri resourceUri = book.getPreviousResource(currentResourceUri);
            if (resourceUri != null) {
                this.readingPercent = 1.0;
                this.currentSpineIndex--;
                this.loadResource(resourceUri, false);
            } else {
                // currentResourceUri has no previous resource.
                this.updateProgressHandler.sendEmptyMessage(MSG_WHAT_NO_MORE_PAGES);
            }
        } else {
            // In vertical mode the percent comes from the offset before scrolling, and the view
            // then scrolls one screenHeight up. Horizontal mode recomputes the percent from the
            // decremented page.
            this.currentPageNumber--;

            if (this.app.getScrollDirection().equals("vertical")) {
                this.updatePercentFromScroll();
                this.loadUrl("javascript:(function(){ window.scroll(0," + (scrollDistance - screenHeight)
                        + "); window.MYHTMLOUT.notifyActivityUpdateProgressBar();})()");
            } else {
                this.updatePercentFromPage();
                this.loadUrl("javascript:(function(){ window.scroll(" + (this.currentPageNumber - 1) * this.screenWidth
                        + ",0); window.MYHTMLOUT.notifyActivityUpdateProgressBar();})()");
            }
        }
    }

    /**
     * Goes to next page.
     */
    public void nextPage() {
        this.textSelectionSupport.endSelectionMode();

        // Percent 0.0 opens the next chapter at its start. Past the last chapter, the progress
        // handler is told and RateShareActivity opens with the book details.
        if (this.currentPageNumber == this.totalPageCount) {
            Uri resourceUri = book.getNextResource(currentResourceUri);
            if (resourceUri != null) {
                this.readingPercent = 0.0;
                this.currentSpineIndex++;
                this.loadResource(resourceUri, false);
            } else {
                this.updateProgressHandler.sendEmptyMessage(MSG_WHAT_NO_MORE_PAGES);
                Intent rateShareIntent = new Intent(context, RateShareActivity.class);
                rateShareIntent.putExtra("productCode", Book.productCode);
                rateShareIntent.putExtra("bookTitle", book.getTitle());
                rateShareIntent.putExtra("author_name", authorName);
                rateShareIntent.putExtra("coverImagePath", book.getCoverImagePath());

                // The transition name comes from the customer's stored library settings.
                String animationType = BookDataManager.getInstance(context)
                        .loadLibrarySettings(CustomerManager.loadAuthResult(context).getCustomerCode())
                        .getPageTurnAnimation();
                rateShareIntent.putExtra("animationType", animationType);

                context.startActivity(rateShareIntent);
                if (animationType.equals("flip")) {
                    ((Activity) context).overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
                } else if (animationType.equals("slide")) {
                    ((Activity) context).overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
                }
            }
        } else {
            // Within a chapter, the percent is refreshed for the mode in use before the view
            // scrolls to the new page.
            this.currentPageNumber++;
            if (this.app.getScrollDirection().equals("horizontal")) {
                this.updatePercentFromPage();
            } else {
                this.updatePercentFromScroll();
            }

            this.loadUrl("javascript:(function(){ window.scroll(" + (this.currentPageNumber - 1) * this.screenWidth
                    + ",0); window.MYHTMLOUT.notifyActivityUpdateProgressBar();})()");
        }
    }

    public boolean isHighlightButtonShown() {
        return highlightButtonShown;
    }

    public boolean isNoteButtonShown() {
        return noteButtonShown;
    }


    /**
     * Bookmarks are keyed by customer, product, current spine index and reading percent.
     */
    public String getBookmarkIdForPercent(Double percent) {
        return epubDbService.getBookmarkIdByPercent(Book.customerCode, Book.productCode, currentSpineIndex, percent);
    }

    public void deleteBookmarkForPercent(Double percent) {
        epubDbService.deleteBookmarkByPercent(Book.customerCode, Book.productCode, currentSpineIndex, percent);
    }


    /**
     * Saves reading position.
     */
    public void saveReadingPosition(boolean isVisible) {
        // The percent is refreshed for the current mode so the stored position matches what is on
        // screen.
        if (this.app.getScrollDirection().equals("horizontal")) {
            this.updatePercentFromPage();//to get right percent before insert it into database.
        } else {
            this.updatePercentFromScroll();
        }
        epubDbService.insertBookmark(Book.customerCode, Book.productCode, currentSpineIndex, readingPercent, isVisible);//here the readingPercent is 0~1
    }

    /**
     * Saves the newly added highlight with the current highlight colour.
     */
    public void saveNewAddedHighlight() {
        // Has the page commit the pending highlight in the chosen colour, then stores it using the
        // range fields the bridge captured.
        this.loadUrl("javascript: MyApp_SaveNewAddedHighlightWithColor('" + app.getHighlightColor() + "')");
        saveNewHighlight(startPath, startOffset, endPath, childNodeCount, "save_highlight", app.getHighlightColor());
    }

    /**
     * Saves new highlight.
     */
    public void saveNewHighlight(String startPath, int startOffset, String endPath,
                                 int childNodeCount, String flag, String highlightColor) {


        // The percent is refreshed first because insertHighlight records it.
        if (this.app.getScrollDirection().equals("horizontal")) {
            this.updatePercentFromPage();//to get right percent before insert it into database.
        } else {
            this.updatePercentFromScroll();
        }

        // Shift is 1 - startOffset, for example 3 gives -2. For the highlight path, startOffset
        // holds the original span count the page reported.
        epubDbService.adjustHighlightRanges(this, Book.customerCode, Book.productCode, currentSpineIndex, startPath,
                true, 1 - startOffset);

        // Sync is off when there is no connection. Otherwise the note or highlight sync setting
        // applies, depending on whether notes is empty.
        boolean isAllowSync;
        if (app.isConnected()) {
            if ("".equals(this.notes)) {
                isAllowSync = app.isHighlightSyncEnabled();
            } else {
                isAllowSync = app.isNoteSyncEnabled();
            }
        } else {
            isAllowSync = false;
        }

        int colourCode;
        if ("".equals(this.notes)) {
            colourCode = ColourCodes.getCode(CustomerManager.highlightColours, highlightColor);
        } else {
            colourCode = ColourCodes.getCode(CustomerManager.noteColours, highlightColor);
        }

        epubDbService.insertHighlight(Book.customerCode, Book.productCode, currentSpineIndex, startPath, this.notes,
                selectedWord, readingPercent, startOffset, endPath, childNodeCount, isAllowSync, colourCode);
        if (app.isConnected()) {
            this.sendHighlightResult(startPath, startOffset, childNodeCount, flag, colourCode);

        }
    }

    /*
     * flag == "save_note" --- send as note
     * otherwise --- send as highlight
     * save current highlight result
     */
    public void sendHighlightResult(String rangePath, int startOffset, int childNodeCount,
                                    String flag, int colorCode) {
        // rangePath must hold at least four comma-separated parts: start path, start offset, end
        // path and end offset. A null path returns without sending.
        if (rangePath == null) {
            return;
        }
        String[] rangePathArr = rangePath.split(",");

        // The request is built when either sync type is on, but it is sent only when the type
        // matching the flag is enabled.
        if (app.isNoteSyncEnabled() || app.isHighlightSyncEnabled()) {
            // Local device time, formatted as year-month-day 24-hour time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dt = new Date();
            String dateStr = sdf.format(dt);

            HighLightOrNoteRequestResult result = new HighLightOrNoteRequestResult();
            result.setProductCode(Book.productCode);
            result.setCustomerCode(Book.customerCode);
            result.setReadingPercent(("" + this.getReadingPercent()).trim());
            result.setDeviceToken(app.loadDeviceToken());
            result.setChapterIndex(("" + currentSpineIndex).trim());
            result.setDateStr(dateStr.trim());
            result.setOldNoteCount(("" + startOffset).trim());
            result.setNewNodeCount(("" + childNodeCount).trim());
            result.setColour(String.valueOf(colorCode));
            result.setStartXPath(rangePathArr[0].trim());
            result.setStartOffset(rangePathArr[1].trim());
            result.setEndXPath(rangePathArr[2].trim());
            result.setEndOffset(rangePathArr[3].trim());

            if (selectedWord == null) {
                selectedWord = "";
            }
            result.setSelectedWord(selectedWord.trim());


            Message msg1 = new Message();
            if (flag.equals("save_note")) {
                // The blank-note sentinel and a null note are sent as an empty string.
                if (this.notes != null && !"BLANK_Commands_CXF".equals(this.notes)) {
                    result.setNotes(this.notes);
                } else {
                    result.setNotes("");
                }
                msg1.what = MSG_WHAT_REQUEST_FOR_ADD_NOTE_ONLINE;
                msg1.obj = result;
                if (this.app.isNoteSyncEnabled()) {
                    this.highLightOrNoteHandler.sendMessage(msg1);
                }
            } else {
                msg1.what = MSG_WHAT_REQUEST_FOR_ADD_HIGHLIGHT_ONLINE;
                msg1.obj = result;
                if (this.app.isHighlightSyncEnabled()) {
                    this.highLightOrNoteHandler.sendMessage(msg1);
                }
            }
        }
    }

    /**
     * Updates highlight.
     */
    public void updateHighlight(String spanNodeTag, String oldRangePath, int addSpanCount, String flag) {

        // The remote id is read before the row is deleted. A highlight delete looks it up with an
        // empty span tag.
        String highlightId;
        if (flag.equals("delete_highlight")) {
            highlightId = epubDbService.getHighlightId(Book.customerCode, Book.productCode, currentSpineIndex, oldRangePath, "");
        } else {
            highlightId = epubDbService.getHighlightId(Book.customerCode, Book.productCode, currentSpineIndex, oldRangePath, spanNodeTag);
        }

        epubDbService.deleteHighlight(Book.customerCode, Book.productCode, currentSpineIndex, oldRangePath, spanNodeTag);
        // Remaining ranges are shifted by addSpanCount so they still match the page after the
        // spans are removed.
        epubDbService.adjustHighlightRanges(this, Book.customerCode, Book.productCode, currentSpineIndex, oldRangePath,
                false, addSpanCount);

        if (app.isConnected()) {
            Message msg1 = new Message();
            // Any flag other than "delete_highlight" is treated as a note delete.
            if (flag.equals("delete_highlight")) {
                msg1.what = MSG_WHAT_REQUEST_FOR_DELETE_HIGHLIGHT_ONLINE;
                msg1.obj = highlightId;
                if (this.app.isHighlightSyncEnabled()) {
                    this.highLightOrNoteHandler.sendMessage(msg1);
                }
            } else {
                msg1.what = MSG_WHAT_REQUEST_FOR_DELETE_NOTE_ONLINE;
                msg1.obj = highlightId;
                if (this.app.isNoteSyncEnabled()) {
                    this.highLightOrNoteHandler.sendMessage(msg1);
                }
            }
        }
    }

    public void updateNoteText(String noteStr, String rangePath, boolean isVisible) {
        epubDbService.updateHighlightNote(Book.customerCode, Book.productCode, currentSpineIndex, rangePath, noteStr, isVisible);
    }


    /**
     * An empty or null set does nothing. Otherwise each overlapped annotation is removed locally
     * and a delete request is queued per record.
     */
    public void saveHighlights(HashSet<HighlightRecord> rs) {
        if (rs == null || rs.size() <= 0) {
            return;
        } else {
            // Every row id is looked up before any deletion or range shift, so changes made in the
            // second loop cannot affect these lookups.
            for (HighlightRecord record : rs) {
                String spanNodeTag = record.getSpanId();
                String rangePath = record.getRangePath();
                String rowId = epubDbService.getHighlightRowId(Book.customerCode, Book.productCode, currentSpineIndex,
                        rangePath, spanNodeTag);
                record.setNote(rowId);

            }
            for (HighlightRecord record : rs) {
                String spanNodeTag = record.getSpanId().trim();
                String rangePath = record.getRangePath();
                // The remote id is read before the row is deleted by the id gathered in the first
                // loop.
                int ofs = record.getOffset();
                String hId = epubDbService.getHighlightId(Book.customerCode, Book.productCode, currentSpineIndex,
                        rangePath, spanNodeTag);
                epubDbService.deleteHighlightRecord(record.getNote());
                epubDbService.adjustHighlightRanges(this, Book.customerCode, Book.productCode, currentSpineIndex,
                        rangePath, false, ofs);
                Message msg1 = new Message();
                if ("".equals(spanNodeTag)) {//此时要删除高亮，而不是备注
                    msg1.what = MSG_WHAT_REQUEST_FOR_DELETE_HIGHLIGHT_ONLINE;
                    msg1.obj = hId;
                    if (this.app.isHighlightSyncEnabled()) {
                        this.highLightOrNoteHandler.sendMessage(msg1);
                    }
                } else {//此时要删除备注
                    if (this.app.isNoteSyncEnabled()) {
                        msg1.what = MSG_WHAT_REQUEST_FOR_DELETE_NOTE_ONLINE;
                        msg1.obj = hId;
                        this.highLightOrNoteHandler.sendMessage(msg1);
                    }
                }
            }
        }

    }

    /**
     * Item positions map to share as text, facebook post, translation, Wiktionary lookup and web
     * search. Every entry acts on selectedWord.
     */
    public class ContextMenuListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int item) {
            switch (item) {
                case 0:
                    String emailBody = "<br/><br/>" + selectedWord + "<br/><br/>";
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // Html.fromHtml turns the br tags into line breaks and drops the markup.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody).toString());
                    shareIntent.setType("text/plain");
                    context.startActivity(Intent.createChooser(shareIntent, "Share With..."));
                    break;

                case 1:
                    if (!app.isConnected()) {
                        Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        facebook.requestPostStatusUpdate();
                    }

                    break;
                case 2:
                    // The translation target and the Wiktionary subdomain both use the device's
                    // language code.
                    openUrl("http://translate.google.com/m/translate?sl=en&tl=" +
                            Locale.getDefault().getLanguage() + "&q=" + Uri.encode(selectedWord));
                    break;
                case 3:
                    openUrl("http://" + Locale.getDefault().getLanguage() + ".m.wiktionary.org/wiki/" +
                            Uri.encode(selectedWord));
                    break;
                case 4:
                    openUrl("http://www.google.com/search?q=" + Uri.encode(selectedWord));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Throws ActivityNotFoundException when no installed app can view the URL.
     */
    public final void openUrl(String newUrl) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(newUrl));
        context.startActivity(intent);
    }


    /**
     * Hit test at point.
     *
     * @param x x in the screen coordinate system
     * @param y y in the screen coordinate system
     */
    public void hitTestAt(int x, int y) {
        // GetLinkAtPoint runs in the page and its string result comes back through GetLink.
        this.loadUrl("javascript:window.MYHTMLOUT.GetLink(GetLinkAtPoint(" + x + "," + y + "));");

    }

    public final void loadHighlight(String rangePath) {
        currentHighlight = epubDbService.getHighlightByRange(Book.customerCode, Book.productCode, currentSpineIndex, rangePath);
    }


    /**
     * Every action first rebuilds the share content and sets selectedWord from the original
     * selection.
     */
    public final void setupTextSelection(Context context) {
        textSelectionSupport = TextSelectionSupport.create((Activity) context, this);
        textSelectionSupport.setSelectionListener(new TextSelectionSupport.SelectionListener() {

            @Override
            public void onActionClicked(int actionType, String originalSelectedWord, String strSelectedText) {

                String imageURL = book.getCoverImagePath();
                String name = book.getTitle().replace(" #", "-");
                String URL = "http://www.bookshop.example/search/product/" + name + "/" + Book.productCode + ".jhtml";
                shareInfo = new ShareContent(name, URL, originalSelectedWord, imageURL);
                facebook.setShareContent(shareInfo);

                selectedWord = originalSelectedWord;

                switch (actionType) {
                    case SELECTION_ACTION_LOOKUP:
                        TextView titleView = new TextView(context);
                        titleView.setText(selectedWord);
                        titleView.setTextColor(Color.argb(255, 51, 163, 220));
                        titleView.setSingleLine(true);
                        titleView.setEllipsize(TextUtils.TruncateAt.END);
                        titleView.setTextSize(18.0f);
                        titleView.setPadding(20, 25, 20, 25);

                        String[] select_menu = getResources().getStringArray(R.array.context_menu_array);
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                                R.layout.select_menu_item, select_menu);

                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyAlertDialogStyle)).setCustomTitle(titleView)
                                .setAdapter(adapter, new ContextMenuListener());
                        Activity activityContext = (Activity) context;
                        int width = 0;
                        int height = 0;
                        Display display = activityContext.getWindowManager().getDefaultDisplay();
                        dialog = builder.show();
                        Window dialogWindow = dialog.getWindow();
                        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                        // Only tablets get a fixed size. For example, a 1200 by 800 landscape
                        // display gives a 480 wide, 680 tall dialog, while phones keep the default
                        // size.
                        if ("1".equals(getResources().getString(R.string.isTablet))) {
                            if (EpubWebView.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                height = (int) (display.getHeight() * 0.85);
                                width = (int) (display.getWidth() * 0.4);
                            } else {
                                height = (int) (display.getHeight() * 0.5);
                                width = (int) (display.getWidth() * 0.65);
                            }

                            lp.height = height;
                            lp.width = width;
                        }
                        dialogWindow.setAttributes(lp);

                        break;
                    case SELECTION_ACTION_HIGHLIGHT:
                        // Hides the menu and handles and shows the colour picker for the new
                        // highlight.
                        textSelectionSupport.getMenuView().setVisibility(View.GONE);
                        textSelectionSupport.getColourView().setVisibility(View.VISIBLE);
                        textSelectionSupport.getEndHandle().setVisibility(View.GONE);
                        textSelectionSupport.getStartHandle().setVisibility(View.GONE);

                        // notes is set to "" to mark a plain highlight, and the overlap set is
                        // emptied so only this selection's overlaps are collected.
                        notes = "";
                        highlightSet.clear();
                        // JavaScript evaluates arguments left to right, so the highlight is drawn
                        // before the later functions read their counts and paths.
                        String highLightFunction = "javascript: window.MYHTMLOUT.getHighlightRangePathAndMergeSelectedText(" +
                                "MyApp_HighlightSelectedString(false,'" + app.getHighlightColor() + "')," +
                                "MyApp_getSelectedWord(),MyApp_getOriginalSpanCountInRange(),MyApp_getOriginalChildNodesXpathInRange()," +
                                "MyApp_getAddedSpanCountBetweenRange2());";
                        EpubWebView.this.loadUrl(highLightFunction);
                        EpubWebView.this.loadUrl("javascript:android.selection.clearSelection();");

                        break;
                    case SELECTION_ACTION_DONE:
                        break;
                    case SELECTION_ADD_NOTE:
                        // The note highlight is drawn in a fixed translucent red, the same colour
                        // the save-note message stores.
                        noteText = "";
                        highlightSet.clear();
                        EpubWebView.this.loadUrl("javascript: MyApp_GetHTMLBody();");

                        String getRangePath = "javascript: window.MYHTMLOUT.getNoteRangePathAndMergeSelectedText(" +
                                "MyApp_HighlightSelectedString(true,'rgba(255,0,0,0.3)')," +
                                "MyApp_getSelectedWord(),MyApp_getOriginalSpanCountInRange(),MyApp_getOriginalChildNodesXpathInRange(),MyApp_getAddedSpanCountBetweenRange2());";
                        EpubWebView.this.loadUrl(getRangePath);
                        break;
                    case SELECTION_ACTION_COPY:
                        ClipboardManager clipboard = (ClipboardManager) context
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(selectedWord, selectedWord);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(context, R.string.ttstextcopied, Toast.LENGTH_SHORT).show();
                        EpubWebView.this.textSelectionSupport.endSelectionMode();
                        break;
                    case SELECTION_COLOUR_YELLOW:
                        // Each colour choice recolours the pending highlight and remembers the
                        // colour in the application, where saveNewAddedHighlight reads it.
                        notes = "";
                        EpubWebView.this.loadUrl("javascript:MyApp_ChangeNewAddedHighlightWithColor('rgba(255,239,0,1.0)')");
                        app.setHighlightColor("rgba(255,239,0,1.0)");
                        break;
                    case SELECTION_COLOUR_BLUE:
                        notes = "";
                        EpubWebView.this.loadUrl("javascript:MyApp_ChangeNewAddedHighlightWithColor('rgba(134,190,255,1.0)')");
                        app.setHighlightColor("rgba(134,190,255,1.0)");
                        break;
                    case SELECTION_COLOUR_GREEN:
                        notes = "";
                        EpubWebView.this.loadUrl("javascript:MyApp_ChangeNewAddedHighlightWithColor('rgba(180,246,23,1.0)')");
                        app.setHighlightColor("rgba(180,246,23,1.0)");
                        break;
                    case SELECTION_COLOUR_PURPLE:
                        notes = "";
                        EpubWebView.this.loadUrl("javascript:MyApp_ChangeNewAddedHighlightWithColor('rgba(201,97,255,1.0)')");
                        app.setHighlightColor("rgba(201,97,255,1.0)");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onSelectionStart() {

            }

            @Override
            public void onSelectionEnd() {
            }

            @Override
            public void onSelectionChanged(String txt, String id) {

            }

        });
    }


    public final void showHighlightMenu(final String spanNodeTag, final String oldRangePath,
                                        final int originalSpanCount, final int addedSpanCount) {
        // Position 0 deletes the highlight and position 1 opens the note dialog.
        final String selectMenus[] = {"Delete", "Add Note"};
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyAlertDialogStyle));
        builder.setItems(selectMenus, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                switch (which) {
                    case 0:
                        removeHighlight(spanNodeTag, oldRangePath, addedSpanCount);

                        break;

                    case 1:
                        showNoteDialog(spanNodeTag, oldRangePath, originalSpanCount, addedSpanCount);

                        break;
                }
            }
        });
        dialog = builder.show();
    }

    /**
     * Removes the spans from the page, then the stored row, using the "delete_highlight" flag.
     */
    public final void removeHighlight(String spanNodeTag, String oldRangePath, int addedSpanCount) {
        EpubWebView.this.loadUrl("javascript:MyApp_DeleteNoteHighlight('" + escapeJsString(spanNodeTag) + "')");
        updateHighlight("", oldRangePath, addedSpanCount, "delete_highlight");
    }


    /**
     * Underlines the area and loads currentHighlight first. The dialog cannot be cancelled outside
     * its buttons: Cancel removes the underline, and Save goes through MSG_WHAT_SAVE_NOTE.
     */
    public final void showNoteDialog(final String spanNodeTag, final String oldRangePath, final int originalSpanCount,
                                     final int addedSpanCount) {
        EpubWebView.this.loadUrl("javascript:showUnderLineForNoteArea('" + escapeJsString(spanNodeTag) + "')");
        loadHighlight(oldRangePath);

        final EditText edittext = new EditText(context);
        edittext.setLines(5);
        edittext.setGravity(Gravity.TOP);
        edittext.setBackgroundColor(Color.TRANSPARENT);
        edittext.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        edittext.setFocusable(true);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Add Note");
        alertDialogBuilder.setIcon(android.R.drawable.ic_menu_edit).setView(edittext).setCancelable(false);
        alertDialogBuilder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Message rollBackMsg = new Message();
                rollBackMsg.what = MSG_WHAT_ROLL_BACK_NOTE;
                Bundle rollBackData = new Bundle();
                rollBackData.putString("spanNodeTag", spanNodeTag);
                rollBackMsg.setData(rollBackData);
                EpubWebView.this.messageHandler.sendMessage(rollBackMsg);
            }
        }).setNegativeButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                notes = edittext.getText().toString();
                if (currentHighlight != null) {
                    currentHighlight.setNote(notes);
                }

                Message saveNoteMsg = new Message();
                saveNoteMsg.what = MSG_WHAT_SAVE_NOTE;
                Bundle saveNoteData = new Bundle();
                saveNoteData.putString("spanNodeTag", spanNodeTag);
                saveNoteData.putString("oldRangePath", oldRangePath);
                saveNoteMsg.setData(saveNoteData);
                EpubWebView.this.messageHandler.sendMessage(saveNoteMsg);

                textSelectionSupport.endSelectionMode();
            }
        });
        dialog = alertDialogBuilder.show();
    }


    /**
     * With isEdit, the dialog shows the existing note and offers Remove. Otherwise it is prefilled
     * with the merged texts of overlapped notes.
     */
    public void showNoteEditDialog(final String notes, final String spanNodeTag, final String oldRangePath,
                                   final int originalSpanCount, final int addedSpanCount, final boolean isEdit, final boolean isNote) {
        final EditText edittext = new EditText(context);
        edittext.setLines(5);
        edittext.setGravity(Gravity.TOP);
        edittext.setBackgroundColor(Color.TRANSPARENT);
        edittext.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        edittext.setFocusable(true);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        if (isEdit) {
            alertDialogBuilder.setTitle("Edit Note");
            if (!notes.equals("BLANK_Commands_CXF")) {
                edittext.setText(notes);
            }
            edittext.setSelection(edittext.getText().length());
            alertDialogBuilder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Message removeHighLightMsg = new Message();
                    removeHighLightMsg.what = MSG_WHAT_REMOVE_UNNOTE_HIGHLIGHT;
                    Bundle removeHighLightData = new Bundle();
                    removeHighLightData.putString("spanNodeTag", spanNodeTag);
                    removeHighLightMsg.setData(removeHighLightData);
                    EpubWebView.this.messageHandler.sendMessage(removeHighLightMsg);
                    // isNote picks the note or highlight delete flag for the stored row.
                    if (isNote) {
                        updateHighlight(notes, oldRangePath, addedSpanCount, "delete_note");
                    } else {
                        updateHighlight(notes, oldRangePath, addedSpanCount, "delete_highlight");
                    }
                }
            });
        } else {
            alertDialogBuilder.setTitle("Add Note");
            if (!noteText.equals("BLANK_Commands_CXF")) {
                edittext.setText(noteText);
            }
            edittext.setSelection(edittext.getText().length());
        }
        alertDialogBuilder.setIcon(android.R.drawable.ic_menu_edit).setView(edittext).setCancelable(false);
        alertDialogBuilder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling an edit only clears the underline. Cancelling a new note removes its
                // drawn highlight and ends the selection.
                if (isEdit) {
                    Message rollBackMsg = new Message();
                    rollBackMsg.what = MSG_WHAT_ROLL_BACK_NOTE;
                    Bundle rollBackData = new Bundle();
                    rollBackData.putString("spanNodeTag", spanNodeTag);
                    rollBackMsg.setData(rollBackData);
                    EpubWebView.this.messageHandler.sendMessage(rollBackMsg);
                } else {
                    EpubWebView.this.messageHandler.sendEmptyMessage(MSG_WHAT_REMOVE_UNNOTE_HIGHLIGHT);
                    textSelectionSupport.endSelectionMode();
                }
            }
        }).setNegativeButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                EpubWebView.this.notes = edittext.getText().toString();
                // currentHighlight receives the raw text before a blank note becomes the sentinel.
                if (currentHighlight != null) {
                    currentHighlight.setNote(EpubWebView.this.notes);
                }
                if (EpubWebView.this.notes.trim().equals("")) {
                    EpubWebView.this.notes = "BLANK_Commands_CXF";
                }

                if (isEdit) {
                    Message saveNoteHighlight = new Message();
                    saveNoteHighlight.what = MSG_WHAT_UPDATE_NOTE_HIGHLIGHT;
                    Bundle saveNoteData = new Bundle();
                    saveNoteData.putString("spanNodeTag", spanNodeTag);
                    saveNoteData.putString("oldRangePath", oldRangePath);
                    saveNoteData.putInt("originalSpanCount", originalSpanCount);
                    // The bundle carries the sum. For example, 3 + -2 gives 1.
                    saveNoteData.putInt("addedSpanCount", originalSpanCount + addedSpanCount);
                    saveNoteHighlight.setData(saveNoteData);
                    EpubWebView.this.messageHandler.sendMessage(saveNoteHighlight);
                } else {
                    // Overlapped annotations are deleted before the merged note is saved by the
                    // queued message.
                    EpubWebView.this.saveHighlights(highlightSet);
                    Message saveNoteHighlight = new Message();
                    saveNoteHighlight.what = MSG_WHAT_SAVE_NOTE_HIGHLIGHT;
                    saveNoteHighlight.obj = "save_note";
                    EpubWebView.this.messageHandler.sendMessage(saveNoteHighlight);
                }
                textSelectionSupport.endSelectionMode();

            }
        });
        dialog = alertDialogBuilder.show();
    }

    /**
     * The add and delete request codes go to highLightOrNoteHandler, NO_MORE_PAGES and
     * UPDATE_PROGRESS_BAR go to updateProgressHandler, and the rest are handled by messageHandler.
     * Receivers must use the same values.
     */
    private static final int MSG_WHAT_REQUEST_FOR_ADD_HIGHLIGHT_ONLINE = 1100;
    private static final int MSG_WHAT_REQUEST_FOR_ADD_NOTE_ONLINE = 1101;
    private static final int MSG_WHAT_REQUEST_FOR_DELETE_HIGHLIGHT_ONLINE = 1102;
    private static final int MSG_WHAT_REQUEST_FOR_DELETE_NOTE_ONLINE = 1103;
    private static final int MSG_WHAT_HIT_TEST_RESULT = 2001;
    private static final int MSG_WHAT_UPDATE_WEBVIEW_HEIGHT = 2014;
    private static final int MSG_WHAT_NO_MORE_PAGES = 2201;
    private static final int MSG_WHAT_UPDATE_PROGRESS_BAR = 3301;
    private static final int MSG_WHAT_SAVE_NOTE_HIGHLIGHT = 3302;
    private static final int MSG_WHAT_UPDATE_NOTE_HIGHLIGHT = 3303;
    private static final int MSG_WHAT_REMOVE_UNNOTE_HIGHLIGHT = 3304;
    private static final int MSG_WHAT_ROLL_BACK_NOTE = 3305;
    private static final int MSG_WHAT_SAVE_NOTE = 3306;
    private static final int MSG_WHAT_DELETE_HIGHLIGHT = 3307;
    private static final int MSG_WHAT_GET_ANCHOR_ID = 3308;
    private static final int MSG_WHAT_SCROLL_TO_CURRENT_PAGE = 3333;

    /**
     * Reported to LinkListener. A hit on any other tag reports 0.
     */
    private static final int LINK_TYPE_ANCHOR = 2002;
    private static final int LINK_TYPE_IMG = 2003;
    private static final int LINK_TYPE_VIDEO = 2004;
    private static final int LINK_TYPE_AUDIO = 2005;

    /**
     * onActionClicked compares the actionType it receives against these codes.
     */
    private static final int SELECTION_ACTION_HIGHLIGHT = 22;
    private static final int SELECTION_ACTION_DONE = 33;
    private static final int SELECTION_ACTION_LOOKUP = 44;
    private static final int SELECTION_ADD_NOTE = 55;
    private static final int SELECTION_ACTION_COPY = 66;
    private static final int SELECTION_COLOUR_PURPLE = 555;
    private static final int SELECTION_COLOUR_YELLOW = 666;
    private static final int SELECTION_COLOUR_GREEN = 777;
    private static final int SELECTION_COLOUR_BLUE = 888;

    /**
     * A Handler built without a Looper binds to the constructing thread's Looper, so bridge
     * callbacks that post here run on the thread that built the view.
     */
    public Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String noteHighlightFunction;
            switch (msg.what) {
                case MSG_WHAT_HIT_TEST_RESULT: {
                    String linkString = msg.getData().getString("linkString");
                    // The expected string has four fields: tag name, URL, x and y. Anything else
                    // is reported as no hit.
                    String[] linkItemArray = linkString.split(";;;;;");
                    String URL;
                    int linkType = 0;
                    int x;
                    int y;
                    if (linkItemArray.length == 4) {//anchor,img,video,audio
                        String linkName = linkItemArray[0];
                        URL = linkItemArray[1];
                        x = Integer.parseInt(linkItemArray[2]);
                        y = Integer.parseInt(linkItemArray[3]);

                        if (linkName.equals("highlightOrNote")) {
                            int originSpanCnt = 0;
                            String spanNodeTag = "";
                            String userInputNote = "";
                            String rangePath = "";
                            int addedSpanCnt = 0;
                            if (URL != null && URL.contains(",||||,")) {
                                // split takes a regex, so the pipes are escaped. The fields are
                                // the encoded note, span tag, range path and original span count.
                                String[] noteItemArray = URL.split(",\\|\\|\\|\\|,");
                                userInputNote = Uri.decode(noteItemArray[0]);
                                spanNodeTag = noteItemArray[1];
                                rangePath = noteItemArray[2];
                                originSpanCnt = Integer.parseInt(noteItemArray[3]);
                                addedSpanCnt = 1 - originSpanCnt;
                            }
                            // The text "null" marks a plain highlight and opens the delete and
                            // note menu. A real note opens the edit dialog, unless a selection is
                            // in progress.
                            if (userInputNote.equals("null")) {
                                showHighlightMenu(spanNodeTag, rangePath, originSpanCnt, addedSpanCnt);
                            } else {
                                if (!EpubWebView.this.textSelectionSupport.isSelecting()) {
                                    EpubWebView.this.loadUrl("javascript:showUnderLineForNoteArea('" + escapeJsString(spanNodeTag) + "')");
                                    loadHighlight(rangePath);
                                    showNoteEditDialog(userInputNote, spanNodeTag, rangePath, originSpanCnt, addedSpanCnt, true, true);
                                }
                            }
                            // Returns early so annotation taps are not reported to linkListener.
                            return;
                        } else if (linkName.equals("a")) {
                            linkType = LINK_TYPE_ANCHOR;
                        } else if (linkName.equals("img")) {
                            linkType = LINK_TYPE_IMG;
                        } else if (linkName.equals("audio")) {
                            linkType = LINK_TYPE_AUDIO;
                            Log.i("HitTest", "hit audio!!!!");
                        } else if (linkName.equals("video")) {
                            linkType = LINK_TYPE_VIDEO;
                        }
                    } else {
                        URL = "";
                        y = -1;
                        x = -1;
                    }
                    // Report hit test event to delegate class.
                    linkListener.onLinkHit(linkType, URL, x, y);
                    break;
                }
                case MSG_WHAT_GET_ANCHOR_ID:
                    // anchorId is cleared so later layouts position by percent.
                    loadUrl("javascript:window.MYHTMLOUT.getAnchorOffsetTop(document.getElementById('" + escapeJsString(anchorId) + "').offsetTop,window.document.body.offsetHeight);");
                    anchorId = null;
                    break;
                case MSG_WHAT_SAVE_NOTE_HIGHLIGHT: {
                    String flag = (String) msg.obj;

                    // Apostrophes are escaped because Uri.encode leaves them unencoded. The empty
                    // span tag argument refers to the newly drawn note.
                    String orginalNotes = Uri.encode(EpubWebView.this.notes);
                    // escape single quotes for the JavaScript string literal.
                    String replacedNotes = orginalNotes.replace("'", "\\'");

                    noteHighlightFunction = "javascript:MyApp_SaveNoteHighlight('" + replacedNotes + "','');";
                    EpubWebView.this.loadUrl(noteHighlightFunction);
                    EpubWebView.this.saveNewHighlight(EpubWebView.this.startPath, EpubWebView.this.startOffset, EpubWebView.this.endPath,
                            EpubWebView.this.childNodeCount, flag, "rgba(255,0,0,0.3)");
                    break;
                }
                case MSG_WHAT_UPDATE_NOTE_HIGHLIGHT: {
                    String spanNodeTag = msg.getData().getString("spanNodeTag");
                    String oldRangePath = msg.getData().getString("oldRangePath");

                    if (currentHighlight != null) {
                        // selectedWord is restored from the stored annotation before the note is
                        // updated.
                        EpubWebView.this.selectedWord = currentHighlight.getSelectedWord();
                    }
                    noteHighlightFunction = "javascript:MyApp_SaveNoteHighlight('" + Uri.encode(EpubWebView.this.notes).replace("'", "\\'") + "','" + escapeJsString(spanNodeTag) + "');";
                    EpubWebView.this.loadUrl(noteHighlightFunction);
                    EpubWebView.this.updateNoteText(notes, oldRangePath, app.isNoteSyncEnabled());
                    if (app.isConnected() && app.isNoteSyncEnabled() && currentHighlight != null) {
                        BookstoreClient.uploadNote(context, Book.customerCode, Book.productCode, currentHighlight);
                    }
                    break;
                }
                case MSG_WHAT_SAVE_NOTE:
                    // Nothing happens without a loaded annotation. A blank note is stored as the
                    // sentinel.
                    if (currentHighlight != null) {
                        if (EpubWebView.this.notes.trim().equals("")) {
                            EpubWebView.this.notes = "BLANK_Commands_CXF";
                        }

                        noteHighlightFunction = "javascript:MyApp_SaveNoteHighlight('" + Uri.encode(EpubWebView.this.notes).replace("'", "\\'") + "','" + escapeJsString(msg.getData().getString("spanNodeTag")) + "');";
                        EpubWebView.this.loadUrl(noteHighlightFunction);
                        String oldRangePath = msg.getData().getString("oldRangePath");
                        EpubWebView.this.epubDbService.resetHighlightId(Book.customerCode, Book.productCode, currentSpineIndex, oldRangePath, notes);


                        if (app.isConnected()) {
                            BookstoreClient.syncAnnotation(context, this, app.isHighlightSyncEnabled(), app.isNoteSyncEnabled(), Book.customerCode, Book.productCode, currentHighlight);
                        }
                    }
                    break;
                case MSG_WHAT_DELETE_HIGHLIGHT:
                    EpubWebView.this.epubDbService.deleteHighlightRecord(String.valueOf(currentHighlight.getRowId()));
                    break;
                case MSG_WHAT_REMOVE_UNNOTE_HIGHLIGHT:
                    // A span tag removes that one annotation. Without one, the page body is
                    // replaced when overlaps were collected, otherwise the pending note span is
                    // deleted.
                    if (null != msg.getData() && null != msg.getData().getString("spanNodeTag")) {
                        EpubWebView.this.loadUrl("javascript:MyApp_DeleteNoteHighlight('" + escapeJsString(msg.getData().getString("spanNodeTag")) + "')");
                    } else {
                        if (EpubWebView.this.highlightSet != null && EpubWebView.this.highlightSet.size() > 0) {
                            loadUrl("javascript:MyApp_ReplaceHTMLBodyWithString()");
                        } else {
                            loadUrl("javascript:MyApp_DeleteNoteHighlight('')");
                        }
                    }
                    break;
                case MSG_WHAT_ROLL_BACK_NOTE: {
                    String spanNodeTag = msg.getData().getString("spanNodeTag");
                    EpubWebView.this.loadUrl("javascript:clearUnderLineForNoteArea('" + escapeJsString(spanNodeTag) + "')");
                    break;
                }
                case MSG_WHAT_UPDATE_WEBVIEW_HEIGHT:
                    // Content height is in CSS pixels, so it is scaled. For example, 3000 at scale
                    // 1.5 gives 4500.
                    int webViewContentHeight = (int) (EpubWebView.this.getContentHeight() * EpubWebView.this.getScale());

                    EpubWebView.this.setWebviewHeight(webViewContentHeight);
                    if (app.getScrollDirection().equals("vertical")) {
                        EpubWebView.this.loadUrl("javascript:(function(){ window.scroll(0," + webviewHeight * readingPercent
                                + "); window.HTMLOUT.setVisible(); window.MYHTMLOUT.notifyActivityUpdateProgressBar();})()");
                    }

                    break;

                case MSG_WHAT_SCROLL_TO_CURRENT_PAGE:
                    scrollToCurrentPage();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Always starts at page 1 and hides the view. A null URL opens the first resource, and the
     * spine index is recomputed from the path.
     */
    public void loadBook(String resourceUrl) {
        if (book != null) {
            this.textSelectionSupport.endSelectionMode();
            this.currentPageNumber = 1;
            this.readingPercent = 0.0;
            this.setVisibility(View.INVISIBLE);
            if (resourceUrl == null) {
                this.currentSpineIndex = 0;

                resourceUrl = Book.uriToPath(book.getFirstResource());
            }
            if (resourceUrl != null) {
                Uri resourceUri = Book.pathToUri(resourceUrl);
                this.currentResourceUri = resourceUri;

                this.currentSpineIndex = book.getSpineIndex(resourceUrl);
                // Passing true clears the disk cache as well as memory.
                clearCache(true);
                loadChapter(resourceUrl);
            }
        }
    }

    /**
     * Opens the chapter at the given spine index.
     */
    public void jumpToChapter(int spineIndex, String resourceUrl) {
        // readingPercent and the page are left unchanged, so the position comes from whatever the
        // caller set.
        this.currentSpineIndex = spineIndex;
        this.currentResourceUri = Book.pathToUri(resourceUrl);
        this.textSelectionSupport.endSelectionMode();
        this.setVisibility(View.INVISIBLE);
        loadChapter(resourceUrl);
    }

    /**
     * With startFromBeginning false, both the percent and the spine index are left as the caller
     * set them, which is how page turns cross chapters. A null URI opens the first resource at
     * spine 0.
     */
    public void loadResource(Uri resourceUri, boolean startFromBeginning) {
        if (book != null) {
            this.textSelectionSupport.endSelectionMode();
            if (startFromBeginning) {
                this.currentPageNumber = 1;
                this.readingPercent = 0.0;
            }
            this.setVisibility(View.INVISIBLE);
            if (resourceUri == null) {
                this.currentSpineIndex = 0;
                resourceUri = book.getFirstResource();
            }
            if (resourceUri != null) {
                currentResourceUri = resourceUri;
                if (startFromBeginning) {
                    currentSpineIndex = book.getSpineIndex(Book.uriToPath(resourceUri));
                }
                clearCache(true);
                loadChapter(Book.uriToPath(resourceUri));
            }
        }
    }

    /**
     * Read stream and build String result.
     *
     * @param inputStream the stream to read
     * @return the lines joined with spaces
     * @throws IOException
     */
    public String readStream(InputStream inputStream) throws IOException {
        // Lines are joined with single spaces, so line breaks are lost, and bytes are decoded with
        // the platform default charset.
        StringBuilder output = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        while ((line = reader.readLine()) != null) {
            output.append(line).append(" ");
        }
        return output.toString();
    }

    /**
     * Always opens at the start and recomputes the spine index.
     */
    public void openResource(Uri resourceUri) {
        loadResource(resourceUri, true);
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal.
     */
    private static String escapeJsString(String value) {
        // Null becomes the text null, which reads as 'null' inside the quotes. Example: O'Neil
        // becomes O\'Neil.
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                // Angle brackets become hex escapes, so no closing script tag can form in the
                // string.
                case '<':
                    sb.append("\\x3C");
                    break;
                case '>':
                    sb.append("\\x3E");
                    break;
                // Escaped because older JavaScript engines treat these characters as line
                // terminators inside string literals.
                case '\u2028':
                    sb.append("\\u2028");
                    break;
                case '\u2029':
                    sb.append("\\u2029");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }


    /**
     * Both calls go through reflection, and any failure is ignored. On success the view uses a
     * software layer and setFindIsUp(true) is applied.
     */
    public final void configureLayer() {
        try {
            Class<?> clazz = this.getClass();
            Method method = clazz.getMethod("setLayerType", int.class, Paint.class);
            method.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
        }

        try {
            Method method = WebView.class.getMethod("setFindIsUp", boolean.class);
            method.invoke(this, true);
        } catch (Throwable e) {
        }
    }

}
