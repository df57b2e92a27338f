/*
 * Displays an EPUB book in a web view and turns taps, swipes, seek-bar moves and menu choices into
 * page turns, searches, bookmarks and setting changes. The book is parsed on a background thread,
 * and uiHandler then opens the last-read chapter. Page counting and text search each run one
 * chapter at a time in a hidden helper web view: the view reports back to calculationHandler or
 * searchHandler, and that handler loads the next chapter. Page turns switch a ViewSwitcher between
 * the page content and a snapshot view that plays flip or slide animations. Reading position,
 * bookmarks and highlights are stored through BookDataManager and sent to BookstoreClient when the
 * device is connected.
 */
package com.selrefen.ereader.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.facebook.appevents.AppEventsLogger;
import com.selrefen.ereader.R;
import com.selrefen.ereader.application.SelrefenApplication;
import com.selrefen.ereader.bean.AuthResult;
import com.selrefen.ereader.bean.BookStatusResult;
import com.selrefen.ereader.bean.HighLightOrNoteRequestResult;
import com.selrefen.ereader.bean.LibrarySettingBean;
import com.selrefen.ereader.epub.entity.ManifestItem;
import com.selrefen.ereader.epub.entity.NavPoint;
import com.selrefen.ereader.facebook.FacebookUtil;
import com.selrefen.ereader.service.TaskRemoveListenedService;
import com.selrefen.ereader.view.AnimatedImageView;
import com.selrefen.ereader.view.CalculatePageNumberWebView;
import com.selrefen.ereader.view.EpubWebView;
import com.selrefen.ereader.view.EpubWebView23;
import com.selrefen.ereader.view.EpubWebView30;
import com.selrefen.ereader.view.SearchTextWebView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.BookstoreClient;
import unnamed.Book;
import unnamed.BookDataManager;
import unnamed.Bookmark;
import unnamed.ColourCodes;
import unnamed.CustomerManager;
import unnamed.PageAnimations;
import unnamed.ReadingProgress;
import unnamed.SearchResult;
import unnamed.SearchResultAdapter;
import unnamed.TableOfContentsAdapter;

