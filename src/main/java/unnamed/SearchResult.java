package unnamed;

/**
 * One match of a search in the book. Results sort by their page in the whole book, then by the
 * order in which they were found.
 */
public class SearchResult implements Comparable<SearchResult> {
	public int pageIndex;
	public int order;

	public SearchResult(int pageIndex, int order) {
		this.pageIndex = pageIndex;
		this.order = order;
	}

	/** The page of the match counted over the whole book, as seekToPage takes it. */
	public int getPageIndex() {
		return pageIndex;
	}

	@Override
	public int compareTo(SearchResult other) {
		if (pageIndex != other.pageIndex) {
			return Integer.compare(pageIndex, other.pageIndex);
		}
		return Integer.compare(order, other.order);
	}
}
