package com.selrefen.ereader.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selrefen.ereader.R;
import com.selrefen.ereader.application.SelrefenApplication;
import com.selrefen.ereader.bean.AuthResult;
import com.selrefen.ereader.bean.BookEntity;
import com.selrefen.ereader.bean.BookStatusResult;
import com.selrefen.ereader.bean.HighLightOrNoteRequestResult;
import com.selrefen.ereader.bean.LibrarySettingBean;
import com.selrefen.ereader.bean.ReadingBookMarkListResult;
import com.selrefen.ereader.util.SlideView;

import org.apache.http.HttpEntity;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.BookstoreClient;
import unnamed.BookDataManager;
import unnamed.BookListAdapter;
import unnamed.BookGridAdapter;
import unnamed.BookListContract;
import unnamed.CustomerManager;
import unnamed.HttpHelper;
import unnamed.StringUtils;

/**
 * The library: the user's books (active, archived or favourites; newest opened, by title or by
 * author; filtered by the search field) as a list of sliding rows or as a grid. Tapping a
 * downloaded book opens the reader; tapping one that is not downloaded downloads it, and tapping
 * it again while it downloads cancels.
 */
public class LibraryActivity extends Activity implements SlideView.OnSlideListener, BookListContract {

	/** Shelves, as BookDataManager.queryBooks' where. */
	private static final int ACTIVE = 12, ARCHIVED = 15, FAVOURITES = 16;

	private SelrefenApplication application;
	private BookDataManager bookManager;
	private String customerCode;
	private boolean sampleEpub;
	private boolean listViewDisplay;
	private int shelf = ACTIVE;
	private int orderBy = 0;
	/** Shared by both adapters, which remove archived and unfavourited books from it themselves. */
	private final List<BookEntity> books = new ArrayList<BookEntity>();

	private EditText searchField;
	private Button viewToggle;
	private ListView listView;
	private GridView gridView;
	private TextView emptyText;
	private BookListAdapter listAdapter;
	private BookGridAdapter gridAdapter;
	private SlideView openRow;
	private SlideView touchedRow;

