/*
 * Plain holder for one bookmark's values with no checks: each setter stores what it is given and
 * the getters hand it back, with int fields 0 and strings null until set.
 */
package unnamed;

/**
 * A bookmark: one bookmark row, at a position (0 to 1) within a chapter.
 */
public class Bookmark {
	/** Row id (_id). */
	private int rowId;
	private String markDate;
	private int chapterIndex;
	/** Position within the chapter, 0 to 1; also read and written as the reading percent. */
	private double percentInChapter;
	private String bookmarkId;
	private int sync;
	private String productCode;
	private String customerCode;
	private int pageNumber;
	private String progressText;

	public int getRowId() {
		return rowId;
	}

	/**
	 * The only writer of rowId, so getRowId gives 0 until this is called.
	 */
	public void setId(int id) {
		this.rowId = id;
	}

	public void setMarkDate(String markDate) {
		this.markDate = markDate;
	}

	/**
	 * Writes the same field as setMarkDate.
	 */
	public void setDate(String date) {
		setMarkDate(date);
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public double getPercentInChapter() {
		return percentInChapter;
	}

	public void setPercentInChapter(double percentInChapter) {
		this.percentInChapter = percentInChapter;
	}

	/**
	 * Reads the same field as getPercentInChapter, so setting either changes both.
	 */
	public double getReadingPercent() {
		return getPercentInChapter();
	}

	public void setReadingPercent(double readingPercent) {
		setPercentInChapter(readingPercent);
	}

	public void setBookmarkId(String bookmarkId) {
		this.bookmarkId = bookmarkId;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public String getProgressText() {
		return progressText;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public void setProgressText(String progressText) {
		this.progressText = progressText;
	}
}