/**
 * The activity is also the click listener for the history labels, the link listener of the web
 * view and the query listener of the search view. Its state sits in public fields that the
 * handlers, listeners, timers and background threads below all read and write.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ReadingPageActivity extends Activity implements View.OnClickListener, EpubWebView.LinkListener,
		SearchView.OnQueryTextListener {

	/**
	 * Bundle key under which onSaveInstanceState stores the pending action name of facebookUtil;
	 * onCreate hands it back to facebookUtil.
	 */
	private static final String STATE_PENDING_ACTION = "com.selrefen.ereader.activity:PendingAction";

	/**
	 * Request codes for startActivityForResult, each handled by one branch of onActivityResult.
	 */
	private static final int RESPONSE_TABLE_OF_CONTENT = 1;
	private static final int RESPONSE_LIBRARY_SETTING = 3;
	private static final int RESPONSE_HIGH_LIGHT_AND_NOTES = 4;
	private static final int RESPONSE_RATE_SHARE = 5;

	/**
	 * What values handled by uiHandler: a web view reload after rotation, a page recount, and the
	 * warning for a book that failed to load.
	 */
	private static final int REFRESH_WEBVIEW = 6666;
	private static final int NOTIFY_UPDATE_BOOK = 8888;
	private static final int EMPTY_DATA_MESSAGE = 9999;

	/**
	 * What values handled by calculationHandler and searchHandler. Those handlers are given to the
	 * helper web views in startPageCountCalculation and onQueryTextSubmit.
	 */
	private static final int TRIGGER_CALCULATE_PAGE_CNT_MSG = 111;
	private static final int TRIGGER_SAVE_PAGE_CNT_MSG = 112;
	private static final int MSG_FOUND_MATCHES = 113;

	/**
	 * What values on highlightHandler whose payloads are passed on to BookstoreClient
	 * acknowledgement handling.
	 */
	private static final int MSG_HIGHLIGHT_GOT_OFFLINE_ACK = 1100;
	private static final int MSG_HIGHLIGHT_GOT_OFFLINE_UPDATE_ACK = 1101;
	private static final int MSG_HIGHLIGHT_GOT_OFFLINE_DELETE_ACK = 1102;
	private static final int MSG_NOTE_GOT_OFFLINE_DELETE_ACK = 1103;

	/**
	 * Values of touchAction. PageTouchListener sets one of these while the finger moves, acts on
	 * it when the finger lifts, and then resets it to NONE.
	 */
	private static final int TOUCH_DOWN_ACTION_NONE = 0;
	private static final int TOUCH_DOWN_ACTION_MOVE = 1;
	private static final int TOUCH_DOWN_ACTION_LEFT_SWIPE = 4;
	private static final int TOUCH_DOWN_ACTION_RIGHT_SWIPE = 5;
	private static final int TOUCH_DOWN_ACTION_DOWN_SWIPE = 118;
	private static final int TOUCH_DOWN_ACTION_UP_SWIPE = 119;

	/**
	 * Results of getTouchRegion, which splits the screen width into a left fifth, a middle three
	 * fifths and a right fifth.
	 */
	private static final int POINT_LOCATION_LEFT = 2006;
	private static final int POINT_LOCATION_CENTER = 2007;
	private static final int POINT_LOCATION_RIGHT = 2008;

	public String bookTitle;
	public String coverImagePath;
	public boolean sampleBook;
	public String authorName;
	public SelrefenApplication application;
	public RelativeLayout pageBackgroundLayout;
	public RelativeLayout bottomBar;
	public RelativeLayout footerLayout;
	public Bitmap snapshotBitmap;
	public RelativeLayout contentLayout;
	public String lastSearchQuery;
	/**
	 * Highest absolute page index, set by updatePageInfo from the book's total page count. The
	 * seek bar max is this plus one, and page labels show this plus one as the total.
	 */
	public int maxPageNumber;
	/**
	 * Table-of-contents entries, loaded on first use from book.getTableOfContents().
	 */
	public ArrayList<NavPoint> navPoints;
	public ActionBar actionBar;
	public SearchView searchView;
	public MenuItem bookmarkMenuItem;
	public ViewSwitcher pageSwitcher;
	public RelativeLayout webviewContainer;
	public ProgressBar loadingProgressBar;
	public EpubWebView epubWebView;
	public SeekBar pageSeekBar;
	public TextView backToPageText;
	public TextView pageNumberText;
	public TextView percentText;
	public TextView goToPageText;
	public String fileName;
	public Book epubBook;
	public TextView titleText;
	/**
	 * Page-turn animation saved by disablePageTurnAnimation before it sets "none".
	 * restorePageTurnAnimation puts it back and clears animationOverridden.
	 */
	public String previousPageTurnAnimation;
	public boolean animationOverridden;
	public AnimatedImageView pageAnimationView;
	/**
	 * Seek bar progress at the start of a drag. onStopTrackingTouch seeks only if the progress at
	 * release differs from it.
	 */
	public int seekStartProgress;
	public ProgressDialog progressDialog;
	public int seekEndProgress;
	public ProgressDialog searchProgressDialog;
	/**
	 * Passed to getFlipDuration. Each touch-up sets it to 0.25.
	 */
	public double scrollFraction;
	public boolean listViewDisplay;
	public long touchDownTime;
	/**
	 * Match count from the last finished search, reused when the same query is submitted again.
	 */
	public int foundMatchCount;
	public float touchDownX;
	public float touchDownY;
	public float touchUpX;
	public boolean chapterPageNumbering;
	public float touchUpY;
	public FacebookUtil facebookUtil;
	public SharedPreferences preferences;
	public AuthResult authResult;
	/**
	 * Last value of the "is_last_page" preference. updatePageInfo opens the rate-and-share screen
	 * when it is 1001.
	 */
	public Integer lastPageState;
	public LibrarySettingBean librarySetting;
	public CalculatePageNumberWebView calculatorWebView;
	public Timer hideTimer;
	public SearchTextWebView searchWebView;
	public int screenHeight;
	public int screenWidth;
	public Book book;
	/**
	 * Snapshot of the page after a flip turn; nextPageBitmap holds the snapshot taken before it.
	 * Both are given to the animation view in uiHandler case 3301.
	 */
	public Bitmap currentPageBitmap;
	/**
	 * Spine items of the book, in reading order; their per-chapter page counts drive absolute page
	 * numbers and seeking.
	 */
	public ArrayList<ManifestItem> spineItems;
	public Bitmap nextPageBitmap;
	/**
	 * Direction of the pending flip. nextPage sets it to true and previousPage to false.
	 */
	public boolean flipForward;
	public BookDataManager dbService;
	public AlertDialog searchResultDialog;
	public String productCode;
	public SearchResultAdapter searchResultAdapter;
	/**
	 * Set by blockPageCalculation and when every chapter has a count, so that late
	 * TRIGGER_CALCULATE_PAGE_CNT_MSG messages are ignored. startPageCountCalculation clears it.
	 */
	public boolean calculationBlocked = false;
	/**
	 * Set when a menu item opens another screen, so that onPanelClosed does not restart the hide
	 * timer.
	 */
	public boolean menuInteracted = false;
	/**
	 * While true, uiHandler case 3301 skips the flip animation. Settings and rotation changes set
	 * it while the page is laid out again; any page turn clears it.
	 */
	public boolean pageTurnLocked = false;
	/**
	 * Gate against overlapping page turns. Each turn method clears it, and it becomes true again
	 * only through refreshPageState (case 3301) or case 2201 of uiHandler.
	 */
	public boolean pageTurnReady = true;
	/**
	 * Handles several kinds of message. Values 0 and 1 redraw or finish the page animation view.
	 * Value 10 restarts the hide timer. Values 20, 24 and 28 store server ids for a bookmark, a
	 * highlight and a note in the local database. The MSG_HIGHLIGHT and MSG_NOTE values pass
	 * offline-sync acknowledgements to BookstoreClient.
	 */
	public Handler highlightHandler = new Handler() {
		@Override
		public synchronized void handleMessage(Message message) {
			BookStatusResult bookStatus;
			String id;
			switch (message.what) {
			// The animation view posts 0 to redraw itself. It posts 1 when the animation has
			// ended; the switcher then goes back from the animation view to the page content.
			case 0:
				pageAnimationView.postInvalidate();
				break;
			case 1:
				pageAnimationView.setFinished(true);
				pageAnimationView.postInvalidate();
				// The switcher has two children, the content and pageAnimationView. showNext
				// toggles between them, so it is called only when the animation view is the one
				// shown.
				if (pageSwitcher.getCurrentView() == pageAnimationView) {
					pageSwitcher.showNext();
				}
				break;
			case 10:
				restartHideTimer();
				break;
			case 20:
				bookStatus = (BookStatusResult) message.obj;
				id = bookStatus.getId();
				// The bookmark is keyed by the current spine index, passed as a string.
				dbService.updateBookmark(id, bookStatus.getMarkDate(), productCode, authResult.getCustomerCode(),
						("" + Integer.valueOf(epubWebView.getmCurrentSpineIndex())).trim());
				break;
			case 21:
				((BookStatusResult) message.obj).getErrorCode().equals("40104");
				break;
			case 24:
				bookStatus = (BookStatusResult) message.obj;
				id = bookStatus.getId();
				// A highlight is stored with an empty note text; case 28 stores the same fields
				// plus the note text from the reply.
				dbService.updateHighlightId(id, bookStatus.getMarkDate(), authResult.getCustomerCode(), productCode,
						epubWebView.getmCurrentSpineIndex(), bookStatus.getxPath(), "");
				break;
			case 25:
				((BookStatusResult) message.obj).getErrorCode().equals("40104");
				break;
			case 28:
				bookStatus = (BookStatusResult) message.obj;
				id = bookStatus.getId();
				dbService.updateHighlightId(id, bookStatus.getMarkDate(), authResult.getCustomerCode(), productCode,
						epubWebView.getmCurrentSpineIndex(), bookStatus.getxPath(), bookStatus.getNotes());
				break;
			case 29:
				((BookStatusResult) message.obj).getErrorCode().equals("40104");
				break;
			case MSG_HIGHLIGHT_GOT_OFFLINE_ACK: {
				HighLightOrNoteRequestResult result = (HighLightOrNoteRequestResult) message.obj;
				// This handler is passed in as well, so that the acknowledgement code can post
				// further messages back to it.
				BookstoreClient.handleHighlightAddAck(ReadingPageActivity.this, this, result);
				break;
			}
			case MSG_HIGHLIGHT_GOT_OFFLINE_UPDATE_ACK: {
				HighLightOrNoteRequestResult result = (HighLightOrNoteRequestResult) message.obj;
				BookstoreClient.handleHighlightUpdateAck(ReadingPageActivity.this, this, result);
				break;
			}
			case MSG_HIGHLIGHT_GOT_OFFLINE_DELETE_ACK: {
				String highlightId = (String) message.obj;
				// A null or empty id carries nothing to acknowledge, so the message is dropped.
				if (highlightId != null && !highlightId.equals("")) {
					BookstoreClient.handleHighlightDeleteAck(ReadingPageActivity.this, this, authResult.getCustomerCode(),
							productCode, highlightId);
				}
				break;
			}
			case MSG_NOTE_GOT_OFFLINE_DELETE_ACK: {
				String noteId = (String) message.obj;
				if (noteId != null && !noteId.equals("")) {
					// Note deletions use the same acknowledgement path as highlight deletions,
					// with the note id.
					BookstoreClient.handleHighlightDeleteAck(ReadingPageActivity.this, this, authResult.getCustomerCode(),
							productCode, noteId);
				}
				break;
			}
			default:
				break;
			}
		}
	};
	/**
	 * Back/forward page history. Positions are stored as fractions of maxPageNumber, so they still
	 * point to the same place after a recount: page 50 of 200 is stored as 0.25 and becomes page
	 * 60 when the total is 240. pageHistoryIndex marks the current entry and is -1 while the list
	 * is empty.
	 */
	public List<Double> pageHistory = new ArrayList<>();
	public int pageHistoryIndex = -1;
	/**
	 * True right after a back or forward jump, so that the seek bar listener keeps the forward
	 * history instead of dropping it.
	 */
	public boolean historyJumped = false;
	/**
	 * Absolute page currently shown. updatePageInfo sets it from getAbsolutePageNumber, and seek
	 * bar drags and history jumps set it too. -1 until the first update.
	 */
	public int currentPageIndex = -1;
	/**
	 * Multiplier applied to every margin value: 1.0 when the margin config string is "0",
	 * otherwise 1.3.
	 */
	public float marginScale = 1.0F;
	/**
	 * Whether the "calculating page numbers" percentage is shown while counting. Rotation and font
	 * or margin changes turn it off.
	 */
	public boolean showCalculatingText = true;
	/**
	 * Request code whose results are forwarded to the Facebook callback manager in
	 * onActivityResult.
	 */
	public int facebookRequestCode = 64207;
	public ArrayList<SearchResult> searchResults = new ArrayList<>();
	/**
	 * Set by cancelling the search progress dialog, so that the next searchHandler message ends
	 * the chapter loop.
	 */
	public boolean searchFinished = false;
	/**
	 * Chapter cursors for the counting loop and the search loop.
	 */
	public int calculateSpineIndex = 0;
	public int searchSpineIndex = 0;
	/**
	 * Drives the search one chapter at a time. Each MSG_FOUND_MATCHES, sent after searchWebView
	 * finishes a chapter, updates the progress dialog and loads the next spine item into
	 * searchWebView. After the last chapter it dismisses the dialog and shows the results.
	 */
	public Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			if (message.what == MSG_FOUND_MATCHES) {
				// Progress is the share of chapters searched: with searchSpineIndex 3 of 12 spine
				// items it shows 3 / 12 * 100 = 25.
				searchProgressDialog.setProgress((int) ((double) searchSpineIndex / (spineItems.size() + 0.0) * 100.0));
				String text = String.format(getString(R.string.search_progress_matches_found_msg),
						Integer.valueOf(searchWebView.getAlreadFoundMatches()));
				searchProgressDialog.setMessage(text);
				// The search was cancelled: stop the loop and release the orientation lock set
				// when the search began.
				if (searchFinished) {
					searchProgressDialog.dismiss();
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					return;
				}
				searchSpineIndex++;
				if (searchWebView != null) {
					if (searchSpineIndex < spineItems.size()) {
						if (searchSpineIndex < spineItems.size()) {
							ManifestItem currentSpine = spineItems.get(searchSpineIndex);
							searchWebView.setmCurrentSpineIndex(searchSpineIndex);
							searchWebView.setmCurrentSpine(currentSpine);
							searchWebView.loadChapter(spineItems.get(searchSpineIndex).getHref());
						}
					} else {
						// Every chapter has been searched. The match total is read from
						// searchWebView before the dialog is shown.
						foundMatchCount = searchWebView.getAlreadFoundMatches();
						searchProgressDialog.dismiss();
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						showSearchResults(foundMatchCount);
						searchResults = searchWebView.getSearchResultList();
					}
				}
			}
		}
	};
	/**
	 * Drives page counting one chapter at a time. When calculatorWebView has laid out a chapter, a
	 * TRIGGER_CALCULATE_PAGE_CNT_MSG stores that chapter's page count, and the next chapter is
	 * loaded until every spine item has a stored count. Then the counts are loaded on a background
	 * thread, and TRIGGER_SAVE_PAGE_CNT_MSG sets the book total on the UI thread.
	 */
	public Handler calculationHandler = new Handler() {
		// Number of chapters with a stored page count for the current settings and orientation, as
		// returned by dbService.countPages.
		public int calculatePageNumberCount = 0;

		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			int what = message.what;
			if (what != TRIGGER_CALCULATE_PAGE_CNT_MSG) {
				if (what == TRIGGER_SAVE_PAGE_CNT_MSG) {
					applyTotalPageCount();
				}
			} else {
				// blockPageCalculation (settings screen, rotation) sets this flag. Messages from a
				// chapter laid out under the old layout must not store counts.
				if (calculationBlocked) {
					return;
				}
				// The cursor moves to the next chapter. The count saved below belongs to
				// calculatorWebView.getmCurrentSpine(), the chapter just measured.
				calculateSpineIndex++;
				if (calculatorWebView != null) {
					dbService.setSession(book);
					// Counts are keyed by settings, product code and the landscape flag, so each
					// orientation and layout keeps its own set.
					dbService.savePageCount(ReadingPageActivity.this, librarySetting, productCode, getLandscapeFlag(),
							calculatorWebView.getmCurrentSpine(), calculatorWebView.getPageCountChapter());
					calculatePageNumberCount = dbService.countPages(librarySetting, productCode, getLandscapeFlag());
					if (calculatePageNumberCount < spineItems.size()) {
						if (showCalculatingText) {
							// Shows the share of chapters already counted: 6 of 24 spine items
							// gives 6 / 24 * 100 = 25%.
							pageNumberText.setText("calculating page numbers "
									+ (int) ((double) calculatePageNumberCount / (spineItems.size() + 0.0) * 100.0) + "%");
							pageNumberText.setVisibility(View.VISIBLE);
						} else {
							pageNumberText.setVisibility(View.INVISIBLE);
						}
						// The page total is unknown while counting, so the percentage and the seek
						// bar stay hidden. The seek bar also gates search in onQueryTextSubmit.
						percentText.setVisibility(View.INVISIBLE);
						pageSeekBar.setVisibility(View.INVISIBLE);
						// Drop any queued trigger before loading the next chapter, so that one
						// chapter's result is not processed twice.
						removeMessages(TRIGGER_CALCULATE_PAGE_CNT_MSG);
						calculatorWebView.setNeedBlockJS(false);
						if (calculateSpineIndex < spineItems.size()) {
							ManifestItem currentSpine = spineItems.get(calculateSpineIndex);
							calculatorWebView.setmCurrentSpine(currentSpine);
							calculatorWebView.loadChapter(currentSpine.getHref());
						} else {
							// The cursor ran past the last spine item while some counts are still
							// missing, for example because counting resumed part way through. It
							// wraps to the first chapter.
							calculateSpineIndex = 0;
							ManifestItem currentSpine = spineItems.get(calculateSpineIndex);
							calculatorWebView.setmCurrentSpine(currentSpine);
							calculatorWebView.loadChapter(currentSpine.getHref());
						}
					} else {
						// Every chapter is counted: block further triggers, then sum the counts
						// off the UI thread.
						calculationBlocked = true;
						savePageCountsInBackground();
					}
				}
			}
		}
	};
	/**
	 * Minimum finger travel in pixels before a move counts as a swipe. onCreate sets it to
	 * screenWidth / 40, for example 27 on a 1080-pixel-wide screen.
	 */
	public int swipeThreshold = 40;
	public int touchAction = TOUCH_DOWN_ACTION_NONE;
	public TouchState touchState = new TouchState();
	/**
	 * Main-thread dispatcher. -1 and 1 hide and show the controls. 2201 and 3301 finish a page
	 * turn. 5555 starts page counting. 7777 opens the parsed book. The named constants reload
	 * after rotation, recount pages, or report a file that failed to load.
	 */
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what) {
			case -1:
				hideControls();
				break;
			case 1:
				showControls();
				break;
			case 2201:
				// Ends a turn without a flip: page turns are allowed again and the page content is
				// shown.
				pageTurnReady = true;
				if (pageSwitcher.getCurrentView() == pageAnimationView) {
					pageSwitcher.showNext();
				}
				break;
			// Sent when a page turn has finished. In horizontal flip mode, unless locked, the new
			// page is captured and the flip runs between the snapshot from before the turn and
			// this one, in the direction of flipForward.
			case 3301:
				if (librarySetting != null && !pageTurnLocked) {
					if (librarySetting.getPageTurnAnimation().equals("flip")
							&& librarySetting.getPageScrollDirection().equals("horizontal")) {
						currentPageBitmap = captureView(contentLayout);
						pageAnimationView.setBitmaps(nextPageBitmap, currentPageBitmap);
						pageAnimationView.setFinished(false);
						if (pageSwitcher.getCurrentView() != pageAnimationView) {
							pageSwitcher.showNext();
						}
						if (flipForward) {
							pageAnimationView.startForwardFlip(getFlipDuration(scrollFraction));
						} else {
							pageAnimationView.startBackwardFlip(getFlipDuration(scrollFraction));
						}
					}
				}
				// Always undo any disablePageTurnAnimation from a seek or jump, so that the next
				// turn by the user animates again. refreshPageState then updates the labels and
				// clears the turn gate.
				restorePageTurnAnimation();
				refreshPageState();
				break;
			case 5555:
				startPageCountCalculation();
				break;
			case REFRESH_WEBVIEW:
				// Sent 100 ms after a configuration change, so the chapter is laid out again at
				// the new screen size.
				epubWebView.reload();
				searchView.clearFocus();
				break;
			case 7777:
				// book file parsed, open the last read chapter
				epubWebView.setBook(epubBook);
				// The web view reports progress to uiHandler, so its turn-finished messages arrive
				// at the cases above.
				epubWebView.setmUpdateProgressHandler(uiHandler);
				String currentChapterIndex = dbService.loadLastReadingChapter(epubWebView, productCode,
						authResult.getCustomerCode());
				// The stored chapter index is a string. Null or empty means no saved position, and
				// openResource(null) opens the book from its default start.
				if (currentChapterIndex != null && !"".equals(currentChapterIndex)) {
					epubWebView.setmCurrentSpineIndex(Integer.parseInt(currentChapterIndex));
					epubWebView.loadResource(epubBook.getSpine(Integer.parseInt(currentChapterIndex)), false);
				} else {
					epubWebView.openResource(null);
				}
				// Page counting begins 100 ms later, through 5555. The opening dialog closes one
				// second after dismissProgressDialogDelayed.
				uiHandler.sendEmptyMessageDelayed(5555, 100L);
				dismissProgressDialogDelayed();
				break;
			case NOTIFY_UPDATE_BOOK:
				recalculatePageNumbers();
				break;
			// Posted by loadBookInBackground when the Book constructor throws an IOException.
			case EMPTY_DATA_MESSAGE:
				Toast.makeText(ReadingPageActivity.this, "ePub file is corrupted,please re-download it.", Toast.LENGTH_SHORT)
						.show();
				dismissProgressDialogDelayed();
				loadingProgressBar.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * JavascriptBridge.setVisible posts message 1 here with a 100 ms delay. That reveals the web
	 * view, which initWebView and onConfigurationChanged hide while the page is laid out.
	 */
	public Handler visibilityHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			if (message.what == 1) {
				epubWebView.setVisibility(View.VISIBLE);
				loadingProgressBar.setVisibility(View.INVISIBLE);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for the Facebook request code go to the callback manager. The code then falls
		// through to the checks below.
		if (requestCode == facebookRequestCode) {
			facebookUtil.getCallbackManager().onActivityResult(requestCode, resultCode, data);
		}
		// Settings left without a result: counting, blocked when they opened, starts again.
		if (requestCode == RESPONSE_LIBRARY_SETTING && resultCode == RESULT_CANCELED) {
			uiHandler.sendEmptyMessageDelayed(NOTIFY_UPDATE_BOOK, 200L);
		}
		// Cancelled results from the other screens need no action beyond the settings case above.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case RESPONSE_TABLE_OF_CONTENT:
				// Record the current page in the back history only when the page total is known;
				// -1 means counting is still running.
				if (book.getTotalPageCount() != -1) {
					pushBackToPage();
				}
				Uri pageUrl = data.getParcelableExtra("uri");
				epubWebView.openResource(pageUrl);
				break;
			case RESPONSE_LIBRARY_SETTING:
				// Reload the settings saved by the settings screen and apply colours and
				// brightness right away.
				librarySetting = dbService.loadLibrarySettings(authResult.getCustomerCode());
				applyLibrarySetting(librarySetting);
				// The labels held by the application object are compared with the new settings.
				// Only a change in font size, margin, screen colour, columns or scroll direction
				// leads to a new layout below.
				if (!application.getFontSizeLabel().equals(librarySetting.getFontSize())
						|| !application.getMarginSizeLabel().equals(librarySetting.getMarginSize())
						|| !application.getScreenColorLabel().equals(librarySetting.getScreenColor())
						|| !application.getColumnsNumberLabel().equals(librarySetting.getColumnsNumber())
						|| !application.getScrollDirectionLabel().equals(librarySetting.getPageScrollDirection())) {
					if (!application.getFontSizeLabel().equals(librarySetting.getFontSize())
							|| !application.getMarginSizeLabel().equals(librarySetting.getMarginSize())) {
						// Font and margin changes make every chapter count again, so that run goes
						// on without the progress text.
						showCalculatingText = false;
					}
					updateBottomBarVisibility();
					// Lock the flip animation while the page is laid out again. The next user turn
					// clears the lock.
					pageTurnLocked = true;
					epubWebView.setFontSize(librarySetting.getFontSizeValue());
					epubWebView.setMargin(librarySetting.getMarginSizeValue() * marginScale);
					epubWebView.setColumnsNumber(librarySetting.getColumnsNumber());
					epubWebView.updateScrollBar();
					// Going from vertical to horizontal scrolling reopens the current resource;
					// every other change just reloads it.
					if (application.getScrollDirectionLabel().equals("vertical")
							&& "horizontal".equals(librarySetting.getPageScrollDirection())) {
						epubWebView.refreshCurrentResource();
					} else {
						epubWebView.reload();
					}
				}
				// Every settings result triggers a full recount 200 ms later, through
				// recalculatePageNumbers.
				uiHandler.sendEmptyMessageDelayed(NOTIFY_UPDATE_BOOK, 200L);
				break;
			case RESPONSE_HIGH_LIGHT_AND_NOTES:
				if (data != null) {
					// A jump from the highlights and bookmarks screen should not play a page-turn
					// animation.
					disablePageTurnAnimation();
					// NeedReload asks for a reload, which happens only in horizontal mode.
					// Otherwise the extras give a chapter index, with -1 meaning none, and a
					// position within that chapter.
					if (data.getBooleanExtra("NeedReload", false)) {
						if (librarySetting != null && librarySetting.getPageScrollDirection().equals("horizontal")) {
							epubWebView.reload();
						}
					} else {
						int spineIndex = data.getIntExtra("chapterIndex", -1);
						if (spineIndex != -1) {
							double readingPercent = data.getDoubleExtra("percentInChapter", 0.0);
							epubWebView.setReadingPercent(readingPercent);
							epubWebView.jumpToChapter(spineIndex, spineItems.get(spineIndex).getHref());
						}
					}
				}
				break;
			// Back from the rate-and-share screen: return to the last page, point the history
			// index at its end, and store 1005 in the "is_last_page" preference.
			case RESPONSE_RATE_SHARE:
				restartHideTimer();
				seekToPage(maxPageNumber);
				pageHistoryIndex = pageHistory.size() - 1;
				preferences.edit().putInt("is_last_page", 1005).commit();
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nearest_backward_pageno_tv: {
			cancelHideTimer();
			// Going back from the end of the history first records the current page, so that
			// forward can return to it. With history [0.1], index 0 and page 100 of 200, 0.5 is
			// added, the index becomes 1 and then 0, and the seek lands on 0.1 * 200 + 0.5 → page
			// 20.
			if (pageHistoryIndex == pageHistory.size() - 1) {
				pageHistory.add(currentPageIndex / (maxPageNumber + 0.0));
				pageHistoryIndex = pageHistory.size() - 1;
			}
			pageHistoryIndex--;
			historyJumped = true;
			// A stored fraction becomes a page by multiplying by maxPageNumber and rounding half
			// up.
			pageSeekBar.setProgress((int) (pageHistory.get(pageHistoryIndex) * maxPageNumber + 0.5));
			currentPageIndex = pageSeekBar.getProgress();
			seekToPage(currentPageIndex);

			int pageIndex = (int) (pageHistory.get(pageHistoryIndex) * maxPageNumber + 0.5);
			// Page index 0 is shown as page 1.
			if (pageIndex <= 0) {
				pageIndex = 1;
			}
			// With chapter page numbering the label shows the page within the chapter; otherwise
			// it shows the absolute page. In both cases the total is shown with one added.
			if (chapterPageNumbering) {
				pageNumberText.setText(epubWebView.getmCurrentPageNumber() + "/" + (epubWebView.getTotalPageCountInChapter() + 1));
			} else {
				pageNumberText.setText(pageIndex + "/" + (maxPageNumber + 1));
			}
			// The percentage divides by maxPageNumber + 1: page 50 with maxPageNumber 199 shows
			// (50 / 200 * 100) = "25.0%".
			percentText.setText("(" + String.format("%.1f", (((pageIndex + 0.0) / (maxPageNumber + 1) * 100))) + "%)");

			// The entry after the new index is where forward returns to, so the "go to page" label
			// shows it.
			int pageNo = (int) (pageHistory.get(pageHistoryIndex + 1) * maxPageNumber + 0.5);
			if (pageNo >= 1) {
				goToPageText.setText("go to page " + pageNo);
				goToPageText.setVisibility(View.VISIBLE);
			}

			// At the first entry there is nothing further back, so the back label is hidden.
			if (pageHistoryIndex > 0) {
				pageNo = (int) (pageHistory.get(pageHistoryIndex - 1) * maxPageNumber + 0.5);
				if (pageNo >= 1) {
					backToPageText.setText("back to page " + pageNo);
				}
			} else {
				backToPageText.setVisibility(View.INVISIBLE);
			}

			restartHideTimer();
			break;
		}
		case R.id.nearest_forward_pageno_tv: {
			cancelHideTimer();
			// Forward moves to the next history entry. The entry before it becomes the target of
			// the "back to page" label.
			pageHistoryIndex++;
			historyJumped = true;
			pageSeekBar.setProgress((int) (pageHistory.get(pageHistoryIndex) * maxPageNumber + 0.5));
			currentPageIndex = pageSeekBar.getProgress();
			seekToPage(currentPageIndex);

			int tempPage = (int) (pageHistory.get(pageHistoryIndex) * maxPageNumber + 0.5);
			if (tempPage <= 0) {
				tempPage = 1;
			}
			if (chapterPageNumbering) {
				pageNumberText.setText(epubWebView.getmCurrentPageNumber() + "/" + (epubWebView.getTotalPageCountInChapter() + 1));
			} else {
				pageNumberText.setText(tempPage + "/" + (maxPageNumber + 1));
			}
			percentText.setText("(" + String.format("%.1f", (((tempPage + 0.0) / (maxPageNumber + 1) * 100))) + "%)");

			int tempPageNo = (int) (pageHistory.get(pageHistoryIndex - 1) * maxPageNumber + 0.5);
			if (tempPageNo >= 1) {
				backToPageText.setText("back to page " + tempPageNo);
				backToPageText.setVisibility(View.VISIBLE);
			}

			// While later entries remain, the forward label shows the next one; otherwise it is
			// hidden.
			if (pageHistoryIndex < (pageHistory.size() - 1)) {
				tempPageNo = (int) (pageHistory.get(pageHistoryIndex + 1) * maxPageNumber + 0.5);
				if (tempPageNo >= 1) {
					goToPageText.setText("go to page " + tempPageNo);
				}
			} else {
				goToPageText.setVisibility(View.INVISIBLE);
			}

			// Reaching the last entry, which a back jump recorded as the then-current page,
			// removes it, because that page is now the current one and the history index must sit
			// at the new end.
			if (pageHistoryIndex == (pageHistory.size() - 1)) {
				pageHistory.remove(pageHistoryIndex);
				pageHistoryIndex = pageHistory.size() - 1;
			}
			restartHideTimer();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (epubWebView != null) {
			epubWebView.setVisibility(View.INVISIBLE);
		}
		pageTurnLocked = true;
		// calculate new screen scale
		updateScreenSize();

		// Counting after a configuration change runs without the progress text.
		showCalculatingText = false;

		blockPageCalculation();

		uiHandler.sendEmptyMessageDelayed(REFRESH_WEBVIEW, 100L);

		uiHandler.sendEmptyMessageDelayed(NOTIFY_UPDATE_BOOK, 400L);

		// Search results carry page numbers of the old layout, so an open results dialog is closed
		// and its results discarded. The search view collapses, and setIconified repeats until it
		// reports collapsed.
		if ((searchResultDialog != null) && (searchResultDialog.isShowing())) {
			searchResultDialog.dismiss();
			if (searchResultAdapter != null) {
				searchResultAdapter.clear();
			}
			searchResults.clear();
			lastSearchQuery = "";
			searchView.clearFocus();
			if (searchView != null) {
				while (!searchView.isIconified()) {
					searchView.setIconified(true);
				}
			}
		}
		// With the stored query cleared, the next query is searched again, even if it is the same
		// text.
		lastSearchQuery = "";

		// All three web views are told the new orientation, so the helper views count and search
		// with the same geometry as the visible one.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			epubWebView.setLandscape(true);
			if (calculatorWebView != null) {
				calculatorWebView.setLandscape(true);
			}
			searchWebView.setLandscape(true);
		} else {
			epubWebView.setLandscape(false);
			if (calculatorWebView != null) {
				calculatorWebView.setLandscape(false);
			}
			searchWebView.setLandscape(false);
		}
	}

	@Override
	@SuppressLint("InlinedApi")
	public void onCreate(Bundle savedInstanceState) {
		// The window feature and theme are set before super.onCreate and setContentView; the
		// platform rejects requestFeature after content is added.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setTheme(R.style.Theme_Reading);
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.reading_top_bg));

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reading);
		preferences = getSharedPreferences("com.selrefen.ereader_preferences", Context.MODE_PRIVATE);
		lastPageState = preferences.getInt("is_last_page", -1);

		// The margin config resource selects marginScale: "0" keeps margins as stored, and any
		// other value makes them 1.3 times as large.
		String marginConfig = getResources().getString(R.string.kr_config_margin);
		String localPageIndex = "0";
		if ("0".equals(marginConfig)) {
			marginScale = 1.0F;
		} else {
			marginScale = 1.3F;
		}
		showCalculatingText = true;
		// find authentication data
		authResult = CustomerManager.loadAuthResult(this);
		application = (SelrefenApplication) getApplication();
		Intent i = getIntent();
		productCode = i.getStringExtra("productCode");
		listViewDisplay = i.getBooleanExtra("list_view_display", true);
		sampleBook = i.getBooleanExtra("sample_epub", false);
		bookTitle = i.getStringExtra("bookTitle");
		coverImagePath = i.getStringExtra("coverImagePath");
		authorName = i.getStringExtra("author_name");

		// One shared database service. It is passed to the web view below and used for all
		// progress, settings and page counts.
		dbService = BookDataManager.getInstance(this);

		// initViews must run first: initWebView adds the web view to webviewContainer, shows
		// pageSeekBar, and applies colours to the switcher and title views found here.
		initViews();
		initWebView();

		epubWebView.setEPubDBService(dbService);
		epubWebView.setmProgressBar(loadingProgressBar);
		epubWebView.setAuthorName(authorName);
		// The first layout uses the orientation read from the display size, not from the
		// configuration.
		if ("true".equals(getLandscapeFlag())) {
			epubWebView.setLandscape(true);
		} else {
			epubWebView.setLandscape(false);
		}

		// calculate new screen scale
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;

		// The swipe threshold scales with screen width.
		swipeThreshold = screenWidth / 40;

		fileName = getIntent().getStringExtra("file_name");
		// With no "file_name" extra, the book path comes from the intent data URI.
		if (fileName == null && getIntent().getData() != null) {
			// try to retrieve file name from intent
			fileName = getIntent().getData().getPath();
		}
		// The dialog also locks the screen orientation until dismissProgressDialogDelayed releases
		// it.
		showProgressDialog(R.string.opening_message);

		// Parsing runs off the UI thread. Success posts 7777 and failure posts EMPTY_DATA_MESSAGE
		// to uiHandler.
		loadBookInBackground();

		facebookUtil = new FacebookUtil(this);
		epubWebView.setFacebook(facebookUtil);

		if (savedInstanceState != null) {
			String name = savedInstanceState.getString(STATE_PENDING_ACTION);
			facebookUtil.setPendingActionByName(name);
		}
		facebookUtil.startProfileTracking();

		// librarySetting was loaded in initWebView, so it is set by now.
		chapterPageNumbering = "ON".equals(librarySetting.getPagesInChapterLevel());
		final ReadingProgress recordServer = dbService.loadServerProgress(productCode);
		final ReadingProgress recordLocal = dbService.getReadingProgress(productCode, authResult.getCustomerCode());

		// Local page index, "0" when no local progress is stored.
		if (recordLocal != null && recordLocal.getPageIndex() != null && !"".equals(recordLocal.getPageIndex())) {
			localPageIndex = recordLocal.getPageIndex();
		}

		// The device offers to jump only when both records exist and the server record is ahead.
		// Its page index must be greater, say 120 against 110, or the index must be equal with a
		// greater reading percent.
		if (recordServer != null && recordLocal != null) {
			// compare page index first, then reading percent
			if (Integer.parseInt(recordServer.getPageIndex()) > Integer.parseInt(localPageIndex)) {
				new AlertDialog.Builder(this).setMessage("You are further ahead on another Device. Do you want to go to that page?")
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Declining deletes the server record, so the same prompt does not
								// come back.
								dbService.deleteServerProgress(recordServer.getId());
							}
						}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// persist to local db
								dbService.saveReadingProgress(authResult.getCustomerCode(), recordServer);
								// Before the book is parsed, its open (message 7777) reads the saved chapter.
								if (epubBook == null) {
									return;
								}
								// The progress just saved becomes the last-read chapter, which is
								// then opened exactly as in uiHandler case 7777.
								String currentChapterIndex = dbService.loadLastReadingChapter(epubWebView, productCode,
										authResult.getCustomerCode());
								if (currentChapterIndex != null && !"".equals(currentChapterIndex)) {
									epubWebView.setmCurrentSpineIndex(Integer.parseInt(currentChapterIndex));
									epubWebView.loadResource(epubBook.getSpine(Integer.parseInt(currentChapterIndex)), false);
								} else {
									epubWebView.openResource(null);
								}
							}
						}).show();
			} else if (Integer.parseInt(recordServer.getPageIndex()) == Integer.parseInt(localPageIndex)
					&& Double.parseDouble(recordServer.getReadingPercent()) > Double.parseDouble(recordLocal.getReadingPercent())) {
				// Same page index on both sides: the reading percent within the chapter decides,
				// and the same choice is offered.
				new AlertDialog.Builder(this).setMessage("You are further ahead on another Device. Do you want to go to that page?")
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dbService.deleteServerProgress(recordServer.getId());
							}
						}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// persist to local db
								dbService.saveReadingProgress(authResult.getCustomerCode(), recordServer);
								// Before the book is parsed, its open (message 7777) reads the saved chapter.
								if (epubBook == null) {
									return;
								}
								String currentChapterIndex = dbService.loadLastReadingChapter(epubWebView, productCode,
										authResult.getCustomerCode());
								if (currentChapterIndex != null && !"".equals(currentChapterIndex)) {
									epubWebView.setmCurrentSpineIndex(Integer.parseInt(currentChapterIndex));
									epubWebView.loadResource(epubBook.getSpine(Integer.parseInt(currentChapterIndex)), false);
								} else {
									epubWebView.openResource(null);
								}
							}
						}).show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		bookmarkMenuItem = menu.findItem(R.id.menu_bookmark);
		searchView.setQueryHint("Type in words");
		// NO_FULLSCREEN keeps the keyboard from taking the whole screen in landscape, so the page
		// stays in view during input.
		searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_FULLSCREEN);
		searchView.setOnQueryTextListener(this);
		searchView.setIconified(true);
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				epubWebView.clearHighlights();
				restartHideTimer();
				return false;
			}
		});
		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelHideTimer();
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// Stop counting messages before destroying calculatorWebView, because the handler calls
		// into that view. The epub view is taken out of its container before it is destroyed.
		calculationHandler.removeCallbacksAndMessages(null);
		cleanupWebView(calculatorWebView);
		cleanupWebView(searchWebView);
		uiHandler.removeCallbacksAndMessages(null);
		webviewContainer.removeView(epubWebView);
		cleanupWebView(epubWebView);

		if (book != null) {
			book.close();
		}
		// Release the flip snapshots, skipping any already recycled.
		if (nextPageBitmap != null && !nextPageBitmap.isRecycled()) {
			nextPageBitmap.recycle();
		}
		if (currentPageBitmap != null && !currentPageBitmap.isRecycled()) {
			currentPageBitmap.recycle();
		}
		if (hideTimer != null) {
			hideTimer.cancel();
		}
		facebookUtil.stopProfileTracking();

		stopService(new Intent(this, TaskRemoveListenedService.class));

		// Stores 1008 in the "is_last_page" preference as the activity ends.
		preferences.edit().putInt("is_last_page", 1008).commit();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, not repeated, saves, syncs and returns to the library. The method returns false
		// for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showBackToLibraryScreen();
		}
		return false;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home leaves the book when the search view is collapsed; otherwise it only collapses
			// the search, calling setIconified until the view reports collapsed.
			if (searchView.isIconified()) {
				showBackToLibraryScreen();
				break;
			}
			while (!searchView.isIconified()) {
				searchView.setIconified(true);
			}
			break;
		// Opens the highlights, notes and bookmarks screen with a copy of the spine list, the TOC
		// entries, the settings and the page total. Its jump target comes back through
		// RESPONSE_HIGH_LIGHT_AND_NOTES.
		case R.id.menu_toc:
			// Marks that a menu item opened another screen, so that onPanelClosed leaves the hide
			// timer stopped.
			menuInteracted = true;
			if (book != null && book.getTableOfContents() != null) {
				if (navPoints == null) {
					navPoints = book.getTableOfContents().getNavPoints();
				}
				Intent intent = new Intent(this, HighlightNoteBookmarkActivity.class);
				intent.putExtra("productCode", productCode);
				intent.putExtra("customerCode", authResult.getCustomerCode());
				if (spineItems == null) {
					spineItems = book.getSpines();
				}
				intent.putParcelableArrayListExtra("spine", (ArrayList) spineItems.clone());
				intent.putExtra("librarySetting", librarySetting);
				intent.putParcelableArrayListExtra("navPoint", navPoints);
				intent.putExtra("pagesNumberMax", maxPageNumber);
				SelrefenApplication.debugEnabled = false;
				startActivityForResult(intent, RESPONSE_HIGH_LIGHT_AND_NOTES);
				cancelHideTimer();
			}
			break;
		case R.id.menu_bookmark:
			cancelHideTimer();
			// Whether to add or remove a bookmark is read from the icon shown, by comparing its
			// intrinsic height with that of the empty-bookmark drawable.
			if (bookmarkMenuItem.getIcon().getIntrinsicHeight() == getResources().getDrawable(R.drawable.empty_bookmark)
					.getIntrinsicHeight()) {
				// change menu icon to filled
				bookmarkMenuItem.setIcon(R.drawable.filled_bookmark);
				// The bookmark is kept in the web view's list at the current reading percent,
				// which updateBookmarkIcon and removal later match against.
				epubWebView.saveReadingPosition(application.isBookmarkSyncEnabled());
				Bookmark bookmark = new Bookmark();
				bookmark.setReadingPercent(epubWebView.getReadingPercent());
				epubWebView.getBookMarksList().add(bookmark);

				// The server is told only when bookmark sync is enabled and a connection exists.
				// Its reply reaches highlightHandler, where case 20 stores the bookmark id.
				if (application.isBookmarkSyncEnabled() && application.isConnected()) {
					String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
					BookstoreClient.addBookmark(this, highlightHandler, authResult.getCustomerCode(), productCode,
							epubWebView.getReadingPercent(), time.trim(), "" + Integer.valueOf(epubWebView.getmCurrentSpineIndex()));
				}
			} else {
				// change menu icon to empty
				bookmarkMenuItem.setIcon(R.drawable.empty_bookmark);
				removeBookmarksOnCurrentPage();
			}
			restartHideTimer();
			break;
		// This item shows the table-of-contents dialog, loading the TOC entries on first use.
		case R.id.menu_rate_share:
			menuInteracted = true;
			if (book != null && book.getTableOfContents() != null) {
				if (navPoints == null) {
					navPoints = book.getTableOfContents().getNavPoints();
				}
				showTableOfContents();
				cancelHideTimer();
			}
			break;
		case R.id.menu_setting: {
			// Counting is blocked before the settings screen opens. Both a new-settings result and
			// a cancelled one later start it again through NOTIFY_UPDATE_BOOK.
			blockPageCalculation();
			menuInteracted = true;
			Intent intent = new Intent(this, ViewOptionActivity.class);
			SelrefenApplication.debugEnabled = false;
			startActivityForResult(intent, RESPONSE_LIBRARY_SETTING);
			cancelHideTimer();
			break;
		}
		default:
			super.onOptionsItemSelected(item);
			break;
		}
		// Every item reports itself handled, including those passed to super.
		return true;
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		super.onPanelClosed(featureId, menu);
		if (!menuInteracted) {
			restartHideTimer();
		}
		menuInteracted = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// A brightness override belongs to the reader only and is undone when it leaves the
		// screen.
		if (CustomerManager.isBrightnessOverridden(this)) {
			CustomerManager.restoreBrightness(0, this);
		}
		// save reading position in the database
		saveCurrentPosition();
		preferences = getSharedPreferences("com.selrefen.ereader_preferences", Context.MODE_PRIVATE);
		// Stores 1002 in the "is_last_page" preference and reads it back into lastPageState.
		preferences.edit().putInt("is_last_page", 1002).commit();
		lastPageState = preferences.getInt("is_last_page", -1);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		cancelHideTimer();
		return super.onPreparePanel(featureId, view, menu);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The seek bar is visible only while a page total is known. Search results carry page
		// indexes, so search must wait for counting to finish.
		if (pageSeekBar.getVisibility() != View.VISIBLE) {
			Toast.makeText(this, "Waiting for Calculating page number", Toast.LENGTH_SHORT).show();
			return true;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

		searchView.clearFocus();
		if (!"".equals(query.trim())) {
			// Submitting the previous query again reuses its results: it shows the existing dialog
			// again or builds a new one from the stored list.
			if (query.equals(lastSearchQuery) && searchResults != null && searchResults.size() > 0) {
				if ((searchResultDialog != null) && (!searchResultDialog.isShowing())) {
					searchResultDialog.show();
				} else {
					showSearchResultDialog(searchResults, foundMatchCount);
				}
			} else {
				lastSearchQuery = query;
				if (!isFinishing()) {
					// Orientation is locked for the whole search, because a layout change would
					// invalidate the page indexes. It is released when the search ends or is
					// cancelled.
					setRequestedOrientation(getScreenOrientation());
					String msgText = String.format(getString(R.string.search_progress_matches_found_msg), Integer.valueOf(0));
					searchProgressDialog.setMessage(msgText);
					searchProgressDialog.setMax(0);
					searchProgressDialog.setProgress(0);
					searchProgressDialog.setMax(100);
					searchProgressDialog.show();
				}

				// The search starts at chapter 0 with cleared results; searchHandler then loads
				// each following chapter.
				if ((spineItems != null) && (spineItems.size() > 0)) {
					searchFinished = false;
					searchSpineIndex = 0;
					searchWebView.setNotifySearchNextChapterHandler(searchHandler);
					searchWebView.setQueryStr(query.trim());
					searchWebView.resetSearch();

					ManifestItem currentSpine = spineItems.get(searchSpineIndex);

					searchWebView.setmCurrentSpineIndex(searchSpineIndex);
					searchWebView.setmCurrentSpine(currentSpine);
					searchWebView.loadChapter(spineItems.get(searchSpineIndex).getHref());
				}
			}
		} else {
			Toast.makeText(this, R.string.empty_search_warning, Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Stored brightness is on the system 0–255 scale and is converted to a percentage: 204 /
		// 2.55 → 80.
		setScreenBrightness((int) Math.round(CustomerManager.getScreenBrightness(this) / 2.55));
		// The controls hide about three seconds after resuming, through highlightHandler case 10.
		highlightHandler.sendEmptyMessageDelayed(10, 3000L);

		AppEventsLogger.activateApp(this);

		lastPageState = preferences.getInt("is_last_page", -1);
		// Labels are refreshed only when the page total is known (not -1).
		if (epubWebView != null && book != null && book.getTotalPageCount() != -1) {
			updatePageInfo(epubWebView.getmCurrentPageNumber(), getAbsolutePageNumber(), book.getTotalPageCount());
		}

		SelrefenApplication.debugEnabled = true;
		SelrefenApplication.testMode = false;

		startService(new Intent(this, TaskRemoveListenedService.class));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_PENDING_ACTION, facebookUtil.getPendingActionName());
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		preferences.edit().putInt("is_last_page", 1007).commit();
	}

	public final void saveAndSyncOnExit() {
		// Both handlers are emptied before saving, so no counting or page-turn message runs after
		// leaving.
		calculationHandler.removeCallbacksAndMessages(null);
		uiHandler.removeCallbacksAndMessages(null);
		saveCurrentPosition();
		if (application.isConnected()) {
			// get all local highlights that were added, updated and deleted
			List<HighLightOrNoteRequestResult> noteInsertedRecords = dbService.getHighlightsForSync(authResult.getCustomerCode(), productCode, true, false);
			// The two flags select the set: (true, false) gives the inserted records, (false,
			// false) the updated ones and (false, true) the deleted ones, as the names show.
			List<HighLightOrNoteRequestResult> noteUpdatedRecords = dbService.getHighlightsForSync(authResult.getCustomerCode(), productCode, false, false);
			List<HighLightOrNoteRequestResult> noteDeletedRecords = dbService.getHighlightsForSync(authResult.getCustomerCode(), productCode, false, true);
			List<Bookmark> bookMarks = dbService.getUnsyncedBookmarks(authResult.getCustomerCode(), productCode);

			// upload all offline database records as soon as the reader is left
			BookstoreClient.uploadOfflineRecords(this, application.loadDeviceToken(), noteDeletedRecords, noteInsertedRecords,
					noteUpdatedRecords, bookMarks, application.isHighlightSyncEnabled(), application.isNoteSyncEnabled(),
					application.isBookmarkSyncEnabled(), authResult.getCustomerCode());
		}
	}

	/**
	 * The bookmark icon is filled when any bookmark lies on the current page. In a one-page
	 * chapter, a bookmark at 0.0 or 1.0 counts. Otherwise a bookmark counts on an exact percent
	 * match, or when its rounded page equals the current page: 0.34 in a 10-page chapter gives 3.4
	 * + 0.5 → page 3. If nothing matches, the icon reflects the last bookmark checked.
	 */
	public void updateBookmarkIcon() {
		if (epubWebView.getBookMarksList().size() > 0) {
			for (Bookmark bookMark : epubWebView.getBookMarksList()) {
				if (epubWebView.getTotalPageCountInChapter() == 1) {
					if (bookMark.getReadingPercent() != 0.0 && bookMark.getReadingPercent() != 1.0) {
						bookmarkMenuItem.setIcon(R.drawable.empty_bookmark);
						continue;
					}
					bookmarkMenuItem.setIcon(R.drawable.filled_bookmark);
					return;
				}
				if (epubWebView.getReadingPercent() == bookMark.getReadingPercent()) {
					bookmarkMenuItem.setIcon(R.drawable.filled_bookmark);
					return;
				}
				if ((int) (epubWebView.getTotalPageCountInChapter() * bookMark.getReadingPercent() + 0.5) == epubWebView
						.getmCurrentPageNumber()) {
					bookmarkMenuItem.setIcon(R.drawable.filled_bookmark);
					return;
				}
				bookmarkMenuItem.setIcon(R.drawable.empty_bookmark);
			}
			return;
		}
		bookmarkMenuItem.setIcon(R.drawable.empty_bookmark);
	}

	public final void showControls() {
		if (actionBar != null && !actionBar.isShowing()) {
			actionBar.show();
		}
		// In vertical scroll mode the bottom bar stays hidden and only the action bar appears.
		if (librarySetting != null && !librarySetting.getPageScrollDirection().equals("vertical")) {
			if ((bottomBar != null) && (bottomBar.getVisibility() != View.VISIBLE)) {
				Animation slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
				bottomBar.startAnimation(slideUpAnimation);
				bottomBar.setVisibility(View.VISIBLE);
			}
		}
		restartHideTimer();
	}

	public final void showTableOfContents() {
		// Builds a dialog listing the TOC entries. The last row opens the rate-and-share screen;
		// any other row jumps to its entry without animation and, when the page total is known,
		// records the current page in the back history.
		final TableOfContentsAdapter menuAdapter = new TableOfContentsAdapter(this, R.layout.list_item_chapter, R.id.chapter_title,
				navPoints, epubWebView);

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDiagTheme));
		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				restartHideTimer();
			}
		});
		alertBuilder.setTitle("Table of Contents");

		alertBuilder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// the last entry opens the rate and share screen
				if (which != (menuAdapter.getCount() - 1)) {
					// Row positions match navPoints indexes, except the extra last row handled
					// below.
					NavPoint navPoint = navPoints.get(which);
					disablePageTurnAnimation();
					if (book.getTotalPageCount() != -1) {
						pushBackToPage();
					}
					epubWebView.openResource(navPoint.getContentUri());
				} else {
					showRateShare(true);
				}
			}
		});

		alertBuilder.show();
	}

	public final void previousPageNoFlip() {
		// Turns back without the flip or slide, using the plain in/out animations. No animation
		// plays on page 1, where there is no previous page.
		pageTurnLocked = false;
		if (pageTurnReady) {
			pageTurnReady = false;
			if (librarySetting != null && currentPageIndex != 1) {
				startPageAnimation(PageAnimations.previousPageIn(), PageAnimations.previousPageOut());
				if (pageSwitcher.getCurrentView() == pageAnimationView) {
					pageSwitcher.showNext();
				}
			}
			historyJumped = false;
			epubWebView.previousPage();
		}
	}

	public final void nextPageNoFlip() {
		// Turns forward with the plain animation, skipping it on the last page, maxPageNumber.
		pageTurnLocked = false;
		if (pageTurnReady) {
			pageTurnReady = false;
			if (librarySetting != null && currentPageIndex != maxPageNumber) {
				startPageAnimation(PageAnimations.nextPageIn(), PageAnimations.nextPageOut());
				if (pageSwitcher.getCurrentView() == pageAnimationView) {
					pageSwitcher.showNext();
				}
			}
			historyJumped = false;
			epubWebView.nextPage();
		}
	}

	public void restartHideTimer() {
		// One-shot seven-second timer that hides the controls unless the search view has focus. It
		// runs on the Timer thread, so it posts to uiHandler instead of touching views.
		if (hideTimer != null) {
			hideTimer.cancel();
		}
		hideTimer = new Timer();
		hideTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!searchView.hasFocus()) {
					uiHandler.sendEmptyMessage(-1);
				}
				if (hideTimer != null) {
					hideTimer.cancel();
				}
			}
		}, 7000L);
	}

	public final void saveCurrentPosition() {
		// Saves the position and updates the finished flag. The percent is whole: page 50 of 200
		// gives "25". ratio is the raw fraction, 0.25, sent to the server.
		NumberFormat format = NumberFormat.getInstance();
		int index = 0;
		format.setMaximumFractionDigits(0);
		epubWebView.updatePercentFromPage();
		String percent = maxPageNumber == 0 ? "-1" : format.format((float) currentPageIndex / maxPageNumber * 100.0F);
		int spineIndex = epubWebView.getmCurrentSpineIndex();
		String date = CustomerManager.formatDate(new Date()).trim();
		if (maxPageNumber == 0 && !"".equals(spineIndex)) {
			// With no page total, progress is stored as "-1%" with only the chapter and the
			// in-chapter percent, and nothing is sent to the server.
			dbService.updateReadingProgress("-1%", spineIndex, "" + epubWebView.getReadingPercent(), productCode,
					authResult.getCustomerCode(), date);
		} else {
			String ratio = "" + (float) currentPageIndex / maxPageNumber;
			// On the first call only, the TOC is scanned from its end for the run of entries whose
			// labels contain any BACK_MATTER_TITLES string. backMatterTitle ends as the first
			// label of that run: if the last two labels match and the one before does not, it is
			// the second to last.
			if (navPoints == null) {
				navPoints = book.getTableOfContents().getNavPoints();
				int pointIndex = navPoints.size() - 1;
				// title of the first entry of the trailing back-matter entries
				String backMatterTitle = "";
				for (; pointIndex >= 0; pointIndex--) {
					NavPoint point = navPoints.get(pointIndex);
					int matched = 0;
					for (int k = 0; k < CustomerManager.BACK_MATTER_TITLES.length; k++) {
						if (point.getLabel().contains(CustomerManager.BACK_MATTER_TITLES[k])) {
							matched = 1;
						}
					}
					if (matched == 0) {
						break;
					}
					backMatterTitle = point.getLabel();
				}
				if (backMatterTitle != null && !"".equals(backMatterTitle)) {
					// With back matter, the book is marked finished within its last two pages, or
					// within the last two pages of the chapter that holds the first back-matter
					// entry.
					if (currentPageIndex > maxPageNumber - 2) {
						dbService.setIsTick("true", productCode, authResult.getCustomerCode());
					} else {
						for (; index < navPoints.size(); index++) {
							NavPoint point = navPoints.get(index);
							if (Book.uriToPath(epubWebView.getmCurrentResourceUri()).equals(Book.uriToPath(point.getContentUri()))
									&& backMatterTitle.equals(point.getLabel())
									&& epubWebView.getmCurrentPageNumber() > epubWebView.getTotalPageCountInChapter() - 2) {
								dbService.setIsTick("true", productCode, authResult.getCustomerCode());
							}
						}
					}
				} else if (currentPageIndex > maxPageNumber - 2) {
					dbService.setIsTick("true", productCode, authResult.getCustomerCode());
				}
			}
			// On every call, the last two pages mark the book finished: with maxPageNumber 200,
			// pages 199 and 200 do.
			if (currentPageIndex > maxPageNumber - 2) {
				dbService.setIsTick("true", productCode, authResult.getCustomerCode());
			}
			// In vertical mode the in-chapter percent comes from the scroll offset, so it is
			// refreshed before being saved.
			if (librarySetting != null && librarySetting.getPageScrollDirection().equals("vertical")) {
				epubWebView.setScrollDistance(epubWebView.getScrollY());
				epubWebView.updatePercentFromScroll();
			}
			dbService.updateReadingProgress(percent + "%", spineIndex, "" + epubWebView.getReadingPercent(), productCode,
					authResult.getCustomerCode(), date);
			if (application.isConnected()) {
				// The server copy is sent only when connected, with the reply going to
				// highlightHandler.
				BookstoreClient.syncReadingProgress(this, highlightHandler, authResult.getCustomerCode().trim(),
						productCode.trim(), ratio.trim(), date, spineIndex, epubWebView.getReadingPercent());
			}
		}
	}

	public final void updateBookmarkIconVertical() {
		// In vertical mode a bookmark's position is its percent times the content height. The icon
		// is filled when that y falls inside the visible range: 0.5 * 4000 = 2000 lies within
		// scrollY 1800 to 2600.
		if (librarySetting.getPageScrollDirection().equals("vertical")) {
			if (epubWebView.getBookMarksList().size() > 0) {
				for (Bookmark bookMark : epubWebView.getBookMarksList()) {
					double cursorHeight = bookMark.getReadingPercent() * epubWebView.getWebviewHeight();
					double screenTop = epubWebView.getScrollY();
					double screenBottom = epubWebView.getScrollY() + epubWebView.getHeight();
					if (cursorHeight >= screenTop && cursorHeight <= screenBottom) {
						bookmarkMenuItem.setIcon(R.drawable.filled_bookmark);
						return;
					}
					bookmarkMenuItem.setIcon(R.drawable.empty_bookmark);
				}
			} else {
				bookmarkMenuItem.setIcon(R.drawable.empty_bookmark);
			}
		}
	}

	public final void refreshPageState() {
		// Runs after each turn. The first call only picks up the book from the web view. Later
		// calls refresh the labels when the total is known, or just the bookmark icon. Page turns
		// are then allowed again.
		if (book == null) {
			book = epubWebView.getBook();
		} else if (book.getTotalPageCount() != -1) {
			updatePageInfo(0, getAbsolutePageNumber(), book.getTotalPageCount());
		} else {
			updateBookmarkIcon();
		}
		pageTurnReady = true;
	}

	public final void updateBottomBarVisibility() {
		if (librarySetting.getPageScrollDirection().equals("vertical")) {
			bottomBar.setVisibility(View.INVISIBLE);
		} else {
			bottomBar.setVisibility(View.VISIBLE);
		}
	}

	public final void applyTotalPageCount() {
		// The seek bar becomes visible again, which also lets search run. The book total is the
		// sum of the stored chapter counts.
		pageSeekBar.setVisibility(View.VISIBLE);
		book.setTotalPageCount(dbService.getPageCountSum(librarySetting, productCode, getLandscapeFlag()));
		updatePageInfo(epubWebView.getmCurrentPageNumber(), getAbsolutePageNumber(), book.getTotalPageCount());
	}

	public final void savePageCountsInBackground() {
		// Hands the spine list to dbService.loadPageCounts off the UI thread, so that
		// getAbsolutePageNumber and seekToPage can read each chapter's count. The total is then
		// set on the UI thread through TRIGGER_SAVE_PAGE_CNT_MSG.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				dbService.loadPageCounts(spineItems, librarySetting, productCode, getLandscapeFlag());
				calculationHandler.sendEmptyMessage(TRIGGER_SAVE_PAGE_CNT_MSG);
			}
		});
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}

	public void removeBookmarksOnCurrentPage() {
		// Removes the bookmarks on the current page by in-chapter percent. A one-page chapter
		// drops all of them. At chapter start it drops [0, 1/total). At chapter end it drops
		// ((page-1)/total, 1]. Otherwise it drops the open range ((page-1)/total, (page+1)/total),
		// which is (0.3, 0.5) on page 4 of 10.
		if (epubWebView.getTotalPageCountInChapter() == 1) {
			while (epubWebView.getBookMarksList().size() > 0) {
				removeBookmark(epubWebView.getBookMarksList().get(0));
			}
		} else {
			if (epubWebView.getReadingPercent() == 0) {
				double readingPercent = (double) (1) / (epubWebView.getTotalPageCountInChapter());
				int deleteMarksAmount = 0;
				while (deleteMarksAmount < epubWebView.getBookMarksList().size()) {
					Bookmark b = epubWebView.getBookMarksList().get(deleteMarksAmount);
					if ((b.getReadingPercent() >= 0 && b.getReadingPercent() < readingPercent)) {
						removeBookmark(b);
						// After a removal the list shifts left, so the index steps back to check
						// the same slot again.
						deleteMarksAmount--;
					}
					deleteMarksAmount++;
				}
			} else if (epubWebView.getReadingPercent() == 1) {
				double readingPercent = (double) (epubWebView.getmCurrentPageNumber() - 1) / (epubWebView.getTotalPageCountInChapter());
				int deleteMarksAmount = 0;
				while (deleteMarksAmount < epubWebView.getBookMarksList().size()) {
					Bookmark b = epubWebView.getBookMarksList().get(deleteMarksAmount);
					if (b.getReadingPercent() > readingPercent && b.getReadingPercent() <= 1) {
						removeBookmark(b);
						deleteMarksAmount--;
					}
					deleteMarksAmount++;
				}
			} else {
				double readingPercentMin = (double) (epubWebView.getmCurrentPageNumber() - 1) / (epubWebView.getTotalPageCountInChapter());
				double readingPercentMax = (double) (epubWebView.getmCurrentPageNumber() + 1) / (epubWebView.getTotalPageCountInChapter());
				int deleteMarksAmount = 0;
				while (deleteMarksAmount < epubWebView.getBookMarksList().size()) {
					Bookmark b = epubWebView.getBookMarksList().get(deleteMarksAmount);
					if ((b.getReadingPercent() > readingPercentMin && b.getReadingPercent() < readingPercentMax)) {
						removeBookmark(b);
						deleteMarksAmount--;
					}
					deleteMarksAmount++;
				}
			}
		}
	}

	public String getLandscapeFlag() {
		// The flag is a string because it forms part of the page-count key, so counts for portrait
		// and landscape are kept apart.
		Display display = getWindowManager().getDefaultDisplay();
		return display.getWidth() > display.getHeight() ? "true" : "false";
	}

	public final int getAbsolutePageNumber() {
		// Absolute page is the stored counts of all earlier chapters plus the page within the
		// current one. With counts 10 and 12 and page 3 of chapter index 2 it is 25. It is 0 when
		// no spine is loaded.
		int index = epubWebView.getmCurrentSpineIndex();
		int totalPage = 0;
		if ((spineItems != null) && (spineItems.size() > 0)) {
			for (int k = 0; k < index; k++) {
				totalPage = totalPage + spineItems.get(k).getmPageNumberCount();
			}
			totalPage += epubWebView.getmCurrentPageNumber();
		}
		return totalPage;
	}

	public final void initViews() {
		actionBar.setTitle(bookTitle);
		contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
		pageSwitcher = (ViewSwitcher) findViewById(R.id.page_switcher);
		webviewContainer = (RelativeLayout) findViewById(R.id.web_view_container);
		loadingProgressBar = (ProgressBar) findViewById(R.id.reading_loading_progress_bar);

		// The animation view is sized to the display and added as the second child of the
		// switcher. If it became the shown child, the switcher turns back to the content.
		pageAnimationView = new AnimatedImageView(this, getWindowManager().getDefaultDisplay().getWidth(),
				getWindowManager().getDefaultDisplay().getHeight());
		pageSwitcher.addView(pageAnimationView, 1);
		// The animation view posts messages 0 and 1 to highlightHandler to redraw and to finish.
		pageAnimationView.setInvalidationHandler(highlightHandler);
		if (pageSwitcher.getCurrentView() == pageAnimationView) {
			pageSwitcher.showNext();
		}

		pageBackgroundLayout = (RelativeLayout) findViewById(R.id.page_background_layout);
		bottomBar = (RelativeLayout) findViewById(R.id.reading_bottom_bar_layout);
		footerLayout = (RelativeLayout) findViewById(R.id.reading_footer_layout);

		bottomBar.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.reading_book_title);
		titleText.setText(bookTitle);

		backToPageText = (TextView) findViewById(R.id.nearest_backward_pageno_tv);
		backToPageText.setOnClickListener(this);
		goToPageText = (TextView) findViewById(R.id.nearest_forward_pageno_tv);
		goToPageText.setOnClickListener(this);
		backToPageText.setVisibility(View.INVISIBLE);
		goToPageText.setVisibility(View.INVISIBLE);
		pageNumberText = (TextView) findViewById(R.id.current_pageno_tv);
		pageNumberText.setText("");
		percentText = (TextView) findViewById(R.id.reading_exact_percent_tv);
		percentText.setText("");
		pageSeekBar = (SeekBar) findViewById(R.id.reading_bottom_seekbar);
		pageSeekBar.setFocusable(true);

		pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					currentPageIndex = progress;
					// The seek bar max is the page total plus one. Progress equal to max is an
					// extra slot past the last page, which opens the rate-and-share screen on
					// release.
					int max = seekBar.getMax() - 1;
					maxPageNumber = max;
					// Progress 0 is shown as page 1.
					int pageNo = progress <= 0 ? 1 : progress;
					if (progress != maxPageNumber + 1) {
						if (chapterPageNumbering) {
							pageNumberText.setText(epubWebView.getmCurrentPageNumber() + "/"
									+ (epubWebView.getTotalPageCountInChapter() + 1));
						} else {
							pageNumberText.setText(pageNo + "/" + (max + 1));
						}
						percentText.setText("(" + String.format("%.1f", (((pageNo + 0.0) / (maxPageNumber + 1) * 100))) + "%)");
						updateBookmarkIcon();
					} else {
						pageNumberText.setText(progress + "/" + (maxPageNumber + 1));
						percentText.setText("(" + String.format("%.1f", (((progress + 0.0) / (maxPageNumber + 1) * 100))) + "%)");
					}
				}
				// moving the seek bar drops the "go to page" history
				if ((goToPageText.getVisibility() == View.VISIBLE) && !historyJumped) {
					// The entries from the current index to the end are dropped: with size 3 and
					// index 1, entries 2 and 1 are removed and the index becomes 0.
					for (int i = pageHistory.size() - 1; i >= pageHistoryIndex; i--) {
						pageHistory.remove(i);
					}
					pageHistoryIndex = pageHistory.size() - 1;
					goToPageText.setVisibility(View.INVISIBLE);
					historyJumped = false;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// The page shown when the drag starts is recorded in the back history. The max is
				// set again so that the extra rate-and-share slot exists.
				cancelHideTimer();
				pushBackToPage();
				seekStartProgress = pageSeekBar.getProgress();
				pageSeekBar.setMax(maxPageNumber + 1);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				restartHideTimer();
				seekEndProgress = pageSeekBar.getProgress();
				// Releasing at the starting progress does nothing. A real seek moves the history
				// index to the end of the list.
				if (seekEndProgress != seekStartProgress) {
					if (pageSeekBar.getProgress() != maxPageNumber + 1) {
						seekToPage(seekBar.getProgress());
						pageHistoryIndex = pageHistory.size() - 1;
					} else {
						showRateShare(true);
					}
				}
			}
		});

		pageSeekBar.setVisibility(View.VISIBLE);

		// Created once and reused for every search. Cancelling it makes searchHandler stop at its
		// next message and drops the stored query.
		searchProgressDialog = new ProgressDialog(this);
		searchProgressDialog.setOwnerActivity(this);
		searchProgressDialog.setCancelable(true);
		searchProgressDialog.setMax(100);
		searchProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		searchProgressDialog.setMessage(getString(R.string.align_screen_message));
		searchProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Toast.makeText(ReadingPageActivity.this, R.string.fail_to_open_book_message, Toast.LENGTH_LONG).show();
				searchFinished = true;
				lastSearchQuery = "";
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		});
	}

	@SuppressLint("LongLogTag")
	public final int getScreenOrientation() {
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		int orientation;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width
				|| (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				Log.e("My getScreenOrientation()", "Unknown screen orientation. Defaulting to " + "portrait.");
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
			// if the device's natural orientation is landscape or if the device
			// is square:
		} else {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			default:
				Log.e("My getScreenOrientation()", "Unknown screen orientation. Defaulting to " + "landscape.");
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			}
		}

		return orientation;
	}

	public final ProgressDialog getProgressDialog() {
		// Created lazily. It cannot be cancelled, and it consumes every key so that nothing acts
		// while the book loads.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setOwnerActivity(this);
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// consume event to prevent any key press during
					// book loading.
					return true;
				}
			});
			progressDialog.setCancelable(false);
		}
		return progressDialog;
	}

	public final void showBackToLibraryScreen() {
		// Save reading positions if it is open
		saveAndSyncOnExit();

		Intent intent = new Intent(this, LibraryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("list_view_display", listViewDisplay);
		intent.putExtra("sample_epub", sampleBook);
		application.setSessionKey(ColourCodes.fromIndex(0));
		SelrefenApplication.debugEnabled = false;
		startActivity(intent);
		finish();
	}

	public final void hideControls() {
		// Hides the action bar and slides the bottom bar down. The pending hide timer is cancelled
		// because the controls are already hidden.
		if (actionBar != null && actionBar.isShowing()) {
			actionBar.hide();
		}
		if ((bottomBar != null) && (bottomBar.getVisibility() == View.VISIBLE)) {
			Animation slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
			bottomBar.startAnimation(slideDownAnimation);
			bottomBar.setVisibility(View.INVISIBLE);
		}
		cancelHideTimer();
	}

	public void hideControlsImmediately() {
		// Hides the controls without animation or timer handling. It is used right before a page
		// turn.
		if ((bottomBar != null) && (bottomBar.getVisibility() == View.VISIBLE)) {
			bottomBar.setVisibility(View.INVISIBLE);
		}
		if (actionBar != null && actionBar.isShowing()) {
			actionBar.hide();
		}
	}

	public final void initWebView() {
		// Loads the settings and stores the scroll direction in the application object. Any
		// existing web view is destroyed, and a new one is built for this Android version. The new
		// view stays invisible until its page script calls the HTMLOUT bridge's setVisible.
		librarySetting = dbService.loadLibrarySettings(authResult.getCustomerCode());
		application.setScrollDirection(librarySetting.getPageScrollDirection());
		Log.i("debug", "Inital webView Start :" + System.currentTimeMillis());
		if (epubWebView != null) {
			webviewContainer.removeView(epubWebView);
			epubWebView.clearHistory();
			epubWebView.stopLoading();
			epubWebView.clearView();
			epubWebView.removeAllViews();
			epubWebView.freeMemory();
			epubWebView.destroy();
			epubWebView = null;
			System.gc();
		}
		epubWebView = createEpubWebView();
		epubWebView.setHighLightOrNoteHandler(highlightHandler);
		epubWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		epubWebView.setMyOnTouchListener(new PageTouchListener());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		webviewContainer.addView(epubWebView, params);
		pageSeekBar.setVisibility(View.VISIBLE);
		epubWebView.setVisibility(View.INVISIBLE);
		// The bridge is registered under the name "HTMLOUT", which the page scripts use to reach
		// JavascriptBridge.
		epubWebView.addJavascriptInterface(new JavascriptBridge(), "HTMLOUT");
		epubWebView.setDelegate(this);
		epubWebView.setFontSize(librarySetting.getFontSizeValue());
		epubWebView.setMargin(librarySetting.getMarginSizeValue() * marginScale);
		epubWebView.setColumnsNumber(librarySetting.getColumnsNumber());
		applyLibrarySetting(librarySetting);
		Log.i("debug", "Inital webView Complete:" + System.currentTimeMillis());
		updateBottomBarVisibility();
	}

	public final void initHelperWebViews() {
		// Builds the two off-screen views for counting and search, with the font, margin, columns,
		// orientation and container size of the visible view, so their page breaks match what the
		// reader sees. A new pair is built for each counting run.
		calculatorWebView = new CalculatePageNumberWebView(this);
		searchWebView = new SearchTextWebView(this);
		if ("true".equals(getLandscapeFlag())) {
			calculatorWebView.setLandscape(true);
			searchWebView.setLandscape(true);
		} else {
			calculatorWebView.setLandscape(false);
			searchWebView.setLandscape(false);
		}

		calculatorWebView.setTotalPageCountForBook(0);
		calculatorWebView.setFontSize(librarySetting.getFontSizeValue());
		calculatorWebView.setMargin(librarySetting.getMarginSizeValue() * marginScale);
		calculatorWebView.setColumnsNumber(librarySetting.getColumnsNumber());

		// init search text web view
		searchWebView.setTotalPageCountForBook(0);
		searchWebView.setFontSize(librarySetting.getFontSizeValue());
		searchWebView.setMargin(librarySetting.getMarginSizeValue() * marginScale);
		searchWebView.setColumnsNumber(librarySetting.getColumnsNumber());

		calculatorWebView.setScreenWidth(webviewContainer.getWidth());
		calculatorWebView.setScreenHeight(webviewContainer.getHeight());

		searchWebView.setScreenWidth(webviewContainer.getWidth());
		searchWebView.setScreenHeight(webviewContainer.getHeight());

		book = epubWebView.getBook();
		calculatorWebView.setmBook(book);
		searchWebView.setmBook(book);
	}

	public final void restorePageTurnAnimation() {
		// Only undoes an override made by disablePageTurnAnimation.
		if (animationOverridden) {
			librarySetting.setPageTurnAnimation(previousPageTurnAnimation);
			animationOverridden = false;
		}
	}

	public void loadBookInBackground() {
		// Parses the book off the UI thread. On failure it posts EMPTY_DATA_MESSAGE; on success it
		// sets the static product and customer codes on Book, prepares the page-count records and
		// posts 7777. Neither message is posted once the activity is finishing.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					epubBook = new Book(ReadingPageActivity.this, fileName);
				} catch (IOException e) {
					e.printStackTrace();
					if (!isFinishing()) {
						uiHandler.sendEmptyMessage(EMPTY_DATA_MESSAGE);
					}
					return;
				}

				epubBook.setTitle(bookTitle);
				epubBook.setCoverImagePath(coverImagePath);
				Book.productCode = productCode;
				Book.customerCode = authResult.getCustomerCode();
				if (!isFinishing()) {
					dbService.initPageCounts(ReadingPageActivity.this, epubBook.getSpines(), productCode);
					uiHandler.sendEmptyMessage(7777);
				}
			}
		});
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
	}

	public void updateScreenSize() {
		// Called on configuration change, so swipe and flip sizes use the new display size.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
	}

	public final void blockPageCalculation() {
		// Stops the counting loop: the flag rejects late messages, the queue is emptied, and the
		// counting view stops its page scripts. startPageCountCalculation clears the flag.
		calculationBlocked = true;

		calculationHandler.removeMessages(TRIGGER_CALCULATE_PAGE_CNT_MSG);
		calculationHandler.removeCallbacksAndMessages(null);

		if (calculatorWebView != null) {
			calculatorWebView.setNeedBlockJS(true);
		}
	}

	public void clearPageHistory() {
		// Empties the history and hides both history labels.
		if (pageHistory != null) {
			pageHistory.clear();
		}
		backToPageText.setText("");
		backToPageText.setVisibility(View.INVISIBLE);
		goToPageText.setText("");
		goToPageText.setVisibility(View.INVISIBLE);
	}

	public void cancelHideTimer() {
		if (hideTimer != null) {
			hideTimer.cancel();
		}
	}

	public final void disablePageTurnAnimation() {
		// The animation in effect is saved only on the first call, so several jumps in a row still
		// restore the setting the user chose.
		if (!animationOverridden) {
			previousPageTurnAnimation = librarySetting.getPageTurnAnimation();
		}
		librarySetting.setPageTurnAnimation("none");
		animationOverridden = true;
	}

	public final void dismissProgressDialogDelayed() {
		// Closes the dialog after one second from a Timer thread. The field is cleared so that
		// showProgressDialog builds a new one, and the orientation lock is released.
		if (progressDialog != null) {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					progressDialog.dismiss();
					progressDialog = null;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					timer.cancel();
				}
			}, 1000L);
		}
	}

	public final EpubWebView createEpubWebView() {
		// Android 2.3.x and below (SDK 10) get EpubWebView23; later versions get EpubWebView30.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			return new EpubWebView23(this);
		}
		return new EpubWebView30(this);
	}

	public final void startPageCountCalculation() {
		// Starts or resumes counting. The total is set to -1, meaning unknown. If every chapter
		// already has a stored count, they are just summed. Otherwise counting resumes at the
		// chapter index equal to the stored count: 6 of 24 stored starts at index 6 and shows 25%.
		initHelperWebViews();
		if (book != null) {
			book.setTotalPageCount(-1);
			spineItems = book.getSpines();

			if ((spineItems != null) && (spineItems.size() > 0)) {
				int savedCalculatePageNumberCount = dbService.countPages(librarySetting, productCode, getLandscapeFlag());

				if (savedCalculatePageNumberCount == spineItems.size()) {
					// All done, no more calculation needed
					pageNumberText.setText("initialize page number");
					pageNumberText.setVisibility(View.VISIBLE);
					pageSeekBar.setVisibility(View.INVISIBLE);
					percentText.setVisibility(View.INVISIBLE);
					savePageCountsInBackground();
				} else {
					// continue with the first chapter whose page count is not stored yet
					calculateSpineIndex = 0;
					calculateSpineIndex = savedCalculatePageNumberCount;

					// Stored history fractions were built on the old total, so the history is
					// cleared when counting restarts.
					clearPageHistory();
					if (showCalculatingText) {
						pageNumberText.setText("calculating page numbers "
								+ (int) ((double) savedCalculatePageNumberCount / (spineItems.size() + 0.0) * 100) + "%");
						pageNumberText.setVisibility(View.VISIBLE);
					} else {
						pageNumberText.setVisibility(View.INVISIBLE);
					}
					percentText.setVisibility(View.INVISIBLE);

					calculatorWebView.setNotifyCalculateNextChapterHandler(calculationHandler);
					ManifestItem currentSpine = spineItems.get(calculateSpineIndex);
					calculatorWebView.setmCurrentSpine(currentSpine);
					calculationBlocked = false;
					calculationHandler.removeMessages(TRIGGER_CALCULATE_PAGE_CNT_MSG);
					calculatorWebView.setNeedBlockJS(false);
					calculatorWebView.loadChapter(currentSpine.getHref());
				}
			}
		}
	}

	public final int getTouchRegion(float x, float y) {
		// The screen is split into fifths. On a 1000-pixel-wide screen, x below 200 is left, below
		// 800 is centre, and the rest is right.
		float regionWidth = screenWidth / 5.0F;
		if (x < regionWidth) {
			return POINT_LOCATION_LEFT;
		}
		if (x < regionWidth * 4.0F) {
			return POINT_LOCATION_CENTER;
		}
		return POINT_LOCATION_RIGHT;
	}

	public void pushBackToPage() {
		// Records the current page only if it lies between 1 and maxPageNumber. It is stored as a
		// fraction, and the back label shows the page.
		int current = this.currentPageIndex;
		if (current <= maxPageNumber && current > 0) {
			if (pageHistory == null) {
				pageHistory = new ArrayList<>();
			}
			pageHistory.add(this.currentPageIndex / (maxPageNumber + 0.0));
			pageHistoryIndex++;

			backToPageText.setText("back to page " + this.currentPageIndex);
			backToPageText.setVisibility(View.VISIBLE);

			historyJumped = false;
		}
	}

	public final void showSearchResults(int matchCount) {
		searchResults = searchWebView.getSearchResultList();
		showSearchResultDialog(searchResults, matchCount);
	}

	public final int getTitleTextColor(LibrarySettingBean setting) {
		// Night and other non-day, non-sepia colours get light grey title text.
		if (!setting.getScreenColor().equals("sepia") && !setting.getScreenColor().equals("day")) {
			return Color.rgb(204, 204, 204);
		}
		return Color.BLACK;
	}

	public final void applyLibrarySetting(LibrarySettingBean setting) {
		// If brightness is overridden, the override is restored and applied. Otherwise the system
		// brightness is copied into the setting as a percentage, 255 → 100.
		pageSwitcher.setBackgroundColor(getBackgroundColor(setting));
		titleText.setTextColor(getTitleTextColor(setting));
		if (CustomerManager.isBrightnessOverridden(this)) {
			CustomerManager.restoreBrightness(1, this);
			setScreenBrightness((int) Math.round(CustomerManager.getScreenBrightness(this) / 2.55));
		} else {
			double systemBrightness = CustomerManager.getScreenBrightness(this);
			// system brightness is 0-255, the setting stores a percentage
			setting.setBrightness((int) Math.round(systemBrightness / 2.55));
			setScreenBrightness(setting.getBrightness());
		}
		applyScreenColor(setting);
	}

	public final void setScreenBrightness(int brightness) {
		// Brightness is a percentage with a floor of 10: 5 gives 0.10 and 80 gives 0.80 of full
		// window brightness.
		int value = brightness <= 10 ? 10 : brightness;
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.screenBrightness = value / 100.0F;
		getWindow().setAttributes(attributes);
	}

	/* search result dialog */
	public final void showSearchResultDialog(final ArrayList<SearchResult> results, int matchCount) {
		if (results.size() == 0) {
			Toast.makeText(this, R.string.search_result_none_msg, Toast.LENGTH_LONG).show();
		} else {
			Collections.sort(results);
			searchResultAdapter = new SearchResultAdapter(this, results);

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDiagTheme))
					.setTitle("Search Results(" + matchCount + "matches)");

			alertBuilder.setAdapter(searchResultAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					epubWebView.setQueryStr(searchWebView.getQueryStr());
					seekToPage(results.get(which).getPageIndex());
					searchView.clearFocus();
				}
			});

			searchResultDialog = alertBuilder.show();
			searchResultDialog.getListView().setFastScrollEnabled(true);
		}
	}

	public final void nextPage() {
		// In flip mode the current page is captured and shown in the animation view, which covers
		// the web view while it turns. uiHandler case 3301 then runs the flip. Slide mode plays
		// its animation except on the last page, and "none" just turns.
		pageTurnLocked = false;
		if (pageTurnReady) {
			pageTurnReady = false;
			if (librarySetting != null) {
				if (librarySetting.getPageTurnAnimation().equals("flip")) {
					flipForward = true;
					pageSwitcher.setInAnimation(null);
					pageSwitcher.setOutAnimation(null);
					nextPageBitmap = captureView(contentLayout);
					pageAnimationView.setImageBitmap(nextPageBitmap);
					if (pageSwitcher.getCurrentView() != pageAnimationView) {
						pageSwitcher.showNext();
					}
					pageAnimationView.setInvalidationHandler(highlightHandler);
					pageAnimationView.setBgColor(getBackgroundColor(librarySetting));
					pageAnimationView.setScreen(screenWidth, screenHeight);
				} else if (librarySetting.getPageTurnAnimation().equals("slide") && currentPageIndex != maxPageNumber) {
					startPageAnimation(PageAnimations.slideNextIn(), PageAnimations.slideNextOut());
					if (pageSwitcher.getCurrentView() == pageAnimationView) {
						pageSwitcher.showNext();
					}
				}
			}
			historyJumped = false;
			epubWebView.nextPage();
		}
	}

	public final void applyScreenColor(LibrarySettingBean setting) {
		// Night mode uses light text. Sepia, day and the dark default each set their own page
		// background.
		String fontColor = setting.getScreenColor().equals("night") ? "#CCCCCC" : "black";
		epubWebView.setFontColor(fontColor);
		if (setting.getScreenColor().equals("sepia")) {
			if (pageBackgroundLayout != null) {
				pageBackgroundLayout.setBackgroundColor(Color.rgb(233, 216, 186));
			}
		} else if (setting.getScreenColor().equals("day")) {
			if (pageBackgroundLayout != null) {
				pageBackgroundLayout.setBackgroundColor(Color.WHITE);
			}
		} else {
			if (pageBackgroundLayout != null) {
				pageBackgroundLayout.setBackgroundColor(Color.rgb(42, 42, 42));
			}
		}
		footerLayout.setBackgroundResource(R.color.reading_footer_bg);
	}

	public final void recalculatePageNumbers() {
		// The old counting run and both helper views are discarded, then startPageCountCalculation
		// builds new helper views and counts from the stored state.
		book.setTotalPageCount(-1);
		calculationHandler.removeCallbacksAndMessages(null);
		cleanupWebView(calculatorWebView);
		cleanupWebView(searchWebView);
		startPageCountCalculation();
	}

	public final void handleTap(float x, float y) {
		// The side regions turn pages only in horizontal mode. The centre toggles the controls by
		// posting -1 or 1 to uiHandler.
		switch (getTouchRegion(x, y)) {
		case POINT_LOCATION_LEFT:
			if (librarySetting.getPageScrollDirection().equals("horizontal")) {
				hideControlsImmediately();
				previousPage();
			}
			break;
		case POINT_LOCATION_CENTER:
			if (actionBar != null && actionBar.isShowing()) {
				uiHandler.sendEmptyMessage(-1);
				break;
			}
			uiHandler.sendEmptyMessage(1);
			break;
		case POINT_LOCATION_RIGHT:
			if (librarySetting.getPageScrollDirection().equals("horizontal")) {
				hideControlsImmediately();
				nextPage();
			}
			break;
		default:
			break;
		}
	}

	public final void showProgressDialog(int messageId) {
		// Showing the dialog locks the current orientation until dismissProgressDialogDelayed.
		if (progressDialog == null) {
			getProgressDialog();
		}
		if (progressDialog != null) {
			progressDialog.setMessage(getString(messageId));
			setRequestedOrientation(getScreenOrientation());
			if (!isFinishing()) {
				progressDialog.show();
			}
		}
	}

	public void updatePageInfo(int currentPageNumber, int pageIndex, int totalPageCount) {
		// When the total changes, the page numbers in the history labels are scaled to it: "back
		// to page 50" with 200 pages becomes 50 * 240 / 200 + 0.5 → 60 when there are 240.
		if (maxPageNumber != totalPageCount) {
			// rescale the remembered pages to the new total page count
			if (backToPageText.getVisibility() == View.VISIBLE) {
				String text = backToPageText.getText().toString();
				if (text.contains("back to page ")) {
					double page = Integer.parseInt(text.substring(text.indexOf("back to page ") + 13).trim());
					int newPage = (int) (page * (totalPageCount / (maxPageNumber + 0.0)) + 0.5);
					if (newPage >= 1) {
						backToPageText.setText("back to page " + newPage);
					}
				}
			}
			if (goToPageText.getVisibility() == View.VISIBLE) {
				String text = goToPageText.getText().toString();
				if (text.contains("go to page ")) {
					double page = Integer.parseInt(text.substring(text.indexOf("go to page ") + 11).trim());
					int newPage = (int) (page * (totalPageCount / (maxPageNumber + 0.0)) + 0.5);
					if (newPage >= 1) {
						goToPageText.setText("go to page " + newPage);
					}
				}
			}
		}
		this.currentPageIndex = pageIndex;
		maxPageNumber = totalPageCount;
		if (pageIndex <= 0) {
			pageIndex = 1;
		}
		if (chapterPageNumbering) {
			pageNumberText.setText(epubWebView.getmCurrentPageNumber() + "/" + (epubWebView.getTotalPageCountInChapter() + 1));
		} else {
			pageNumberText.setText(pageIndex + "/" + (totalPageCount + 1));
		}
		percentText.setText("(" + String.format("%.1f", (((pageIndex + 0.0) / (maxPageNumber + 1) * 100))) + "%)");
		pageNumberText.setVisibility(View.VISIBLE);
		percentText.setVisibility(View.VISIBLE);
		updateBookmarkIcon();
		// The seek bar gets one extra step past the last page, for the rate-and-share slot.
		pageSeekBar.setMax(totalPageCount + 1);
		pageSeekBar.setProgress(pageIndex);
		pageSeekBar.invalidate();
		loadingProgressBar.setVisibility(View.INVISIBLE);
		// A stored "is_last_page" value of 1001 opens the rate-and-share screen whenever the
		// labels refresh.
		if (lastPageState.intValue() == 1001) {
			showRateShare(true);
		}
	}

	public void openExternalUrl(String urlString) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(urlString));
		// The flag is cleared before leaving the app, as it is before every screen change in this
		// activity.
		SelrefenApplication.debugEnabled = false;
		startActivity(i);
	}

	public void removeBookmark(Bookmark selectedBookmark) {
		// The server id is looked up by percent before deleteBookmarkForPercent removes the local
		// record, so that order must stay.
		epubWebView.getBookMarksList().remove(selectedBookmark);
		if (application.isBookmarkSyncEnabled()) {
			String currentBookmarkQuery = epubWebView.getBookmarkIdForPercent(Double.valueOf(selectedBookmark.getReadingPercent()));
			BookstoreClient.deleteBookmark(this, highlightHandler, authResult.getCustomerCode(), productCode, currentBookmarkQuery);
		}
		epubWebView.deleteBookmarkForPercent(Double.valueOf(selectedBookmark.getReadingPercent()));
	}

	public int getBackgroundColor(LibrarySettingBean setting) {
		if (setting.getScreenColor().equals("sepia")) {
			return Color.rgb(233, 216, 186);
		}
		if (setting.getScreenColor().equals("day")) {
			return Color.WHITE;
		}
		return Color.rgb(42, 42, 42);
	}

	public final Bitmap captureView(View v) {
		// Copies the view's drawing cache into a new ARGB_4444 bitmap the size of the switcher. If
		// there is no cache, the bitmap stays blank. The caller owns the returned bitmap.
		v.setDrawingCacheEnabled(true);
		Bitmap drawingCache = v.getDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(pageSwitcher.getWidth(), pageSwitcher.getHeight(), Bitmap.Config.ARGB_4444);
		Canvas c = new Canvas(bitmap);
		if (drawingCache != null && !drawingCache.isRecycled()) {
			c.drawBitmap(drawingCache, 0.0F, 0.0F, null);
		}
		v.setDrawingCacheEnabled(false);
		return bitmap;
	}

	public final void startPageAnimation(Animation inAnimation, Animation outAnimation) {
		// The previous snapshot is recycled and the animation view's drawable is detached from it
		// before a new one is taken.
		if (snapshotBitmap != null) {
			snapshotBitmap.recycle();
			pageAnimationView.getDrawable().setCallback(null);
		}

		snapshotBitmap = captureView(contentLayout);
		pageAnimationView.setImageBitmap(snapshotBitmap);

		inAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				onPageAnimationEnd();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		// The snapshot view is shown now. The animations set afterwards play on the caller's next
		// showNext, moving from the snapshot back to the content.
		pageSwitcher.layout(0, 0, pageSwitcher.getWidth(), pageSwitcher.getHeight());
		pageAnimationView.layout(0, 0, pageSwitcher.getWidth(), pageSwitcher.getHeight());
		if (pageSwitcher.getCurrentView() != pageAnimationView) {
			pageSwitcher.showNext();
		}
		pageSwitcher.setInAnimation(inAnimation);
		pageSwitcher.setOutAnimation(outAnimation);
	}

	@Override
	public void onLinkHit(int linkType, String url, int clickedX, int clickedY) {
		// links are ignored while a swipe is in progress
		if (touchAction != TOUCH_DOWN_ACTION_NONE) {
			return;
		}
		try {
			url = URLDecoder.decode(url, "UTF-8");
			if (url != null && !url.equals("") && !url.equals("null")) {
				url = url.trim();
			}
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		if (linkType != 2002) {
			if (linkType == 2003 && !url.endsWith(".jpg") && !url.endsWith(".png") && !url.endsWith(".gif")
					&& !url.endsWith(".bmp")) {
				if (url.startsWith("file:///") && url.contains("#")) {
					openFileUrl(url);
					return;
				}
				if (url.startsWith("http://")) {
					openExternalUrl(url);
					return;
				}
			}
		} else {
			if (url.startsWith("file:///")) {
				openFileUrl(url);
				return;
			}
			if (url.startsWith("http://")) {
				openExternalUrl(url);
				return;
			}
		}
		if (clickedX > 0 && clickedY > 0 && !epubWebView.getmTextSelectionSupport().isSelectionMode()) {
			handleTap(clickedX, clickedY);
		}
	}

	public final void previousPage() {
		// Mirrors nextPage in the backward direction. The slide is skipped on page 1.
		pageTurnLocked = false;
		if (pageTurnReady) {
			pageTurnReady = false;
			if (librarySetting != null) {
				if (librarySetting.getPageTurnAnimation().equals("flip")) {
					flipForward = false;
					pageSwitcher.setInAnimation(null);
					pageSwitcher.setOutAnimation(null);
					nextPageBitmap = captureView(contentLayout);
					pageAnimationView.setImageBitmap(nextPageBitmap);
					if (pageSwitcher.getCurrentView() != pageAnimationView) {
						pageSwitcher.showNext();
					}
					pageAnimationView.setInvalidationHandler(highlightHandler);
					pageAnimationView.setBgColor(getBackgroundColor(librarySetting));
					pageAnimationView.setScreen(screenWidth, screenHeight);
				} else if (librarySetting.getPageTurnAnimation().equals("slide") && currentPageIndex != 1) {
					startPageAnimation(PageAnimations.slidePreviousIn(), PageAnimations.slidePreviousOut());
					if (pageSwitcher.getCurrentView() == pageAnimationView) {
						pageSwitcher.showNext();
					}
				}
			}
			historyJumped = false;
			epubWebView.previousPage();
		}
	}

	public final void seekToPage(int pageNo) {
		// Finds the chapter holding a page by adding up chapter counts. With counts 10, 12, 8:
		// page 15 passes 10, reaches 22 > 15, and opens chapter 1 at 5 / 12 ≈ 0.417. Page 10 ends
		// chapter 0 at 1.0. A page beyond every count opens the last chapter at 0.
		disablePageTurnAnimation();
		double percent = 0.0;
		int spineIndex;
		if ((spineItems != null) && (spineItems.size() > 0)) {
			int total = spineItems.size();
			spineIndex = 0;
			int pageCount = 0;
			int lastSpineIndex = 0;
			while (true) {
				if (spineIndex >= total) {
					spineIndex = lastSpineIndex;
					break;
				}
				pageCount += spineItems.get(spineIndex).getmPageNumberCount();
				if (pageCount > pageNo) {
					// page number inside the chapter that contains the page
					int currentPageCount = pageNo - (pageCount - spineItems.get(spineIndex).getmPageNumberCount());
					// A page at the exact start of a chapter keeps percent 0.
					if (currentPageCount == 0) {
						break;
					}
					percent = currentPageCount / (spineItems.get(spineIndex).getmPageNumberCount() + 0.0);
					break;
				}
				if (pageCount == pageNo) {
					percent = 1.0;
					break;
				}
				lastSpineIndex = spineIndex;
				spineIndex++;
			}
		} else {
			spineIndex = 0;
		}
		if (spineIndex < 0) {
			spineIndex = 0;
		}
		epubWebView.setReadingPercent(percent);

		// If the target chapter is already loaded, the view only scrolls; otherwise the chapter is
		// loaded.
		if (epubWebView.getmCurrentSpineIndex() == spineIndex) {
			epubWebView.scrollToCurrentPage();
		} else {
			epubWebView.setmCurrentSpineIndex(spineIndex);
			epubWebView.loadResource(Book.pathToUri(spineItems.get(spineIndex).getHref()), false);
		}
	}

	public void openFileUrl(String url) {
		disablePageTurnAnimation();
		int anchorIndex = url.indexOf("#");
		String path;
		if (anchorIndex > 0) {
			path = url.substring(0, anchorIndex);
			if (url.length() > ++anchorIndex) {
				epubWebView.setAnchorIDStr(url.substring(anchorIndex));
			}
		} else {
			path = url;
		}
		String refHref = path.substring(url.indexOf("file:///") + 8);
		if (pageSeekBar.getVisibility() == View.VISIBLE) {
			pushBackToPage();
		}
		epubWebView.loadBook(refHref);
	}

	public final void cleanupWebView(WebView view) {
		// Stops and destroys a web view; null is ignored. The view must not be used after this
		// call.
		if (view != null) {
			view.clearHistory();
			view.stopLoading();
			view.clearCache(true);
			view.clearView();
			view.removeAllViews();
			view.freeMemory();
			view.destroy();
			System.gc();
			System.gc();
			System.gc();
		}
	}

	public final void showRateShare(boolean fromSeekBar) {
		// The book's title, cover, author and current animation are passed to the rate-and-share
		// screen. Flip and slide use a fade transition. Its result returns the reader to the last
		// page.
		Intent intent = new Intent(this, RateShareActivity.class);
		intent.putExtra("productCode", Book.productCode);
		intent.putExtra("bookTitle", book.getTitle());
		intent.putExtra("author_name", authorName);
		intent.putExtra("coverImagePath", book.getCoverImagePath());
		intent.putExtra("isFromSeekBar", fromSeekBar);

		String animationType = librarySetting.getPageTurnAnimation();
		intent.putExtra("animationType", animationType);
		SelrefenApplication.debugEnabled = false;

		startActivityForResult(intent, RESPONSE_RATE_SHARE);

		if (animationType.equals("flip")) {
			overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
		} else if (animationType.equals("slide")) {
			overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
		}
	}

	public int getFlipDuration(double fraction) {
		// Duration is the fraction times 300 ms, held to at least 200. The touch-up fraction 0.25
		// gives 75, which becomes 200. Results above 1000 become 500.
		int millis = (int) (fraction * 300.0);
		if (millis < 200) {
			millis = 200;
		} else if (millis > 1000) {
			millis = 500;
		}
		return millis;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		return true;
	}

	public final void onPageAnimationEnd() {
	}

	/**
	 * Page scripts reach this object as "HTMLOUT". Its methods run off the UI thread, so view work
	 * is handed to the UI thread.
	 */
	public class JavascriptBridge {
		@JavascriptInterface
		public void JumpToAnchor(int pageNo) {
			epubWebView.postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, 100L);
		}

		@JavascriptInterface
		public void setVisible() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					visibilityHandler.sendEmptyMessageDelayed(1, 100L);
				}
			});
		}
	}

	/**
	 * Turns raw touches into gestures. On down it records the start point. On move, once the
	 * finger has travelled past swipeThreshold from the start, it classifies the gesture by the
	 * dominant axis of the latest step and the sign of the total travel. On up it acts on that
	 * gesture, or passes a tap to hitTestAt.
	 */
	public class PageTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int pointerCount = event.getPointerCount();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchDownX = event.getX();
				touchDownY = event.getY();
				touchDownTime = new Date().getTime();

				// Save coordinate of initial touch point
				touchState.downPoint = new Point((int) event.getRawX(), (int) event.getRawY());
				touchState.lastPoint = new Point((int) event.getRawX(), (int) event.getRawY());
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				Point currentPoint = new Point((int) event.getRawX(), (int) event.getRawY());

				int dx = currentPoint.x - touchState.lastPoint.x;
				int dy = currentPoint.y - touchState.lastPoint.y;
				int dx2 = currentPoint.x - touchState.downPoint.x;
				int dy2 = currentPoint.y - touchState.downPoint.y;
				if (touchAction == TOUCH_DOWN_ACTION_MOVE || touchAction == TOUCH_DOWN_ACTION_NONE) {
					// Only one-finger gestures count, so a pinch never turns a page. A horizontal
					// swipe counts only in horizontal mode, and a vertical one only in vertical
					// mode.
					if (pointerCount == 1 && (Math.abs(dx2) > swipeThreshold || Math.abs(dy2) > swipeThreshold)) {
						if (Math.abs(dx) > Math.abs(dy)) {
							if (librarySetting.getPageScrollDirection().equals("horizontal")) {
								// A finger moving right, so dx2 > 0, is a right swipe, which turns
								// to the previous page.
								if (dx2 > 0) {
									touchAction = TOUCH_DOWN_ACTION_RIGHT_SWIPE;
								} else {
									touchAction = TOUCH_DOWN_ACTION_LEFT_SWIPE;
								}
							}
						} else if (librarySetting.getPageScrollDirection().equals("vertical")) {
							if (dy2 > 0) {
								touchAction = TOUCH_DOWN_ACTION_DOWN_SWIPE;
							} else {
								touchAction = TOUCH_DOWN_ACTION_UP_SWIPE;
							}
						}
					}
					// The last point follows the finger while the gesture is unclassified, so the
					// axis check uses the latest step.
					touchState.lastPoint = new Point((int) event.getRawX(), (int) event.getRawY());
				}
			} else {
				// Any other action is consumed here and leaves touchAction unchanged.
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return true;
				}
				// Save coordinate of ending touch point
				touchUpX = event.getX();
				touchUpY = event.getY();
				// The flip duration always uses 0.25, so getFlipDuration returns its 200 ms floor.
				scrollFraction = 0.25;
				switch (touchAction) {
				case TOUCH_DOWN_ACTION_LEFT_SWIPE:
					// During text selection a swipe only clears the selection and does not turn
					// the page.
					if (!epubWebView.getmTextSelectionSupport().isSelectionMode()) {
						hideControlsImmediately();
						nextPage();
					} else {
						epubWebView.clearTextSelection();
					}
					break;
				case TOUCH_DOWN_ACTION_RIGHT_SWIPE:
					if (!epubWebView.getmTextSelectionSupport().isSelectionMode()) {
						hideControlsImmediately();
						previousPage();
					} else {
						epubWebView.clearTextSelection();
					}
					break;
				case 116:
					if (!epubWebView.getmTextSelectionSupport().isSelectionMode()) {
						hideControlsImmediately();
						previousPageNoFlip();
						break;
					}
					epubWebView.clearTextSelection();
					break;
				case 117:
					if (!epubWebView.getmTextSelectionSupport().isSelectionMode()) {
						hideControlsImmediately();
						nextPageNoFlip();
						break;
					}
					epubWebView.clearTextSelection();
					break;
				case TOUCH_DOWN_ACTION_DOWN_SWIPE:
					// at the top of the chapter, go to the previous one
					if (epubWebView.getScrollY() == 0) {
						epubWebView.previousPage();
						break;
					}
					updateBookmarkIconVertical();
					break;
				// The end of a chapter is reached when the scaled content height is within 1 pixel
				// of the viewport bottom: content 5000, height 1000 and scrollY 4000 give 0, so
				// the next chapter opens.
				case TOUCH_DOWN_ACTION_UP_SWIPE:
					// at the end of the chapter, go to the next one
					if (Math.abs((int) (epubWebView.getContentHeight() * epubWebView.getScale())
							- (epubWebView.getHeight() + epubWebView.getScrollY())) <= 1) {
						epubWebView.nextPage();
						break;
					}
					updateBookmarkIconVertical();
					break;
				default: {
					// A touch that never became a swipe goes to hitTestAt at its view coordinates.
					int x = (int) event.getX();
					int y = (int) event.getY();
					epubWebView.hitTestAt(x, y);
					break;
				}
				}

				// In vertical mode the content height and scroll offset are saved after each
				// gesture, for vertical bookmark checks and progress saving.
				if (librarySetting.getPageScrollDirection().equals("vertical")) {
					epubWebView.setWebviewHeight((int) (epubWebView.getContentHeight() * epubWebView.getScale()));
					epubWebView.setScrollDistance(epubWebView.getScrollY());
				}
				// Resetting starts the next gesture unclassified and lets onLinkHit accept links
				// again.
				touchAction = TOUCH_DOWN_ACTION_NONE;
			}
			// the web view handles touches itself in vertical scroll mode
			return !librarySetting.getPageScrollDirection().equals("vertical");
		}
	}

	/**
	 * Holds the initial and the last point of the current touch gesture.
	 */
	public class TouchState {
		/**
		 * lastPoint follows the finger while a gesture is unclassified; downPoint stays at the
		 * first touch.
		 */
		public Point lastPoint;
		public Point downPoint;
	}
}
