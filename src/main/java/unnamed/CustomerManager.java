package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.gson.Gson;
import com.selrefen.ereader.bean.AuthResult;
import com.selrefen.ereader.bean.BookEntity;
import com.selrefen.ereader.bean.DeviceResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The signed-in customer and this device: saved login and device registration, device id, token
 * expiry, screen brightness, dates, and the highlight and note palettes.
 */
public class CustomerManager {

	private static final String PREFS = "customer";
	private static final String KEY_AUTH = "auth_result";
	private static final String KEY_DEVICE = "device_result";
	private static final String KEY_DEVICE_ID = "device_id";
	private static final String KEY_BRIGHTNESS_MODE = "brightness_mode";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final Gson GSON = new Gson();

	/** Table-of-contents titles of back matter; a label containing one counts as back matter. */
	public static final String[] BACK_MATTER_TITLES = { "About the Author", "Acknowledgements",
			"Acknowledgments", "Bibliography", "Copyright", "Glossary", "Index", "Further Reading" };

	/** Highlight colours (CSS) by colour code; 0 is the application's default highlight colour. */
	public static final String[] highlightColours = { "rgba(100,149,237,0.8)", "rgba(255,239,0,1.0)",
			"rgba(134,190,255,1.0)", "rgba(180,246,23,1.0)", "rgba(201,97,255,1.0)" };

	/** Note colours (CSS) by colour code. */
	public static final String[] noteColours = { "rgba(255,0,0,0.3)" };

	private static SharedPreferences prefs(Context context) {
		// MODE_PRIVATE: only this app can read these values.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void saveAuthResult(Context context, AuthResult authResult) {
		// commit() writes synchronously, so a load straight after sees the value; it blocks the
		// calling thread on the disk write.
		prefs(context).edit().putString(KEY_AUTH, GSON.toJson(authResult)).commit();
	}

	/** The saved login; an empty AuthResult when there is none. */
	public static AuthResult loadAuthResult(Context context) {
		// getString gives null when nothing is saved, and Gson maps a null string to null; hence
		// the fallback to an empty object.
		AuthResult result = GSON.fromJson(prefs(context).getString(KEY_AUTH, null), AuthResult.class);
		return result != null ? result : new AuthResult();
	}

	public static void saveDeviceResult(Context context, DeviceResult deviceResult) {
		prefs(context).edit().putString(KEY_DEVICE, GSON.toJson(deviceResult)).commit();
	}

	/** The saved device registration; an empty DeviceResult when there is none. */
	public static DeviceResult loadDeviceResult(Context context) {
		// Same fallback as loadAuthResult: a missing entry yields an empty DeviceResult, never
		// null.
		DeviceResult result = GSON.fromJson(prefs(context).getString(KEY_DEVICE, null), DeviceResult.class);
		return result != null ? result : new DeviceResult();
	}

	/** Stores the books' catalogue rows (epub_info). */
	public static void saveLibrary(Context context, List<BookEntity> books) {
		BookDataManager.getInstance(context).insertBooks(books);
	}

	/**
	 * Links the books to the saved customer (epub_operation rows: not archived, not opened, 0%,
	 * not downloaded): the first 500, then those beyond 500 that wait in getPendingBooks().
	 */
	public static void syncLibrary(Context context, List<BookEntity> books) {
		BookDataManager db = BookDataManager.getInstance(context);
		// With no saved login, the code comes from an empty AuthResult.
		String customerCode = loadAuthResult(context).getCustomerCode();
		db.insertEpubOperationBatch(books, "false", "true", "0", "false", "", customerCode);
		// Must run after the batch insert: that call leaves the books beyond the first 500 pending
		// for this one.
		db.insertRemainingBooks(db.getPendingBooks(), "false", "true", "0", "false", "", customerCode);
	}

	/** The saved device id, "" when none. */
	public static String getDeviceId(Context context) {
		// An empty string means no id is saved, and it never comes back null.
		return prefs(context).getString(KEY_DEVICE_ID, "");
	}

	public static void saveDeviceId(Context context, String deviceId) {
		prefs(context).edit().putString(KEY_DEVICE_ID, deviceId).commit();
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** True when the token time ("yyyy-MM-dd HH:mm:ss") is before now or cannot be read. */
	public static boolean isTokenExpired(String dTokenTime) {
		try {
			// A new SimpleDateFormat on each call, because instances are not thread-safe. It
			// parses in the default time zone; a null or malformed time throws and counts as
			// expired.
			return new SimpleDateFormat(DATE_FORMAT).parse(dTokenTime).before(new Date());
		} catch (Exception e) {
			return true;
		}
	}

	/** The system screen brightness, 0 to 255. */
	public static int getScreenBrightness(Context context) {
		// 128 is returned when the setting cannot be read.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
	}

	public static void setScreenBrightness(Context context, int brightness) {
		// Writing system settings needs the WRITE_SETTINGS permission. The level only shows while
		// the mode is manual (see setBrightnessOverride).
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
	}

	/** True while the app holds the system's brightness mode, kept by setBrightnessOverride(true). */
	public static boolean isBrightnessOverridden(Context context) {
		// The key's presence, not its value, marks the override.
		return prefs(context).contains(KEY_BRIGHTNESS_MODE);
	}

	/**
	 * true: keeps the system's brightness mode and switches it to manual, so that the level the
	 * app writes shows; false: hands the kept mode back.
	 */
	public static void setBrightnessOverride(Context context, boolean override) {
		// Repeat calls do nothing. Otherwise a second true would keep manual as the mode to hand
		// back and lose the user's mode.
		if (override == isBrightnessOverridden(context)) {
			return;
		}
		if (override) {
			// The user's mode is kept before it is switched, so restoreBrightness can hand it
			// back. Manual is assumed when it cannot be read.
			prefs(context).edit().putInt(KEY_BRIGHTNESS_MODE, Settings.System.getInt(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)).commit();
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		} else {
			// Manual is only the fallback here; the kept mode is what gets restored.
			restoreBrightness(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, context);
		}
	}

	/** Gives the system back the brightness mode kept (mode when none was kept) and ends the override. */
	public static void restoreBrightness(int mode, Context context) {
		// The kept mode must be read before the key is removed; in the other order the fallback
		// would always be restored.
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				prefs(context).getInt(KEY_BRIGHTNESS_MODE, mode));
		prefs(context).edit().remove(KEY_BRIGHTNESS_MODE).commit();
	}

	/** "yyyy-MM-dd HH:mm:ss". */
	public static String formatDate(Date date) {
		// A new SimpleDateFormat per call for thread safety; it formats in the default time zone.
		return new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	/**
	 * Inserted before a chapter's &lt;/body&gt;. Empty: every script the page needs runs from
	 * epubreader.js and from applyReaderStyle once the page has loaded.
	 */
	public static String getBodyScript() {
		return "";
	}
}
