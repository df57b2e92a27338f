/*
 * Local SQLite storage for an e-reader. It keeps users, catalogued books, each user's per-book
 * state, reader settings, reading progress (local and a copy from the server), bookmarks and
 * highlights with notes, plus a second store of cached chapter page counts keyed by layout.
 * Per-user rows are joined through scalar subqueries that turn a product code into an epub_info
 * _id and a customer code into a user_info _id. For those joins to match, insertUser and
 * insertBooks must run before the per-user writers. Shared state is the singleton instance,
 * pendingBooks (filled by insertEpubOperationBatch, drained by insertRemainingBooks) and session,
 * which savePageCount reads.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.Display;

import com.selrefen.ereader.bean.AuthResult;
import com.selrefen.ereader.bean.BookEntity;
import com.selrefen.ereader.bean.BookEntityImages;
import com.selrefen.ereader.bean.BookStatusResult;
import com.selrefen.ereader.bean.HighLightOrNoteRequestResult;
import com.selrefen.ereader.bean.LibrarySettingBean;
import com.selrefen.ereader.epub.entity.ManifestItem;
import com.selrefen.ereader.view.EpubWebView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Front for two SQLite stores: epubHelper for user, book, setting, progress, bookmark and
 * highlight tables, and pageCountHelper for page-count caches. A typical method gets a database
 * from a helper, works inside a transaction, closes the database in a finally block, and prints
 * exceptions instead of rethrowing them. Callers therefore get a default value on failure (null,
 * an empty string, an empty list, 0 or 1) and never an exception, except where a statement sits
 * outside every try block.
 */
@SuppressWarnings("unchecked")
public class BookDataManager {
	/**
	 * Created lazily by getInstance. The field is public and non-final, so any code can read it or
	 * replace it directly.
	 */
	public static BookDataManager instance;
	/**
	 * Reaches epub_info, epub_operation, epub_operation_server, user_info, user_operation_setting,
	 * bookmark and highlight_note. It comes from DatabaseHelper.getInstance, so every manager
	 * shares it.
	 */
	public DatabaseHelper epubHelper;
	/**
	 * Reaches pagecount_chapter and pagecount_element_combination. Unlike epubHelper, the
	 * constructor creates a new one for each manager.
	 */
	public PageCountDbHelper pageCountHelper;
	/**
	 * Book currently open, set through setSession. savePageCount reads its spines outside any try
	 * block, so it must be set before savePageCount runs, or a NullPointerException reaches the
	 * caller.
	 */
	public Book session;
	/**
	 * Books past index 499 from the last insertEpubOperationBatch call, waiting for
	 * insertRemainingBooks. It is null when nothing is pending.
	 */
	public List<BookEntity> pendingBooks;

	/**
	 * Normally reached through getInstance, so the context first passed there is the one whose
	 * helpers are kept.
	 */
	public BookDataManager(Context context) {
		this.epubHelper = DatabaseHelper.getInstance(context);
		this.pageCountHelper = new PageCountDbHelper(context);
	}

	/**
	 * Returns the tail parked by insertEpubOperationBatch. It returns null after
	 * insertRemainingBooks has run, or when the last batch held 500 books or fewer.
	 */
	public List<BookEntity> getPendingBooks() {
		return pendingBooks;
	}

