package com.cynerel.daily.know.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;

import com.cynerel.daily.know.R;

/**
 * 加载对话框
 * 
 * Shows the progress view and the waiting message of progress_dialog in the middle of the
 * screen. Back cancels it; a touch outside does not.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context, R.style.CustomProgressDialog);
		setContentView(R.layout.progress_dialog);
		// Writes into the window's own attributes object, and the gravity applies when the dialog
		// is shown.
		getWindow().getAttributes().gravity = Gravity.CENTER;
		setCanceledOnTouchOutside(false);
	}
}
