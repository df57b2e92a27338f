/*
 * Builds the selection views in code (a row of action buttons, a row of colour buttons ending in
 * Done, and two round handles) and keeps them hidden until the page script reports a selection.
 * Each touch runs through a GestureDetector whose flags decide in onTouch whether the event is
 * kept or handed on. Reports reach Bridge on a script thread, move to the UI thread and place the
 * views beside the selection inside the web view's parent. Selection start, changes, clicks and
 * the end go to the SelectionListener, and instances come only from create, which wires the bridge
 * and the touch listener.
 */
package com.selrefen.ereader.webview.mark;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selrefen.ereader.R;
import com.selrefen.ereader.view.EpubWebView;

/**
 * Text selection in the book view. A long press selects the word under the finger through the
 * page script (android.selection in js/epubreader.js), which reports the selection back through
 * the "TextSelection" bridge; the two handles drag the selection's ends, and the menu offers the
 * actions the listener handles. Touches it does not use go on to the listener it is given.
 */
public class TextSelectionSupport implements View.OnTouchListener {

	/**
	 * Any of these may be left unset: every call in this class checks for a null listener first.
	 */
	public interface SelectionListener {
		void onActionClicked(int actionType, String originalSelectedWord, String selectedText);

		void onSelectionStart();

		void onSelectionEnd();

		/**
		 * This class always passes null as id.
		 */
		void onSelectionChanged(String text, String id);
	}

	/** Menu actions and colours, as EpubWebView's listener handles them. */
	private static final int[][] MENU = { { 22, R.string.selection_highlight }, { 55, R.string.selection_note },
			{ 66, R.string.selection_copy }, { 44, R.string.selection_lookup } };
	/**
	 * Each pair is a button's action tag and its background colour; the colour buttons carry no
	 * label.
	 */
	private static final int[][] COLOURS = { { 666, 0xFFFFEF00 }, { 888, 0xFF86BEFF }, { 777, 0xFFB4F617 },
			{ 555, 0xFFC961FF } };
	/**
	 * Tag of the Done button added after the colours; its click also ends the selection.
	 */
	private static final int ACTION_DONE = 33;

	private final Activity activity;
	private final EpubWebView webView;
	private final GestureDetector gestureDetector;
	private final LinearLayout menuView;
	private final LinearLayout colourView;
	private final View startHandle;
	private final View endHandle;
	/**
	 * 24 density-independent pixels turned into pixels, for example 48 at a density of 2; it sizes
	 * the handles and spaces the rows above the selection.
	 */
	private final int handleSize;
	private SelectionListener selectionListener;
	private View.OnTouchListener touchListener;
	/**
	 * True from a long press or a script report until endSelectionMode runs.
	 */
	private boolean selectionMode;
	/**
	 * Cleared at each ACTION_DOWN and set by a long press, so the remaining events of that gesture
	 * are consumed.
	 */
	private boolean longPressed;
	/**
	 * Set on a single tap's up event and read once in onTouch.
	 */
	private boolean tapped;
	/**
	 * The last non-blank text the script reported; the buttons hand it to the listener.
	 */
	private String selectedText = "";

