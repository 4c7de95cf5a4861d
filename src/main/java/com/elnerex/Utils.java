package com.elnerex;

import android.app.Activity;
import android.app.AlertDialog;

public class Utils {

	/**
	 * Shows the message in a dialog whose button closes it.
	 * @param titleId string resource of the dialog's title, or -1 for a dialog without a title
	 */
	public static void showErrorDialog(Activity activity, int titleId, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (titleId != -1) {
			builder.setTitle(titleId);
		}
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
}
