/*
 * Two static helpers for the Alipay code: debug logging through VnetLog, and a modal alert whose
 * only OK button just closes it.
 */
package com.dalnodex.callcard.alipay;

import android.app.Activity;
import android.app.AlertDialog;

import com.dalnodex.callcard.util.VnetLog;

/**
 * Logging and the alert that shows an Alipay answer.
 */
public class BaseHelper {

	public static void log(String tag, String info) {
		VnetLog.d(tag, info);
	}

	public static void showDialog(Activity context, String strTitle, String strText, int icon) {
		// Builds and shows the dialog directly, so it has to run on the UI thread.
		new AlertDialog.Builder(context).setIcon(icon).setTitle(strTitle).setMessage(strText)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