	/**
	 * The adapters' messages: 619 a book (obj, its product code) was archived or restored, 424 a
	 * favourite changed; and the server's records, each replacing the device's copy: 30 reading
	 * positions, 31 bookmarks, 33 highlights and notes (each kind while its setting is on).
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 619) {
				DownloadTask task = (DownloadTask) application.getExtras().get(msg.obj);
				if (task != null) {
					task.cancel();
				}
				showBooks();
			} else if (msg.what == 424) {
				showBooks();
			} else if (msg.what == 30) {
				bookManager.deleteAllServerProgress();
				bookManager.insertServerProgress((List<BookStatusResult>) msg.obj);
			} else if (msg.what == 31) {
				bookManager.syncBookmarks(customerCode, ((ReadingBookMarkListResult) msg.obj).getBookmarks());
			} else if (msg.what == 33) {
				List<HighLightOrNoteRequestResult> highlights = new ArrayList<HighLightOrNoteRequestResult>();
				List<HighLightOrNoteRequestResult> notes = new ArrayList<HighLightOrNoteRequestResult>();
				for (HighLightOrNoteRequestResult record : (List<HighLightOrNoteRequestResult>) msg.obj) {
					(StringUtils.isEmpty(record.getText()) ? highlights : notes).add(record);
				}
				if (application.isHighlightSyncEnabled()) {
					bookManager.syncHighlights(customerCode, highlights, true);
				}
				if (application.isNoteSyncEnabled()) {
					bookManager.syncHighlights(customerCode, notes, false);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_library);
		application = (SelrefenApplication) getApplication();
		bookManager = BookDataManager.getInstance(this);
		Intent intent = getIntent();
		AuthResult authResult = (AuthResult) intent.getSerializableExtra("authResult");
		if (authResult == null) {
			authResult = CustomerManager.loadAuthResult(this);
		}
		customerCode = authResult.getCustomerCode();
		sampleEpub = intent.getBooleanExtra("sample_epub", "sample".equals(customerCode));
		listViewDisplay = intent.getBooleanExtra("list_view_display", true);

		// The reading screens sync highlights, notes and bookmarks only when the user's settings say so.
		LibrarySettingBean setting = bookManager.loadLibrarySettings(customerCode);
		application.setHighlightSyncEnabled("ON".equals(setting.getHighLights()));
		application.setNoteSyncEnabled("ON".equals(setting.getNotes()));
		application.setBookmarkSyncEnabled("ON".equals(setting.getBookMarks()));
		// What the account's devices sent comes down before a book opens; offline, or when the
		// server can't be reached, the library shows what it has.
		if (application.isConnected() && !"sample".equals(customerCode)) {
			BookstoreClient.getReadingPositions(this, handler, customerCode);
			if (application.isBookmarkSyncEnabled()) {
				BookstoreClient.getBookmarks(this, handler, customerCode);
			}
			if (application.isHighlightSyncEnabled() || application.isNoteSyncEnabled()) {
				BookstoreClient.getHighlights(this, handler, customerCode);
			}
		}

		searchField = (EditText) findViewById(R.id.search_field);
		viewToggle = (Button) findViewById(R.id.view_toggle);
		listView = (ListView) findViewById(R.id.book_list);
		gridView = (GridView) findViewById(R.id.book_grid);
		emptyText = (TextView) findViewById(R.id.empty_text);

		listAdapter = new BookListAdapter(this, books);
		listAdapter.setHandler(handler);
		listView.setAdapter(listAdapter);
		gridAdapter = new BookGridAdapter(this, books);
		gridAdapter.setHandler(handler);
		gridView.setAdapter(gridAdapter);

		AdapterView.OnItemClickListener tap = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onBookTapped(books.get(position));
			}
		};
		listView.setOnItemClickListener(tap);
		gridView.setOnItemClickListener(tap);
		// A gesture that starts on a row goes to its SlideView too; once the row slides, the list lets go of it.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
					touchedRow = position == AdapterView.INVALID_POSITION ? null : books.get(position).getSlideView();
				}
				if (touchedRow != null && touchedRow.onRequireTouchEvent(event)) {
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					listView.onTouchEvent(cancel);
					cancel.recycle();
					return true;
				}
				return false;
			}
		});

		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showBooks();
			}
		});
		((RadioGroup) findViewById(R.id.shelf_group)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				shelf = checkedId == R.id.shelf_archived ? ARCHIVED : checkedId == R.id.shelf_favourites ? FAVOURITES : ACTIVE;
				showBooks();
			}
		});
		((RadioGroup) findViewById(R.id.sort_group)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				orderBy = checkedId == R.id.sort_title ? 1 : checkedId == R.id.sort_author ? 2 : 0;
				showBooks();
			}
		});
		viewToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listViewDisplay = !listViewDisplay;
				showBooks();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		showBooks();
	}

	/** Reads the shelf again and shows it in the list or the grid. */
	public void showBooks() {
		if (openRow != null) {
			openRow.shrink();
			openRow = null;
		}
		books.clear();
		books.addAll(bookManager.queryBooks(searchField.getText().toString().trim(), customerCode, shelf, orderBy));
		listAdapter.setRestoreMode(shelf == ARCHIVED);
		listAdapter.setRemoveMode(shelf == FAVOURITES);
		gridAdapter.setEditing(shelf == ARCHIVED);
		listView.setVisibility(listViewDisplay && !books.isEmpty() ? View.VISIBLE : View.GONE);
		gridView.setVisibility(!listViewDisplay && !books.isEmpty() ? View.VISIBLE : View.GONE);
		emptyText.setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
		viewToggle.setText(listViewDisplay ? "Grid" : "List");
		listAdapter.notifyDataSetChanged();
		gridAdapter.notifyDataSetChanged();
	}

	/** An open row closes first; archived books only slide (to Restore). */
	private void onBookTapped(BookEntity book) {
		if (openRow != null) {
			openRow.shrink();
			openRow = null;
			return;
		}
		if (shelf == ARCHIVED) {
			return;
		}
		DownloadTask task = (DownloadTask) application.getExtras().get(book.getProductCode());
		if (task != null) {
			task.cancel();
		} else if ("true".equals(book.getHadDownload())) {
			openBook(book);
		} else {
			new DownloadTask(book).start();
		}
	}

