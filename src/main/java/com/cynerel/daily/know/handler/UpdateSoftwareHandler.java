/*
 * Turns update-check message codes into UI feedback: a progress dialog while the server version is
 * being checked and a short toast for each outcome. handleMessage switches on msg.what, opening
 * the dialog through buildupDialog and closing it through cleanDialog; both work on the one shared
 * dialog field. When the owner is MainActivity, no dialog opens and the outcome toasts are
 * skipped, but the no-sdcard warning still shows.
 */
package com.cynerel.daily.know.handler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.cynerel.daily.know.MainActivity;
import com.cynerel.daily.know.R;
import com.cynerel.daily.know.utils.ToastUtils;

public class UpdateSoftwareHandler extends Handler {
	private Activity currentActivity;
	private ProgressDialog mDialog;
	/**
	 * Set false only for MainActivity; it also gates buildupDialog, so checks started there run
	 * with no dialog at all.
	 */
	private boolean isNeedToast = true;

	public UpdateSoftwareHandler(Activity mActivity) {
		if (mActivity != null) {
			currentActivity = mActivity;
			if(mActivity instanceof MainActivity){
				isNeedToast = false;
			}
			mDialog = new ProgressDialog(mActivity);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 20008: // 是最新版本
			if(isNeedToast){
				ToastUtils.showShort(currentActivity, R.string.latest_app_version);
			}
			cleanDialog();
			break;
		case 20004: // 服务器版本出错
			if(isNeedToast){
				ToastUtils.showShort(currentActivity, "获取服务器版本号出错，请检查网络情况。");
			}
			cleanDialog();
			break;
		case 20002: // 检测服务器版本
			buildupDialog(R.string.checking_app_version);
			break;
		case 20003: // 检测已完成
			cleanDialog();
			break;
		case 20001: // 检测到没有sdcard卡
			cleanDialog();
			ToastUtils.showShort(currentActivity, R.string.no_sdcard_warning);
			break;

		case 20000: // 更新错误
			if(isNeedToast){
				// String.valueOf shows the text "null" when the message carries no error detail
				// object.
				ToastUtils.showShort(currentActivity, String.valueOf(msg.obj));
			}
			cleanDialog();
			break;
		case 20006: // 更新完成
			cleanDialog();
			break;
		case 20011: // 没有网络联接
			if(isNeedToast){
				ToastUtils.showShort(currentActivity, R.string.check_network);
			}
			cleanDialog();
			break;
		default:
			super.handleMessage(msg);
		}
	}

	/**
	 * 清理对话框
	 */
	public void cleanDialog() {
		if (mDialog != null) {
			mDialog.cancel();
		}
		// Nulling the field makes the next buildupDialog create a fresh dialog instead of reusing
		// a cancelled one.
		mDialog = null;
	}

	public void clearMemory() {
		cleanDialog();
	}

	/**
	 * 初始化进度对话框
	 */
	public void buildupDialog(int tipsId) {
		if(isNeedToast){
			if (mDialog == null) {
				mDialog = new ProgressDialog(currentActivity);
			}
			if(mDialog != null && currentActivity != null){
				mDialog.setMessage(currentActivity.getResources().getString(tipsId));
			}
			if (!mDialog.isShowing()) {
				mDialog.show();
			}
		}
	}
}
