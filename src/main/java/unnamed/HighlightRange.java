package unnamed;

/**
 * The range of a highlight or note: start XPath, start offset, end XPath, end offset, stored in
 * highlight_note.range_xpath as "startXPath,startOffset,endXPath,endOffset".
 */
public class HighlightRange {
	private String startXPath;
	private int startOffset;
	private String endXPath;
	private int endOffset;

	/** Parses "startXPath,startOffset,endXPath,endOffset". */
	public HighlightRange(String range) {
		// The XPaths must not contain commas. Fewer than four parts throws
		// ArrayIndexOutOfBoundsException, and a non-number offset throws NumberFormatException.
		String[] parts = range.split(",");
		startXPath = parts[0];
		// Offsets are trimmed but XPaths are not, so "/p[1], 3,/p[2], 10" parses.
		startOffset = Integer.parseInt(parts[1].trim());
		endXPath = parts[2];
		endOffset = Integer.parseInt(parts[3].trim());
	}

	public String getStartXPath() {
		return startXPath;
	}

	public void setStartXPath(String startXPath) {
		this.startXPath = startXPath;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public String getEndXPath() {
		return endXPath;
	}

	public void setEndXPath(String endXPath) {
		this.endXPath = endXPath;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	/** Rebuilds the stored form, "startXPath,startOffset,endXPath,endOffset". */
	public String toRangeString() {
		// The inverse of the constructor: "/p[1],3,/p[2],10" round-trips unchanged.
		return startXPath + "," + startOffset + "," + endXPath + "," + endOffset;
	}
}