	private void openBook(BookEntity book) {
		String code = book.getProductCode();
		bookManager.updateRecentOpenTime(System.currentTimeMillis(), code, customerCode);
		bookManager.setFirstOpen("false", code, customerCode);
		Intent intent = new Intent(this, ReadingPageActivity.class);
		intent.putExtra("productCode", code);
		intent.putExtra("bookTitle", book.getTitle());
		intent.putExtra("coverImagePath", book.getImage().getMedium());
		intent.putExtra("author_name", book.getAuthorsStr());
		intent.putExtra("file_name", bookFile(book));
		intent.putExtra("list_view_display", listViewDisplay);
		intent.putExtra("sample_epub", sampleEpub);
		startActivity(intent);
	}

	/** The stored path (the samples' asset path), else where a download saves the book. */
	private String bookFile(BookEntity book) {
		String path = book.getSdCardPath();
		return path == null || path.isEmpty() ? downloadFile(book).getPath() : path;
	}

	private File downloadFile(BookEntity book) {
		return new File(getFilesDir(), book.getProductCode() + ".epub");
	}

	@Override
	public void onSlide(View view, int status) {
		if (openRow != null && openRow != view) {
			openRow.shrink();
		}
		openRow = status == SLIDE_STATUS_OFF ? null : (SlideView) view;
	}

	/**
	 * A running book download, kept in the application's extras under its product code; the rows
	 * showing the book attach their status icon and progress bar to it.
	 */
	public class DownloadTask implements Runnable {

		private final BookEntity book;
		private final String code;
		private ImageView statusView;
		private ProgressBar progressBar;
		private volatile int progress;
		private volatile boolean cancelled;

		DownloadTask(BookEntity book) {
			this.book = book;
			this.code = book.getProductCode();
		}

		void start() {
			application.getExtras().put(code, this);
			showBooks();
			new Thread(this).start();
		}

		public void cancel() {
			cancelled = true;
			finish();
		}

		public void attachView(View view) {
			if (view instanceof ProgressBar) {
				progressBar = (ProgressBar) view;
				updateProgress();
			} else {
				statusView = (ImageView) view;
			}
		}

		public void setStatusView(ImageView statusView) {
			attachView(statusView);
		}

		public void setProgressBar(ProgressBar progressBar) {
			attachView(progressBar);
		}

		/** Shows the progress while the attached row still shows this book (its status icon's tag). */
		public void updateProgress() {
			if (statusView != null && progressBar != null && code.equals(statusView.getTag())) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setMax(100);
				progressBar.setProgress(progress);
			}
		}

		@Override
		public void run() {
			File file = downloadFile(book);
			File part = new File(file.getPath() + ".part");
			boolean done = false;
			try {
				HttpEntity entity = HttpHelper.post(BookstoreClient.getServerUrl(application) + "book/download",
						new BasicNameValuePair("customerCode", customerCode), new BasicNameValuePair("productCode", code));
				long total = HttpHelper.getContentLengthEstimate();
				InputStream in = entity.getContent();
				OutputStream out = new FileOutputStream(part);
				byte[] buffer = new byte[8192];
				long read = 0;
				int n;
				while (!cancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					read += n;
					int percent = total > 0 ? (int) Math.min(100, read * 100 / total) : 0;
					if (percent != progress) {
						progress = percent;
						handler.post(new Runnable() {
							@Override
							public void run() {
								updateProgress();
							}
						});
					}
				}
				out.close();
				in.close();
				done = !cancelled && part.renameTo(file);
			} catch (Exception e) {
				e.printStackTrace();
			}
			part.delete();
			final boolean ok = done;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (ok) {
						bookManager.setHadDownload("true", code, customerCode);
					} else if (!cancelled) {
						Toast.makeText(application, getString(R.string.download_failed, book.getTitle()),
								Toast.LENGTH_LONG).show();
					}
					finish();
				}
			});
		}

		/** Leaves the extras and redraws the screen that shows the book now. */
		private void finish() {
			if (application.getExtras().get(code) == this) {
				application.getExtras().remove(code);
			}
			(statusView != null ? (LibraryActivity) statusView.getContext() : LibraryActivity.this).showBooks();
		}
	}
}