	private TextSelectionSupport(Activity activity, EpubWebView webView) {
		this.activity = activity;
		this.webView = webView;
		handleSize = (int) (24 * activity.getResources().getDisplayMetrics().density);
		gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				tapped = true;
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				longPressed = true;
				selectionMode = true;
				// The event's view-relative pixels, cut to int for the script call.
				TextSelectionSupport.this.webView.loadUrl("javascript:android.selection.startAt(" + (int) e.getX() + ","
						+ (int) e.getY() + ");");
			}
		});
		// The first two menu buttons must stay highlight and note, because showSelection shows or
		// hides children 0 and 1 by those two checks.
		menuView = new LinearLayout(activity);
		for (int[] item : MENU) {
			addButton(menuView, item[0], activity.getString(item[1]), Color.WHITE);
		}
		colourView = new LinearLayout(activity);
		for (int[] item : COLOURS) {
			addButton(colourView, item[0], "", item[1]);
		}
		addButton(colourView, ACTION_DONE, activity.getString(R.string.selection_done), Color.WHITE);
		startHandle = createHandle(true);
		endHandle = createHandle(false);
		// Everything starts hidden; place attaches and shows a view on first use.
		hideViews();
	}

	/**
	 * The constructor is private, so the bridge and the touch listener are always registered here,
	 * with the bridge bound to this instance.
	 */
	public static TextSelectionSupport create(Activity activity, EpubWebView webView) {
		TextSelectionSupport support = new TextSelectionSupport(activity, webView);
		webView.addJavascriptInterface(support.new Bridge(), "TextSelection");
		webView.setOnTouchListener(support);
		return support;
	}

	public void setSelectionListener(SelectionListener listener) {
		this.selectionListener = listener;
	}

	public void setOnTouchListener(View.OnTouchListener listener) {
		this.touchListener = listener;
	}

	/**
	 * A long press and the rest of its touch make the selection; while a selection is shown, a tap
	 * ends it. Every other touch goes on to the listener.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A new gesture clears both flags, so they describe only the current touch.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			longPressed = false;
			tapped = false;
		}
		// Every event is fed in so long press and tap detection see the whole gesture; its return
		// value is not used.
		gestureDetector.onTouchEvent(event);
		// Once a long press fired, the rest of that touch is kept from the listener.
		if (longPressed) {
			return true;
		}
		// While selecting, a tap only ends the selection and is not passed on.
		if (tapped && selectionMode) {
			tapped = false;
			endSelectionMode();
			return true;
		}
		// With no listener the event is reported as unhandled.
		return touchListener != null && touchListener.onTouch(v, event);
	}

	/** Ends the selection; a highlight just added (its colours showing) is stored first. */
	public void endSelectionMode() {
		if (!selectionMode) {
			return;
		}
		// Read before hideViews, which hides the colour row and would make this always false.
		boolean highlightAdded = colourView.getVisibility() == View.VISIBLE;
		selectionMode = false;
		hideViews();
		webView.loadUrl("javascript:android.selection.clearSelection();");
		if (highlightAdded) {
			webView.saveNewAddedHighlight();
		}
		if (selectionListener != null) {
			selectionListener.onSelectionEnd();
		}
	}

	public boolean isSelectionMode() {
		return selectionMode;
	}

	public boolean isSelecting() {
		return isSelectionMode();
	}

	public View getMenuView() {
		return menuView;
	}

	public View getColourView() {
		return colourView;
	}

	public View getStartHandle() {
		return startHandle;
	}

	public View getEndHandle() {
		return endHandle;
	}

	/** Called by the page script whenever the selection changes. */
	public class Bridge {
		@JavascriptInterface
		public void selectionChanged(final String text, final int startX, final int startY, final int endX,
				final int endY, final int top) {
			// Bridge calls arrive on a WebView background thread, and views may only be changed on
			// the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showSelection(text, startX, startY, endX, endY, top);
				}
			});
		}
	}

	private void showSelection(String text, int startX, int startY, int endX, int endY, int top) {
		// A blank selection ends selection mode; selectionMode is forced true first so
		// endSelectionMode does not return early and still clears the page and tells the listener.
		if (text == null || text.trim().length() == 0) {
			selectionMode = true;
			endSelectionMode();
			return;
		}
		// Fires only while neither row is shown, so later reports for the same selection skip it.
		if (selectionListener != null && colourView.getVisibility() != View.VISIBLE && menuView.getVisibility() != View.VISIBLE) {
			selectionListener.onSelectionStart();
		}
		selectionMode = true;
		selectedText = text;
		menuView.getChildAt(0).setVisibility(webView.isHighlightButtonShown() ? View.VISIBLE : View.GONE);
		menuView.getChildAt(1).setVisibility(webView.isNoteButtonShown() ? View.VISIBLE : View.GONE);
		// While the colour row shows (a highlight was just added), the views stay where they are.
		if (colourView.getVisibility() != View.VISIBLE) {
			// Two handle sizes above the selection top, clamped at 0: top 30 with a 48 px handle
			// gives max(0, -66) = 0.
			place(menuView, startX, Math.max(0, top - 2 * handleSize));
			place(colourView, startX, Math.max(0, top - 2 * handleSize));
			// The colour row is placed with the menu, then hidden again so the menu shows first.
			colourView.setVisibility(View.GONE);
			// The start handle sits one handle width left of the start point; the end handle
			// starts at the end point.
			place(startHandle, startX - handleSize, startY);
			place(endHandle, endX, endY);
		}
		if (selectionListener != null) {
			selectionListener.onSelectionChanged(text, null);
		}
	}

	private void place(View view, int x, int y) {
		// A view is added to the web view's parent on first use when that parent is a ViewGroup;
		// adding the web view's left and top keeps x and y relative to the web view.
		if (view.getParent() == null && webView.getParent() instanceof ViewGroup) {
			((ViewGroup) webView.getParent()).addView(view);
		}
		view.setX(webView.getLeft() + x);
		view.setY(webView.getTop() + y);
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
	}

	private void hideViews() {
		menuView.setVisibility(View.GONE);
		colourView.setVisibility(View.GONE);
		startHandle.setVisibility(View.GONE);
		endHandle.setVisibility(View.GONE);
	}

	private void addButton(LinearLayout parent, final int action, String label, int colour) {
		Button button = new Button(activity);
		button.setText(label);
		button.setTag(action);
		button.setBackgroundColor(colour);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every button, Done included, hands the listener the trimmed text and the text as
				// reported.
				String word = selectedText.trim();
				if (selectionListener != null) {
					selectionListener.onActionClicked(action, word, selectedText);
				}
				if (action == ACTION_DONE) {
					endSelectionMode();
				}
			}
		});
		parent.addView(button);
	}

	/** A round handle; dragging it moves the selection's start or end to the finger. */
	private View createHandle(final boolean start) {
		View handle = new View(activity);
		GradientDrawable dot = new GradientDrawable();
		dot.setShape(GradientDrawable.OVAL);
		dot.setColor(0xFF3399DD);
		handle.setBackground(dot);
		handle.setLayoutParams(new ViewGroup.LayoutParams(handleSize, handleSize));
		handle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only moves go to the script, but every event is consumed, so a handle drag never
				// reaches the web view.
				if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
					int[] origin = new int[2];
					webView.getLocationOnScreen(origin);
					int x = (int) event.getRawX() - origin[0];
					// Screen coordinates minus the web view's origin, raised by one handle size:
					// rawY 500, origin 100 and handle 48 give y = 352.
					int y = (int) event.getRawY() - origin[1] - handleSize;
					webView.loadUrl("javascript:android.selection." + (start ? "setStartPos(" : "setEndPos(") + x + ","
							+ y + ");");
				}
				return true;
			}
		});
		return handle;
	}
}
