/*
 * Shows a book's stored highlights, notes and bookmarks in three tabs. Tapping an entry returns
 * its chapter and position to the reading screen, and a long press deletes it locally and, when
 * sync is on and the device is connected, through the bookstore client. onCreate reads the book
 * context from the launching intent and builds the tabs; initViews then wires the list listeners
 * and calls loadAnnotations, which splits the stored annotations and attaches the adapters. Page
 * numbers and progress text come from per-chapter page counts in the spine. A configuration change
 * recomputes them on a worker thread, which posts message 100 to the handler so all three lists
 * refresh on the UI thread.
 */
package com.selrefen.ereader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TabHost;

import com.selrefen.ereader.R;
import com.selrefen.ereader.application.SelrefenApplication;
import com.selrefen.ereader.bean.LibrarySettingBean;
import com.selrefen.ereader.epub.entity.ManifestItem;
import com.selrefen.ereader.epub.entity.NavPoint;

import java.util.ArrayList;

import unnamed.Annotation;
import unnamed.AnnotationAdapter;
import unnamed.BookstoreClient;
import unnamed.BookDataManager;
import unnamed.Bookmark;
import unnamed.BookmarkAdapter;
import unnamed.HighlightRange;

public class HighlightNoteBookmarkActivity extends Activity implements OnItemClickListener, OnItemLongClickListener
{
	private ListView highlightListView;
	private ListView noteListView;
	private ListView bookmarkListView;
	private TabHost tabHost;
	private AnnotationAdapter highlightAdapter;
	private AnnotationAdapter noteAdapter;
	private BookmarkAdapter bookmarkAdapter;
	private String customerCode;
	private String productCode;
	/**
	 * Every annotation returned by dataManager; loadAnnotations copies each one into either
	 * highlights or notes.
	 */
	private ArrayList<Annotation> annotations;
	/**
	 * onItemClick indexes highlights, notes and bookmarks by list position, so the delete handlers
	 * remove an item from both the list and its adapter.
	 */
	private ArrayList<Annotation> highlights = new ArrayList<Annotation>();
	private ArrayList<Annotation> notes = new ArrayList<Annotation>();
	private ArrayList<Bookmark> bookmarks;
	/**
	 * styleIndex, rangeXPath and range are set by loadSelectedAnnotationInfo on a long press and
	 * read later by the delete confirmation.
	 */
	private int styleIndex;
	private String rangeXPath;
	private HighlightRange range;
	private Annotation selectedAnnotation;
	private Bookmark selectedBookmark;
	private BookDataManager dataManager;
	private ArrayList<ManifestItem> spine;
	private LibrarySettingBean librarySetting;
	/**
	 * Taken from the intent, with -1 when the extra is absent; a value of 0 or -1 makes every
	 * progress text "0%".
	 */
	private int pagesNumberMax;
	private ArrayList<NavPoint> navPoints;
	private SelrefenApplication selrefenApplication;
	/**
	 * Created during activity construction, so it runs on the UI thread; it is also passed to the
	 * bookstore client calls.
	 */
	private Handler handler= new Handler(){
    	@Override
		public void handleMessage(Message msg) 
    	{
			super.handleMessage(msg);
			// 100: page numbers were recomputed in the background, refresh all lists
			if(msg.what==100)
			{
				// Clears the recalculating state set in onConfigurationChanged before the lists
				// redraw with the values computed by the worker thread.
				highlightAdapter.setRecalculating(false);
				noteAdapter.setRecalculating(false);
				bookmarkAdapter.setRecalculating(false);
				highlightAdapter.notifyDataSetChanged();
				noteAdapter.notifyDataSetChanged();
				bookmarkAdapter.notifyDataSetChanged();	
				highlightListView.postInvalidate();
				noteListView.postInvalidate();
				bookmarkListView.postInvalidate();
			}
		}
    };

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Each adapter is put into its recalculating state and redrawn at once, while the page
		// numbers are recomputed off the UI thread.
		highlightAdapter.setRecalculating(true);
		highlightAdapter.notifyDataSetChanged();	
		noteAdapter.setRecalculating(true);
		noteAdapter.notifyDataSetChanged();	
		bookmarkAdapter.setRecalculating(true);
		bookmarkAdapter.notifyDataSetChanged();	
		Thread highlightNoteBookmarkThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// If page counts are missing for the current orientation, they are loaded into the
				// spine and every page and progress value is recomputed; otherwise page numbers
				// are set to -1.
				if(dataManager.isPageCountMissing(librarySetting, productCode, isLandscapeString()))
				{
					dataManager.loadPageCounts(spine, librarySetting, productCode, isLandscapeString());
					updateHighlightPercents(highlights);
					updateHighlightPercents(notes);
					updateBookmarkPercents(bookmarks);
				}
				else
				{
					resetAnnotationPages(highlights);
					resetAnnotationPages(notes);
					resetBookmarkPages(bookmarks);
				}
				// The message is sent only after the work above finishes, so the handler's refresh
				// sees the updated values.
				Message msg = new Message();
				msg.what = 100;
				handler.sendMessage(msg);
			}
		});
		
		highlightNoteBookmarkThread.setPriority(Thread.NORM_PRIORITY);
		highlightNoteBookmarkThread.start();
	}

	/**
	 * Intent extras and dataManager must be set before initViews, because loadAnnotations uses the
	 * codes, spine, navPoints and pagesNumberMax.
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme);
		setContentView(R.layout.highlight_note_bookmark);
		selrefenApplication = (SelrefenApplication) this.getApplication();
		Intent intent = this.getIntent();
		productCode = intent.getStringExtra("productCode");
		customerCode = intent.getStringExtra("customerCode");
		spine = (ArrayList<ManifestItem>) intent.getSerializableExtra("spine");
		librarySetting = (LibrarySettingBean)intent.getSerializableExtra("librarySetting");
		navPoints = intent.getParcelableArrayListExtra("navPoint");
		pagesNumberMax = intent.getIntExtra("pagesNumberMax", -1);
		tabHost = (TabHost)findViewById(R.id.tabhost);
		// setup() must run before addTab, because this TabHost comes from findViewById rather than
		// from a TabActivity.
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("highlight").setIndicator("highlight").setContent(R.id.highlight));
		tabHost.addTab(tabHost.newTabSpec("note").setIndicator("note").setContent(R.id.note));
		tabHost.addTab(tabHost.newTabSpec("bookmark").setIndicator("bookmark").setContent(R.id.bookmark));
		dataManager = BookDataManager.getInstance(this);
		initViews();
	}

	/**
	 * The current tab selects which list the position indexes; if no case matches, chapterIndex
	 * stays -1 and the percent stays 0. The result is delivered through setResult before finish.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		int chapterIndex = -1;
		double percentInChapter = 0;
		switch(tabHost.getCurrentTab())
		{
			case 0:
				percentInChapter = highlights.get(position).getPercentInChapter();
				chapterIndex = highlights.get(position).getChapterIndex();
				break;
			case 1:
				percentInChapter = notes.get(position).getPercentInChapter();
				chapterIndex = notes.get(position).getChapterIndex();
				break;
			case 2:
				percentInChapter = bookmarks.get(position).getPercentInChapter();
				chapterIndex = bookmarks.get(position).getChapterIndex();
				break;
		}
		Intent intent = new Intent(this, ReadingPageActivity.class);
		intent.putExtra("percentInChapter", percentInChapter);
		intent.putExtra("chapterIndex", chapterIndex);
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
	}

	/**
	 * Returning true consumes the long press, so onItemClick does not also fire for it. The Ok
	 * listeners read the selected field when clicked, not the position.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
	{
		AlertDialog.Builder builder = new Builder(this);
		String title = null;
		String msg = null;
		switch(tabHost.getCurrentTab())
		{
			case 0:
				selectedAnnotation = (Annotation)highlightListView.getItemAtPosition(position);
				loadSelectedAnnotationInfo();
				builder.setPositiveButton("Ok", new OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						String annotationId = dataManager.getHighlightIdByRowId(customerCode, productCode, selectedAnnotation.getRowId());
						// The server delete runs only when highlight sync is enabled, the device
						// is connected and the stored id is non-null and non-empty; the local
						// delete below runs in every case.
						if(selrefenApplication.isHighlightSyncEnabled()&& selrefenApplication.isConnected() && annotationId!=null&&!"".equals(annotationId))
						{
							BookstoreClient.handleHighlightDeleteAck(HighlightNoteBookmarkActivity.this, handler, customerCode, productCode, annotationId);
						}
						dataManager.deleteHighlightById(customerCode, productCode, selectedAnnotation.getRowId());
						// Uses the rangeXPath and styleIndex computed by
						// loadSelectedAnnotationInfo for this annotation.
						dataManager.adjustHighlights(customerCode, productCode, selectedAnnotation.getChapterIndex(), rangeXPath, false, styleIndex);
						highlights.remove(selectedAnnotation);
						highlightAdapter.remove(selectedAnnotation);
						highlightAdapter.notifyDataSetChanged();
						highlightListView.invalidate(); 
					}
				});

				title = "Delete Highlight";
				msg = "Do you want to delete this highlight text?";
				break;
			case 1:
				selectedAnnotation = (Annotation)noteListView.getItemAtPosition(position);
				loadSelectedAnnotationInfo();
				builder.setPositiveButton("Ok", new OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						String annotationId = dataManager.getHighlightIdByRowId(customerCode, productCode, selectedAnnotation.getRowId());
						// Notes are gated by the note sync setting but go through the same
						// highlight delete and adjust calls.
						if(selrefenApplication.isNoteSyncEnabled()&& selrefenApplication.isConnected() && annotationId!=null&&!"".equals(annotationId))
						{
							BookstoreClient.handleHighlightDeleteAck(HighlightNoteBookmarkActivity.this, handler, customerCode, productCode, annotationId);
						}
						dataManager.deleteHighlightById(customerCode, productCode, selectedAnnotation.getRowId());
						dataManager.adjustHighlights(customerCode, productCode, selectedAnnotation.getChapterIndex(), rangeXPath, false, styleIndex);
						notes.remove(selectedAnnotation);
						noteAdapter.remove(selectedAnnotation);
						noteAdapter.notifyDataSetChanged();
						noteListView.invalidate(); 
					}
				});

				title = "Delete Note";
				msg = "Do you want to delete this note?";
				break;
			case 2:
				// Bookmarks carry no range, so loadSelectedAnnotationInfo is not called here.
				selectedBookmark = (Bookmark)bookmarkListView.getItemAtPosition(position);
				builder.setPositiveButton("Ok", new OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						String bookmarkId = dataManager.getBookmarkId(customerCode, productCode, selectedBookmark.getRowId());
						if(selrefenApplication.isBookmarkSyncEnabled()&& selrefenApplication.isConnected() && bookmarkId!=null&&!"".equals(bookmarkId))
						{
							BookstoreClient.deleteBookmark(HighlightNoteBookmarkActivity.this, handler, customerCode, productCode, bookmarkId);
						}
						dataManager.deleteBookmarkById(customerCode, productCode, selectedBookmark.getRowId());
						bookmarks.remove(selectedBookmark);
						bookmarkAdapter.remove(selectedBookmark);
						bookmarkAdapter.notifyDataSetChanged();
						bookmarkListView.invalidate(); 
					}
				});
				title = "Delete Bookmark";
				msg = "Do you want to delete this bookmark?";
				break;
		}
		
		builder.setTitle(title);
		builder.setMessage(msg);
		// Cancel only closes the dialog, leaving the data unchanged.
		builder.setNegativeButton("Cancel", new OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{  
			}  
		});
		builder.show();
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back returns NeedReload=true to the reading screen; the event is still passed to super
		// afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent intent = new Intent(this, ReadingPageActivity.class);
			intent.putExtra("NeedReload", true);
			this.setResult(Activity.RESULT_OK, intent);
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void loadAnnotations()
	{
		annotations = dataManager.getHighlights(customerCode, productCode);
		bookmarks = dataManager.getBookmarks(customerCode, productCode);
		int annotationLength = annotations.size();
		for(int i=0; i<annotationLength; i++)
		{
			// annotations without note text are plain highlights
			if(annotations.get(i).getNote() == null||"".endsWith(annotations.get(i).getNote()))
			{
				highlights.add(annotations.get(i));
			}
			else
			{
				notes.add(annotations.get(i));
			}
		}
		
		
		// Page numbers are filled in before the adapters are created, so the first draw already
		// shows them.
		reloadProgress();
		highlightAdapter = new AnnotationAdapter(this, highlights, false);
		highlightListView.setAdapter(highlightAdapter);

		noteAdapter =new AnnotationAdapter(this, notes, true);
		noteListView.setAdapter(noteAdapter);

		// Unlike the annotation adapters, the bookmark adapter also receives the nav points and
		// spine.
		bookmarkAdapter = new BookmarkAdapter(this, bookmarks, navPoints, spine);
		bookmarkListView.setAdapter(bookmarkAdapter);
	}
	
	private void reloadProgress()
	{
		if(dataManager.isPageCountMissing(librarySetting, productCode, isLandscapeString()))
		{
			updateHighlightPercents(highlights);
			updateHighlightPercents(notes);
			updateBookmarkPercents(bookmarks);
		}
	}
	
	private void initViews()
	{
		highlightListView = (ListView)this.findViewById(R.id.highlight);
		noteListView = (ListView)this.findViewById(R.id.note);
		bookmarkListView = (ListView)this.findViewById(R.id.bookmark);
		highlightListView.setOnItemClickListener(this);
		highlightListView.setOnItemLongClickListener(this);
		noteListView.setOnItemClickListener(this);
		noteListView.setOnItemLongClickListener(this);
		bookmarkListView.setOnItemClickListener(this);
		bookmarkListView.setOnItemLongClickListener(this);
		loadAnnotations();
	}
	
	private void loadSelectedAnnotationInfo()
	{
		// Inverts the stored style, so style 0 gives 1 and style 1 gives 0.
		styleIndex = 1 - selectedAnnotation.getStyle();
		range = selectedAnnotation.getRangeInfo();
		// Joins the annotation's range: start XPath, start offset, end XPath and end offset;
		// adjustHighlights receives it with the chapter index.
		rangeXPath = String.format("%s,%s,%s,%s", range.getStartXPath(), range.getStartOffset(), range.getEndXPath(), range.getEndOffset());
	}
	
	/**
	 * Sums the page counts of the chapters before chapterIndex, then adds the rounded position
	 * inside that chapter, with a minimum of 1. For counts [10, 20], chapter 1 and percent 0.5,
	 * the offset is 10.5, and the compound assignment truncates 20.5 to 20. A null or empty spine
	 * yields 0.
	 */
	private int pageForPosition(int chapterIndex, double percentInChapter)
	{
		int result = 0;
		if(spine!=null&&spine.size()>0)
		{
			for(int i=0; i<chapterIndex; i++)
			{
				result+=spine.get(i).getmPageNumberCount();
			}
			double chapterPagesCount = spine.get(chapterIndex).getmPageNumberCount();
			double offset = chapterPagesCount*percentInChapter + 0.5;
			if (offset < 1)
				offset = 1;
			result += offset;
		}
		return result;
	}
	
	private void updateHighlightPercents(ArrayList<Annotation> highlights)
	{
		int length = highlights.size();
		for(int j=0;j<length;j++)
		{
			int readPos =pageForPosition(highlights.get(j).getChapterIndex(), highlights.get(j).getPercentInChapter());
			highlights.get(j).setPageNumber(readPos);
			// Integer division is used here: page 20 of 30 gives 2000/30 = 66, shown as "66%".
			if(pagesNumberMax!=0&&pagesNumberMax!=-1)
			{
				String indication = readPos*100/pagesNumberMax+"%";
				highlights.get(j).setProgressText(indication);
			}
			else
			{
				highlights.get(j).setProgressText("0%");
			}
		}
	}

	/**
	 * Returns the text "true" or "false" in the form the page-count lookups expect; a square
	 * display counts as "false".
	 */
	public String isLandscapeString() 
	{
		String result = "false";
		Display display = getWindowManager().getDefaultDisplay();
		if (display.getWidth() > display.getHeight()) 
		{
			result = "true";
		}
		return result;
	}
	
	private void updateBookmarkPercents(ArrayList<Bookmark> bookmarks)
	{
		int length = bookmarks.size();
		for(int j=0; j<length; j++)
		{
			int readPos =pageForPosition(bookmarks.get(j).getChapterIndex(), bookmarks.get(j).getPercentInChapter());
			bookmarks.get(j).setPageNumber(readPos);
			if(pagesNumberMax!=0&&pagesNumberMax!=-1)
			{
				String indication = readPos*100/pagesNumberMax+"%";
				bookmarks.get(j).setProgressText(indication);
			}
			else
			{
				bookmarks.get(j).setProgressText("0%");
			}
		}
	}
	
	/**
	 * -1 is written as the page number for every entry when the page counts are not recomputed.
	 */
	private void resetAnnotationPages(ArrayList<Annotation> highlights)
	{
		int length = highlights.size();
		for(int j = 0; j< length; j++)
		{
			highlights.get(j).setPageNumber(-1);
		}
	}

	private void resetBookmarkPages(ArrayList<Bookmark> bookmarks)
	{
		int length = bookmarks.size();
		for(int j = 0; j< length; j++)
		{
			bookmarks.get(j).setPageNumber(-1);
		}
	}


}
