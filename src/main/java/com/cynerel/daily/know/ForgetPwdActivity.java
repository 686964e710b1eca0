/*
 * Lets the user ask for a password reset by email. Both the top-bar commit label and the
 * keyboard's done action run sendFindPassword. That method checks the address, shows a progress
 * dialog and posts the email through HttpRequestHelper. GetPasswordResponse closes the dialog on
 * either outcome and passes a successful body to handleFindPwdResponse, which closes the screen
 * only when the JSON "status" is "true". The activity stays registered with the default EventBus
 * from onCreate to onDestroy, so an Exit event closes it, while font-size and read-mode events are
 * ignored.
 */
package com.cynerel.daily.know;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.cynerel.daily.know.utils.HttpRequestHelper;
import com.cynerel.daily.know.utils.ToastUtils;
import com.cynerel.daily.know.utils.Utils;
import com.cynerel.daily.know.view.CleanEditText;
import com.cynerel.daily.know.view.CustomProgressDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends Activity implements GlobalInterface ,View.OnClickListener{
	private final static String TAG = "ForgetPwdActivity";
	private Button backBtn;
	private TextView topBarText;
	private TextView saveText;
	private CleanEditText emailEdit;
	private CustomProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because requesting a window feature after the content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forget_pwd);
		// Paired with the unregister in onDestroy; without that pairing the bus would keep a
		// reference to the destroyed activity.
		EventBus.getDefault().register(ForgetPwdActivity.this);
		initUI();
		setFontInGloble();
	}

	private void initUI() {
		backBtn = (Button) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(this);
		topBarText = (TextView) findViewById(R.id.tv_top_bar);
		topBarText.setText(getResources().getString(R.string.find_password));
		saveText = (TextView) findViewById(R.id.tv_save);
		saveText.setText(getString(R.string.commit));
		saveText.setVisibility(View.VISIBLE);
		saveText.setOnClickListener(this);
		emailEdit = (CleanEditText) findViewById(R.id.et_email);
		emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					sendFindPassword();
				}
				// Returning false leaves the editor's default handling of the action in place
				// after the request is started.
				return false;
			}
		});
		// Created once and reused for every valid submit; both response callbacks dismiss it.
		progressDialog = new CustomProgressDialog(this);
	}

	/**
	 * Applies the shared ZhidaoApplication typeface to every text view on the screen; it must run
	 * after initUI, since the fields are null until then.
	 */
	private void setFontInGloble() {
		topBarText.getPaint().setTypeface(ZhidaoApplication.typeface);
		saveText.getPaint().setTypeface(ZhidaoApplication.typeface);
		emailEdit.getPaint().setTypeface(ZhidaoApplication.typeface);
		backBtn.getPaint().setTypeface(ZhidaoApplication.typeface);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking is started here and ended in onPause, so each visible period is counted
		// once.
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tv_save:
			sendFindPassword();
			break;
		default:
			break;
		}
	}

	/**
	 * Focus and the soft keyboard are set up first, so after an invalid address the user is
	 * already back in the field. The request is sent only when Utils.checkCorrectEmail accepts the
	 * text.
	 */
	private void sendFindPassword() {
		emailEdit.setFocusableInTouchMode(true);
		emailEdit.requestFocus();
		Utils.showSoftKeyboard(ForgetPwdActivity.this,emailEdit);
		String email = emailEdit.getText().toString();
		if(!Utils.checkCorrectEmail(email)){
			ToastUtils.showShort(ForgetPwdActivity.this,getString(R.string.tip_please_input_correct_email));
			return;
		}
		progressDialog.show();
		HttpRequestHelper.getInstance().postForgetPassword(email, new GetPasswordResponse());
	}

	/**
	 * optString returns "" for a missing key, so a body without "status" counts as failure; only
	 * the exact lowercase "true" succeeds. A body that is not JSON throws to the caller.
	 */
	private void handleFindPwdResponse(String response) throws JSONException {
		JSONObject jsonObject = new JSONObject(response);
		String status = jsonObject.optString("status");
		if (status.equals("true")) {
			emailEdit.setText("");
			ToastUtils.showShort(ForgetPwdActivity.this,getString(R.string.tip_findback_password_success));
			finish();
		} else {
			ToastUtils.showShort(ForgetPwdActivity.this,getString(R.string.tip_findback_password_fail));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(ForgetPwdActivity.this);
	}

	@Override
	public void onEventMainThread(Exit exit) {
		finish();
	}

	@Override
	public void onEventMainThread(FontSize font) {

	}

	@Override
	public void onEventMainThread(ReadMode mode) {

	}
	/**
	 * Handles the reply to the reset request; both callbacks close the dialog before showing any
	 * toast.
	 */
	private class GetPasswordResponse extends AsyncHttpResponseHandler{

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			dismissDialog();
			ToastUtils.showShort(ForgetPwdActivity.this,getString(R.string.tip_network_error));
		}

		@Override
		public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
			// Decoded with the platform default charset.
			String response = new String(arg2);
			dismissDialog();
			try {
				handleFindPwdResponse(response);
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtils.showShort(ForgetPwdActivity.this,getString(R.string.tip_network_error));
			}
		}
		
	}
	private void dismissDialog(){
		progressDialog.dismiss();
	}
}
