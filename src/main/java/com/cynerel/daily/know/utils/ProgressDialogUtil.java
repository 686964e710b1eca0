/*
 * Shows one progress dialog with an empty title and message through a lazily created shared
 * instance; cancle closes that dialog and drops the reference.
 */
package com.cynerel.daily.know.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogUtil {
	private static ProgressDialogUtil instance;
	private ProgressDialog dialog;

	public static ProgressDialogUtil getInstance() {
		if (instance == null) {
			instance = new ProgressDialogUtil();
		}

		return instance;
	}

	public void show(final Context context) {
		dialog = ProgressDialog.show(context, "", "");
		dialog.setCanceledOnTouchOutside(false);
		// The back key can cancel the dialog, but touches outside it cannot.
		dialog.setCancelable(true);
	}

	public void cancle() {
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}
	}
}
