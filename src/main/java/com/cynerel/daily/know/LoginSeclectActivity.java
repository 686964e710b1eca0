/*
 * Lets the user choose how to sign in. Account login and registration open separate screens for a
 * result. QQ, WeChat, Sina and Douban go through the Umeng social SDK. For a platform,
 * doOauthVerify authorizes the user, getPlatformInfo fetches the profile, and
 * HttpRequestHelper.getUserBySns sends it to the server. GetUserBySnsResponse stores the returned
 * account as shared values. It then either posts a LoginObject and finishes with RESULT_OK, or
 * opens SelectHeadIconActivity first. A RESULT_OK from any child screen makes this one finish with
 * RESULT_OK as well, and an Exit event on the default EventBus closes it at any time.
 */
package com.cynerel.daily.know;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.LoginObject;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.cynerel.daily.know.utils.HttpRequestHelper;
import com.cynerel.daily.know.utils.LogUtils;
import com.cynerel.daily.know.utils.StorageUtils;
import com.cynerel.daily.know.utils.ToastUtils;
import com.cynerel.daily.know.utils.Utils;
import com.cynerel.daily.know.view.CustomProgressDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import de.greenrobot.event.EventBus;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginSeclectActivity extends Activity implements GlobalInterface,
		View.OnClickListener {

	/**
	 * These request codes are matched in onActivityResult, which handles all three the same way:
	 * RESULT_OK finishes this screen with RESULT_OK.
	 */
	private final static int REQUEST_CODE_REGISTER = 1;// 注册
	private final static int REQUEST_CODE_LOGIN = 2;// 登录
	private final static int REQUEST_CODE_FIRSTBIND = 3;// 第三方登录后选择头像规定的requestcode

	/**
	 * Shared SDK controller. configPlatforms installs handlers on its config, login and
	 * getUserInfo run through it, and onActivityResult asks its config for the SSO handler that
	 * matches a returned request code.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	private ImageView cancleButton;

	private Button registButton;
	private Button loginButton;

	private ImageView qqLoginImg;
	private ImageView wechatLoginImg;
	private ImageView sinaLoginImg;
	private ImageView doubanLoginImg;

	/**
	 * Created in initUI, shown when the profile fetch starts, and dismissed on server failure, on
	 * a server reply, or when the profile map is null.
	 */
	private CustomProgressDialog progressDialog;
	
	private static final String TAG = "LoginSeclectActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_login_select);

		// Paired with the unregister in onDestroy; without it EventBus would keep delivering to,
		// and referencing, a destroyed activity.
		EventBus.getDefault().register(this);

		// initUI must come first because setFontInGloble dereferences the buttons it assigns, and
		// configPlatforms must run before any click can call login.
		initUI();
		setFontInGloble();
		configPlatforms();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking is keyed by TAG and must be balanced by onPageEnd in onPause for the
		// analytics session to close.
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	private void initUI() {

		cancleButton = (ImageView) findViewById(R.id.iv_cancle);

		registButton = (Button) findViewById(R.id.btn_regist);
		loginButton = (Button) findViewById(R.id.btn_login);

		qqLoginImg = (ImageView) findViewById(R.id.iv_qq);
		wechatLoginImg = (ImageView) findViewById(R.id.iv_wechat);
		sinaLoginImg = (ImageView) findViewById(R.id.iv_sina);
		doubanLoginImg = (ImageView) findViewById(R.id.iv_douban);

		cancleButton.setOnClickListener(this);

		registButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		qqLoginImg.setOnClickListener(this);
		wechatLoginImg.setOnClickListener(this);
		sinaLoginImg.setOnClickListener(this);
		doubanLoginImg.setOnClickListener(this);

		progressDialog = new CustomProgressDialog(this);
	}

	private void setFontInGloble() {
		// Only the paints of the two text buttons get the application-wide typeface; the image
		// buttons have no text.
		registButton.getPaint().setTypeface(ZhidaoApplication.typeface);
		loginButton.getPaint().setTypeface(ZhidaoApplication.typeface);
	}

	/**
	 * Installs handlers so authorization can use the installed Sina, QQ and WeChat apps; Douban
	 * gets no handler here and is authorized by the SDK alone.
	 */
	private void configPlatforms(){
		// 设置新浪SSO handler
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		addQQPlatform();
		addWxPlatform();
	}
	
	/**
	 * @功能描述 : 添加微信平台分享
	 */
	private void addWxPlatform() {
		// 注意：在微信授权的时候，必须传递appSecret
		String appId = "YOUR_WECHAT_APP_ID";
		String appSecret = "YOUR_WECHAT_APP_SECRET";
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(this, appId, appSecret);
		// Registering with the SDK is what makes SHARE_MEDIA.WEIXIN usable in doOauthVerify.
		wxHandler.addToSocialSDK();
	}
	
	private void addQQPlatform() {
		String appId = "YOUR_QQ_APP_ID";
		String appKey = "YOUR_QQ_APP_KEY";
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, appId, appKey);
		qqSsoHandler.setTargetUrl("http://www.umeng.com");
		// As with WeChat, the handler only takes effect once added to the SDK.
		qqSsoHandler.addToSocialSDK();
	}
	
	@Override
	public void onClick(View v) {
		// Each branch logs an analytics event first, so the event is counted even when login
		// cannot start.
		switch (v.getId()) {
		case R.id.iv_cancle:
			// Closing returns RESULT_OK, the same code the successful login paths return.
			setResult(Activity.RESULT_OK);
			finish();
			break;

		case R.id.btn_login:
			MobclickAgent.onEvent(this, "APP_Account_Login");
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, REQUEST_CODE_LOGIN);
			break;

		case R.id.btn_regist:
			MobclickAgent.onEvent(this, "APP_Account_SignUp");
			Intent intent1 = new Intent(this, RegisterActivity.class);
			startActivityForResult(intent1, REQUEST_CODE_REGISTER);
			break;

		case R.id.iv_qq:
			MobclickAgent.onEvent(this, "APP_Account_LoginByQQ");
			// QQ and WeChat need their client app installed, and without it only a toast is shown;
			// Sina and Douban go straight to authorization.
			if (Utils.isQQClientAvailable(this))
				login(SHARE_MEDIA.QQ);
			else
				ToastUtils.showShort(
						this,
						getString(R.string.tip_not_install_qq));
			break;
		case R.id.iv_wechat:
			MobclickAgent.onEvent(this, "APP_Account_LoginByWeChat");
			if (Utils.isWeixinAvilible(this))
				login(SHARE_MEDIA.WEIXIN);
			else
				ToastUtils.showShort(
						getApplicationContext(),
						getString(R.string.tip_not_install_wechat));
			break;
		case R.id.iv_sina:
			MobclickAgent.onEvent(this, "APP_Account_LoginBySina");
			login(SHARE_MEDIA.SINA);
			break;
		case R.id.iv_douban:
			MobclickAgent.onEvent(this, "APP_Account_LoginByDouban");
			login(SHARE_MEDIA.DOUBAN);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Starts OAuth for the platform. Only onComplete moves on to getUserInfo; start, error and
	 * cancel just show a toast.
	 */
	private void login(final SHARE_MEDIA platform){
		mController.doOauthVerify(this, platform, new SocializeListeners.UMAuthListener() {
			
			@Override
			public void onStart(SHARE_MEDIA platform) {
				LogUtils.logi(TAG, "onStart------" + Thread.currentThread().getId());
				ToastUtils.showShort(
						LoginSeclectActivity.this,
						getString(R.string.oauth_begin));
			}
			
			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				LogUtils.logi(TAG, "onError------" + Thread.currentThread().getId());
				ToastUtils.showShort(
						LoginSeclectActivity.this,
						getString(R.string.oauth_fail));
			}
			
			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				LogUtils.logi(TAG, "onComplete------" + Thread.currentThread().getId());
				cancleButton.setEnabled(true);
				// A null Bundle or a missing or empty "uid" counts as failure; for example, a
				// Bundle holding only a token shows oauth_fail and stops.
				String uid = value != null ? value.getString("uid") : null;
				if (value != null && !TextUtils.isEmpty(uid)) {
					getUserInfo(platform);
				} else {
					ToastUtils.showShort(
							LoginSeclectActivity.this,
							getString(R.string.oauth_fail));
				}
			}
			
			@Override
			public void onCancel(SHARE_MEDIA platform) {
				LogUtils.logi(TAG, "onCancel------" + Thread.currentThread().getId());
				ToastUtils.showShort(
						LoginSeclectActivity.this,
						getString(R.string.oauth_cancle));
			}
		});
	}
	
	private void getUserInfo(final SHARE_MEDIA platform){
		mController.getPlatformInfo(this, platform, new SocializeListeners.UMDataListener() {
			
			@Override
			public void onStart() {
				// Shown through runOnUiThread, so it works whichever thread the SDK calls back on.
				showProgressDialog();
			}
			
			// The keys differ by platform: WeChat uses openid, headimgurl and nickname, while the
			// others use uid, profile_image_url and screen_name. A missing key throws
			// NullPointerException on toString(). When info is null nothing is sent: the progress
			// dialog is closed and the authorization is told as failed.
			@Override
			public void onComplete(int status, Map<String, Object> info) {
				LogUtils.logi("third login", String.valueOf(info));
				// Defaults stay empty for a platform outside the four branches, and the request is
				// then still sent with sns "".
				String sns = "";
				String sns_id = "";
				String sns_avatar = "";
				String sns_loginname = "";

				if (info != null) {
					if (platform == SHARE_MEDIA.SINA) {
						sns = "sina";
						sns_id = info.get("uid").toString();
						sns_avatar = info.get("profile_image_url").toString();
						sns_loginname = info.get("screen_name").toString();
					} else if (platform == SHARE_MEDIA.QQ) {
						sns = "qq";
						sns_id = info.get("uid").toString();
						sns_avatar = info.get("profile_image_url").toString();
						sns_loginname = info.get("screen_name").toString();
					} else if (platform == SHARE_MEDIA.WEIXIN) {
						sns = "wechat";
						sns_id = info.get("openid").toString();
						sns_avatar = info.get("headimgurl").toString();
						sns_loginname = info.get("nickname").toString();
					} else if (platform == SHARE_MEDIA.DOUBAN) {
						sns = "douban";
						sns_id = info.get("uid").toString();
						sns_avatar = info.get("profile_image_url").toString();
						sns_loginname = info.get("screen_name").toString();
					}
					LogUtils.loge("weixin", sns + "," + sns_id + ","
							+ sns_loginname);
					// The handler receives its own copies of the profile values so the reply
					// handling can pass them to SelectHeadIconActivity after the asynchronous call
					// returns.
					HttpRequestHelper.getInstance().getUserBySns(
							LoginSeclectActivity.this, sns, sns_id, sns_avatar,
							sns_loginname, false,
							new GetUserBySnsResponse(platform, sns, sns_id,
									sns_avatar, sns_loginname));
				} else {
					dismissDialog();
					ToastUtils.showShort(
							LoginSeclectActivity.this,
							getString(R.string.oauth_fail));
				}
			}
		});
	}
	
	/**
	 * Carries the platform and profile values from getUserInfo into the server reply, which
	 * arrives asynchronously after that method has returned.
	 */
	private class GetUserBySnsResponse extends AsyncHttpResponseHandler{
		private String sns = "";
		private String sns_id = "";
		private String sns_avatar = "";
		private String sns_loginname = "";
		private SHARE_MEDIA platform;
		
		private GetUserBySnsResponse(SHARE_MEDIA platform, String sns, String sns_id, String sns_avatar, String sns_loginname){
			this.platform = platform;
			this.sns = sns;
			this.sns_id = sns_id;
			this.sns_avatar = sns_avatar;
			this.sns_loginname = sns_loginname;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			// The dialog shown in getUserInfo is closed here, so a failed request does not leave
			// it on screen.
			ToastUtils.showShort(
					LoginSeclectActivity.this,
					getString(R.string.tip_network_error));
			dismissDialog();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			handleGetUserInfoResponse(responseBody);
		}

		/**
		 * The dialog is dismissed before parsing, so it closes even when the JSON is malformed. A
		 * JSONException is told like a network failure.
		 */
		private void handleGetUserInfoResponse(byte[] responseBody) {
			dismissDialog();
			// Decoded with the platform default charset.
			String response = new String(responseBody);
			try {
				JSONObject jsonObject = new JSONObject(response);
				String id, loginname, username, email, status;
				int simple_avatar_id;
				String token;
				// The opt getters never throw for missing keys: strings default to "" and
				// simple_avatar_id to 0, so a reply without an avatar id leads to head icon
				// selection.
				id = jsonObject.optString("id");
				loginname = jsonObject.optString("loginname");
				username = jsonObject.optString("username");
				email = jsonObject.optString("email");
				status = jsonObject.optString("status");
				simple_avatar_id = jsonObject.optInt("simple_avatar_id");
				token = jsonObject.optString("token");
				// Compared as text, so a JSON boolean true also passes: optString turns it into
				// "true".
				if (status.equals("true")) {
					StorageUtils.setShareValue(LoginSeclectActivity.this,
							"login_status", status);
					StorageUtils.setShareValue(LoginSeclectActivity.this,
							"login_email", email);
					StorageUtils.setShareValue(LoginSeclectActivity.this,
							"login_name", loginname);
					StorageUtils.setShareValue(LoginSeclectActivity.this, "id", id);
					StorageUtils.setShareValue(LoginSeclectActivity.this,
							"login_token", token);
					
					// 昵称为空时使用第三方平台的昵称
					if(TextUtils.isEmpty(username))
						username = sns_loginname;
					// "login_token" is written again after the nickname, with the same value as
					// above.
					StorageUtils.setShareValue(LoginSeclectActivity.this,
							"nick_name", username);
					StorageUtils.setShareValue(LoginSeclectActivity.this,
							"login_token", token);
					// Records which platform is bound. first_login_by_account is set true for
					// WeChat and Douban and false for QQ and Sina.
					if (platform == SHARE_MEDIA.WEIXIN) {
						StorageUtils.setShareValue(LoginSeclectActivity.this, "wechat_binding", true);
						StorageUtils.setShareValue(LoginSeclectActivity.this, "first_login_by_account", true);
						StorageUtils.setShareValue(LoginSeclectActivity.this, "binding_platform", "weixin");
					} else if (platform == SHARE_MEDIA.QQ) {
						StorageUtils.setShareValue(LoginSeclectActivity.this, "qq_binding", true);
						StorageUtils.setShareValue(LoginSeclectActivity.this, "first_login_by_account", false);
						StorageUtils.setShareValue(LoginSeclectActivity.this, "binding_platform", "qq");
					} else if (platform == SHARE_MEDIA.SINA) {
						StorageUtils.setShareValue(LoginSeclectActivity.this, "sina_binding", true);
						StorageUtils.setShareValue(LoginSeclectActivity.this, "first_login_by_account", false);
						StorageUtils.setShareValue(LoginSeclectActivity.this, "binding_platform", "sina");
					} else if (platform == SHARE_MEDIA.DOUBAN) {
						StorageUtils.setShareValue(LoginSeclectActivity.this, "douban_binding", true);
						StorageUtils.setShareValue(LoginSeclectActivity.this, "first_login_by_account", true);
						StorageUtils.setShareValue(LoginSeclectActivity.this, "binding_platform", "douban");
					}
					// Set on every successful reply, whichever platform was used.
					StorageUtils.setShareValue(LoginSeclectActivity.this, "first_binding", true);
					
					// The icon is stored before branching, so it is saved even when the selection
					// screen follows.
					Utils.setHeadIcon(LoginSeclectActivity.this,
							simple_avatar_id);
					// An avatar id of 0 or 127 sends the user to pick a head icon, with the
					// trimmed id and name. That screen's RESULT_OK comes back as
					// REQUEST_CODE_FIRSTBIND and finishes this one.
					if (simple_avatar_id == 0 || simple_avatar_id == 127) {
						Intent intent = new Intent(LoginSeclectActivity.this,
								SelectHeadIconActivity.class);
						intent.putExtra("flag", "login");
						intent.putExtra("sns", sns);
						intent.putExtra("sns_id", sns_id.trim());
						intent.putExtra("sns_avatar", sns_avatar);
						intent.putExtra("sns_loginname", sns_loginname.trim());
						startActivityForResult(intent, REQUEST_CODE_FIRSTBIND);
					} else {
						ToastUtils.showShort(
								LoginSeclectActivity.this,
								getString(R.string.tip_login_success));
						// Other EventBus subscribers learn of the login before this screen
						// finishes.
						LoginObject loginObject = new LoginObject();
						EventBus.getDefault().post(loginObject);

						setResult(Activity.RESULT_OK);
						finish();
					}
				} else {
					// The screen stays open so the user can retry; the dialog was already
					// dismissed.
					ToastUtils.showShort(
							LoginSeclectActivity.this,
							getString(R.string.tip_binding_fail));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtils.showShort(
						LoginSeclectActivity.this,
						getString(R.string.tip_network_error));
			}
		}

	}

	/**
	 * The SSO result is forwarded first so the SDK can complete a client-app authorization. The
	 * same call then falls through to this screen's own request codes, and results other than
	 * RESULT_OK leave the screen open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SSO授权回调
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		switch (requestCode) {
		case REQUEST_CODE_REGISTER:
			switch (resultCode) {
			case Activity.RESULT_OK:
				setResult(Activity.RESULT_OK);
				finish();
				break;
			}
			break;

		case REQUEST_CODE_LOGIN:
			switch (resultCode) {
			case Activity.RESULT_OK:
				setResult(Activity.RESULT_OK);
				finish();
				break;
			}
			break;

		case REQUEST_CODE_FIRSTBIND:
			switch (resultCode) {
			case Activity.RESULT_OK:
				setResult(Activity.RESULT_OK);
				finish();
				break;
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * FontSize and ReadMode events are received here but change nothing on this screen.
	 */
	@Override
	public void onEventMainThread(FontSize font) {

	}

	@Override
	public void onEventMainThread(ReadMode mode) {

	}

	@Override
	public void onEventMainThread(Exit exit) {
		// Closes without setting a result.
		finish();
	}

	private void showProgressDialog() {
		// runOnUiThread runs at once when already on the UI thread and otherwise posts to it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.show();
			}
		});
	}

	private void dismissDialog() {
		// Unlike showProgressDialog, this calls dismiss on whatever thread the caller is on.
		progressDialog.dismiss();
	}
}
