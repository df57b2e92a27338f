package unnamed;

/**
 * A book's reading position, local (epub_operation) or from the server (epub_operation_server).
 */
public class ReadingProgress {
	private String productCode;
	/** Percent of the whole book; the local value is stored with a trailing "%". */
	private String readingPercent;
	private String lastReadingChapter;
	private String percentInChapter;

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	/** The product code, which deleteServerProgress takes. */
	public String getId() {
		// An alias: getId and getProductCode always return the same value.
		return getProductCode();
	}

	/** Percent of the whole book, without the trailing "%" of the local value. */
	public String getReadingPercent() {
		// "45%" gives "45"; a server value "45" passes unchanged; null stays null. Only one
		// trailing "%" is removed.
		return readingPercent != null && readingPercent.endsWith("%")
				? readingPercent.substring(0, readingPercent.length() - 1) : readingPercent;
	}

	public void setReadingPercent(String readingPercent) {
		this.readingPercent = readingPercent;
	}

	public String getLastReadingChapter() {
		return lastReadingChapter;
	}

	public void setLastReadingChapter(String lastReadingChapter) {
		this.lastReadingChapter = lastReadingChapter;
	}

	/** The chapter (spine index) last read. */
	public String getPageIndex() {
		// An alias of getLastReadingChapter.
		return getLastReadingChapter();
	}

	public String getPercentInChapter() {
		return percentInChapter;
	}

	public void setPercentInChapter(String percentInChapter) {
		this.percentInChapter = percentInChapter;
	}
}
