/*
 * Holds a single static Dialog. Each show call and each alert first dismisses whatever is held,
 * then stores the new dialog, so dismiss and isShowing act on the latest one shown through this
 * class.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The one progress or message dialog shown at a time; showing another dismisses the current one.
 */
public class ProgressHelper {
	/**
	 * Shared by every caller; null after dismiss.
	 */
	private static Dialog dialog;

	public static void show(Context context, String title, String message) {
		dismiss();
		dialog = ProgressDialog.show(context, title, message);
	}

	public static void show(Context context) {
		show(context, "", "Loading...");
	}

	public static void show(Context context, int messageResId) {
		show(context, "", context.getString(messageResId));
	}

	public static void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Cleared even when the dialog was already hidden, so isShowing then reports false.
		dialog = null;
	}

	public static boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	public static void showMessage(Context context, String message) {
		showAlert(context, null, message);
	}

	public static void showError(Context context, String message) {
		showAlert(context, "Error", message);
	}

	private static void showAlert(Context context, String title, String message) {
		dismiss();
		// The OK button has no listener; pressing it only closes the alert.
		dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
