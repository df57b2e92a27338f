/*
 * Opens pagecount.db through SQLiteOpenHelper and, the first time the file is created, makes two
 * tables keyed by product code: pagecount_chapter stores each chapter's file name, URI, spine
 * index and count under one layout, while pagecount_element_combination records layouts by their
 * four settings.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Page counts per chapter, one set per layout (font size, margin, orientation, columns).
 * pagecount is -1 until the chapter has been counted.
 */
public class PageCountDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_FILE = "pagecount.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which leaves both tables as they are.
	 */
	private static final int VERSION = 1;

	public PageCountDbHelper(Context context) {
		super(context, DATABASE_FILE, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets this run against a file that already has the table without failing;
		// the layout columns are text, so they compare as strings.
		db.execSQL("CREATE TABLE IF NOT EXISTS pagecount_chapter ("
				+ "_id integer primary key autoincrement,"
				+ "productcode varchar(50),"
				+ "chapter_fileName varchar(255),"
				+ "chapter_Uri varchar(255),"
				+ "spineIndex varchar(10),"
				+ "pagecount integer,"
				+ "font_size varchar(10),"
				+ "margin_size varchar(10),"
				+ "orientation varchar(10),"
				+ "columns varchar(10))");
		db.execSQL("CREATE TABLE IF NOT EXISTS pagecount_element_combination ("
				+ "_id integer primary key autoincrement,"
				+ "productcode varchar(50),"
				+ "e_font_size varchar(10),"
				+ "e_margin_size varchar(10),"
				+ "e_orientation varchar(10),"
				+ "e_columns varchar(10))");
	}

	/**
	 * Empty, so tables made under an earlier version are kept unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
