/*
 * Signs the user in with two chained requests. login checks the input, clears the stored
 * "login_salt", shows a dialog and asks HttpRequestHelper for a salt. GetLoginSaltAsync stores any
 * non-empty salt and only then sends the login call, using the email and password saved in fields.
 * GetLoginResponse parses the account JSON, writes the account fields to shared storage and posts
 * a LoginObject on the EventBus. When the server reports no avatar id, SelectHeadIconActivity
 * opens for a result and onActivityResult then ends this screen with RESULT_OK; otherwise the
 * screen ends at once.
 */
package com.cynerel.daily.know;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.LoginObject;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.cynerel.daily.know.utils.HttpRequestHelper;
import com.cynerel.daily.know.utils.LogUtils;
import com.cynerel.daily.know.utils.MD5Utils;
import com.cynerel.daily.know.utils.StorageUtils;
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

public class LoginActivity extends Activity implements GlobalInterface,View.OnClickListener{
	private final static String TAG = "LoginActivity";
	private Button BackButton;
	private CleanEditText emailEdit ;
	private CleanEditText passwordEdit;
	private TextView forgetPwdText;
	private Button loginButton;
	private TextView topBarText;
	private TextView saveText;
	private CustomProgressDialog progressDialog;
	/**
	 * Hold the values read by the last login call; the async handlers read these fields later, so
	 * they must be set before the salt request goes out.
	 */
	private String email;
	private String password;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		EventBus.getDefault().register(LoginActivity.this);
		initUI();
		setFontInGloble();
	}

	@Override
	protected void onResume() {
		super.onResume();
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
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(LoginActivity.this);
	}

	private void initUI() {
		topBarText = (TextView)findViewById(R.id.tv_top_bar);
		topBarText.setText(getResources().getString(R.string.login_zhidao));
		saveText = (TextView)findViewById(R.id.tv_save);
		// INVISIBLE hides the shared top-bar label but keeps its space in the layout.
		saveText.setVisibility(View.INVISIBLE);
		
		BackButton = (Button)findViewById(R.id.btn_back);
		BackButton.setOnClickListener(this);
		emailEdit = (CleanEditText)findViewById(R.id.et_email);
		passwordEdit = (CleanEditText)findViewById(R.id.et_password);
		forgetPwdText = (TextView)findViewById(R.id.tv_forget_pwd);
		forgetPwdText.setOnClickListener(this);
		loginButton = (Button)findViewById(R.id.btn_login);
		loginButton.setOnClickListener(this);
		// The done action on the password field submits just as the login button does.
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE){
					login();
				}
				return false;
			}
		});
		progressDialog = new CustomProgressDialog(this);
	}
	private void setFontInGloble(){
		BackButton.getPaint().setTypeface(ZhidaoApplication.typeface);
		loginButton.getPaint().setTypeface(ZhidaoApplication.typeface);
		topBarText.getPaint().setTypeface(ZhidaoApplication.typeface);
		saveText.getPaint().setTypeface(ZhidaoApplication.typeface);
		emailEdit.getPaint().setTypeface(ZhidaoApplication.typeface);
		passwordEdit.getPaint().setTypeface(ZhidaoApplication.typeface);
		forgetPwdText.getPaint().setTypeface(ZhidaoApplication.typeface);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_login:
			login();
			break;
		case R.id.tv_forget_pwd:
			// This screen is not finished here, so pressing back on the reset screen returns to
			// login.
			Intent intent = new Intent(this,ForgetPwdActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * The email format is checked before the emptiness test; the emptiness test still covers both
	 * fields.
	 */
	private void login() {
		email = emailEdit.getText().toString();
		if(!Utils.checkCorrectEmail(email)){
			ToastUtils.showShort(this, getString(R.string.tip_please_input_correct_email));
			return;
		}
		password = passwordEdit.getText().toString();
		if ((TextUtils.isEmpty(email)) || (TextUtils.isEmpty(password))) {
			ToastUtils.showShort(this, getString(R.string.tip_input_empty));
			return;
		}
		// Clearing first means a failed or salt-less reply cannot leave a salt from an earlier
		// attempt in storage.
		StorageUtils.setShareValue(LoginActivity.this, "login_salt", "");
		showProgressDialog();
		HttpRequestHelper.getInstance().getLoginSalt(email, new GetLoginSaltAsync());
	}

	private void showProgressDialog() {
		progressDialog.show();
	}


	private class GetLoginSaltAsync extends AsyncHttpResponseHandler{
		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3) {
			// A failed salt request only closes the dialog and shows no message.
			dismissDialog();
		}

		@Override
		public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
			// The dialog closes here even when a login request follows, so the second request runs
			// without it.
			dismissDialog();
			String str = new String(arg2);
			LogUtils.logi("GetLoginSaltAsync","onSuccess == " + str);
			String salt = "";
			try {
				JSONObject mObject = new JSONObject(str);
				salt = mObject.optString("salt");
				String status = mObject.optString("status");
				String message = mObject.optString("message");
				// A "false" status shows the server's message, but a salt in the same reply is
				// still stored and used.
				if(status.equals("false")){
					ToastUtils.showShort(LoginActivity.this, message);
				}
				if(!TextUtils.isEmpty(salt)){
					StorageUtils.setShareValue(LoginActivity.this, "login_salt", salt);
				}
			} catch (Exception ee) {
				ee.printStackTrace();
				ToastUtils.showShort(LoginActivity.this, getString(R.string.tip_network_error));
			}
			// The login call needs a non-empty salt and a screen that is not finishing, so
			// pressing back during the salt request stops the chain.
			if(!TextUtils.isEmpty(salt) && !isFinishing())
				HttpRequestHelper.getInstance().getLogin(LoginActivity.this,email,password, new GetLoginResponse());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		setResult(RESULT_OK);
		finish();
	}
	private class GetLoginResponse extends AsyncHttpResponseHandler{
		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3) {
			LogUtils.loge("GetLoginResponse","onFailure");
			// A non-null error body is shown raw in the toast; a null body shows the generic
			// network error.
			ToastUtils.showShort(LoginActivity.this,arg2 != null ? new String(arg2) : getString(R.string.tip_network_error));
			dismissDialog();
		}

		@SuppressLint("NewApi")
		@Override
		public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
			String str = new String(arg2);
			LogUtils.loge("GetLoginResponse","onSuccess");
			dismissDialog();
			handleLoginResponse(str);
		}

		/**
		 * Any body other than that fixed string is parsed as JSON. That exact string triggers a
		 * new salt request, which leads to another login call, so the two handlers repeat for as
		 * long as the server keeps sending it.
		 */
		private void handleLoginResponse(String str) {
			if ((str == null) || (!str.equals("www.dailyread.example"))) {
				try {
					JSONObject object = new JSONObject(str);
					String id = object.optString("id");
					String loginname = object.optString("loginname");
					String username = object.optString("username");
					String email = object.optString("email");
					String status = object.optString("status");
					String token = object.optString("token");
					// optInt yields 0 when the key is missing or not numeric, and 0 sends the user
					// to avatar selection.
					int simpleAvatarId = object.optInt("simple_avatar_id");
					if (status.equals("false")) {
						String message = object.optString("message");
						int code = object.optInt("code");
						// Only code 2002 shows a message; any other failure code ends with the
						// dialog closed and nothing shown.
						if (code == 2002) {
							ToastUtils.showShort(LoginActivity.this, getString(R.string.tip_error_username_or_pwd));
						}

					} else {
						// Stores whatever status is not "false", including "" when the key is
						// missing.
						StorageUtils.setShareValue(LoginActivity.this, "login_status", status);
						StorageUtils.setShareValue(LoginActivity.this, "id", id);
						StorageUtils.setShareValue(LoginActivity.this, "login_name", loginname);
						StorageUtils.setShareValue(LoginActivity.this, "nick_name", username);
						StorageUtils.setShareValue(LoginActivity.this, "login_email", email);
						StorageUtils.setShareValue(LoginActivity.this, "login_token", token);
						// The local email from the response hides the field here. The digest
						// therefore covers the server's email joined with the password typed into
						// the field.
						StorageUtils.setShareValue(LoginActivity.this, "login_possword", MD5Utils.getStringMD5(email + password));
						StorageUtils.setShareValue(LoginActivity.this, "first_login_by_account", true);
						LoginObject loginObject = new LoginObject();
						// Posted before branching, so subscribers learn of the login whether or
						// not avatar selection follows.
						EventBus.getDefault().post(loginObject);
						if(simpleAvatarId == 0){
							Intent intent = new Intent(LoginActivity.this, SelectHeadIconActivity.class);
							intent.putExtra("flag", "login");
							// Request code 0; the result is handled by onActivityResult, which
							// finishes this screen.
							startActivityForResult(intent, 0);
						}else{
							Utils.setHeadIcon(getApplicationContext(), simpleAvatarId);
			            	ToastUtils.showShort(LoginActivity.this, getString(R.string.tip_login_success));
			            	setResult(RESULT_OK);
			            	finish();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.showShort(LoginActivity.this, getString(R.string.tip_network_error));
				}
			}else{
				HttpRequestHelper.getInstance().getLoginSalt(email,new GetLoginSaltAsync());
			}
		
		}
		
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
	private void dismissDialog(){
		progressDialog.dismiss();
	}
}
