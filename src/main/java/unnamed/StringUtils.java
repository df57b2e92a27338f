package unnamed;

public class StringUtils {

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		// Whitespace counts as content: " " is not empty.
		return s == null || s.length() == 0;
	}
}
