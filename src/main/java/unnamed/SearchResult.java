package unnamed;

/**
 * One match of a search in the book: its page in the whole book and the text around it. Results
 * sort by their page, then by the order in which they were found.
 */
public class SearchResult implements Comparable<SearchResult> {
	/**
	 * The fields are public and mutable; changing one after sorting leaves the list out of order.
	 */
	public int pageIndex;
	public int order;
	public String textAround;

	public SearchResult(int pageIndex, int order, String textAround) {
		this.pageIndex = pageIndex;
		this.order = order;
		this.textAround = textAround;
	}

	/** The page of the match counted over the whole book, as seekToPage takes it. */
	public int getPageIndex() {
		return pageIndex;
	}

	/** The words around the match, as the results list shows them. */
	public String getTextAround() {
		return textAround;
	}

	@Override
	public int compareTo(SearchResult other) {
		// Integer.compare avoids the overflow that subtracting could cause. Matches on the same
		// page fall back to order, keeping the order in which they were found.
		if (pageIndex != other.pageIndex) {
			return Integer.compare(pageIndex, other.pageIndex);
		}
		return Integer.compare(order, other.order);
	}
}
