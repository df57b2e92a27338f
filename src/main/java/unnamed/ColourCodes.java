package unnamed;

import java.util.Locale;

/**
 * Colour codes of highlights and notes (a code is an index into a palette of CSS colours), and
 * small string keys.
 */
public class ColourCodes {

	/** The colour for a stored code; the palette's first colour when the code is out of range. */
	public static String getColour(String[] palette, int code) {
		// A negative code, or one saved under a longer palette, falls back to colour 0 instead of
		// throwing. The palette must hold at least one colour, or the fallback itself throws.
		return code >= 0 && code < palette.length ? palette[code] : palette[0];
	}

	/** The code stored for a colour: its index in the palette, 0 when it is not there. */
	public static int getCode(String[] palette, String colour) {
		for (int i = 0; i < palette.length; i++) {
			if (palette[i].equals(colour)) {
				return i;
			}
		}
		// An unknown colour is stored as code 0, so it reads back as the first colour.
		return 0;
	}

	/** A name derived from the index alone (stored as the account name). */
	public static String getCode(int index) {
		return "code" + index;
	}

	/** A key derived from the index alone (stored as the session key). */
	public static String fromIndex(int index) {
		return "key" + index;
	}

	/** Sort key for a name: lower-cased, "" for null. */
	public static String sortKey(String s) {
		return s == null ? "" : s.toLowerCase(Locale.ROOT);
	}
}
