/*
 * Lets the user pick one of four avatar colours and then sends that choice to the server. onCreate
 * reads the stored "login_status" and the intent extras "flag" and the sns fields. Tapping an icon
 * highlights it, stores its id in headIconSelectId and enables the confirm button. confirm shows a
 * progress dialog and takes one of two routes. A logged-in user's avatar is updated through
 * getStoreUser and GetChangeHeadIconResponse. Otherwise the account is bound through getUserBySns
 * and GetUserBySnsResponse, which also saves the returned session fields. Both routes save
 * "head_icon", set RESULT_OK and finish on success, and an Exit event on EventBus also closes the
 * screen.
 */
package com.cynerel.daily.know;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.LoginObject;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.cynerel.daily.know.utils.HttpRequestHelper;
import com.cynerel.daily.know.utils.StorageUtils;
import com.cynerel.daily.know.utils.ToastUtils;
import com.cynerel.daily.know.utils.Utils;
import com.cynerel.daily.know.view.CustomProgressDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectHeadIconActivity extends Activity implements OnClickListener,
		GlobalInterface {
	private static final String TAG = "SelectHeadIconActivity";
	private Button backButton;
	private ImageView headIcon1, headIcon2, headIcon3, headIcon4;
	private LinearLayout layout1, layout2, layout3, layout4;
	private Button startZhidaoBtn;
	/**
	 * Read once in onCreate, and confirm compares it with "true" to choose the request route, so a
	 * login made elsewhere while this screen is open is not seen.
	 */
	private String loginStatus;
	private CustomProgressDialog progressDialog;
	/**
	 * Set to "avatar_red", "avatar_yellow", "avatar_blue" or "avatar_green" by the four
	 * set*HeadIcon methods. The confirm button stays disabled until one of them has run.
	 */
	private String headIconSelectId;
	/**
	 * When it is "login", the button reads start_zhidao instead of confirm, and a successful
	 * avatar update shows the login toast and posts LoginObject.
	 */
	private String flag;
	/**
	 * These "" defaults are replaced in initSNSInfo by the intent extras, which are null when the
	 * caller did not send them.
	 */
	private String sns = "";
	private String sns_id = "";
	private String sns_avatar = "";
	private String sns_loginname = "";
	/**
	 * Stays null when sns is empty or not one of the four known names, and then setSNSLoginState
	 * writes no binding key.
	 */
	private SHARE_MEDIA platform;
	
	/**
	 * Field slots that each set*HeadIcon method refills with new objects for all four icons.
	 */
	private LayoutParams params = null;
	private LayoutParams params2 = null;
	private LayoutParams params3 = null;
	private LayoutParams params4 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView adds content, so this has to
		// come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_head_icon);
		// Registered so that the onEventMainThread handlers receive events. onDestroy unregisters
		// it.
		EventBus.getDefault().register(this);
		initUI();
		setFontInGloble();
		loginStatus = StorageUtils.getStringShareValue(this,
				"login_status");
		
		flag = getIntent().getStringExtra("flag");
		if (flag != null && flag.equals("login")) {
			startZhidaoBtn.setText(getString(R.string.start_zhidao));
		} else {
			startZhidaoBtn.setText(getString(R.string.confirm));
		}
		initSNSInfo();
	}
	
	/**
	 * Copies the sns extras and maps the name to a SHARE_MEDIA value. For example, "qq" gives
	 * SHARE_MEDIA.QQ and "sina" gives SHARE_MEDIA.SINA.
	 */
	private void initSNSInfo() {
		sns = getIntent().getStringExtra("sns");
		sns_id = getIntent().getStringExtra("sns_id");
		sns_avatar = getIntent().getStringExtra("sns_avatar");
		sns_loginname = getIntent().getStringExtra("sns_loginname");
		// isEmpty is also true for null, so a missing extra skips the equals calls.
		if (!TextUtils.isEmpty(sns)) {
			if (sns.equals("wechat")) {
				platform = SHARE_MEDIA.WEIXIN;
			} else if (sns.equals("qq")) {
				platform = SHARE_MEDIA.QQ;
			} else if (sns.equals("sina")) {
				platform = SHARE_MEDIA.SINA;
			} else if (sns.equals("douban")) {
				platform = SHARE_MEDIA.DOUBAN;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SelectHeadIconActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SelectHeadIconActivity");
		MobclickAgent.onPause(this);
	}

	private void initUI() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		headIcon1 = (ImageView) findViewById(R.id.iv_head_icon1);
		headIcon2 = (ImageView) findViewById(R.id.iv_head_icon2);
		headIcon3 = (ImageView) findViewById(R.id.iv_head_icon3);
		headIcon4 = (ImageView) findViewById(R.id.iv_head_icon4);
		headIcon1.setOnClickListener(this);
		headIcon2.setOnClickListener(this);
		headIcon3.setOnClickListener(this);
		headIcon4.setOnClickListener(this);
		startZhidaoBtn = (Button) findViewById(R.id.btn_start_zhidao);
		startZhidaoBtn.setOnClickListener(this);
		// Disabled and drawn at alpha 154 of 255 so it looks dimmed until an icon is picked. Each
		// set*HeadIcon method restores 255.
		startZhidaoBtn.setEnabled(false);
		startZhidaoBtn.getBackground().setAlpha(154);

		// Starting margins: icons 1 and 3 get a 30 right margin and icons 2 and 4 a 30 left
		// margin. A selected icon later has its 30 cut to 10.
		params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 30, 0);//通过自定义坐标来放置你的控件
		headIcon1.setLayoutParams(params);
		
		params2 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.setMargins(30, 0, 0, 0);//通过自定义坐标来放置你的控件
		headIcon2.setLayoutParams(params2);

		params3 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params3.setMargins(0, 0, 30, 0);//通过自定义坐标来放置你的控件
		headIcon3.setLayoutParams(params3);

		params4 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params4.setMargins(30, 0, 0, 0);//通过自定义坐标来放置你的控件
		headIcon4.setLayoutParams(params4);
		
		layout1 = (LinearLayout) findViewById(R.id.ll_head_icon1);
		layout2 = (LinearLayout) findViewById(R.id.ll_head_icon2);
		layout3 = (LinearLayout) findViewById(R.id.ll_head_icon3);
		layout4 = (LinearLayout) findViewById(R.id.ll_head_icon4);
		
		// One dialog for the activity, reused by showProgressDialog and dismissDialog.
		progressDialog = new CustomProgressDialog(this);
	}

	private void setFontInGloble() {
		backButton.getPaint().setTypeface(ZhidaoApplication.typeface);
		startZhidaoBtn.getPaint().setTypeface(ZhidaoApplication.typeface);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:// 跳过
			// The skip path also returns RESULT_OK, so the caller cannot tell skipping from
			// confirming by the result code.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.btn_start_zhidao:
			confirm();
			break;
		case R.id.iv_head_icon1:
			setReadHeadIcon();
			break;
		case R.id.iv_head_icon2:
			setYellowHeadIcon();
			break;
		case R.id.iv_head_icon3:
			setBlueHeadIcon();
			break;
		case R.id.iv_head_icon4:
			setGreadHeadIcon();
			break;
		}
	}
	
	/**
	 * Handles the reply to getStoreUser for a user who is already logged in.
	 */
	private class GetChangeHeadIconResponse extends AsyncHttpResponseHandler {

		@Override
		public void onFailure(int status, Header[] header, byte[] body, Throwable arg3) {
			dismissDialog();
			ToastUtils.showShort(SelectHeadIconActivity.this, getString(R.string.tip_update_head_icon_fail));
		}

		@Override
		public void onSuccess(int statusCode, Header[] header, byte[] body) {
			String result = new String(body);
			try {
				JSONObject json = new JSONObject(result);
				String status = json.optString("status");
				// optString gives "" for a missing key, so a reply without "status" counts as a
				// refusal.
				if (status.equals("true")) {
					// Saved only after the server accepts, so the stored avatar never runs ahead
					// of the server.
					StorageUtils.setShareValue(SelectHeadIconActivity.this, "head_icon", headIconSelectId);// 记录选择头像后再登陆
					if (flag != null && flag.equals("login")) {
						ToastUtils.showShort(SelectHeadIconActivity.this, getString(R.string.tip_login_success));
						// Other EventBus subscribers learn of the login only on this route.
						EventBus.getDefault().post(new LoginObject());
					} else {
						ToastUtils.showShort(SelectHeadIconActivity.this, getString(R.string.tip_update_head_icon_success));
					}
					// setResult has to come before finish for the caller to receive RESULT_OK.
					setResult(RESULT_OK);
					dismissDialog();
					finish();
					// On a refused or unparsable reply the dialog is closed below and the user can
					// pick again.
					return;
				} else {
					ToastUtils.showShort(SelectHeadIconActivity.this, getString(R.string.tip_update_head_icon_fail));
				}
			} catch (JSONException e) {
				// A malformed reply is told like a failure. The dialog is still dismissed below.
				e.printStackTrace();
				ToastUtils.showShort(SelectHeadIconActivity.this, getString(R.string.tip_update_head_icon_fail));
			}
			dismissDialog();
		}
		
	}
	
	/**
	 * 点击完成按钮
	 */
	private void confirm() {
		// The dialog is shown first. Each response handler dismisses it on failure, and on success
		// too except for the GetChangeHeadIconResponse success path, which closes it by finishing.
		showProgressDialog();
		if (loginStatus.equals("true")) {
			// The stored string id is turned into the int that getStoreUser takes by
			// Utils.getSimpleAvatarId.
			int simple_head_icon_id = Utils.getSimpleAvatarId(headIconSelectId);
			HttpRequestHelper.getInstance().getStoreUser(this, "", simple_head_icon_id, new GetChangeHeadIconResponse());
		} else {
			// The platform worked out in initSNSInfo goes to the handler so that a successful bind
			// can record which network was linked.
			HttpRequestHelper.getInstance().getUserBySns(this, sns, sns_id, sns_avatar, sns_loginname, false, new GetUserBySnsResponse(platform));
		}

	}
	
	/**
	 * Handles the bind reply for a user who is not yet logged in. On success it saves the session
	 * and the chosen avatar.
	 */
	private class GetUserBySnsResponse extends AsyncHttpResponseHandler {
		private SHARE_MEDIA platform;
		
		private GetUserBySnsResponse(SHARE_MEDIA platform) {
			this.platform = platform;
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
			ToastUtils.showShort(SelectHeadIconActivity.this, getString(R.string.tip_binding_fail));
			dismissDialog();
		}

		@Override
		public void onSuccess(int statusCode, Header[] header, byte[] body) {
			// Dismissed before parsing, so the dialog closes on every success-path outcome,
			// including a refusal or bad JSON.
			dismissDialog();
			String result = new String(body);
			try {
				JSONObject result_json = new JSONObject(result);
				String user_id = result_json.optString("id");
				String login_name = result_json.optString("loginname");
				String user_name = result_json.optString("username");
				String email = result_json.optString("email");
				String status = result_json.optString("status");
				String token = result_json.optString("token");
				
				// Only the string "true" counts. The keys below make the user logged in for later
				// screens that read "login_status".
				if (status.equals("true")) {
					StorageUtils.setShareValue(SelectHeadIconActivity.this, "login_status", status);
					StorageUtils.setShareValue(SelectHeadIconActivity.this, "login_email", email);
					StorageUtils.setShareValue(SelectHeadIconActivity.this, "login_name", login_name);
					StorageUtils.setShareValue(SelectHeadIconActivity.this, "id", user_id);
					StorageUtils.setShareValue(SelectHeadIconActivity.this, "login_token", token);
					// Marks that this login did not come from an own account sign-in.
					StorageUtils.setShareValue(SelectHeadIconActivity.this, "first_login_by_account", false);
					
					StorageUtils.setShareValue(SelectHeadIconActivity.this, "nick_name", user_name);
					
					// Adds the per-network binding flag that matches the platform held by this
					// handler.
					setSNSLoginState();
					
					ToastUtils.showShort(SelectHeadIconActivity.this, getString(R.string.tip_binding_success));
					//选择了头像，不是首次绑定登录
					StorageUtils.setShareValue(SelectHeadIconActivity.this, "first_binding", false);
					// Both first-run flags are cleared so the binding and avatar steps are not
					// offered again.
					StorageUtils.setShareValue(SelectHeadIconActivity.this, "first_select_head_icon", false);
					StorageUtils.setShareValue(SelectHeadIconActivity.this, "head_icon", headIconSelectId);// 记录选择头像后再登陆
					setResult(RESULT_OK);
					finish();
				} else {
					ToastUtils.showShort(SelectHeadIconActivity.this, getString(R.string.tip_binding_fail));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtils.showShort(SelectHeadIconActivity.this, getString(R.string.tip_binding_fail));
			}
		}
		
		/**
		 * 设置第三方登录的状态
		 */
		private void setSNSLoginState() {
			// Plain == compares enum constants by identity. For a null platform no branch matches
			// and nothing is written.
			if (platform == SHARE_MEDIA.WEIXIN) {
				StorageUtils.setShareValue(SelectHeadIconActivity.this, "wechat_binding", true);
			} else if (platform == SHARE_MEDIA.QQ) {
				StorageUtils.setShareValue(SelectHeadIconActivity.this, "qq_binding", true);
			} else if (platform == SHARE_MEDIA.SINA) {
				StorageUtils.setShareValue(SelectHeadIconActivity.this, "sina_binding", true);
			} else if (platform == SHARE_MEDIA.DOUBAN) {
				StorageUtils.setShareValue(SelectHeadIconActivity.this, "douban_binding", true);
			}
		}
		
	}
	
	private void showProgressDialog() {
		// The guard avoids calling show again while the dialog is already up.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
	
	private void dismissDialog() {
		progressDialog.dismiss();
	}

	/**
	 * Yellow selection. It enables the confirm button, gives only icon 2 its _onclick drawable and
	 * rebuilds all four margins. Icon 2's left margin drops from 30 to 10 and its container is
	 * centred vertically.
	 */
	private void setYellowHeadIcon() {
		startZhidaoBtn.setEnabled(true);
		startZhidaoBtn.getBackground().setAlpha(255);
		headIcon1.setImageResource(R.drawable.ic_head_red);
		headIcon2.setImageResource(R.drawable.ic_head_yellow_onclick);
		headIcon3.setImageResource(R.drawable.ic_head_blue);
		headIcon4.setImageResource(R.drawable.ic_head_green);
		headIconSelectId = "avatar_yellow";
		
		params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 30, 0);//通过自定义坐标来放置你的控件
		headIcon1.setLayoutParams(params);
		
		params2 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.setMargins(10, 0, 0, 0);//通过自定义坐标来放置你的控件
		layout2.setGravity(Gravity.CENTER_VERTICAL);
		headIcon2.setLayoutParams(params2);

		params3 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params3.setMargins(0, 0, 30, 0);//通过自定义坐标来放置你的控件
		headIcon3.setLayoutParams(params3);

		params4 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params4.setMargins(30, 0, 0, 0);//通过自定义坐标来放置你的控件
		headIcon4.setLayoutParams(params4);
	}
	/**
	 * Blue selection. Icon 3's right margin drops from 30 to 10 and its container is aligned right
	 * and centred vertically, while the other icons go back to their starting margins.
	 */
	private void setBlueHeadIcon() {
		startZhidaoBtn.setEnabled(true);
		startZhidaoBtn.getBackground().setAlpha(255);
		headIcon1.setImageResource(R.drawable.ic_head_red);
		headIcon2.setImageResource(R.drawable.ic_head_yellow);
		headIcon3.setImageResource(R.drawable.ic_head_blue_onclick);
		headIcon4.setImageResource(R.drawable.ic_head_green);
		headIconSelectId = "avatar_blue";
		
		params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 30, 0);//通过自定义坐标来放置你的控件
		headIcon1.setLayoutParams(params);
		
		params2 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.setMargins(30, 0, 0, 0);//通过自定义坐标来放置你的控件
		headIcon2.setLayoutParams(params2);

		params3 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params3.setMargins(0, 0, 10, 0);//通过自定义坐标来放置你的控件
		layout3.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		headIcon3.setLayoutParams(params3);

		params4 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params4.setMargins(30, 0, 0, 0);//通过自定义坐标来放置你的控件
		headIcon4.setLayoutParams(params4);
	}
	/**
	 * Green selection. Icon 4's left margin drops from 30 to 10 and its container is centred
	 * vertically, mirroring the yellow case.
	 */
	private void setGreadHeadIcon() {
		startZhidaoBtn.setEnabled(true);
		startZhidaoBtn.getBackground().setAlpha(255);
		headIcon1.setImageResource(R.drawable.ic_head_red);
		headIcon2.setImageResource(R.drawable.ic_head_yellow);
		headIcon3.setImageResource(R.drawable.ic_head_blue);
		headIcon4.setImageResource(R.drawable.ic_head_green_onclick);
		headIconSelectId = "avatar_green";
		
		params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 30, 0);//通过自定义坐标来放置你的控件
		headIcon1.setLayoutParams(params);
		
		params2 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.setMargins(30, 0, 0, 0);//通过自定义坐标来放置你的控件
		headIcon2.setLayoutParams(params2);

		params3 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params3.setMargins(0, 0, 30, 0);//通过自定义坐标来放置你的控件
		headIcon3.setLayoutParams(params3);

		params4 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params4.setMargins(10, 0, 0, 0);//通过自定义坐标来放置你的控件
		layout4.setGravity(Gravity.CENTER_VERTICAL);
		headIcon4.setLayoutParams(params4);
	}
	/**
	 * Red selection. Icon 1's right margin drops from 30 to 10 and its container is aligned right
	 * and centred vertically, like the blue case.
	 */
	private void setReadHeadIcon() {
		startZhidaoBtn.setEnabled(true);
		startZhidaoBtn.getBackground().setAlpha(255);
		headIcon1.setImageResource(R.drawable.ic_head_red_onclick);
		headIcon2.setImageResource(R.drawable.ic_head_yellow);
		headIcon3.setImageResource(R.drawable.ic_head_blue);
		headIcon4.setImageResource(R.drawable.ic_head_green);
		headIconSelectId = "avatar_red";
		
		params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 10, 0);//通过自定义坐标来放置你的控件
		layout1.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		headIcon1.setLayoutParams(params);
		
		params2 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.setMargins(30, 0, 0, 0);//通过自定义坐标来放置你的控件
		headIcon2.setLayoutParams(params2);

		params3 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params3.setMargins(0, 0, 30, 0);//通过自定义坐标来放置你的控件
		headIcon3.setLayoutParams(params3);

		params4 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params4.setMargins(30, 0, 0, 0);//通过自定义坐标来放置你的控件
		headIcon4.setLayoutParams(params4);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops EventBus from calling into this finished activity.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Required by GlobalInterface. This screen ignores font size changes.
	 */
	@Override
	public void onEventMainThread(FontSize fontEvent) {//改变字体大小
	}

	/**
	 * Read mode changes are also ignored here.
	 */
	@Override
	public void onEventMainThread(ReadMode event) {
	}

	@Override
	public void onEventMainThread(Exit event) {
		// An Exit event closes this screen along with the others that handle it.
		finish();
	}
}