	/**
	 * Sets had_download on the one epub_operation row that links this book to this customer. If
	 * the product or customer code is unknown, its subquery yields NULL, the equality matches no
	 * row, and nothing changes; no error is raised.
	 */
	public void setHadDownload(String had_download, String product_code,
			String customerCode) {
		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update epub_operation set had_download=? where epub_info_id=(select _id from epub_info where product_code=?) and user_info_id=(select _id from user_info where customer_code=?)",
						new Object[] { had_download, product_code, customerCode });
				db.setTransactionSuccessful();
			} finally {
				// endTransaction and close sit in finally so the database is released even when
				// execSQL throws. Without setTransactionSuccessful the update rolls back, and the
				// outer catch prints the error. The other writers follow the same pattern.
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one product's progress as copied from the server by insertServerProgress. A result is
	 * built only when exactly one row matches. Zero rows give null, and so do duplicates, which
	 * insertServerProgress can create because it appends without checking.
	 */
	public ReadingProgress loadServerProgress(String productCode) {
		ReadingProgress result = null;
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getWritableDatabase();

			db.beginTransaction();
			try {
				Cursor cursor;
				cursor = db
						.rawQuery(
								"select reading_percent_server,last_reading_chapter_server,reading_percent_inChapter_server from epub_operation_server where product_code_server=?",
								new String[] { productCode });
				// The getCount test is what turns duplicate rows into null. Without it, the loop
				// would keep the values of the last row.
				if (cursor.getCount() == 1) {
					while (cursor.moveToNext()) {
						result = new ReadingProgress();
						result.setProductCode(productCode);
						result.setReadingPercent(cursor.getString(0));
						result.setLastReadingChapter(cursor.getString(1));
						result.setPercentInChapter(cursor.getString(2));
					}
				}
				cursor.close();
				db.setTransactionSuccessful();

			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Seeds a customer's library with two bundled sample books (fixed product codes, files under
	 * samples/) and a default settings row. Each insert runs only when a lookup shows the row is
	 * missing, so repeated calls for the same customer add nothing. The user_info row and both
	 * sample epub_info rows should already exist; otherwise their ids stay 0 and the rows are
	 * written pointing at id 0.
	 */
	public void initUserRecords(String customerCode) {
		Cursor cursor;
		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();

			// Each id starts at 0 and stays 0 when its lookup finds no row. If a lookup returns
			// several rows, the do-while keeps the last one.
			int firstSampleId = 0;
			int secondSampleId = 0;
			int userId = 0;
			cursor = db.rawQuery(
					"select _id from epub_info where product_code=?",
					new String[] { "9781780789491" });
			if (cursor.moveToFirst()) {
				do {
					firstSampleId = cursor.getInt(0);
				} while (cursor.moveToNext());
			}
			cursor.close();

			cursor = db.rawQuery(
					"select _id from epub_info where product_code=?",
					new String[] { "9781780789507" });
			if (cursor.moveToFirst()) {
				do {
					secondSampleId = cursor.getInt(0);
				} while (cursor.moveToNext());
			}
			cursor.close();

			cursor = db.rawQuery(
					"select _id from user_info where customer_code=?",
					new String[] { customerCode });
			if (cursor.moveToFirst()) {
				do {
					userId = cursor.getInt(0);
				} while (cursor.moveToNext());
			}
			cursor.close();
			boolean hasFirstSampleRecord = false;
			boolean hasSecondSampleRecord = false;

			// Presence checks compare counts with zero: any existing epub_operation row for the
			// user and sample counts as done, whatever its contents.
			cursor = db
					.rawQuery(
							"select * from epub_operation where user_info_id=? and epub_info_id=?",
							new String[] { userId + "", firstSampleId + "" });
			int count = cursor.getCount();
			if (count > 0) {
				hasFirstSampleRecord = true;
			}
			cursor.close();

			cursor = db
					.rawQuery(
							"select * from epub_operation where user_info_id=? and epub_info_id=?",
							new String[] { userId + "", secondSampleId + "" });
			count = cursor.getCount();
			if (count > 0) {
				hasSecondSampleRecord = true;
			}
			cursor.close();

			cursor = db
					.rawQuery(
							"select * from epub_operation where user_info_id=? and epub_info_id=?",
							new String[] { userId + "", 0 + "" });
			cursor.close();

			boolean hasUserDataRecord = false;

			cursor = db.rawQuery(
					"select * from user_operation_setting where user_info_id=?",
					new String[] { userId + "" });
			count = cursor.getCount();
			if (count > 0) {
				hasUserDataRecord = true;
			}
			cursor.close();

			// Seed values for a sample: not archived, first open true, 0 percent read, empty last
			// chapter, marked downloaded, recent-open time set to now in milliseconds, empty sync
			// and dates, and the bundled asset path as sdcard_path.
			if (!hasFirstSampleRecord) {
				db.beginTransaction();
				db.execSQL("insert into epub_operation(is_archive,first_open,reading_percent,last_reading_chapter,reading_percent_inChapter,had_download,book_recent_open_time,sync,created_date,purchased_date,sdcard_path,epub_info_id,user_info_id) values('false','true','0','','0','true','"
						+ new Date().getTime()
						+ "','','','','samples/9781780789491.epub','"
						+ firstSampleId
						+ "','"
						+ userId
						+ "')");
				db.setTransactionSuccessful();
				db.endTransaction();
			}

			if (!hasSecondSampleRecord) {
				db.beginTransaction();
				db.execSQL("insert into epub_operation(is_archive,first_open,reading_percent,last_reading_chapter,reading_percent_inChapter,had_download,book_recent_open_time,sync,created_date,purchased_date,sdcard_path,epub_info_id,user_info_id) values('false','true','0','','0','true','"
						+ new Date().getTime()
						+ "','','','','samples/9781780789507.epub','"
						+ secondSampleId + "','" + userId + "')");
				db.setTransactionSuccessful();
				db.endTransaction();
			}

			// Default settings: bookmarks, highlights and notes ON, brightness 50, middle font and
			// margin, day screen colour, slide animation. manage_archive, pages_in_chapter_level,
			// page_scroll_direction and column_number are not set here. loadLibrarySettings turns
			// NULL values in the last two into horizontal and one.
			if (!hasUserDataRecord) {
				db.beginTransaction();
				db.execSQL("insert into user_operation_setting(book_marks,high_lights,notes,brightness,font_size,screen_color,margin_size,page_turn_animation,user_info_id) values('ON','ON','ON','50','middle','day','middle','slide',"
						+ userId + ")");
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			// Each insert committed in its own transaction, so an exception in a later insert
			// leaves the earlier ones in place.
			db.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fills a LibrarySettingBean from the customer's user_operation_setting row. The bean is
	 * created first, so an unknown customer gets the bean's own defaults. With several rows, the
	 * last row's values win. Columns are read by name, so a renamed column makes getColumnIndex
	 * return -1 and the read throws, leaving the bean partly filled.
	 */
	public LibrarySettingBean loadLibrarySettings(String customerCode) {
		LibrarySettingBean result = new LibrarySettingBean();
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getReadableDatabase();

			db.beginTransaction();
			Cursor cursor = db
					.rawQuery(
							"select * from user_operation_setting where user_info_id=(select _id from user_info where customer_code=?)",
							new String[] { customerCode });
			while (cursor.moveToNext()) {
				String manage_archive = cursor.getString(cursor
						.getColumnIndex("manage_archive"));
				String pages_in_chapter_level = cursor.getString(cursor
						.getColumnIndex("pages_in_chapter_level"));
				String book_marks = cursor.getString(cursor
						.getColumnIndex("book_marks"));
				String high_lights = cursor.getString(cursor
						.getColumnIndex("high_lights"));
				String notes = cursor.getString(cursor
						.getColumnIndex("notes"));
				String brightness = cursor.getString(cursor
						.getColumnIndex("brightness"));
				String font_size = cursor.getString(cursor
						.getColumnIndex("font_size"));
				String screen_color = cursor.getString(cursor
						.getColumnIndex("screen_color"));
				String margin_size = cursor.getString(cursor
						.getColumnIndex("margin_size"));
				String page_turn_animation = cursor.getString(cursor
						.getColumnIndex("page_turn_animation"));
				String pages_scroll_direction = cursor.getString(cursor
						.getColumnIndex("page_scroll_direction"));
				String columns_number = cursor.getString(cursor
						.getColumnIndex("column_number"));
				result.setManageArchive(manage_archive);
				result.setPagesInChapterLevel(pages_in_chapter_level);
				result.setBookMarks(book_marks);
				result.setHighLights(high_lights);
				result.setNotes(notes);
				// brightness is stored as text or an integer and parsed here. A NULL or
				// non-numeric value makes Integer.valueOf throw, and the fields after it in the
				// loop are never set.
				result.setBrightness(Integer.valueOf(brightness));
				result.setFontSize(font_size);
				result.setScreenColor(screen_color);
				result.setMarginSize(margin_size);
				result.setPageTurnAnimation(page_turn_animation);
				// A NULL page_scroll_direction or column_number, as initUserRecords leaves them,
				// becomes horizontal scrolling and one column. Page-count lookups in landscape use
				// the column value.
				if (pages_scroll_direction != null) {
					result.setPageScrollDirection(pages_scroll_direction);
				} else {
					result.setPageScrollDirection("horizontal");
				}
				if (columns_number != null) {
					result.setColumnsNumber(columns_number);
				} else {
					result.setColumnsNumber("one");
				}
			}
			cursor.close();
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Updates one column of the customer's settings row. Like the setters that follow, it changes
	 * nothing when the customer has no user_info row or no settings row.
	 */
	public void setBookMarks(String bookMarks, String customerCode) {
		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update user_operation_setting set book_marks=? where user_info_id=(select _id from user_info where customer_code=?)",
						new Object[] { bookMarks, customerCode });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The stored value comes back through getColumnsNumber. In landscape it becomes the columns
	 * key of the page-count queries, so changing it switches which cached counts apply.
	 */
	public void setColumnNumber(String columns, String customerCode) {
		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update user_operation_setting set column_number=? where user_info_id=(select _id from user_info where customer_code=?)",
						new Object[] { columns, customerCode });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the other setters, this one checks isOpen first. If the helper hands back a closed
	 * database, nothing is written and nothing is printed.
	 */
	public void setFontSize(String fontSize, String customerCode) {
		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();
			if (db.isOpen()) {
				db.beginTransaction();
				try {
					db.execSQL("update user_operation_setting set font_size=? where user_info_id=(select _id from user_info where customer_code=?)",
							new Object[] { fontSize, customerCode });
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					db.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setHighLights(String highLights, String customerCode) {
		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update user_operation_setting set high_lights=? where user_info_id=(select _id from user_info where customer_code=?)",
						new Object[] { highLights, customerCode });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setManageArchive(String manageArchive, String customerCode) {
		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update user_operation_setting set manage_archive=? where user_info_id=(select _id from user_info where customer_code=?)",
						new Object[] { manageArchive, customerCode });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Margin size is part of the page-count key through the bean's margin size value, so a change
	 * makes existing counts for the old margin unused rather than wrong.
	 */
	public void setMarginSize(String marginSize, String customerCode) {
		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update user_operation_setting set margin_size=? where user_info_id=(select _id from user_info where customer_code=?)",
						new Object[] { marginSize, customerCode });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setNotes(String notes, String customerCode) {
		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update user_operation_setting set notes=? where user_info_id=(select _id from user_info where customer_code=?)",
						new Object[] { notes, customerCode });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stored as given. loadLibrarySettings returns horizontal only while the column is NULL.
	 */
	public void setPageScrollDirection(String direction, String customerCode) {
		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update user_operation_setting set page_scroll_direction=? where user_info_id=(select _id from user_info where customer_code=?)",
						new Object[] { direction, customerCode });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setPageTurnAnimation(String pageTurnAnimation,
			String customerCode) {
		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update user_operation_setting set page_turn_animation=? where user_info_id=(select _id from user_info where customer_code=?)",
						new Object[] { pageTurnAnimation, customerCode });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setPagesInChapterLevel(String pagesInChapterLevel,
			String customerCode) {
		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update user_operation_setting set pages_in_chapter_level=? where user_info_id=(select _id from user_info where customer_code=?)",
						new Object[] { pagesInChapterLevel, customerCode });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setScreenColor(String screenColor, String customerCode) {
		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update user_operation_setting set screen_color=? where user_info_id=(select _id from user_info where customer_code=?)",
						new Object[] { screenColor, customerCode });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts every book of the given list, typically the tail from getPendingBooks, then clears
	 * pendingBooks. It is synchronized like insertEpubOperationBatch, so on one instance the two
	 * cannot interleave their reads and writes of pendingBooks.
	 */
	public synchronized void insertRemainingBooks(List<BookEntity> bookEntities,
			String is_archive, String first_open, String reading_percent,
			String had_download, String sdCardPath, String customerCode) {
		if ((bookEntities == null) || (bookEntities.size() == 0)) {
			return;
		}
		Log.v("EPubService", "inster remainging book start---");
		insertEpubOperations(bookEntities, bookEntities.size(),
				customerCode, reading_percent, had_download, is_archive,
				first_open, sdCardPath);

		// Cleared even when insertion failed, because insertEpubOperations prints its errors
		// instead of throwing. A failed run therefore leaves nothing pending.
		this.pendingBooks = null;
		Log.v("EPubService", "inster remainging book end---");
	}

	/**
	 * Adds catalogue rows to epub_info for books whose product code is not yet stored. Known codes
	 * are skipped, so existing titles, covers and authors are never updated here. All inserts
	 * share one transaction: an exception on any book, for example getImage() returning null,
	 * rolls back the whole batch.
	 */
	public void insertBooks(List<BookEntity> bookEntities) {
		if ((bookEntities == null) || (bookEntities.size() == 0)) {
			return;
		}
		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();

			db.beginTransaction();
			try {
				for (int i = 0; i < bookEntities.size(); i++) {
					BookEntity bookEntity = bookEntities.get(i);
					String product_code = bookEntity.getProductCode();
					String cover_id = bookEntity.getCoverId();
					String title = bookEntity.getTitle();

					// Joins authors with commas and cuts from the last comma, which is the
					// trailing one. For [Ann, Bo] the string goes '' to 'Ann,' to 'Ann,Bo,' and
					// then to 'Ann,Bo'. An empty list skips the cut and leaves ''. A null list
					// also gives ''.
					String authorStr = "";
					if (bookEntity.getAuthors() != null) {
						for (int j = 0; j < bookEntity.getAuthors().size(); j++) {
							authorStr = authorStr
									+ bookEntity.getAuthors().get(j)
									+ ",";
						}
						if (bookEntity.getAuthors().size() > 0) {
							authorStr = authorStr.substring(0, authorStr
									.lastIndexOf(","));
						}
					}
					Cursor cursor = db
							.rawQuery(
									"select _id from epub_info where product_code=?",
									new String[] { product_code });
					// Holds the number of rows with this product code, not an id. A nonzero count
					// means the book is already catalogued.
					int epubInfoId = cursor.getCount();
					cursor.close();
					if ((epubInfoId != 0)) {
						continue;
					}
					String small_image = bookEntity.getImage().getSmall();
					String medium_image = bookEntity.getImage().getMedium();
					String large_image = bookEntity.getImage().getLarge();
					// sample_flag is the string false. Flags across these tables are kept as the
					// strings true and false, which queryBooks compares literally.
					db.execSQL("insert into epub_info(product_code,cover_id,title,small_image,medium_image,large_image,authors,sample_flag) values(?,?,?,?,?,?,?,?)",
							new Object[] { product_code, cover_id, title,
									small_image, medium_image, large_image,
									authorStr, "false" });
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends server progress rows to epub_operation_server without removing old ones.
	 * deleteAllServerProgress, deleteServerProgress and saveReadingProgress remove them. A product
	 * inserted twice makes loadServerProgress return null.
	 */
	public void insertServerProgress(List<BookStatusResult> bookProgress) {
		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				// Progress is treated as a fraction, scaled to percent, and formatted with no
				// fraction digits. For example, '0.456' becomes 45.6, stored as '46'; NumberFormat
				// rounds half-even, so 12.5 gives '12'. A null or non-numeric progress throws and
				// rolls back the whole list.
				NumberFormat formatter = NumberFormat.getInstance();
				formatter.setMaximumFractionDigits(0);
				for (BookStatusResult bookStatusResult : bookProgress) {

					db.execSQL("insert into epub_operation_server(product_code_server,reading_percent_server,last_reading_chapter_server,reading_percent_inChapter_server) values(?,?,?,?)",
							new Object[] {
									bookStatusResult.getProductCode(),
									formatter.format(Float
											.valueOf(
													bookStatusResult
															.getProgress())
											.floatValue() * 100.0F),
									bookStatusResult.getChapter(),
									bookStatusResult.getChapterProgress() });
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the is_favourite string for this book and customer, or '' when no row matches or the
	 * read fails. If several rows match, the last one read wins.
	 */
	public String getFavourite(String product_code, String customerCode) {
		String is_favourite = "";
		try {
			SQLiteDatabase db;

			db = this.epubHelper.getReadableDatabase();

			db.beginTransaction();
			try {
				Cursor cursor;
				cursor = db
						.rawQuery(
								"select eo.is_favourite from epub_operation as eo where eo.epub_info_id=(select _id from epub_info as ei where ei.product_code=?) and eo.user_info_id=(select _id from user_info where customer_code=?)",
								new String[] { product_code, customerCode });
				while (cursor.moveToNext()) {
					is_favourite = cursor.getString(cursor
							.getColumnIndex("is_favourite"));
				}
				cursor.close();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is_favourite;
	}

	/**
	 * Sets first_open on the book-user row. saveReadingProgress also writes false here each time
	 * progress is saved.
	 */
	public void setFirstOpen(String firstOpenVal, String product_code,
			String customerCode) {
		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update epub_operation set first_open=? where epub_info_id=(select _id from epub_info where product_code=?) and user_info_id=(select _id from user_info where customer_code=?)",
						new Object[] { firstOpenVal, product_code, customerCode });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes one customer's data. Bookmarks and highlights are deleted by customer code; book
	 * rows, the user row and the settings row are deleted by the user id looked up first. Both
	 * page-count tables are emptied completely, because their rows carry no customer. Each delete
	 * commits on its own, so an exception partway leaves the earlier deletes in effect.
	 */
	public void deleteUserData(String customerCode) {

		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();

			Cursor cursor = null;
			cursor = db.rawQuery(
					"select _id from user_info where customer_code=?",
					new String[] { customerCode });
			// Stays 0 for an unknown customer. The id-based deletes then target user id 0, while
			// the code-based deletes still run.
			int userId = 0;
			if (cursor.moveToFirst()) {
				do {
					userId = cursor.getInt(0);
				} while (cursor.moveToNext());
			}
			cursor.close();

			db.beginTransaction();
			db.execSQL("delete from bookmark where customercode=?",
					new String[] { customerCode });
			db.setTransactionSuccessful();
			db.endTransaction();

			db.beginTransaction();
			db.execSQL("delete from highlight_note where customercode=?",
					new String[] { customerCode });
			db.setTransactionSuccessful();
			db.endTransaction();

			db.beginTransaction();
			db.execSQL("delete from epub_operation where user_info_id=?",
					new String[] { userId + "" });
			db.setTransactionSuccessful();
			db.endTransaction();

			db.beginTransaction();
			db.execSQL("delete from user_info where _id=?",
					new String[] { userId + "" });
			db.setTransactionSuccessful();
			db.endTransaction();

			db.beginTransaction();
			db.execSQL("delete from user_operation_setting where user_info_id=?",
					new String[] { userId + "" });
			db.setTransactionSuccessful();
			db.endTransaction();

			SQLiteDatabase pageCountDB = this.pageCountHelper
					.getWritableDatabase();
			pageCountDB.beginTransaction();
			pageCountDB.execSQL("delete from pagecount_chapter ");
			pageCountDB.setTransactionSuccessful();
			pageCountDB.endTransaction();

			pageCountDB.beginTransaction();
			pageCountDB
					.execSQL("delete from pagecount_element_combination ");
			pageCountDB.setTransactionSuccessful();
			pageCountDB.endTransaction();

			pageCountDB.close();

			db.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Drops one product's server-progress row. The inner catch skips setTransactionSuccessful on
	 * failure, so the delete rolls back but the method still returns normally.
	 */
	public void deleteServerProgress(String product_code) {
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("delete from epub_operation_server where product_code_server=?",
						new Object[] { product_code });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts per-user book rows, splitting large lists. The first 500 books are inserted now and
	 * the rest are kept in pendingBooks for insertRemainingBooks. A list of 500 or fewer is
	 * inserted whole and pendingBooks is reset to null.
	 */
	public synchronized void insertEpubOperationBatch(
			List<BookEntity> bookEntities, String is_archive,
			String first_open, String reading_percent, String had_download,
			String sdCardPath, String customerCode) {
		if ((bookEntities == null) || (bookEntities.size() == 0)) {
			return;
		}
		Log.v("EPubService", "insertEpubOperationBatch bookEntities.size() == "
				+ bookEntities.size());
		// With 1,200 books, indices 500 to 1199 (700 books) are copied into pendingBooks.
		// insertEpubOperations then gets the full list with count 500, so it stops before the tail
		// and nothing is inserted twice.
		if (bookEntities.size() > 500) {
			List<BookEntity> remaining = new ArrayList<BookEntity>();
			for (int i = 500; i < bookEntities.size(); i++) {
				remaining.add(bookEntities.get(i));
			}
			this.pendingBooks = remaining;
			insertEpubOperations(bookEntities, 500, customerCode,
					reading_percent, had_download, is_archive, first_open,
					sdCardPath);
		} else {
			this.pendingBooks = null;
			insertEpubOperations(bookEntities, bookEntities.size(),
					customerCode, reading_percent, had_download, is_archive,
					first_open, sdCardPath);
		}
	}

	/**
	 * Finds a highlight by customer, product, chapter, exact range string and exact notes, and
	 * returns its server highlightId. It returns null when nothing matches. rawQuery binds every
	 * argument as a string and rejects null, so a null range or notes throws, the error is
	 * printed, and null is returned.
	 */
	public String getHighlightId(String customerCode, String product_code,
			int chapterIndex, String range, String notes) {
		String highlightId = null;
		try {
			SQLiteDatabase db = this.epubHelper.getReadableDatabase();

			db.beginTransaction();
			try {
				Cursor cursor = db
						.rawQuery(
								"select * from highlight_note where customercode=? and productcode=? and chapterIndex=? and range_xpath=? and notes=?",
								new String[] { customerCode, product_code,
										chapterIndex + "", range, notes });
				if (cursor.moveToFirst()) {
					highlightId = cursor.getString(cursor
							.getColumnIndex("highlightId"));
				}
				cursor.close();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return highlightId;
	}

	/**
	 * Replaces the customer's server-known bookmarks with the server's list. Rows with a non-empty
	 * bookmarkId are deleted. Rows never uploaded (empty bookmarkId) are kept and set to sync 0.
	 * Each server bookmark is then inserted with sync 1 unless a row with the same customer,
	 * product and id exists. Everything shares one transaction, so a failure also undoes the
	 * delete.
	 */
	public void syncBookmarks(String customerCode,
			List<BookStatusResult> bookmarks) {
		try {
			SQLiteDatabase db;

			db = this.epubHelper.getWritableDatabase();

			db.beginTransaction();
			try {
				db.execSQL("delete from bookmark where customercode=? and bookmarkId !=? ",
						new Object[] { customerCode, "" });

				db.execSQL("update bookmark set sync = ? where customercode=? and bookmarkId =? ",
						new Object[] { "0", customerCode, "" });
				// A null id from the server makes rawQuery reject its argument. The inner catch
				// prints the error, and the whole sync rolls back.
				for (BookStatusResult bsr : bookmarks) {
					String productCode = bsr.getProductCode();
					String chapter = bsr.getChapter();
					String chapterProgress = bsr.getChapterProgress();
					String noteDate = bsr.getDate();
					String bookmarkServerId = bsr.getId();
					Cursor cursor = db
							.rawQuery(
									"select * from bookmark where customercode=? and productcode=? and bookmarkId=?",
									new String[] { customerCode, productCode,
											bookmarkServerId });
					if (cursor.getCount() == 0) {
						db.execSQL("insert into bookmark(customercode,productcode,chapterIndex,markPercentInChapter,mark_date,bookmarkId,sync) values(?,?,?,?,?,?,?)",
								new Object[] { customerCode, productCode,
										chapter, chapterProgress, noteDate,
										bookmarkServerId, "1" });
					}
					cursor.close();
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads one chapter's highlights and notes in table order, with mark_date converted to local
	 * time by SQLite's Datetime. The getX indices follow the column order of the select list, so
	 * the list and the setters must change together. The rowId set here is what saveHighlightRange
	 * later matches on.
	 */
	public ArrayList<Annotation> getHighlightsByChapter(String customerCode,
			String productCode, int chapter) {
		ArrayList<Annotation> annotations = new ArrayList<Annotation>();
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getReadableDatabase();
			db.beginTransaction();
			try {
				Cursor cursor = db
						.rawQuery(
								"select range_xpath,notes,Datetime(mark_date,'localtime') ,selected_text,percentInChapter,originalSpanCount,addedSpanCount,highlightId,sync,_id,highlightColor from highlight_note where customercode=? and productcode=? and chapterIndex=?",
								new String[] { customerCode, productCode,
										chapter + "" });
				if (cursor.moveToFirst()) {
					do {
						Annotation annotation = new Annotation();
						annotation.setRange(cursor.getString(0));
						annotation.setNotes(cursor.getString(1));
						annotation.setMarkDate(cursor.getString(2));
						annotation.setSelectedText(cursor.getString(3));
						annotation.setPercentInChapter(cursor.getDouble(4));
						annotation.setChapterIndex(chapter);
						annotation.setOriginalSpanCount(cursor.getInt(5));
						annotation.setAddedSpanCount(cursor.getInt(6));
						annotation.setHighlightId(cursor.getString(7));
						annotation.setSync(cursor.getInt(8));
						annotation.setRowId(cursor.getInt(9));
						annotation.setHighlightColor(cursor.getInt(10));
						annotations.add(annotation);
					} while (cursor.moveToNext());
				}
				cursor.close();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return annotations;
	}

	/**
	 * Creates the row linking each of the first count books to the customer, skipping pairs that
	 * already have one, so re-running is harmless. count must not exceed the list size, or get(i)
	 * throws and the whole batch rolls back. The epub_info and user_info ids are looked up per
	 * book; a missing one is stored as '0'.
	 */
	public final void insertEpubOperations(List<BookEntity> bookEntities,
			int count, String customerCode, String reading_percent,
			String had_download, String is_archive, String first_open,
			String sdCardPath) {
		if ((bookEntities == null) || (bookEntities.size() == 0)) {
			return;
		}
		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				for (int i = 0; i < count; i++) {
					int epubInfoId = 0;
					int userInfoId = 0;
					Cursor cursor = db
							.rawQuery(
									"select _id from epub_operation where  epub_info_id=(select _id from epub_info where product_code=?) and user_info_id=(select _id from user_info where customer_code=?)",
									new String[] {
											bookEntities.get(i)
													.getProductCode(),
											customerCode });
					int epubOperationCount = cursor.getCount();
					cursor.close();
					if (epubOperationCount == 0) {
						cursor = db
								.rawQuery(
										"select _id from epub_info where product_code=?",
										new String[] { bookEntities
												.get(i).getProductCode() });
						if (cursor.moveToFirst()) {
							do {
								epubInfoId = cursor.getInt(0);
							} while (cursor.moveToNext());
						}
						cursor.close();

						cursor = db.rawQuery(
								"select _id from user_info where customer_code=?",
								new String[] { customerCode });
						if (cursor.moveToFirst()) {
							do {
								userInfoId = cursor.getInt(0);
							} while (cursor.moveToNext());
						}
						cursor.close();
						// A book's own reading percent wins, and a null or empty value falls back
						// to the caller's default. The last chapter starts empty and the
						// in-chapter percent starts at '0'. The recent-open time is the current
						// time in milliseconds as a Long. sync and both dates come from the
						// entity.
						db.execSQL("insert into epub_operation(is_archive,first_open,reading_percent,last_reading_chapter,reading_percent_inChapter,had_download,book_recent_open_time,sync,created_date,purchased_date,sdcard_path,epub_info_id,user_info_id) values(?,?,?,?,?,?,?,?,?,?,?,?,?)",
								new Object[] {
										is_archive,
										first_open,
										bookEntities.get(i)
												.getReadingPercent() == null
												|| bookEntities
														.get(i)
														.getReadingPercent()
														.equals("") ? reading_percent
												: bookEntities
														.get(i)
														.getReadingPercent(),
										"",
										"0",
										had_download,
										Long.valueOf((new Date()).getTime()),
										bookEntities.get(i)
												.getSync(),
										bookEntities.get(i)
												.getCreatedDate(),
										bookEntities.get(i)
												.getPurchasedDate(), sdCardPath,
										epubInfoId + "", userInfoId + "" });
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the server bookmarkId of the local bookmark row with this _id, restricted to the
	 * customer and product. It returns null when absent. It runs without a transaction.
	 */
	public String getBookmarkId(String userCode, String productCode, int rowId) {
		String bookmarkId = null;
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getReadableDatabase();

			try {
				Cursor cursor = db
						.rawQuery(
								"select * from bookmark where customercode=? and productcode=? and  _id=? ",
								new String[] { userCode, productCode, rowId
										+ "" });
				if (cursor.moveToFirst()) {
					bookmarkId = cursor.getString(cursor
							.getColumnIndex("bookmarkId"));
				}
				cursor.close();
			} finally {
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bookmarkId;
	}

	/**
	 * Same lookup as getHighlightId, but keyed by the local _id instead of range and notes, so
	 * edits to a note do not affect the match.
	 */
	public String getHighlightIdByRowId(String customerCode,
			String product_code, int rowId) {
		String highlightId = null;
		try {
			SQLiteDatabase db = this.epubHelper.getReadableDatabase();

			try {
				Cursor cursor = db
						.rawQuery(
								"select * from highlight_note where customercode=? and productcode=? and  _id=? ",
								new String[] { customerCode, product_code,
										rowId + "" });
				if (cursor.moveToFirst()) {
					highlightId = cursor.getString(cursor
							.getColumnIndex("highlightId"));
				}
				cursor.close();
			} finally {
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return highlightId;
	}

	/**
	 * Returns all bookmarks of one book, newest first. The sort uses the stored mark_date, while
	 * the returned date is converted to local time. sync is read as an int, so '1' and '0' come
	 * back as 1 and 0.
	 */
	public ArrayList<Bookmark> getBookmarks(String customerCode,
			String productCode) {
		ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getReadableDatabase();

			try {
				Cursor cursor = db
						.rawQuery(
								"select _id,Datetime(mark_date,'localtime'),chapterIndex,markPercentInChapter,bookmarkId,sync from bookmark where customercode=? and productcode=? order by mark_date desc",
								new String[] { customerCode, productCode });
				if (cursor.moveToFirst()) {
					do {
						Bookmark bookmark = new Bookmark();
						bookmark.setId(cursor.getInt(0));
						bookmark.setMarkDate(cursor.getString(1));
						bookmark.setChapterIndex(cursor.getInt(2));
						bookmark.setPercentInChapter(cursor.getDouble(3));
						bookmark.setBookmarkId(cursor.getString(4));
						bookmark.setSync(cursor.getInt(5));
						bookmarks.add(bookmark);
					} while (cursor.moveToNext());
				}
				cursor.close();
			} finally {
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bookmarks;
	}

	/**
	 * Returns highlights and notes across all chapters, newest first. Unlike
	 * getHighlightsByChapter, the _id goes into setId and rowId is never set. saveHighlightRange
	 * matches by rowId, so annotations from here need it filled in before they are saved.
	 */
	public ArrayList<Annotation> getHighlights(String customerCode,
			String productCode) {
		ArrayList<Annotation> annotations = new ArrayList<Annotation>();

		try {
			SQLiteDatabase db;

			db = this.epubHelper.getReadableDatabase();
			db.beginTransaction();
			try {
				Cursor cursor = db
						.rawQuery(
								"select _id,notes,selected_text,Datetime(mark_date,'localtime'),percentInChapter,chapterIndex,originalSpanCount,addedSpanCount,highlightId,sync,range_xpath,highlightColor from highlight_note where customercode=? and productcode=? order by mark_date desc",
								new String[] { customerCode, productCode });
				if (cursor.moveToFirst()) {
					do {
						Annotation annotation = new Annotation();
						annotation.setId(cursor.getInt(0));
						annotation.setNotes(cursor.getString(1));
						annotation.setSelectedText(cursor.getString(2));
						annotation.setMarkDate(cursor.getString(3));
						annotation.setPercentInChapter(cursor.getDouble(4));
						annotation.setChapterIndex(cursor.getInt(5));
						annotation.setOriginalSpanCount(cursor.getInt(6));
						annotation.setAddedSpanCount(cursor.getInt(7));
						annotation.setHighlightId(cursor.getString(8));
						annotation.setSync(cursor.getInt(9));
						annotation.setRange(cursor.getString(10));
						annotation.setHighlightColor(cursor.getInt(11));
						annotations.add(annotation);
					} while (cursor.moveToNext());
				}
				cursor.close();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return annotations;
	}

	/**
	 * Sets is_tick on the book-user row; queryBooks reads it back into each BookEntity.
	 */
	public void setIsTick(String tick, String product_code, String customerCode) {
		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update epub_operation set  is_tick=? where epub_info_id=(select _id from epub_info where product_code=?) and user_info_id=(select _id from user_info where customer_code=?)",
						new Object[] { tick, product_code, customerCode });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sums pagecount over the pagecount_chapter rows for this product and layout (font size value,
	 * margin size value, columns, orientation). Unmeasured chapters hold -1 and are added as -1,
	 * so chapters of 10 and 12 pages plus one unmeasured chapter give 21. It returns 0 when no
	 * rows match, and 1 only when the database is not open or an exception occurs.
	 */
	public int getPageCountSum(LibrarySettingBean librarySetting,
			String product_code, String isLandscape) {
		try {
			SQLiteDatabase db;

			db = this.pageCountHelper.getReadableDatabase();

			if (db.isOpen()) {
				int result = 0;
				db.beginTransaction();
				String columns = "one";
				// Portrait ('false') always uses the one-column rows. Any other orientation string
				// uses the setting's column value, the same rule initPageCounts callers and
				// savePageCount follow.
				if ("false".equals(isLandscape)) {
					columns = "one";
				} else {
					columns = librarySetting.getColumnsNumber();
				}
				Cursor cursor = db
						.rawQuery(
								"select * from pagecount_chapter where productcode = ? and font_size = ? and margin_size = ? and columns = ? and orientation = ?",
								new String[] { product_code,
										librarySetting.getFontSizeValue() + "",
										librarySetting.getMarginSizeValue()
												+ "", columns, isLandscape });
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						String count = cursor.getString(cursor
								.getColumnIndex("pagecount"));
						result += Integer.parseInt(count);
					}
				}
				cursor.close();
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1;
	}

	/**
	 * Returns the bookmarks of one book whose sync is not '1', ready for upload, with the raw
	 * stored mark_date. A row with NULL sync is left out, because NULL != '1' is not true in SQL.
	 * It returns an empty list when everything is synced, and null on any error.
	 */
	public List<Bookmark> getUnsyncedBookmarks(String customercode,
			String product_code) {
		List<Bookmark> results = new ArrayList();
		try {
			SQLiteDatabase db = this.epubHelper.getReadableDatabase();
			Cursor cursor = db
					.rawQuery(
							"select * from bookmark where customercode=? and productcode=? and sync!=?",
							new String[] { customercode, product_code,
									"1" });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					Bookmark bookmark = new Bookmark();

					int chapterIndex = cursor.getInt(cursor
							.getColumnIndex("chapterIndex"));
					String markDate = cursor.getString(cursor
							.getColumnIndex("mark_date"));
					String markPercent = cursor.getString(cursor
							.getColumnIndex("markPercentInChapter"));
					bookmark.setChapterIndex(chapterIndex);
					bookmark.setDate(markDate);
					// A NULL markPercentInChapter makes Double.valueOf throw, so the method
					// returns null instead of a partial list.
					bookmark.setPercentInChapter(Double.valueOf(markPercent).doubleValue());
					bookmark.setProductCode(product_code);
					bookmark.setCustomerCode(customercode);
					results.add(bookmark);
				}
				cursor.close();
			}
			return results;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns had_download for this book and customer, or '' when there is no row or the read
	 * fails.
	 */
	public String getHadDownload(String product_code, String customerCode) {
		String had_download = "";
		try {
			SQLiteDatabase db;

			db = this.epubHelper.getReadableDatabase();

			db.beginTransaction();
			try {
				Cursor cursor;

				cursor = db
						.rawQuery(
								"select eo.had_download from epub_operation as eo where eo.epub_info_id=(select _id from epub_info as ei where ei.product_code=?) and eo.user_info_id=(select _id from user_info where customer_code=?)",
								new String[] { product_code, customerCode });

				while (cursor.moveToNext()) {
					had_download = cursor.getString(cursor
							.getColumnIndex("had_download"));
				}
				cursor.close();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return had_download;
	}

	/**
	 * Reads locally saved progress for one book and customer. It returns null unless exactly one
	 * book-user row exists, the same rule loadServerProgress applies to the server copy.
	 */
	public ReadingProgress getReadingProgress(String product_code,
			String customerCode) {
		ReadingProgress result = null;
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getWritableDatabase();

			db.beginTransaction();
			try {
				Cursor cursor = db
						.rawQuery(
								"select reading_percent,last_reading_chapter,reading_percent_inChapter from epub_operation where epub_info_id=(select _id from epub_info where product_code=?) and user_info_id=(select _id from user_info where customer_code=?)",
								new String[] { product_code, customerCode });
				if (cursor.getCount() == 1) {
					while (cursor.moveToNext()) {
						result = new ReadingProgress();
						result.setProductCode(product_code);
						result.setReadingPercent(cursor.getString(0));
						result.setLastReadingChapter(cursor.getString(1));
						result.setPercentInChapter(cursor.getString(2));
					}
				}
				cursor.close();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same match as getHighlightId, but returns the local _id as a string, or null when nothing
	 * matches.
	 */
	public String getHighlightRowId(String customerCode, String product_code,
			int chapter, String range, String notes) {
		String highlightRowId = null;
		try {
			SQLiteDatabase db;

			db = this.epubHelper.getReadableDatabase();

			db.beginTransaction();
			try {
				Cursor cursor = db
						.rawQuery(
								"select * from highlight_note where customercode=? and productcode=? and chapterIndex=? and range_xpath=? and notes=?",
								new String[] { customerCode, product_code,
										chapter + "", range, notes });
				if (cursor.moveToFirst()) {
					highlightRowId = cursor.getString(cursor
							.getColumnIndex("_id"));
				}
				cursor.close();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return highlightRowId;
	}

	/**
	 * Counts this product's chapters whose pagecount has been measured for the current layout,
	 * meaning not '-1'. Portrait forces the one-column key. The bind list follows the SQL, with
	 * orientation before columns.
	 */
	public int countPages(LibrarySettingBean librarySetting,
			String product_code, String isLandscape) {
		int countedChapters = 0;
		try {
			SQLiteDatabase db;

			db = this.pageCountHelper.getReadableDatabase();

			if (db.isOpen()) {
				db.beginTransaction();
				String columns = "one";
				if ("false".equals(isLandscape)) {
					columns = "one";
				} else {
					columns = librarySetting.getColumnsNumber();
				}

				Cursor cursor = db
						.rawQuery(
								"select count(*) from pagecount_chapter where productcode = ? and font_size = ? and margin_size = ? and orientation = ? and columns = ? and pagecount != ?",
								new String[] { product_code,
										librarySetting.getFontSizeValue() + "",
										librarySetting.getMarginSizeValue()
												+ "", isLandscape, columns,
										"-1" });
				// count(*) always returns exactly one row, so moveToFirst needs no check and 0
				// means no measured chapters.
				cursor.moveToFirst();
				countedChapters = cursor.getInt(0);
				cursor.close();
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return countedChapters;
	}

	/**
	 * Empties epub_operation_server for every product. A failure is printed and rolls the delete
	 * back.
	 */
	public void deleteAllServerProgress() {
		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("delete from epub_operation_server");
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns one chapter's bookmarks, newest first. Neither the local id nor the product is set,
	 * so these Bookmark objects cannot be passed to the id-based deletes without that data.
	 */
	public ArrayList<Bookmark> getBookmarksByChapter(String customerCode,
			String productCode, int chapterIndex) {
		ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
		SQLiteDatabase db;
		try {
			db = this.epubHelper.getReadableDatabase();
			try {
				Cursor cursor = db
						.rawQuery(
								"select Datetime(mark_date,'localtime'),markPercentInChapter,bookmarkId,sync  from bookmark where customercode=? and productcode=? and chapterIndex=? order by mark_date DESC",
								new String[] { customerCode, productCode,
										chapterIndex + "" });
				if (cursor.moveToFirst()) {
					do {
						Bookmark bookmark = new Bookmark();
						bookmark.setMarkDate(cursor.getString(0));
						bookmark.setPercentInChapter(cursor.getDouble(1));
						bookmark.setChapterIndex(chapterIndex);
						bookmark.setBookmarkId(cursor.getString(2));
						bookmark.setSync(cursor.getInt(3));
						bookmarks.add(bookmark);
					} while (cursor.moveToNext());
				}
				cursor.close();
			} finally {
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bookmarks;
	}

	/**
	 * Writes a server id and date onto a highlight. The row is matched by the static
	 * Book.customerCode and Book.productCode plus chapter, range string and notes. If the range or
	 * notes changed since the row was stored, nothing matches and no row is updated.
	 */
	public void updateHighlight(Annotation h) {
		updateHighlightId(h.getHighlightId(), h.getMarkDate(),
				Book.customerCode, Book.productCode, h.getChapterIndex(),
				h.getRangeInfo().toRangeString(), h.getNotes());
	}

	/**
	 * Deletes rows whose range and notes equal the arguments exactly. A row whose notes are NULL
	 * never equals anything in SQL, so it is not removed this way.
	 */
	public void deleteHighlight(String customerCode, String productCode,
			int chapterIndex, String range, String comments) {
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getWritableDatabase();

			db.beginTransaction();
			try {
				db.execSQL("delete from highlight_note where customercode=? and productcode=? and chapterIndex=? and range_xpath=? and notes=? ",
						new Object[] { customerCode, productCode, chapterIndex,
								range, comments });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves local progress, marks the book as opened, and deletes the server copy for the product,
	 * all in one transaction. After a successful save, loadServerProgress returns null for that
	 * product. A '%' sign is appended, so 42 is stored as '42%'; updateReadingProgress stores its
	 * value without the sign.
	 */
	public void saveReadingProgress(String customerCode, ReadingProgress rp) {
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update epub_operation set reading_percent=?, first_open=?, last_reading_chapter=?, reading_percent_inChapter=? where epub_info_id=(select _id from epub_info where product_code=?) and user_info_id=(select _id from user_info where customer_code=?)",
						new Object[] { rp.getReadingPercent() + "%", "false",
								rp.getLastReadingChapter(),
								rp.getPercentInChapter(), rp.getProductCode(),
								customerCode });
				db.execSQL("delete from epub_operation_server where product_code_server=?",
						new Object[] { rp.getProductCode() });

				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes by local _id within the customer and product, so it still works after the
	 * highlight's range or notes have changed.
	 */
	public void deleteHighlightById(String customerCode, String product_code,
			int rowId) {
		try {
			SQLiteDatabase db;

			db = this.epubHelper.getWritableDatabase();

			db.beginTransaction();
			try {
				db.execSQL("delete from highlight_note where customercode=? and productcode=? and  _id=? ",
						new Object[] { customerCode, product_code, rowId });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Merges the server's highlights or notes into highlight_note. highlightsOnly selects rows
	 * with empty notes; otherwise rows with notes. Rows of that kind with a server id are deleted,
	 * and those without one are set to sync 0. The start XPaths of the surviving local rows are
	 * collected, and each server item is inserted with sync 1 only when isXPathCovered finds no
	 * local row under the same parent element.
	 */
	public void syncHighlights(String customerCode,
			List<HighLightOrNoteRequestResult> highlightsList,
			boolean highlightsOnly) {
		try {
			SQLiteDatabase db;

			db = this.epubHelper.getWritableDatabase();

			db.beginTransaction();

			if (highlightsOnly) {
				db.execSQL("delete from highlight_note where customercode=? and highlightId !=? and notes=?",
						new String[] { customerCode, "", "" });
				db.execSQL("update highlight_note set sync=? where customercode=? and highlightId =? and notes=?",
						new String[] { "0", customerCode, "", "" });
			} else {
				db.execSQL("delete from highlight_note where customercode=? and highlightId !=? and notes !=?",
						new String[] { customerCode, "", "" });
				db.execSQL("update highlight_note set sync=? where customercode=? and highlightId =? and notes !=?",
						new String[] { "0", customerCode, "", "" });
			}

			// Collected after the deletes, so the comparison set holds only local rows not yet on
			// the server. Items inserted in the loop below are not added to it, so two server
			// items under one parent are both inserted.
			List<HighLightOrNoteRequestResult> localHighlights = new ArrayList();
			Cursor lcursor;
			if (highlightsOnly) {
				lcursor = db.rawQuery(
						"select range_xpath from highlight_note where customercode=? and notes=?",
						new String[] { customerCode, "" });
			} else {
				lcursor = db.rawQuery(
						"select range_xpath from highlight_note where customercode=? and notes!=?",
						new String[] { customerCode, "" });
			}
			if (lcursor != null) {
				while (lcursor.moveToNext()) {
					HighLightOrNoteRequestResult hn = new HighLightOrNoteRequestResult();
					String range = lcursor.getString(lcursor
							.getColumnIndex("range_xpath"));

					// Keeps only the first field, the start XPath. Range strings have the form
					// startXPath,startOffset,endXPath,endOffset.
					hn.setStartXPath(range.split(",")[0]);
					localHighlights.add(hn);
				}
				lcursor.close();
			}

			try {
				// A null highlightsList throws here inside the inner try. The transaction then
				// ends without commit, and the earlier deletes and sync resets roll back.
				for (HighLightOrNoteRequestResult highlight : highlightsList) {
					String productCode = highlight.getProductCode();
					String chapterIndex = highlight.getChapter();
					String percent = highlight.getChapterProgress();
					String date = highlight.getDate();
					String id = highlight.getId();
					String originalSpanCount = highlight.getOldNodeCount();
					String addedSpanCount = highlight.getNewNodeCount();
					String startXPath = highlight.getStartXPath();
					String startOffset = highlight.getStartOffset();
					String endXPath = highlight.getEndXPath();
					String endOffset = highlight.getEndOffset();
					String selected_text = highlight.getSelectedWord();
					String notes = highlight.getText();
					String color = highlight.getColour();
					// A missing colour becomes 0 so that parseInt succeeds. A non-numeric colour
					// still throws and rolls back every insert of this sync.
					if ((color == null) || ("".equals(color))) {
						color = "0";
					}
					// Rebuilds the four-field form that getHighlightsForSync splits. For example,
					// '/p[3]/text()[1]', '5', '/p[3]/text()[2]' and '12' become
					// '/p[3]/text()[1],5,/p[3]/text()[2],12'.
					String range = startXPath + "," + startOffset + ","
							+ endXPath + "," + endOffset;

					if (!isXPathCovered(startXPath, localHighlights)) {
						// A null note is stored as '', so later highlightsOnly queries, which
						// select notes = '', treat the row as a plain highlight.
						db.execSQL("insert into highlight_note(customercode,productcode,chapterIndex,range_xpath,notes,selected_text,percentInChapter,originalSpanCount,childNodesXPathInRange,addedSpanCount,highLightId,mark_date,sync,highlightColor) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
								new Object[] { customerCode, productCode,
										chapterIndex, range,
										notes == null ? "" : notes,
										selected_text, percent,
										originalSpanCount, "", addedSpanCount,
										id, date, "1", Integer.parseInt(color) });
					}

				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes one bookmark by local _id within the customer and product.
	 */
	public void deleteBookmarkById(String customerCode, String productCode,
			int rowId) {
		try {
			SQLiteDatabase db;

			db = this.epubHelper.getWritableDatabase();

			db.beginTransaction();
			try {
				db.execSQL("delete from bookmark where customercode=? and productcode=? and  _id=? ",
						new Object[] { customerCode, productCode, rowId });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks bookmarks as synced with the given server id and date. The match covers customer,
	 * product and chapter only, so every bookmark of that book in that chapter receives the same
	 * id and date.
	 */
	public void updateBookmark(String bookmarkId, String markDate,
			String productCode, String customerCode, String chapterIndex) {
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update bookmark set bookmarkId=?,mark_date=?,sync=? where customercode=? and productcode=? and chapterIndex=?",
						new Object[] { bookmarkId, markDate, "1",
								customerCode, productCode, chapterIndex });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the server id of the bookmark at an exact chapter and percent, or '' when none
	 * matches. The last match wins. The percent is bound as Java's string form of the double, so
	 * 0.25 is sent as '0.25'.
	 */
	public String getBookmarkIdByPercent(String userCode, String productCode,
			int chapterIndex, double percent) {
		String bookmarkId = "";
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getWritableDatabase();
			Cursor cursor = null;
			try {
				cursor = db
						.rawQuery(
								"select * from bookmark where customercode=? and productcode=? and chapterIndex=? and markPercentInChapter=?",
								new String[] { userCode, productCode,
										chapterIndex + "", percent + "" });
				if (cursor != null) {
					while (cursor.moveToNext()) {
						bookmarkId = cursor.getString(cursor
								.getColumnIndex("bookmarkId"));
					}
				}
			} finally {
				cursor.close();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bookmarkId;
	}

	/**
	 * Drops the last step of xPath and reports whether any local start XPath begins with the
	 * remaining parent path. For example, '/body/div[2]/p[4]/text()[3]' gives '/body/div[2]/p[4]',
	 * which matches a local start of '/body/div[2]/p[4]/text()[1]' or
	 * '/body/div[2]/p[4]/span[1]/text()[1]'. An xPath with no '/' makes substring throw.
	 */
	public final boolean isXPathCovered(String xPath,
			List<HighLightOrNoteRequestResult> localHighlights) {
		String xPathPre = xPath.substring(0, xPath.lastIndexOf("/"));
		boolean result = false;
		for (HighLightOrNoteRequestResult h : localHighlights) {
			if (h.getStartXPath().startsWith(xPathPre)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Stores progress exactly as given, together with lastReadingDate. Unlike saveReadingProgress,
	 * it leaves first_open and the server copy alone.
	 */
	public void updateReadingProgress(String readingPercent,
			int lastReadingChapter, String readingPercentInChapter,
			String product_code, String customerCode, String lastReadingDate) {
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update epub_operation set reading_percent=?,last_reading_chapter=?,reading_percent_inChapter=?,lastReadingDate=?  where epub_info_id=(select _id from epub_info where product_code=?) and user_info_id=(select _id from user_info where customer_code=?)",
						new Object[] { readingPercent, lastReadingChapter,
								readingPercentInChapter,
								lastReadingDate, product_code, customerCode });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored last chapter and, as a side effect, pushes the stored in-chapter percent
	 * into the web view. It returns null unless exactly one book-user row exists. If the percent
	 * is NULL or not numeric, parseDouble throws after the chapter has been read. The error is
	 * printed and the chapter is still returned.
	 */
	public String loadLastReadingChapter(EpubWebView epubWebView,
			String product_code, String customerCode) {
		String lastReadingChapter = null;

		try {
			SQLiteDatabase db;
			db = this.epubHelper.getWritableDatabase();

			db.beginTransaction();
			try {
				Cursor cursor = db
						.rawQuery(
								"select last_reading_chapter, reading_percent_inChapter from epub_operation where epub_info_id=(select _id from epub_info where product_code=?) and user_info_id=(select _id from user_info where customer_code=?)",
								new String[] { product_code, customerCode });
				if (cursor.getCount() == 1) {
					while (cursor.moveToNext()) {
						lastReadingChapter = cursor.getString(0);
						epubWebView.setReadingPercent(Double.parseDouble(cursor
								.getString(1)));
					}
				}
				cursor.close();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lastReadingChapter;
	}

	/**
	 * Stored as given. queryBooks with orderBy 0 sorts on this column in descending order, so the
	 * most recently opened book comes first.
	 */
	public void updateRecentOpenTime(Long time, String product_code,
			String customerCode) {
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update epub_operation set book_recent_open_time=? where epub_info_id=(select _id from epub_info where product_code=?) and user_info_id=(select _id from user_info where customer_code=?)",
						new Object[] { time, product_code, customerCode });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates three flags in one statement. Callers must pass all three values, since a null is
	 * written as NULL rather than leaving the old value.
	 */
	public void updateBookFlags(String is_archive, String is_favourite,
			String hadDownload, String product_code, String customerCode) {
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update epub_operation set  is_archive=?,is_favourite=?,had_download=? where epub_info_id=(select _id from epub_info where product_code=?) and user_info_id=(select _id from user_info where customer_code=?)",
						new Object[] { is_archive, is_favourite, hadDownload,
								product_code, customerCode });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * queryBooks filter 16 selects rows whose is_favourite is exactly 'true'.
	 */
	public void setFavourite(String is_favourite, String product_code,
			String customerCode) {
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update epub_operation set  is_favourite=? where epub_info_id=(select _id from epub_info where product_code=?) and user_info_id=(select _id from user_info where customer_code=?)",
						new Object[] { is_favourite, product_code, customerCode });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists the customer's books joined with their per-user rows. where selects the filter: 11 and
	 * 12 give non-archived books, 15 archived, 16 favourites. The order clause is appended for 12,
	 * 15 and 16 but not for 11. Any other where value leaves cursor null; the loop then throws and
	 * an empty list is returned.
	 */
	public List<BookEntity> queryBooks(String searchKey, String customerCode,
			int where, int orderBy) {
		List<BookEntity> bookList = new ArrayList();
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getReadableDatabase();
			db.beginTransaction();
			try {
				String order = "";
				// orderBy 0 sorts by recent open, 1 by title, 2 by authors. Any other value leaves
				// order empty, which makes 'order by ' invalid SQL for filters 12, 15 and 16, so
				// an empty list is returned.
				switch (orderBy) {
				case 0:
					order = "eo.book_recent_open_time desc";
					break;
				case 1:
					order = "ei.title asc";
					break;
				case 2:
					order = "ei.authors asc";
				}

				Cursor cursor = null;
				switch (where) {
				case 11:
					// A null or empty searchKey takes the unfiltered query. Otherwise titles are
					// matched with LIKE %key% using '/' as the escape character, so a literal % or
					// _ in the key needs a '/' before it.
					if (("".equals(searchKey)) || (searchKey == null)) {
						cursor = db
								.rawQuery(
										"select * from epub_info as ei,epub_operation as eo where ei._id=eo.epub_info_id and eo.is_archive='false' and eo.user_info_id=(select _id from user_info where customer_code=?)",
										new String[] { customerCode });
					} else {
						cursor = db
								.rawQuery(
										"select * from epub_info as ei,epub_operation as eo where ei._id=eo.epub_info_id and eo.is_archive='false' and eo.user_info_id=(select _id from user_info where customer_code=?) and title like ? escape '/'",
										new String[] { customerCode,
												"%" + searchKey + "%" });
					}
					break;
				case 12:
					if (("".equals(searchKey)) || (searchKey == null)) {
						cursor = db
								.rawQuery(
										"select * from epub_info as ei,epub_operation as eo where ei._id= eo.epub_info_id and eo.is_archive='false' and eo.user_info_id=(select _id from user_info where customer_code=?) order by "
												+ order,
										new String[] { customerCode });
					} else {
						cursor = db
								.rawQuery(
										"select * from epub_info as ei,epub_operation as eo where ei._id= eo.epub_info_id and eo.is_archive='false' and eo.user_info_id=(select _id from user_info where customer_code=?) and title like ? escape '/' order by "
												+ order,
										new String[] { customerCode,
												"%" + searchKey + "%" });
					}
					break;
				case 15:
					if (("".equals(searchKey)) || (searchKey == null)) {
						cursor = db
								.rawQuery(
										"select * from epub_info as ei,epub_operation as eo where ei._id=eo.epub_info_id and eo.is_archive='true' and eo.user_info_id=(select _id from user_info where customer_code=?) order by "
												+ order,
										new String[] { customerCode });
					} else {
						cursor = db
								.rawQuery(
										"select * from epub_info as ei,epub_operation as eo where ei._id=eo.epub_info_id and eo.is_archive='true' and eo.user_info_id=(select _id from user_info where customer_code=?) and title like ? escape '/' order by "
												+ order,
										new String[] { customerCode,
												"%" + searchKey + "%" });
					}
					break;
				case 16:
					if (("".equals(searchKey)) || (searchKey == null)) {
						cursor = db
								.rawQuery(
										"select * from epub_info as ei,epub_operation as eo where ei._id=eo.epub_info_id and eo.is_favourite='true' and eo.user_info_id=(select _id from user_info where customer_code=?) order by "
												+ order,
										new String[] { customerCode });
					} else {
						cursor = db
								.rawQuery(
										"select * from epub_info as ei,epub_operation as eo where ei._id=eo.epub_info_id and eo.is_favourite='true' and eo.user_info_id=(select _id from user_info where customer_code=?) and title like ? escape '/' order by "
												+ order,
										new String[] { customerCode,
												"%" + searchKey + "%" });
					}
					break;
				}

				while (cursor.moveToNext()) {
					BookEntity book = new BookEntity();
					BookEntityImages image = new BookEntityImages();

					// Columns are read by name from select * over both tables. is_archive is
					// passed to setDelete, and authors is passed to setAuthorsStr as the
					// comma-joined string written by insertBooks.
					String sync = cursor.getString(cursor
							.getColumnIndex("sync"));
					String createdDate = cursor.getString(cursor
							.getColumnIndex("created_date"));
					String purchasedDate = cursor.getString(cursor
							.getColumnIndex("purchased_date"));
					String productCode = cursor.getString(cursor
							.getColumnIndex("product_code"));
					String coverId = cursor.getString(cursor
							.getColumnIndex("cover_id"));
					String title = cursor.getString(cursor
							.getColumnIndex("title"));

					String smallImage = cursor.getString(cursor
							.getColumnIndex("small_image"));
					String mediumImage = cursor.getString(cursor
							.getColumnIndex("medium_image"));
					String largeImage = cursor.getString(cursor
							.getColumnIndex("large_image"));

					String authors = cursor.getString(cursor
							.getColumnIndex("authors"));
					String sampleFlag = cursor.getString(cursor
							.getColumnIndex("sample_flag"));
					String sdCardPath = cursor.getString(cursor
							.getColumnIndex("sdcard_path"));
					String firstOpen = cursor.getString(cursor
							.getColumnIndex("first_open"));
					String isArchive = cursor.getString(cursor
							.getColumnIndex("is_archive"));
					String readingPercent = cursor.getString(cursor
							.getColumnIndex("reading_percent"));
					String hadDown = cursor.getString(cursor
							.getColumnIndex("had_download"));
					String bookRecentOpenTime = cursor.getString(cursor
							.getColumnIndex("book_recent_open_time"));
					String is_favourite = cursor.getString(cursor
							.getColumnIndex("is_favourite"));
					String is_tick = cursor.getString(cursor
							.getColumnIndex("is_tick"));
					book.setSync(sync);
					book.setCreatedDate(createdDate);
					book.setPurchasedDate(purchasedDate);
					book.setProductCode(productCode);
					book.setCoverId(coverId);
					book.setTitle(title);
					image.setSmall(smallImage);
					image.setMedium(mediumImage);
					image.setLarge(largeImage);
					book.setImage(image);
					book.setAuthorsStr(authors);
					book.setSampleFlag(sampleFlag);
					book.setSdCardPath(sdCardPath);
					book.setFirstOpen(firstOpen);
					book.setDelete(isArchive);
					book.setReadingPercent(readingPercent);
					book.setHadDownload(hadDown);
					book.setBookRecentOpenTime(bookRecentOpenTime);
					book.setIsFavourite(is_favourite);
					book.setIsTick(is_tick);
					bookList.add(book);
				}
				cursor.close();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// For author order, the SQL sort is redone in Java by comparing ColourCodes.sortKey of
		// each author string. The final order follows that key, not SQLite's text collation.
		if (orderBy == 2) {
			Collections.sort(bookList, new Comparator<BookEntity>() {
				@Override
				public int compare(BookEntity arg0, BookEntity arg1) {
					return ColourCodes.sortKey(arg0.getAuthorsStr())
							.compareTo(
									ColourCodes.sortKey(arg1.getAuthorsStr()));
				}
			});
		}
		return bookList;
	}

	/**
	 * Creates a user_info row for the customer code if none exists, so a repeat login keeps the
	 * first stored user name. The inner block catches only SQLException; other runtime errors pass
	 * through finally to the outer handler.
	 */
	public void insertUser(AuthResult authResult) {
		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				Cursor cursor = db
						.rawQuery(
								"select * from user_info where customer_code=?",
								new String[] { authResult.getCustomerCode() });
				int count = 0;
				count = cursor.getCount();
				cursor.close();
				if (count == 0) {
					db.execSQL("insert into user_info(user_name,customer_code) values(?,?)",
							new Object[] { authResult.getUserName(),
									authResult.getCustomerCode() });
				}

				db.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bound as an Integer. loadLibrarySettings reads the column as a string and parses it back.
	 */
	public void setBrightness(int brightness, String customerCode) {
		try {
			SQLiteDatabase db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update user_operation_setting set brightness=? where user_info_id=(select _id from user_info where customer_code=?)",
						new Object[] { Integer.valueOf(brightness), customerCode });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates placeholder page counts for a book under the layout in the app's preferences, using
	 * the display for orientation. For each manifest item it inserts a pagecount_chapter row
	 * holding -1, but only the first time this combination of font, margin, orientation and
	 * columns is seen. It records the combination in pagecount_element_combination so later calls
	 * skip it.
	 */
	public void initPageCounts(Activity activity, ArrayList<ManifestItem> items,
			String productCode) {
		if ((items == null) || (items.size() == 0)) {
			return;
		}
		String fontSize = "";
		int fontSizeValue = 35;
		String marginSize = "";
		String marginSizeValue = null;
		String orientation = "";
		String column = "";
		SharedPreferences prefs = activity.getSharedPreferences(
				"com.selrefen.ereader_preferences", 0);
		// Layout comes from the default preferences file, not from user_operation_setting. The
		// defaults are middle font, middle margin and one column.
		fontSize = prefs.getString("font_size", "middle");
		marginSize = prefs.getString("margin_size", "middle");
		column = prefs.getString("column", "one");
		// Font names map to values from 20 (small) to 95 (xxxlarge) in steps of 15. An unknown
		// name keeps 35, the same as middle.
		if (fontSize.equals("small")) {
			fontSizeValue = 20;
		} else if (fontSize.equals("middle")) {
			fontSizeValue = 35;
		} else if (fontSize.equals("large")) {
			fontSizeValue = 50;
		} else if (fontSize.equals("xlarge")) {
			fontSizeValue = 65;
		} else if (fontSize.equals("xxlarge")) {
			fontSizeValue = 80;
		} else if (fontSize.equals("xxxlarge")) {
			fontSizeValue = 95;
		}

		// Margin names map to 12, 20 or 42. An unknown name leaves null, which makes the later
		// rawQuery reject its arguments, so nothing is inserted.
		if (marginSize.equals("small")) {
			marginSizeValue = "12";
		} else if (marginSize.equals("middle")) {
			marginSizeValue = "20";
		} else if (marginSize.equals("large")) {
			marginSizeValue = "42";
		}

		// Landscape is 'true' only when the width exceeds the height; a square display counts as
		// 'false'. These are the same strings the page-count readers compare against isLandscape.
		Display display = activity.getWindowManager().getDefaultDisplay();
		if (display.getWidth() > display.getHeight()) {
			orientation = "true";
		} else {
			orientation = "false";
		}

		try {
			if (column.equals("one")) {
				column = "one";
			} else if (column.equals("two")) {
				column = "two";
			} else {
				// Any column setting other than one or two becomes null. The rawQuery below then
				// throws when binding it, the error is printed, and no rows are added.
				column = null;
			}

			SQLiteDatabase db = this.pageCountHelper.getWritableDatabase();

			if (!db.isOpen()) {
				return;
			}
			db.beginTransaction();

			int count = items.size();
			Cursor cursor = db
					.rawQuery(
							"select count(*) from pagecount_chapter where productcode = ? ",
							new String[] { productCode });
			cursor.moveToFirst();
			int rowCount = cursor.getInt(0);
			cursor.close();
			// When the product already has exactly items.size() * 24 rows, for example 240 for 10
			// items, the method commits and returns without inserting anything.
			if (rowCount == count * 24) {
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				return;
			}

			cursor = db
					.rawQuery(
							"select _id from pagecount_element_combination where productcode = ? and e_font_size = ? and e_margin_size = ? and e_orientation = ? and e_columns = ?",
							new String[] { productCode, fontSizeValue + "",
									marginSizeValue, orientation, column });
			// The combination table is the guard. Rows for a layout are inserted only while its
			// combination is missing, so a second call with the same preferences inserts nothing.
			if (cursor.getCount() == 0) {
				for (int total = 0; total < count; total++) {
					ManifestItem item = items.get(total);
					// chapter_fileName and chapter_Uri both take getHrefForDB, and spineIndex is
					// the item's position. loadPageCounts and savePageCount match chapter_fileName
					// against getHref, so those two href forms must agree for their lookups to
					// hit.
					db.execSQL("insert into pagecount_chapter(productcode, chapter_fileName, chapter_Uri, spineIndex, pagecount, font_size, margin_size,orientation,columns) values(?,?,?,?,?,?,?,?,?)",
							new Object[] { productCode, item.getHrefForDB(),
									item.getHrefForDB(), total + "", "-1",
									fontSizeValue + "", marginSizeValue,
									orientation, column });
				}
				db.execSQL("insert into pagecount_element_combination(productcode, e_font_size, e_margin_size, e_orientation, e_columns) values(?,?,?,?,?)",
						new Object[] { productCode, fontSizeValue + "",
								marginSizeValue, orientation, column });
			}
			cursor.close();

			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies cached counts into the manifest items for the given layout, with portrait forcing the
	 * one-column key. An item gets a value only when exactly one row matches, and that value may
	 * be -1 for an unmeasured chapter. Items with no row or with duplicates keep their current
	 * count.
	 */
	public void loadPageCounts(ArrayList<ManifestItem> items,
			LibrarySettingBean librarySetting, String productCode,
			String landscape) {
		if (items == null) {
			return;
		}
		try {
			if (items.size() <= 0) {
				return;
			}
			SQLiteDatabase db = this.pageCountHelper.getReadableDatabase();

			if (!db.isOpen()) {
				return;
			}

			db.beginTransaction();
			String columns = "one";
			if ("false".equals(landscape)) {
				columns = "one";
			} else {
				columns = librarySetting.getColumnsNumber();
			}
			int length = items.size();
			for (int totalChapterIndex = 0; totalChapterIndex < length; totalChapterIndex++) {
				Cursor cursor = db
						.rawQuery(
								"select pagecount from pagecount_chapter where productcode = ? and font_size = ? and margin_size = ? and columns = ? and orientation = ? and chapter_fileName = ?",
								new String[] {
										productCode,
										librarySetting.getFontSizeValue() + "",
										librarySetting.getMarginSizeValue()
												+ "", columns, landscape,
										items
												.get(totalChapterIndex)
												.getHref() });

				if (cursor.getCount() == 1) {
					while (cursor.moveToNext()) {
						String pagecount = cursor.getString(0);

						int pageNumberCount = Integer.parseInt(pagecount);
						items.get(totalChapterIndex)
								.setmPageNumberCount(pageNumberCount);
					}
				}
				cursor.close();
			}

			db.setTransactionSuccessful();
			db.endTransaction();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores a measured page count for one chapter under the given layout. A count of -1 is
	 * replaced by the item's own count when positive, and by 1 otherwise, so this method never
	 * writes -1. initPageCounts runs first so placeholder rows exist. db.update then changes the
	 * matching row and inserts nothing when none matches.
	 */
	public void savePageCount(Activity activity,
			LibrarySettingBean librarySetting, String productCode,
			String orientation, ManifestItem item, int pageCount) {
		if (pageCount == -1) {
			if (item.getmPageNumberCount() > 0) {
				pageCount = item.getmPageNumberCount();
			} else {
				pageCount = 1;
			}
		}
		// Without an item the href stays '', which matches no chapter_fileName written by
		// initPageCounts unless getHrefForDB returned ''.
		String chapterHref = "";
		if (item != null) {
			chapterHref = item.getHref();
		}

		ContentValues values = new ContentValues();
		values.put("pagecount", Integer.valueOf(pageCount));
		String columns = "one";
		if ("false".equals(orientation)) {
			columns = "one";
		} else {
			columns = librarySetting.getColumnsNumber();
		}

		// initPageCounts takes its layout from preferences and the display, not from
		// librarySetting and orientation. The rows it ensures may therefore belong to another
		// combination than the one updated below.
		initPageCounts(activity, this.session.getSpines(), productCode);
		try {
			SQLiteDatabase db = this.pageCountHelper.getWritableDatabase();
			if (db.isOpen()) {
				db.beginTransaction();
				db.update(
						"pagecount_chapter",
						values,
						"productcode = ? and font_size = ? and margin_size = ? and columns = ? and orientation = ? and chapter_fileName = ?",
						new String[] {
								productCode,
								librarySetting.getFontSizeValue() + "",
								librarySetting.getMarginSizeValue() + "",
								columns, orientation, chapterHref });
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes a null web view, so only the stored ranges are shifted and no script runs.
	 */
	public void adjustHighlights(String customerCode, String product_code,
			int chapter, String currentRangeXPath, boolean slideRight,
			int originalJobSpanCount) {
		adjustHighlightRanges(null, customerCode, product_code, chapter,
				currentRangeXPath, slideRight, originalJobSpanCount);
	}

	/**
	 * Inserts a new highlight or note without a server id. isSync is bound as a Boolean, which
	 * Android stores as 1 or 0. The other writers store sync as the strings '1' and '0'.
	 */
	public void insertHighlight(String customerCode, String product_code,
			int chapter, String range, String notes,
			String selected_text, double percent, int originalSpanCount,
			String childNodesXpath, int addedSpanCount, boolean isSync,
			int chosenColor) {
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getWritableDatabase();

			db.beginTransaction();
			try {
				db.execSQL("insert into highlight_note(customercode,productcode,chapterIndex,range_xpath,notes,selected_text,percentInChapter,originalSpanCount,childNodesXPathInRange,addedSpanCount,sync,highlightColor) values(?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[] { customerCode, product_code, chapter,
								range, notes, selected_text,
								Double.valueOf(percent),
								Integer.valueOf(originalSpanCount),
								childNodesXpath, Integer.valueOf(addedSpanCount),
								Boolean.valueOf(isSync),
								Integer.valueOf(chosenColor) });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the note text and sets mark_date to SQLite's local time. The match uses chapter and
	 * range, not the old notes, so every row on that exact range is updated.
	 */
	public void updateHighlightNote(String customerCode, String product_code,
			int chapter, String range, String noteStr, boolean isSync) {
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update highlight_note set notes=?,mark_date= datetime('now','localtime'),sync=? where customercode=? and productcode=? and chapterIndex=? and range_xpath=? ",
						new Object[] { noteStr, Boolean.valueOf(isSync),
								customerCode, product_code,
								Integer.valueOf(chapter), range });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the server id and sets sync to false, and also replaces the note and date.
	 * getHighlightsForSync then selects the row among those without a server id, the same as a
	 * newly created note.
	 */
	public void resetHighlightId(String customerCode, String product_code,
			int chapter, String range, String notes) {
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update highlight_note set notes=?,mark_date= datetime('now','localtime'),highlightId=?,sync=? where customercode=? and productcode=? and chapterIndex=? and range_xpath=? ",
						new Object[] { notes, "", Boolean.valueOf(false),
								customerCode, product_code,
								Integer.valueOf(chapter), range });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches on exact range and notes, and marks the row synced with the string '1'.
	 * updateHighlight calls this with the annotation's current values.
	 */
	public void updateHighlightId(String highlightId, String date, String customerCode,
			String productCode, int chapter, String range, String noteStr) {
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update highlight_note set highlightId=?,mark_date=?,sync=? where customercode=? and productcode=? and chapterIndex=? and range_xpath=? and notes=?",
						new Object[] { highlightId, date, "1", customerCode, productCode,
								Integer.valueOf(chapter), range, noteStr });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes by _id only, without customer or product, so any row id in the table can be removed
	 * through this method.
	 */
	public void deleteHighlightRecord(String rowid) {
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("delete from highlight_note where _id=? ",
						new Object[] { rowid });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shifts stored highlight ranges in a chapter after an edit changes the number of text nodes
	 * inside an element. The chapter's highlights are grouped by the parent path of their start
	 * XPath. The group whose parent equals the parent of the edit's end XPath has its starts and
	 * ends moved. In other groups, only highlights that end inside that element have their ends
	 * moved. Every moved annotation is saved with sync 0, and the web view, when given, is sent
	 * the old and new range strings.
	 */
	public void adjustHighlightRanges(EpubWebView epubWebView,
			String customerCode, String product_code, int chapter,
			String currentRangeXPath, boolean slideRight,
			int originalJobSpanCount) {
		// Keys are start XPaths minus their last step, so '/body/p[2]/text()[3]' is grouped under
		// '/body/p[2]'.
		HashMap<String, ArrayList<Annotation>> highlightsByParent = new HashMap<String, ArrayList<Annotation>>();

		ArrayList<Annotation> annotations = getHighlightsByChapter(customerCode,
				product_code, chapter);
		if (annotations != null) {
			for (Annotation a : annotations) {
				String startPathWithoutTextNodeNumber = a.getRangeInfo()
						.getStartXPath()
						.substring(0, a.getRangeInfo().getStartXPath().lastIndexOf("/"));
				if (highlightsByParent.keySet().contains(startPathWithoutTextNodeNumber)) {
					highlightsByParent.get(startPathWithoutTextNodeNumber).add(a);
				} else {
					ArrayList<Annotation> ahs = new ArrayList<Annotation>();
					ahs.add(a);
					highlightsByParent.put(startPathWithoutTextNodeNumber, ahs);
				}
			}

		}

		// currentRangeXPath is the edited range in four-field form, and its third field, the end
		// XPath, drives every decision below. With a null range nothing is changed.
		for (String parentPath : highlightsByParent.keySet()) {
			if (currentRangeXPath != null) {
				String[] currentRangeArray = currentRangeXPath.split(",");
				// index marks the last '/' of the edit's end XPath. The prefix before it is the
				// parent element, and the part from it on is the text step.
				int index = currentRangeArray[2].lastIndexOf("/");
				if (parentPath.equals(currentRangeArray[2].subSequence(0, index))) {
					ArrayList<Annotation> ahs = highlightsByParent.get(parentPath);
					if (ahs != null) {
						for (Annotation ah : ahs) {
							String hsd = ah.getRangeInfo().getStartXPath();
							String fn = hsd.substring(hsd.lastIndexOf("/"));
							// fns is the start text number of this highlight, for example 3 from
							// '/text()[3]'. cfn is the text number of the edit's end.
							int fns = Integer.parseInt(fn.substring(
									fn.indexOf("[") + 1, fn.indexOf("]")));
							String cr = currentRangeArray[2];
							String cf = cr.substring(cr.lastIndexOf("/"));
							int cfn = Integer.parseInt(cf.substring(
									fn.indexOf("[") + 1, cf.indexOf("]")));
							// shift is 1 - originalJobSpanCount: an edit that started as one span
							// gives 0, and one that started as three spans gives -2.
							int shift = 1 - originalJobSpanCount;

							// Highlights starting before the edited end node stay as they are.
							// With cfn 4 and shift 0, starts at text()[1] to text()[3] are skipped
							// and text()[4] onward are moved.
							if (fns <= cfn - shift - 1) {
								continue;
							}
							// Equal start and end XPaths mean the highlight lies within one text
							// node, so only then can its end offset change below.
							boolean replaceStartTextNumberWithEndTextNumber = ah
									.getRangeInfo().getStartXPath()
									.equals(ah.getRangeInfo().getEndXPath());

							String nss = ah.getRangeInfo().getStartXPath();
							String nsf = nss.substring(nss.lastIndexOf("/"));
							int nsti = Integer.parseInt(nsf.substring(
									nsf.indexOf("[") + 1, nsf.indexOf("]")));

							String nes = ah.getRangeInfo().getEndXPath();
							String nef = nes.substring(nes.lastIndexOf("/"));
							int neti = Integer.parseInt(nef.substring(
									nef.indexOf("[") + 1, nef.indexOf("]")));

							String cds = currentRangeArray[0];
							String ces = currentRangeArray[2];
							String cef = ces.substring(ces.lastIndexOf("/"));
							int ceti = Integer.parseInt(cef.substring(
									cef.indexOf("[") + 1, cef.indexOf("]")));

							// MyApp_getOriginalSelectedSpans receives the old range string before
							// any change. MyApp_resetNewRangeStringForSpan receives the new one
							// after, so the page sees both.
							if (epubWebView != null) {
								epubWebView
										.loadUrl("javascript: MyApp_getOriginalSelectedSpans('"
												+ ah.getRangeInfo().toRangeString() + "')");
							}

							int endOffset;
							// When sliding right, a one-node highlight that starts in the edited
							// end node loses the edit's end offset (field four): end 30 with edit
							// offset 12 becomes 18. When sliding left, the offset is added back if
							// the end node lies 1 - shift after the edit's end. In every other
							// case the offset is kept.
							if (replaceStartTextNumberWithEndTextNumber) {
								if (slideRight) {
									if (nss.equals(ces)) {
										endOffset = ah.getRangeInfo().getEndOffset()
												- Integer.parseInt(currentRangeArray[3]);
									} else {
										endOffset = ah.getRangeInfo().getEndOffset();
									}
								} else if (neti - ceti == 1 - shift) {
									endOffset = ah.getRangeInfo().getEndOffset()
											+ Integer.parseInt(currentRangeArray[3]);
								} else {
									endOffset = ah.getRangeInfo().getEndOffset();
								}
							} else {
								endOffset = ah.getRangeInfo().getEndOffset();
							}
							ah.getRangeInfo().setEndOffset(endOffset);
							ah.setSync(0);

							int si = nss.lastIndexOf("/");
							int ei = nes.lastIndexOf("/");
							String sti = nss.substring(si);
							String eti = nes.substring(ei);

							// si and ei are positions of the last '/' in the start and end XPaths,
							// not the paths themselves. When they are equal, or when the end's
							// position equals that of the edit's start XPath, the end text number
							// moves by originalJobSpanCount. Sliding right, neti 5 becomes
							// text()[6] with one original span and text()[8] with three.
							if (si == ei) {
								if (slideRight) {
									neti = neti + 1;
									ah.getRangeInfo().setEndXPath(
											nes.replace(eti, "/text()["
													+ (neti - shift) + "]"));
								} else {
									neti = neti - 1;
									ah.getRangeInfo().setEndXPath(
											nes.replace(eti, "/text()["
													+ (neti + shift) + "]"));
								}
							} else if (nes.lastIndexOf("/") == cds
									.lastIndexOf("/")) {
								if (slideRight) {
									neti = neti + 1;
									ah.getRangeInfo().setEndXPath(
											nes.replace(eti, "/text()["
													+ (neti - shift) + "]"));
								} else {
									neti = neti - 1;
									ah.getRangeInfo().setEndXPath(
											nes.replace(eti, "/text()["
													+ (neti + shift) + "]"));
								}
							} else {
								ah.getRangeInfo().setEndXPath(nes);
							}

							// Start offset mirrors the end offset: subtract the edit's end offset
							// when sliding right from the edited node, or add it when sliding left
							// from the node that lies 1 - shift after the edit's end.
							int startOffset;
							if (slideRight) {
								if (nss.equals(ces)) {
									startOffset = ah.getRangeInfo().getStartOffset()
											- Integer.parseInt(currentRangeArray[3]);
								} else {
									startOffset = ah.getRangeInfo().getStartOffset();
								}
							} else if (nsti - ceti == 1 - shift) {
								startOffset = ah.getRangeInfo().getStartOffset()
										+ Integer.parseInt(currentRangeArray[3]);
							} else {
								startOffset = ah.getRangeInfo().getStartOffset();
							}
							ah.getRangeInfo().setStartOffset(startOffset);

							// The start text number always moves by originalJobSpanCount in the
							// slide direction. With one original span, nsti 4 becomes 5 when
							// sliding right and 3 when sliding left.
							if (slideRight) {
								ah.getRangeInfo().setStartXPath(
										nss.replace(sti, "/text()["
												+ (nsti + 1 - shift) + "]"));
							} else {
								ah.getRangeInfo().setStartXPath(
										nss.replace(sti, "/text()["
												+ (nsti - 1 + shift) + "]"));
							}
							ah.setSync(0);

							if (epubWebView != null) {
								epubWebView
										.loadUrl("javascript: MyApp_resetNewRangeStringForSpan('"
												+ ah.getRangeInfo().toRangeString() + "')");
							}
							// Written back by row id with sync 0, so the moved highlight is
							// uploaded again.
							saveHighlightRange(ah);
						}
					}
				} else {
					// This group starts under another parent, but its highlights may end inside
					// the edited element. Only those have their end XPath and end offset moved.
					ArrayList<Annotation> ahs = highlightsByParent.get(parentPath);
					for (Annotation ah : ahs) {
						int ei = ah.getRangeInfo().getEndXPath().lastIndexOf("/");
						if (!ah.getRangeInfo().getEndXPath().substring(0, ei)
								.equals(currentRangeArray[2].substring(0,
										index))) {
							continue;
						}
						String cf = currentRangeArray[2].substring(index);

						String eti = ah.getRangeInfo().getEndXPath().substring(ei);
						int cfn = Integer.parseInt(cf.substring(
								cf.indexOf("[") + 1, cf.indexOf("]")));
						int efn = Integer.parseInt(eti.substring(
								eti.indexOf("[") + 1, eti.indexOf("]")));
						int shift = 1 - originalJobSpanCount;

						// Ends up to cfn - shift + spanCount - 1 are kept. With cfn 4, shift 0 and
						// a span count of 2, ends at text()[5] or earlier stay, and text()[6]
						// onward move.
						if (efn <= cfn - shift + ah.getSpanCount() - 1) {
							continue;
						}

						if (epubWebView != null) {
							epubWebView
									.loadUrl("javascript: MyApp_getOriginalSelectedSpans('"
											+ ah.getRangeInfo().toRangeString() + "')");
						}
						String ht;
						// An end in the very node where the edit ends loses the edit's offset when
						// sliding right and gains it when sliding left. The end text number then
						// moves by originalJobSpanCount in that direction.
						if (slideRight) {
							int asi = ah.getRangeInfo().getEndOffset();
							if (efn == cfn) {
								asi = ah.getRangeInfo().getEndOffset()
										- Integer
												.parseInt(currentRangeArray[3]);
							}
							ah.getRangeInfo().setEndOffset(asi);

							efn = efn + 1;
							ht = "/text()[" + (efn - shift) + "]";
						} else {
							int asi = ah.getRangeInfo().getEndOffset();
							if (efn == cfn) {
								asi = Integer.parseInt(currentRangeArray[3])
										+ ah.getRangeInfo().getEndOffset();
							}
							ah.getRangeInfo().setEndOffset(asi);
							efn = efn - 1;
							ht = "/text()[" + (efn + shift) + "]";
						}

						ah.getRangeInfo().setEndXPath(
								ah.getRangeInfo().getEndXPath().replace(eti, ht));
						ah.setSync(0);

						if (epubWebView != null) {
							epubWebView
									.loadUrl("javascript: MyApp_resetNewRangeStringForSpan('"
											+ ah.getRangeInfo().toRangeString() + "')");
						}
						saveHighlightRange(ah);
					}
				}
			}
		}
	}

	/**
	 * Persists the annotation's range string and sets sync to '0', matching by _id only. The
	 * annotation must carry the rowId set by getHighlightsByChapter or getHighlightByRange.
	 */
	public void saveHighlightRange(Annotation a) {
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update highlight_note set range_xpath=?,sync=? where _id = ? ",
						new Object[] { a.getRangeInfo().toRangeString(), "0",
								Integer.valueOf(a.getRowId()) });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a bookmark with sync stored as '1' or '0'. No server id or mark_date is supplied here;
	 * updateBookmark fills them in after upload.
	 */
	public void insertBookmark(String customerCode, String product_code,
			int chapter, double percent, boolean sync) {
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getWritableDatabase();

			db.beginTransaction();
			try {
				db.execSQL("insert into bookmark(customercode,productcode,chapterIndex,markPercentInChapter,sync) values(?,?,?,?,?)",
						new Object[] { customerCode, product_code,
								Integer.valueOf(chapter), Double.valueOf(percent),
								sync ? "1" : "0" });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes bookmarks whose chapter and percent equal the arguments exactly, so the percent must
	 * be the same double that was stored by insertBookmark.
	 */
	public void deleteBookmarkByPercent(String customerCode,
			String product_code, int chapter, double percent) {
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("delete from bookmark where customercode=? and productcode=? and chapterIndex=? and markPercentInChapter=?",
						new Object[] { customerCode, product_code,
								Integer.valueOf(chapter), Double.valueOf(percent) });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Collects unsynced rows for upload. highlightsOnly picks plain highlights (empty notes); otherwise
	// notes with a server id when withServerId, or new notes without one. The "BLANK_Commands_CXF"
	// note value is sent as empty. Returns null if any row fails.
	public List<HighLightOrNoteRequestResult> getHighlightsForSync(
			String customerCode, String product_code, boolean highlightsOnly,
			boolean withServerId) {
		List<HighLightOrNoteRequestResult> list = new ArrayList();
		try {
			SQLiteDatabase db = this.epubHelper.getReadableDatabase();

			Cursor cursor = null;
			if (highlightsOnly)
				cursor = db
						.rawQuery(
								"select * from highlight_note where customercode=? and productcode=? and sync!=? and notes=?",
								new String[] { customerCode, product_code,
										"1", "" });
			else if (withServerId)
				cursor = db
						.rawQuery(
								"select * from highlight_note where customercode=? and productcode=? and notes !=? and sync!=? and highlightId !=?",
								new String[] { customerCode, product_code,
										"", "1", "" });
			else {
				cursor = db
						.rawQuery(
								"select * from highlight_note where customercode=? and productcode=? and notes !=? and sync!=? and highlightId = ?",
								new String[] { customerCode, product_code,
										"", "1", "" });
			}

			if (cursor != null) {
				while (cursor.moveToNext()) {
					HighLightOrNoteRequestResult record = new HighLightOrNoteRequestResult();

					String highlightId = cursor.getString(cursor
							.getColumnIndex("highlightId"));
					int chapterIndex = cursor.getInt(cursor
							.getColumnIndex("chapterIndex"));
					String markDate = cursor.getString(cursor
							.getColumnIndex("mark_date"));
					String percent = cursor.getString(cursor
							.getColumnIndex("percentInChapter"));
					String range_xpath = cursor.getString(cursor
							.getColumnIndex("range_xpath"));
					String selected_text = cursor.getString(cursor
							.getColumnIndex("selected_text"));
					String notes = cursor.getString(cursor
							.getColumnIndex("notes"));
					if ("BLANK_Commands_CXF".equals(notes)) {
						notes = "";
					}
					int originalSpanCount = cursor.getInt(cursor
							.getColumnIndex("originalSpanCount"));
					int addedSpanCount = cursor.getInt(cursor
							.getColumnIndex("addedSpanCount"));
					int colour = cursor.getInt(cursor
							.getColumnIndex("highlightColor"));

					record.setHighLightOrNoteId(highlightId);
					record.setCustomerCode(customerCode);
					record.setProductCode(product_code);
					record.setChapterIndex(chapterIndex + "");
					record.setDate(markDate);
					record.setChapterProgress(percent);
					record.setSelectedWord(selected_text);
					record.setNotes(notes);
					record.setOldNodeCount(originalSpanCount + "");
					record.setNewNodeCount(addedSpanCount + "");
					record.setColour(String.valueOf(colour));
					// Splits the stored range into its four fields. A range with fewer than four
					// comma-separated parts makes ranges[3] throw, and the method returns null.
					String[] ranges = range_xpath.split(",");
					record.setStartXPath(ranges[0]);
					record.setStartOffset(ranges[1]);
					record.setEndXPath(ranges[2]);
					record.setEndOffset(ranges[3]);

					list.add(record);
				}
				cursor.close();
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns false when at least one matching chapter row still has pagecount '-1', and true when
	 * none does, including when the product has no rows for this layout. It also returns false
	 * when the query throws. Portrait forces the one-column key.
	 */
	public boolean isPageCountMissing(LibrarySettingBean librarySetting,
			String product_code, String isLandscape) {
		boolean isMissing = false;
		try {
			SQLiteDatabase db = this.pageCountHelper.getReadableDatabase();

			try {
				String columns = "one";
				if ("false".equals(isLandscape)) {
					columns = "one";
				} else {
					columns = librarySetting.getColumnsNumber();
				}

				Cursor cursor = db
						.rawQuery(
								"select * from pagecount_chapter where productcode = ? and font_size = ? and margin_size = ? and columns = ? and orientation = ? and pagecount = '-1'",
								new String[] { product_code,
										librarySetting.getFontSizeValue() + "",
										librarySetting.getMarginSizeValue()
												+ "", columns, isLandscape });
				if (cursor.getCount() > 0) {
					isMissing = false;
				} else
					isMissing = true;
				cursor.close();
			} finally {
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isMissing;
	}

	/**
	 * Returns the first highlight with exactly this range in the chapter, or null. It sets rowId,
	 * so the result can go straight to saveHighlightRange.
	 */
	public Annotation getHighlightByRange(String customerCode, String productCode,
			int chapter, String range) {
		Annotation a = null;
		try {
			SQLiteDatabase db;
			db = this.epubHelper.getReadableDatabase();
			db.beginTransaction();
			try {
				Cursor cursor = db
						.rawQuery(
								"select range_xpath,notes,Datetime(mark_date,'localtime') ,selected_text,percentInChapter,originalSpanCount,addedSpanCount,highlightId,sync,_id,highlightColor from highlight_note where customercode=? and productcode=? and chapterIndex=? and range_xpath = ?",
								new String[] { customerCode, productCode,
										chapter + "", range });
				if (cursor.moveToFirst()) {
					a = new Annotation();
					a.setRange(cursor.getString(0));
					a.setNotes(cursor.getString(1));
					a.setMarkDate(cursor.getString(2));
					a.setSelectedText(cursor.getString(3));
					a.setPercentInChapter(cursor.getDouble(4));
					a.setChapterIndex(chapter);
					a.setOriginalSpanCount(cursor.getInt(5));
					a.setAddedSpanCount(cursor.getInt(6));
					a.setHighlightId(cursor.getString(7));
					a.setSync(cursor.getInt(8));
					a.setRowId(cursor.getInt(9));
					a.setHighlightColor(cursor.getInt(10));
				}
				cursor.close();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return a;
	}

	/**
	 * Must be called before savePageCount, which reads the session's spines.
	 */
	public void setSession(Book session) {
		this.session = session;
	}

	/**
	 * Creates the shared manager on the first call and ignores the context on later calls. It is
	 * synchronized so two threads cannot both construct one.
	 */
	public static synchronized BookDataManager getInstance(Context context) {
		if (instance == null) {
			instance = new BookDataManager(context);
			return instance;
		}
		return instance;
	}
}
