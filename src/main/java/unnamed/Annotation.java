package unnamed;

/**
 * A highlight or note: one highlight_note row (a note is a highlight with note text). Ordered by
 * the start offset of its range, which is the order EpubWebView30 applies highlights in.
 */
public class Annotation implements Comparable<Annotation> {
	/** Row id (_id). */
	private int rowId;
	/**
	 * Null until setRange is called; the start and end getters and compareTo need it.
	 */
	private HighlightRange range;
	private String note;
	private String markDate;
	private String selectedWord;
	private double percentInChapter;
	private int chapterIndex;
	private int originalSpanCount;
	private int addedSpanCount;
	private String highlightId;
	private int sync;
	private int colourCode;
	private int pageNumber;
	private String progressText;

	public int getRowId() {
		return rowId;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	/**
	 * Sets the same field as setRowId.
	 */
	public void setId(int id) {
		setRowId(id);
	}

	public HighlightRange getRangeInfo() {
		return range;
	}

	/** Takes the stored range string "startXPath,startOffset,endXPath,endOffset". */
	public void setRange(String range) {
		this.range = new HighlightRange(range);
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getNotes() {
		return getNote();
	}

	public void setNotes(String notes) {
		setNote(notes);
	}

	public String getMarkDate() {
		return markDate;
	}

	public void setMarkDate(String markDate) {
		this.markDate = markDate;
	}

	public String getSelectedWord() {
		return selectedWord;
	}

	/**
	 * Stored as the selected word that getSelectedWord returns.
	 */
	public void setSelectedText(String selectedText) {
		this.selectedWord = selectedText;
	}

	public double getPercentInChapter() {
		return percentInChapter;
	}

	public void setPercentInChapter(double percentInChapter) {
		this.percentInChapter = percentInChapter;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public void setOriginalSpanCount(int originalSpanCount) {
		this.originalSpanCount = originalSpanCount;
	}

	public void setAddedSpanCount(int addedSpanCount) {
		this.addedSpanCount = addedSpanCount;
	}

	/** The number of spans this highlight added to the page (the stored addedSpanCount). */
	public int getSpanCount() {
		return addedSpanCount;
	}

	/**
	 * 1 - the added span count, so HighlightNoteBookmarkActivity's 1 - getStyle() hands
	 * adjustHighlights the added span count, as EpubWebView's delete path does.
	 */
	public int getStyle() {
		// A highlight that added 3 spans gives -2, and 1 - (-2) is 3 again.
		return 1 - getSpanCount();
	}

	public String getHighlightId() {
		return highlightId;
	}

	public void setHighlightId(String highlightId) {
		this.highlightId = highlightId;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}

	/** Index into CustomerManager.highlightColours or noteColours. */
	public int getColourCode() {
		return colourCode;
	}

	public void setHighlightColor(int colourCode) {
		this.colourCode = colourCode;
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

	public String getStartId() {
		return range.getStartXPath();
	}

	public String getEndId() {
		return range.getEndXPath();
	}

	public int getStartPosition() {
		return range.getStartOffset();
	}

	public int getEndPosition() {
		return range.getEndOffset();
	}

	/** Offsets are stored as they are, so the end position needs no shift. */
	public int getEndPositionShift() {
		return 0;
	}

	@Override
	public int compareTo(Annotation other) {
		// Only the start offset counts, so annotations in different chapters or nodes that start
		// at the same offset compare as equal.
		return Integer.compare(getStartPosition(), other.getStartPosition());
	}
}
