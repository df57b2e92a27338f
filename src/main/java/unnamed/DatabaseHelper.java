/*
 * Creates and migrates the reader's SQLite database, now at schema version 5, through
 * SQLiteOpenHelper. On a fresh file, onCreate builds seven tables: users, per-user book state,
 * book catalogue, server reading progress, reader settings, highlights and bookmarks. It then
 * seeds a guest user, two sample books, their book-state rows and a settings row. onUpgrade
 * switches on the old version: each case repeats the statements of every later case and adds its
 * own, so each case ends in break rather than falling through. getInstance hands out one shared
 * helper built on the application context.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_FILE = "eReader_DB.sqlite.db";
	/**
	 * Created once from the application context, so no activity is held by the shared helper.
	 */
	private static DatabaseHelper instance = null;
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the old version. The new
	 * statements then belong in every existing case, plus a case for the version being left.
	 */
	private static int VERSION = 5;
	
	/**
	 * Public, so callers can build extra helpers beside the shared one from getInstance.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_FILE, null, VERSION);
	}
	
	public static DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Runs only when the file does not yet exist, and onUpgrade is skipped on such an install. The
	 * CREATE statements here must therefore already contain every column the upgrades add.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//创建各个表
		db.execSQL("CREATE TABLE IF NOT EXISTS user_info ("
				+ "_id integer primary key autoincrement,"
				+ "user_name varchar(100),"
				+ "password varchar(100),"
				+ "customer_code varchar(100))");
		
		//is_tick表示进度条的颜色
		db.execSQL("CREATE TABLE IF NOT EXISTS epub_operation ("
				+ "_id integer primary key autoincrement,"
				+ "is_tick varchar(10) DEFAULT 'false',"
				+ "is_favourite varchar(10) DEFAULT 'false',"
				+ "is_archive varchar(10),"
				+ "first_open varchar(10),"
				+ "reading_percent varchar(100),"
				+ "last_reading_chapter varchar(50),"
				+ "reading_percent_inChapter varchar(10), "
				+ "had_download varchar(10), "
				+ "book_recent_open_time BIGINT,"
				+ "sync varchar(10),"
				+ "created_date varchar(50),"
				+ "purchased_date varchar(50),"
				+ "sdcard_path varchar(50),"
				+ "epub_info_id integer,"
				+ "user_info_id integer,"
				+ "lastReadingDate VARCHAR(50),"
				+ " FOREIGN KEY(epub_info_id) REFERENCES epub_info(_id),"
				+ "FOREIGN KEY(user_info_id) REFERENCES user_info(_id))");
		
		// Catalogue rows keyed by product_code, referenced from epub_operation.epub_info_id.
		// medium_image is the URL the book list loads as its cover.
		db.execSQL("CREATE TABLE IF NOT EXISTS epub_info ("
				+ "_id integer primary key autoincrement,"
				+ "product_code varchar(50), "
				+ "cover_id varchar(50),"
				+ "title varchar(100),"
				+ "small_image varchar(100),"
				+ "medium_image varchar(100), "
				+ "large_image varchar(100),"
				+ "authors varchar(100),"
				+ "sample_flag varchar(10))");
		
		// Server-side reading positions, keyed by product code rather than by foreign key.
		db.execSQL("CREATE TABLE IF NOT EXISTS epub_operation_server ("
				+ "_id integer primary key autoincrement,"
				+ "product_code_server varchar(50), "
				+ "reading_percent_server varchar(100), "
				+ "last_reading_chapter_server varchar(50), "
				+ "reading_percent_inChapter_server varchar(10))");		
		
		// Per-user reader settings. Columns left out of an insert take the defaults shown, for
		// example 'horizontal' scrolling and 'one' column.
		db.execSQL("CREATE TABLE IF NOT EXISTS user_operation_setting ("
				+ "_id integer primary key autoincrement,"
				+ "manage_archive varchar(50) DEFAULT 'OFF',"
				+ "pages_in_chapter_level varchar(50) DEFAULT 'OFF',"
				+ "book_marks varchar(50) DEFAULT 'ON' ,"
				+ "high_lights varchar(50) DEFAULT 'ON' ,"
				+ "notes varchar(50) DEFAULT 'ON',"
				+ "brightness varchar(50),"
				+ "font_size varchar(50),"
				+ "screen_color varchar(50),"
				+ "margin_size varchar(50),"
				+ "page_scroll_direction varchar(50) DEFAULT 'horizontal',"
				+ "column_number varchar(50) DEFAULT 'one',"
				+ "page_turn_animation varchar(50),"
				+ "user_info_id integer,"
				+ "FOREIGN KEY(user_info_id) REFERENCES user_info(_id))");
		
		//Highlight_note
		db.execSQL("CREATE TABLE IF NOT EXISTS highlight_note ("
				+ "_id integer primary key autoincrement,"
				+ "customercode varchar(50), "
				+ "productcode varchar(50),"
				+ "chapterIndex integer DEFAULT(-1),"
				+ "range_xpath varchar(100),"
				+ "notes text,"
				+ "mark_date TimeStamp NOT NULL DEFAULT (datetime('now','localtime')), "
				+ "selected_text text, "
				+ "percentInChapter double,"
				+ "originalSpanCount integer,"
				+ "childNodesXPathInRange varchar(50),"
				+ "addedSpanCount integer,"
				+ "highlightId varchar(30) DEFAULT(''), "
				+ "sync boolean NOT NULL DEFAULT (0), "
				+ "highlightColor integer DEFAULT 0)");
		
		//bookmark
		db.execSQL("CREATE TABLE IF NOT EXISTS bookmark ("
				+ "_id integer primary key autoincrement,"
				+ "customercode varchar(50),"
				+ "productcode varchar(50),"
				+ "chapterIndex integer DEFAULT(-1),"
				+ "mark_date TimeStamp NOT NULL DEFAULT (datetime('now','localtime')),"
				+ "markPercentInChapter double, "
				+ "bookmarkId varchar(30) DEFAULT(''), "
				+ "sync boolean NOT NULL DEFAULT (0) )");

		//插入数据
		db.execSQL("insert into user_info(user_name,password,customer_code) values('guest','sample','sample')");
		// Seeds two books with sample_flag 'true'. The book list hides their status icon and shows
		// bundled covers instead of these URLs.
		db.execSQL("insert into epub_info(product_code,cover_id,title,small_image,medium_image,large_image,authors,sample_flag)" +
				" values('9781780789491','','Holy in Christ','','http://static2.bookshop.example/images/p/13/ebk/b/9781780789491.jpg','','Rev. Andrew Murray','true')");
		db.execSQL("insert into epub_info(product_code,cover_id,title,small_image,medium_image,large_image,authors,sample_flag)" +
				" values('9781780789507','','Grace Abounding to the Chief of Sinners','','http://static2.bookshop.example/images/p/13/ebk/b/9781780789507.jpg','','John Bunyan','true')");

		// Ids stay 0 when a lookup finds no row. If several rows match, each loop keeps the last
		// _id.
		int usrInfoId = 0;
		int epubInfoId1 = 0;
		int epubInfoId2 = 0;
		Cursor cursor = db.rawQuery("select _id from epub_info where product_code=?", new String[]{"9781780789491"});
		if (cursor.moveToFirst()) {
			do {
				epubInfoId1 = cursor.getInt(0);
			}while (cursor.moveToNext());
		}
		cursor.close();

		Cursor cursor1 = db.rawQuery("select _id from epub_info where product_code=?", new String[]{"9781780789507"});
		if (cursor1.moveToFirst()) {
			do {
				epubInfoId2 = cursor1.getInt(0);
			}while (cursor1.moveToNext());
		}
		cursor1.close();

		// The guest row is found by its customer_code, 'sample'.
		Cursor cursor2 = db.rawQuery("select _id from user_info where customer_code=?", new String[]{"sample"});
		if (cursor2.moveToFirst()) {
			do {
				usrInfoId = cursor2.getInt(0);
			}while (cursor2.moveToNext());
		}
		cursor2.close();

		// Each seed insert runs in its own transaction. The millisecond timestamp is quoted, but
		// SQLite's integer affinity for BIGINT stores it as a number.
		db.beginTransaction();
		// First sample book state: first_open 'true', so the list shows the new badge.
		// reading_percent is '-1%', so no progress shows. had_download is 'true', with the book
		// file at a relative samples path.
		db.execSQL("insert into epub_operation(is_archive,first_open,reading_percent,last_reading_chapter,reading_percent_inChapter,had_download," +
				"book_recent_open_time,sync,created_date,purchased_date,sdcard_path,epub_info_id,user_info_id) values" +
				"('false','true','-1%','','0','true','" +new Date().getTime()+"','','','','samples/9781780789491.epub','"
				+ epubInfoId1+"','"+usrInfoId+"')");
		db.setTransactionSuccessful();
		db.endTransaction();
		db.beginTransaction();
		// Same seed values for the second sample book.
		db.execSQL("insert into epub_operation(is_archive,first_open,reading_percent,last_reading_chapter,reading_percent_inChapter,had_download," +
				"book_recent_open_time,sync,created_date,purchased_date,sdcard_path,epub_info_id,user_info_id) values" +
				"('false','true','-1%','','0','true','" +new Date().getTime()+"','','','','samples/9781780789507.epub','"
				+ epubInfoId2+"','"+usrInfoId+"')");
		db.setTransactionSuccessful();
		db.endTransaction();
		db.beginTransaction();
		// Guest settings turn bookmarks, highlights and notes OFF, overriding those columns' ON
		// defaults. Columns not listed take their declared defaults.
		db.execSQL("insert into user_operation_setting(book_marks,high_lights,notes,brightness,font_size,screen_color,margin_size," +
				"page_turn_animation,user_info_id) values" +
				"('OFF','OFF','OFF','50','middle','day','middle','slide'," +usrInfoId+")");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Only oldVersion picks the path. newVersion is not read, so the target is always the current
	 * full schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		switch (oldVersion) {
		// From version 1 the path adds lastReadingDate first, then every change that case 2 makes.
		case 1:
			db.execSQL("ALTER TABLE epub_operation ADD COLUMN lastReadingDate VARCHAR(50)");
			// Clears stored passwords for every user except guest.
			db.execSQL("UPDATE user_info SET password = '' WHERE user_name != 'guest'");
			
			//保存设置
			db.execSQL("ALTER TABLE user_operation_setting ADD COLUMN manage_archive varchar(50) DEFAULT 'OFF'");
			
			//高亮颜色
			db.execSQL("ALTER TABLE highlight_note ADD COLUMN highlightColor integer DEFAULT 0");
			
			//设置 favourite
			db.execSQL("ALTER TABLE epub_operation ADD COLUMN is_favourite varchar(10) DEFAULT 'false'");
			
			//新加进度条 Tick
			db.execSQL("ALTER TABLE epub_operation ADD COLUMN is_tick varchar(10) DEFAULT 'false'");
			
			// ALTER TABLE ADD COLUMN fails when the column exists, so a column may appear only in
			// cases for versions that lack it. CREATE TABLE IF NOT EXISTS has no such limit.
			db.execSQL("ALTER TABLE user_operation_setting ADD COLUMN pages_in_chapter_level varchar(50) DEFAULT 'OFF'");
			//横向 纵向翻页		
			db.execSQL("ALTER TABLE user_operation_setting ADD COLUMN page_scroll_direction varchar(50) DEFAULT 'horizontal'");
			//同步数据
			db.execSQL("CREATE TABLE IF NOT EXISTS epub_operation_server ("
					+ "_id integer primary key autoincrement,"
					+ "product_code_server varchar(50), "
					+ "reading_percent_server varchar(100), "
					+ "last_reading_chapter_server varchar(50), "
					+ "reading_percent_inChapter_server varchar(10))");		
			//单双页
			db.execSQL("ALTER TABLE user_operation_setting ADD COLUMN column_number varchar(50) DEFAULT 'one'");
			break;
		// Identical to case 1 except for lastReadingDate, which version 2 already has.
		case 2:
			db.execSQL("UPDATE user_info SET password = '' WHERE user_name != 'guest'");
			
			//保存设置
			db.execSQL("ALTER TABLE user_operation_setting ADD COLUMN manage_archive varchar(50) DEFAULT 'OFF'");
			
			//高亮颜色
			db.execSQL("ALTER TABLE highlight_note ADD COLUMN highlightColor integer DEFAULT 0");
			
			//设置 favourite
			db.execSQL("ALTER TABLE epub_operation ADD COLUMN is_favourite varchar(10) DEFAULT 'false'");
			
			//新加进度条 Tick
			db.execSQL("ALTER TABLE epub_operation ADD COLUMN is_tick varchar(10) DEFAULT 'false'");
			
			db.execSQL("ALTER TABLE user_operation_setting ADD COLUMN pages_in_chapter_level varchar(50) DEFAULT 'OFF'");
			//横向 纵向翻页		
			db.execSQL("ALTER TABLE user_operation_setting ADD COLUMN page_scroll_direction varchar(50) DEFAULT 'horizontal'");
			//同步数据
			db.execSQL("CREATE TABLE IF NOT EXISTS epub_operation_server ("
					+ "_id integer primary key autoincrement,"
					+ "product_code_server varchar(50), "
					+ "reading_percent_server varchar(100), "
					+ "last_reading_chapter_server varchar(50), "
					+ "reading_percent_inChapter_server varchar(10))");			
			//单双页
			db.execSQL("ALTER TABLE user_operation_setting ADD COLUMN column_number varchar(50) DEFAULT 'one'");
			break;
		// Starts at the favourite and tick columns, then repeats case 4.
		case 3:
			//设置 favourite
			db.execSQL("ALTER TABLE epub_operation ADD COLUMN is_favourite varchar(10) DEFAULT 'false'");
			
			//新加进度条 Tick
			db.execSQL("ALTER TABLE epub_operation ADD COLUMN is_tick varchar(10) DEFAULT 'false'");
			
			db.execSQL("ALTER TABLE user_operation_setting ADD COLUMN pages_in_chapter_level varchar(50) DEFAULT 'OFF'");			
			//横向 纵向翻页		
			db.execSQL("ALTER TABLE user_operation_setting ADD COLUMN page_scroll_direction varchar(50) DEFAULT 'horizontal'");
			
			//同步数据
			db.execSQL("CREATE TABLE IF NOT EXISTS epub_operation_server ("
					+ "_id integer primary key autoincrement,"
					+ "product_code_server varchar(50), "
					+ "reading_percent_server varchar(100), "
					+ "last_reading_chapter_server varchar(50), "
					+ "reading_percent_inChapter_server varchar(10))");			
			//单双页
			db.execSQL("ALTER TABLE user_operation_setting ADD COLUMN column_number varchar(50) DEFAULT 'one'");
			break;
		// Adds only the settings columns and the server-progress table.
		case 4:
			
			db.execSQL("ALTER TABLE user_operation_setting ADD COLUMN pages_in_chapter_level varchar(50) DEFAULT 'OFF'");			
			//横向 纵向翻页		
			db.execSQL("ALTER TABLE user_operation_setting ADD COLUMN page_scroll_direction varchar(50) DEFAULT 'horizontal'");
			//同步数据		
			db.execSQL("CREATE TABLE IF NOT EXISTS epub_operation_server ("
					+ "_id integer primary key autoincrement,"
					+ "product_code_server varchar(50), "
					+ "reading_percent_server varchar(100), "
					+ "last_reading_chapter_server varchar(50), "
					+ "reading_percent_inChapter_server varchar(10))");				
			//单双页
			db.execSQL("ALTER TABLE user_operation_setting ADD COLUMN column_number varchar(50) DEFAULT 'one'");			
			break;			
		}
	}

	/**
	 * Lets a caller choose the file name, cursor factory and version instead of the defaults
	 * above.
	 */
	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

}
