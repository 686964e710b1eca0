/*
 * Runs the settings screen: account rows that depend on login state, a choice of normal or big
 * font, cache size and cleanup, update check, feedback and about links, QQ and Sina account
 * binding, and logout. Flags stored through StorageUtils decide what is shown, and onResume reads
 * them again each time the screen comes back, so changes made in other screens appear here.
 * Binding goes through the social SDK in three steps: doOauthVerify, then getPlatformInfo, then a
 * bind request to the server whose reply sets the stored binding flag. Logout and font changes are
 * posted on EventBus for subscribers, and an Exit event finishes this activity.
 */
package com.cynerel.daily.know;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.event.UserExit;
import com.cynerel.daily.know.globle.AppConstants;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.cynerel.daily.know.utils.DataCleanManager;
import com.cynerel.daily.know.utils.HttpRequestHelper;
import com.cynerel.daily.know.utils.LogUtils;
import com.cynerel.daily.know.utils.StorageUtils;
import com.cynerel.daily.know.utils.ToastUtils;
import com.cynerel.daily.know.utils.Utils;
import com.cynerel.daily.know.view.CustomProgressDialog;
import com.cynerel.daily.know.view.ExitDialog;
import com.cynerel.daily.know.view.ExitDialog.ItemClickListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.SocializeClientListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends Activity implements GlobalInterface,
		OnClickListener {

	private static final String TAG = "SettingActivity";
	private Button backBtn;
	private RelativeLayout changeUserNameLayout;
	private RelativeLayout changePwdLayout;
	private RelativeLayout cleanCacheLayout;
	private RelativeLayout checkUpdateLayout;
	private RelativeLayout feedbackLayout;
	private RelativeLayout aboutLayout;
	private RelativeLayout setFontSizeLayout;
	private RelativeLayout sinaBindigLayout;
	private RelativeLayout qqBindingLayout;
	private TextView titleText;

	private Button normalFontSizeBtn;
	private Button bigFontSizeBtn;

	private TextView sinaBindingText;
	private TextView qqBindingText;

	private Button exitBtn;
	/**
	 * Holds the stored "login_status" string. It is set in updateView, which onResume runs before
	 * any click can arrive, and set again in resetLoginStatus; onClick compares it with "true" to
	 * choose between the real action and the login screen.
	 */
	private String loginStatus;

	/**
	 * Request codes used when a row sends an unlogged user to LoginSeclectActivity; they only tell
	 * those launches apart, and onActivityResult does not branch on them.
	 */
	private static final int REQUEST_CODE_UPDATE_NICKNAME = 0;
	private static final int REQUEST_CODE_UPDATE_PASSWORD = 1;
	private static final int REQUEST_CODE_UPDATE_HEAD = 2;

	private View line;
	private TextView headPortraitText;
	private ImageView headImg;
	private int headIconSelectId;
	private TextView cacheSizeText;
	/**
	 * Written by the background thread in initCacheSize and read on the main thread by handler,
	 * which is why the text is moved across through a message.
	 */
	private String cacheSizeFormat;
	private View bindingLine;
	private CustomProgressDialog progressDialog;
	/**
	 * Social SDK service for this descriptor; configPlatforms registers the SSO handlers on its
	 * config, and onActivityResult looks them up there again by request code.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper and may touch cacheSizeText; any message just copies the latest cacheSizeFormat into
	 * the view.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			cacheSizeText.setText(cacheSizeFormat);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because window features can't be requested once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings);
		EventBus.getDefault().register(this);
		// initUI assigns the view fields, so it has to run before setFontInGloble and before
		// anything that uses those fields.
		initUI();
		setFontInGloble();

		// Registers the Sina and QQ SSO handlers that login, logout and onActivityResult depend
		// on.
		configPlatforms();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
		// Done on every resume, not only in onCreate, so that login, binding and cache changes
		// made in other activities are shown when the user returns.
		setLayoutVisible();
		updateView();
		initCacheSize();
	}

	/**
	 * Sets up the account part of the screen from stored flags. When logged in, the binding rows
	 * depend on how the user logged in: a QQ or Sina social login hides that platform's row,
	 * because it can't be unbound, while an account login or a WeChat or Douban login shows both
	 * rows. If none of these cases matches, the binding rows keep their current visibility. The
	 * head icon is refreshed in every case.
	 */
	private void updateView() {
		loginStatus = StorageUtils.getStringShareValue(this,
				"login_status");
		if (loginStatus.equals("true")) {
			exitBtn.setVisibility(View.VISIBLE);
			changeUserNameLayout.setVisibility(View.VISIBLE);
			headPortraitText.setText(getString(R.string.setting_change_head_icon));
			boolean isQQBinding = StorageUtils.getBindingShareValue(this,
					"qq_binding");
			boolean isSinaBinding = StorageUtils.getBindingShareValue(this,
					"sina_binding");
			boolean isLoginByAccount = StorageUtils.getBooleanShareValue(this,
					"first_login_by_account");
			String platform = StorageUtils.getStringShareValue(this,
					"binding_platform");
			if ("weixin".equals(platform) || "douban".equals(platform)) {
				showBindingLayout();
			}else if(isQQBinding&&!isLoginByAccount&&"qq".equals(platform)){
				bindingLine.setVisibility(View.GONE);
				qqBindingLayout.setVisibility(View.GONE);
				sinaBindigLayout.setVisibility(View.VISIBLE);
			}else if(isSinaBinding&&!isLoginByAccount&&"sina".equals(platform)){
				bindingLine.setVisibility(View.GONE);
				qqBindingLayout.setVisibility(View.VISIBLE);
				sinaBindigLayout.setVisibility(View.GONE);
				// Sizes scale with the screen: height is screen height times 100/1280 and margins
				// are width times 30/720 or height times 30/1280; on a 1080×1920 screen that gives
				// a 150 px row, 45 px side margins and a 45 px top margin.
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
						Utils.getScreenHeight(SettingActivity.this) * 100 / 1280);
				params.setMargins(Utils.getScreenWidth(SettingActivity.this)
						* 30 / 720, Utils.getScreenHeight(SettingActivity.this)
						* 30 / 1280, Utils.getScreenWidth(SettingActivity.this)
						* 30 / 720, 0);
				qqBindingLayout.setLayoutParams(params);
			} else if ( isLoginByAccount) {
				showBindingLayout();
			}
			// Runs in every logged-in case so each row label matches its stored binding flag.
			setBindingText();
		} else {
			exitBtn.setVisibility(View.GONE);
			changeUserNameLayout.setVisibility(View.GONE);
			changePwdLayout.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
			headPortraitText
					.setText(getString(R.string.tip_please_login));
			hideBindingLayout();
		}
		String headIconSelectSouce = StorageUtils.getStringShareValue(this,
				"head_icon");
		// The stored head_icon name is turned into a drawable id; resetLoginStatus stores
		// "avatar_default" here on logout.
		headIconSelectId = Utils.getHeadIcon(headIconSelectSouce);
		headImg.setImageResource(headIconSelectId);
	}

	private void hideBindingLayout() {
		sinaBindigLayout.setVisibility(View.GONE);
		bindingLine.setVisibility(View.GONE);
		qqBindingLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows both binding rows with the divider between them and resets the QQ row's layout to no
	 * top margin, undoing the margin the Sina-login branch of updateView may have set.
	 */
	private void showBindingLayout() {
		sinaBindigLayout.setVisibility(View.VISIBLE);
		bindingLine.setVisibility(View.VISIBLE);
		qqBindingLayout.setVisibility(View.VISIBLE);
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				Utils.getScreenHeight(SettingActivity.this) * 100 / 1280);
		params.setMargins(Utils.getScreenWidth(SettingActivity.this) * 30
				/ 720, 0, Utils.getScreenWidth(SettingActivity.this) * 30 / 720,
				0);
		qqBindingLayout.setLayoutParams(params);
	}

	@SuppressLint("NewApi")
	private void initUI() {

		headPortraitText = (TextView) findViewById(R.id.tv_changeIcon);

		headImg = (ImageView) findViewById(R.id.iv_head);
		headImg.setOnClickListener(this);
		backBtn = (Button) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(this);
		changeUserNameLayout = (RelativeLayout) findViewById(R.id.rl_change_username);
		changePwdLayout = (RelativeLayout) findViewById(R.id.rl_change_password);
		cleanCacheLayout = (RelativeLayout) findViewById(R.id.rl_clean_cache);
		cacheSizeText = (TextView) findViewById(R.id.tv_cache_size);

		// Starts the first size calculation; onResume starts another one, so a first launch
		// computes the size twice.
		initCacheSize();

		normalFontSizeBtn = (Button) findViewById(R.id.btn_font_normal_size);
		bigFontSizeBtn = (Button) findViewById(R.id.btn_font_big_size);

		normalFontSizeBtn.setOnClickListener(this);
		bigFontSizeBtn.setOnClickListener(this);
		// The font buttons are styled from the stored flags before the user touches them.
		setFontSizeButtonUI();

		sinaBindigLayout = (RelativeLayout) findViewById(R.id.rl_sina_binding);
		qqBindingLayout = (RelativeLayout) findViewById(R.id.rl_qq_binding);
		sinaBindigLayout.setOnClickListener(this);
		qqBindingLayout.setOnClickListener(this);
		sinaBindingText = (TextView) findViewById(R.id.tv_sina_binding_text);
		qqBindingText = (TextView) findViewById(R.id.tv_qq_binding_text);
		bindingLine = findViewById(R.id.line2);
		// Sets labels at once from the stored flags; updateView sets them again on each resume.
		setBindingText();

		titleText = (TextView) findViewById(R.id.setting_title);
		checkUpdateLayout = (RelativeLayout) findViewById(R.id.rl_checkupdate);
		feedbackLayout = (RelativeLayout) findViewById(R.id.rl_feedback);
		aboutLayout = (RelativeLayout) findViewById(R.id.rl_about);

		changeUserNameLayout.setOnClickListener(this);
		changePwdLayout.setOnClickListener(this);
		cleanCacheLayout.setOnClickListener(this);
		checkUpdateLayout.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);

		exitBtn = (Button) findViewById(R.id.btn_exit);
		exitBtn.setOnClickListener(this);

		line = findViewById(R.id.line);

		// Called before updateView has run; the password row depends only on
		// first_login_by_account.
		setLayoutVisible();
		progressDialog = new CustomProgressDialog(this);
	}

	/**
	 * Each row reads "bound" or "unbound" from its stored flag; logout and GetBindSnsResponse
	 * change the same labels directly after they write the flags.
	 */
	private void setBindingText() {
		boolean isSinaBinding = StorageUtils.getBindingShareValue(
				SettingActivity.this, "sina_binding");
		if (isSinaBinding) {
			sinaBindingText.setText(getString(R.string.setting_binding));
		} else {
			sinaBindingText.setText(getString(R.string.setting_unbind));
		}
		boolean isQQBinding = StorageUtils.getBindingShareValue(
				SettingActivity.this, "qq_binding");
		if (isQQBinding) {
			qqBindingText.setText(getString(R.string.setting_binding));
		} else {
			qqBindingText.setText(getString(R.string.setting_unbind));
		}
	}

	@SuppressLint("ResourceAsColor")
	private void setFontSizeButtonUI() {
		boolean blFontSizeNormal = StorageUtils.getBooleanShareValue(this,
				"font_nomal");
		if (blFontSizeNormal) {
			normalFontSizeBtn.setBackgroundColor(getResources().getColor(
					R.color.button_press_color));
			normalFontSizeBtn
					.setTextColor(getResources().getColor(R.color.white));
			bigFontSizeBtn.setBackgroundResource(R.drawable.btn_font_line);
			bigFontSizeBtn.setTextColor(getResources().getColor(
					R.color.setting_text));
		} else {
			StorageUtils.setShareValue(this, "font_nomal", false);
			StorageUtils.setShareValue(this, "font_big", true);
			bigFontSizeBtn.setBackgroundColor(getResources().getColor(
					R.color.button_press_color));
			bigFontSizeBtn
					.setTextColor(getResources().getColor(R.color.white));
			normalFontSizeBtn.setBackgroundResource(R.drawable.btn_font_line);
			normalFontSizeBtn.setTextColor(getResources().getColor(
					R.color.setting_text));
		}
	}

	private void setFontInGloble() {
		backBtn.getPaint().setTypeface(ZhidaoApplication.typeface);
		headPortraitText.getPaint().setTypeface(ZhidaoApplication.typeface);
		cacheSizeText.getPaint().setTypeface(ZhidaoApplication.typeface);
		exitBtn.getPaint().setTypeface(ZhidaoApplication.typeface);
		titleText.getPaint().setTypeface(ZhidaoApplication.typeface);
	}

	/**
	 * Adds up the internal files folder, the cache folder and the app's external root folder on a
	 * worker thread, because walking directories can be slow, then hands the formatted text to
	 * handler for display. Any exception is only printed, so the label keeps its old text.
	 */
	private void initCacheSize() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					long totalSize = DataCleanManager
							.getFolderSize(getFilesDir())
							+ DataCleanManager.getFolderSize(getCacheDir())
							+ DataCleanManager
									.getFolderSize(new File(
											AppConstants.SDCARD_ROOT_PATH
													+ AppConstants.ROOT_FOLDER_PATH));
					cacheSizeFormat = DataCleanManager.getFormatSize(totalSize);
					// Totals under 1024 bytes are shown as "0M"; for example, 500 bytes gives 500
					// / 1024 = 0 in integer division.
					if ((totalSize / 1024) < 1 || totalSize == 0) {
						cacheSizeFormat = "0M";
					}
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * The password row and its divider are shown only for users whose first login was by account;
	 * social-login users have no password here to change.
	 */
	private void setLayoutVisible() {
		if (!StorageUtils.getBooleanShareValue(SettingActivity.this,
				"first_login_by_account")) {
			line.setVisibility(View.GONE);
			changePwdLayout.setVisibility(View.GONE);
		} else {
			line.setVisibility(View.VISIBLE);
			changePwdLayout.setVisibility(View.VISIBLE);
		}
	}

	private void configPlatforms() {

		// 添加新浪SSO授权
		mController.getConfig().setSsoHandler(new SinaSsoHandler());

		// 添加QQ平台
		addQQPlatform();

	}

	/**
	 * 添加QQ平台支持
	 */
	private void addQQPlatform() {
		// These values are passed as they are to the QQ SSO handler, which addToSocialSDK then
		// registers with the social SDK.
		String appId = "YOUR_QQ_APP_ID";
		String appKey = "YOUR_QQ_APP_KEY";
		// 添加QQ支持, 并且设置QQ分享内容的target url
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(
				SettingActivity.this, appId, appKey);
		qqSsoHandler.setTargetUrl("http://www.umeng.com");
		qqSsoHandler.addToSocialSDK();
	}

	@Override
	public void onClick(View v) {
		// Several cases check loginStatus: logged-in users go to the action, and others go to
		// LoginSeclectActivity, started for a result.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.iv_head:
			// Logged in: picks a new avatar. Otherwise the tap is logged as an analytics event and
			// opens login.
			if (loginStatus.equals("true")) {
				changeHeadIcon();
			} else {
				MobclickAgent.onEvent(SettingActivity.this,
						"APP_Account_Login_setting");
				Intent intent = new Intent(this, LoginSeclectActivity.class);
				startActivityForResult(intent, REQUEST_CODE_UPDATE_HEAD);
			}
			break;
		case R.id.rl_change_username:
			if (loginStatus.equals("true")) {
				Intent intent = new Intent(this, ChangeUserNameActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, LoginSeclectActivity.class);
				startActivityForResult(intent, REQUEST_CODE_UPDATE_NICKNAME);
			}
			break;
		case R.id.rl_change_password:
			if (loginStatus.equals("true")) {
				Intent intent = new Intent(this, ChangePasswordActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, LoginSeclectActivity.class);
				startActivityForResult(intent, REQUEST_CODE_UPDATE_PASSWORD);
			}
			break;
		case R.id.rl_clean_cache:
			MobclickAgent.onEvent(SettingActivity.this, "APP_Click_ClearCache");
			clearCache();
			break;
		case R.id.btn_font_normal_size:
			setFontSizeNormal();
			break;
		case R.id.btn_font_big_size:
			setFontSizeBig();
			break;
		case R.id.rl_sina_binding:
			boolean isSinaBinding = StorageUtils.getBindingShareValue(
					SettingActivity.this, "sina_binding");
			// A bound row asks for confirmation before unbinding, and an unbound row starts OAuth
			// binding at once.
			if (isSinaBinding) {
				showCancleBindingDialog(SHARE_MEDIA.SINA);
			} else {
				login(SHARE_MEDIA.SINA);
			}
			break;
		case R.id.rl_qq_binding:
			boolean isQQBinding = StorageUtils.getBindingShareValue(
					SettingActivity.this, "qq_binding");
			if (isQQBinding) {
				showCancleBindingDialog(SHARE_MEDIA.QQ);
			} else {
				// QQ binding is offered only when the QQ client is installed; otherwise a toast
				// explains why nothing happens.
				if (Utils.isQQClientAvailable(SettingActivity.this)) {
					login(SHARE_MEDIA.QQ);
				} else {
					ToastUtils.showShort(getApplicationContext(),
							getString(R.string.tip_not_install_qq));
				}
			}
			break;
		case R.id.rl_checkupdate:
			MobclickAgent.onEvent(SettingActivity.this,
					"APP_Click_CheckUpdate");
			checkUpdateAppVersion();
			break;
		case R.id.rl_feedback:
			Intent intent = new Intent(this, FeedbackActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_about:
			Intent intent1 = new Intent(this, AboutActivity.class);
			startActivity(intent1);
			break;
		case R.id.btn_exit:
			showExitDialog();
			break;
		default:
			break;
		}
	}

	@SuppressLint("ResourceAsColor")
	private void setFontSizeBig() {
		boolean blFontSizeBig = StorageUtils.getBooleanShareValue(this,
				"font_big");
		boolean blFontSizeNolmal = StorageUtils.getBooleanShareValue(this,
				"font_nomal");
		if (!blFontSizeBig || blFontSizeNolmal) {
			StorageUtils.setShareValue(this, "font_nomal", false);
			StorageUtils.setShareValue(this, "font_big", true);
			bigFontSizeBtn.setBackgroundColor(getResources().getColor(
					R.color.button_press_color));
			bigFontSizeBtn
					.setTextColor(getResources().getColor(R.color.white));
			normalFontSizeBtn.setBackgroundResource(R.drawable.btn_font_line);
			normalFontSizeBtn.setTextColor(getResources().getColor(
					R.color.setting_text));

			Utils.setFontSize(this, Utils.getScreenWidth(this));
			EventBus.getDefault().post(
					new FontSize(StorageUtils.getIntShareValue(this,
							"MfontSize")));
		}
	}

	@SuppressLint("ResourceAsColor")
	private void setFontSizeNormal() {
		boolean blFontSizeNolmal = StorageUtils.getBooleanShareValue(this,
				"font_nomal");
		boolean blFontSizeBig = StorageUtils.getBooleanShareValue(this,
				"font_big");
		if (!blFontSizeNolmal || blFontSizeBig) {
			StorageUtils.setShareValue(this, "font_nomal", true);
			StorageUtils.setShareValue(this, "font_big", false);
			normalFontSizeBtn.setBackgroundColor(getResources().getColor(
					R.color.button_press_color));
			normalFontSizeBtn.setTextColor(getResources()
					.getColor(R.color.white));
			bigFontSizeBtn.setBackgroundResource(R.drawable.btn_font_line);
			bigFontSizeBtn.setTextColor(getResources().getColor(
					R.color.setting_text));

			Utils.setFontSize(this, Utils.getScreenWidth(this));
			EventBus.getDefault().post(
					new FontSize(StorageUtils.getIntShareValue(this,
							"MfontSize")));
		}
	}

	private void checkUpdateAppVersion() {
		Utils.checkAndUpdateApp(this, 2);
		// The time of this manual check is stored as a decimal string of epoch milliseconds under
		// "last_app_update_time".
		long time = System.currentTimeMillis();
		StorageUtils.setShareValue(getApplicationContext(),
				"last_app_update_time", String.valueOf(time));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO logins return through this activity's result. The result reaches the SDK only when a
		// handler is registered for this request code, so without this step QQ and Sina
		// authorization would never complete.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	private void changeHeadIcon() {
		Intent intent = new Intent(this, SelectHeadIconActivity.class);
		startActivity(intent);
	}

	/**
	 * Asks for confirmation; choosing position 0 deletes app data and the external root and image
	 * cache folders, shows a toast, and starts a new size calculation so the label updates.
	 */
	private void clearCache() {
		final ExitDialog exitDialog = new ExitDialog(this);
		exitDialog.setExitText(getString(R.string.tip_clear_cache));
		exitDialog.setItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				exitDialog.dismiss();
				if(position==0){
					String rootPath = Environment
							.getExternalStorageDirectory()
							+ AppConstants.ROOT_FOLDER_PATH;
					String imgCachePath = Environment
							.getExternalStorageDirectory()
							+ "/"
							+ AppConstants.IMAGE_CACHE_PATH;
					DataCleanManager.cleanApplicationData(SettingActivity.this,
							rootPath, imgCachePath);
					ToastUtils.showShort(SettingActivity.this,
							getString(R.string.tip_clear_cache_success));
					initCacheSize();
				}
			}
		});
		// Shows the dialog only while the activity is not finishing, since showing a dialog on a
		// finishing activity can fail.
		if (!exitDialog.isShowing() && !isFinishing()) {
			exitDialog.show();
		}
	}
	/**
	 * Same confirm pattern as clearCache: the dialog is always dismissed first, and only position
	 * 0 logs out.
	 */
	private void showExitDialog() {
		final ExitDialog exitDialog = new ExitDialog(this);
		exitDialog.setExitText(getString(R.string.tip_confirm_exit));
		exitDialog.setItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				exitDialog.dismiss();
				if(position==0){
					exit();
				}
			}
		});
		if (!exitDialog.isShowing() && !isFinishing()) {
			exitDialog.show();
		}
	}
	
	/**
	 * Confirms unbinding; position 0 revokes the platform's OAuth authorization through logout.
	 */
	private void showCancleBindingDialog(final SHARE_MEDIA platform) {
		final ExitDialog exitDialog = new ExitDialog(this);
		exitDialog.setExitText(getString(R.string.tip_cancle_binding));
		exitDialog.setItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				exitDialog.dismiss();
				if(position==0){
					logout(platform);
				}
			}
		});
		if (!exitDialog.isShowing() && !isFinishing()) {
			exitDialog.show();
		}
	}
	
	/**
	 * Sends the logout request and clears local login state at once, without waiting for the
	 * reply; a successful reply with status "true" runs resetLoginStatus again.
	 */
	private void exit() {
		HttpRequestHelper.getInstance().getLogout(this,
				new getLogoutResponse());
		resetLoginStatus();
	}

	@Override
	public void onEventMainThread(Exit evt) {
		finish();
	}

	@Override
	public void onEventMainThread(FontSize evt) {

	}

	@Override
	public void onEventMainThread(ReadMode evt) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate; without it EventBus would keep referencing the
		// destroyed activity and keep delivering events to it.
		EventBus.getDefault().unregister(this);
	}

	class getLogoutResponse extends AsyncHttpResponseHandler {
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			ToastUtils.showShort(getApplicationContext(),
					getString(R.string.tip_network_error));
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			String result = new String(responseBody);
			handleLogoutResponse(result);
		}

		/**
		 * Status "true" resets local login state; any other status shows the server's "message" as
		 * a toast. A body that is not valid JSON is only printed.
		 */
		private void handleLogoutResponse(String result) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				String status = jsonObject.optString("status");
				if (status.equals("true")) {
					resetLoginStatus();
				} else {
					ToastUtils.showShort(SettingActivity.this,
							jsonObject.optString("message"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears stored credentials, profile and push flags, hides the account and binding rows, and
	 * posts UserExit. loginStatus is read again from storage so later clicks on the head image and
	 * account rows go to login.
	 */
	private void resetLoginStatus() {
		StorageUtils.setShareValue(SettingActivity.this,
				"login_status", "false");
		ToastUtils.showShort(SettingActivity.this,
				getString(R.string.tip_exit_success));
		StorageUtils.setShareValue(SettingActivity.this,
				"login_possword", "");
		StorageUtils.setShareValue(SettingActivity.this,
				"login_email", "");
		StorageUtils.setShareValue(SettingActivity.this,
				"login_name", "");
		StorageUtils.setShareValue(SettingActivity.this, "id", "");
		StorageUtils
				.setShareValue(SettingActivity.this, "nick_name", "");

		StorageUtils.setShareValue(SettingActivity.this,
				"login_token", "");
		StorageUtils.setShareValue(SettingActivity.this,
				"first_binding", false);
		StorageUtils.setPushValue(
				SettingActivity.this,
				"push_message",
				false);
		StorageUtils.setPushValue(
				SettingActivity.this,
				"show_tab_red_point",
				false);
		
		hideBindingLayout();
		loginStatus = StorageUtils.getStringShareValue(this,
				"login_status");
		StorageUtils.setShareValue(SettingActivity.this,
				"login_salt", "");
		StorageUtils.setShareValue(SettingActivity.this,
				"head_icon", "avatar_default");
		headImg.setImageResource(R.drawable.headphoto_unlogin_big);
		changeUserNameLayout.setVisibility(View.GONE);
		changePwdLayout.setVisibility(View.GONE);
		line.setVisibility(View.GONE);
		exitBtn.setVisibility(View.GONE);
		headPortraitText.setText(getString(R.string.tip_please_login));
		
		EventBus.getDefault().post(new UserExit());
	}

	private void login(final SHARE_MEDIA platform) {
		// Starts OAuth for the platform. onComplete goes on to fetch the profile only when the
		// returned bundle has a non-empty "uid"; a missing bundle or an empty uid counts as
		// failure.
		mController.doOauthVerify(SettingActivity.this, platform, new UMAuthListener() {
					 
	            @Override
	            public void onStart(SHARE_MEDIA platform) {
	            	LogUtils.logi(TAG, "onStart------"+Thread.currentThread().getId());
	                ToastUtils.showShort(SettingActivity.this, getString(R.string.oauth_begin));
	            }
				@Override
				public void onError(SocializeException e, SHARE_MEDIA platform) {
					LogUtils.logi(TAG, "onError------"+Thread.currentThread().getId());
					ToastUtils.showShort(SettingActivity.this, getString(R.string.oauth_fail));
				}
				@Override
				public void onComplete(Bundle value, SHARE_MEDIA platform) {
					LogUtils.logi(TAG, "onComplete------"+Thread.currentThread().getId());
					String uid = value != null ? value.getString("uid") : null;
					if (value != null && !TextUtils.isEmpty(uid)) {
						getUserInfo(platform);
					} else {
						ToastUtils.showShort(SettingActivity.this, getString(R.string.oauth_fail));
					}
				}
				@Override
				public void onCancel(SHARE_MEDIA platform) {
					LogUtils.logi(TAG, "onCancel------"+Thread.currentThread().getId());
					ToastUtils.showShort(SettingActivity.this, getString(R.string.oauth_cancle));
				}
	        });
	}
	
	private void getUserInfo(final SHARE_MEDIA platform) {
		// Fetches the platform profile and sends it to the server as a binding. The success toast
		// and dismissDialog run as soon as the request is sent, before the server replies, and
		// GetBindSnsResponse later reports the real result.
		mController.getPlatformInfo(SettingActivity.this, platform, new UMDataListener() {
											
					@Override
					public void onStart() {
						showProgressDialog();
					}
					@Override
					public void onComplete(int status, Map<String, Object> info) {
						String sns ="";
						String sns_id = "";
						String sns_avatar = "";
						String sns_loginname = "";
						LogUtils.logi("third login", String.valueOf(info));
						// A null info map is treated as a failed login; otherwise the binding is sent
						// to the server.
						if (info != null) {
							// Each platform stores the id, avatar and name under its own keys;
							// WeChat uses openid, headimgurl and nickname, and the other platforms
							// use uid, profile_image_url and screen_name.
							if (platform == SHARE_MEDIA.SINA) {
								sns = "sina";
								sns_id = info.get("uid").toString();
								sns_avatar = info.get("profile_image_url").toString();
								sns_loginname = info.get("screen_name")
										.toString();
							} else if (platform == SHARE_MEDIA.QQ) {
								sns = "qq";
								sns_id = info.get("uid").toString();
								sns_avatar = info.get("profile_image_url").toString();
								sns_loginname = info.get("screen_name")
										.toString();
							} else if (platform == SHARE_MEDIA.WEIXIN) {
								sns = "wechat";
								sns_id = info.get("openid").toString();
								sns_avatar = info.get("headimgurl").toString();
								sns_loginname = info.get("nickname").toString();
							} else if (platform == SHARE_MEDIA.DOUBAN) {
								sns = "douban";
								sns_id = info.get("uid").toString();
								sns_avatar = info.get("profile_image_url").toString();
								sns_loginname = info.get("screen_name")
										.toString();
							}
							LogUtils.loge("weixin", sns + "," + sns_id + ","
									+ sns_loginname);
							HttpRequestHelper.getInstance().getBindSns(SettingActivity.this, sns, sns_id, sns_loginname,
									sns_avatar, false, new GetBindSnsResponse(platform, sns, sns_id, sns_avatar, sns_loginname));
							ToastUtils.showShort(SettingActivity.this, getString(R.string.oauth_success));
						} else {
							ToastUtils.showShort(SettingActivity.this, getString(R.string.oauth_fail));
						}
						dismissDialog();
					}
					
				});
	}

	/**
	 * Removes the SDK's stored authorization. The binding flag and label are cleared only when
	 * status is 200; any other status shows a failure toast with the status in brackets and leaves
	 * the flag set.
	 */
	private void logout(final SHARE_MEDIA platform) {
		mController.deleteOauth(SettingActivity.this, platform,
				new SocializeClientListener() {				
					@Override
					public void onStart() {
					}
					@Override
					public void onComplete(int status, SocializeEntity entity) {
						String showText = "解除" + platform.toString() + "平台授权成功";
						if (status != 200) {
							showText = "解除" + platform.toString() + "平台授权失败["
									+ status + "]";
						} else {
							if (platform == SHARE_MEDIA.SINA) {
								sinaBindingText
										.setText(getString(R.string.setting_unbind));
								StorageUtils.setShareValue(SettingActivity.this,
										"sina_binding", false);
							} else if (platform == SHARE_MEDIA.QQ) {
								qqBindingText
										.setText(getString(R.string.setting_unbind));
								StorageUtils.setShareValue(SettingActivity.this,
										"qq_binding", false);
							}
						}
						ToastUtils.showShort(getApplicationContext(), showText);
					}
				});
	}
	
	private void showProgressDialog() {
        // Posts the show call to the UI thread, so it works whatever thread the SDK listener runs
        // on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });
    }
	
	private void dismissDialog(){
		progressDialog.dismiss();
	}

	/**
	 * Handles the server's reply to a bind request for the platform given to its constructor, and
	 * also dismisses the progress dialog on both success and failure.
	 */
	private class GetBindSnsResponse extends AsyncHttpResponseHandler {

		private String sns = "", sns_id = "";
		private String sns_avatar = "", sns_loginname = "";
		private SHARE_MEDIA platform;

		private GetBindSnsResponse(SHARE_MEDIA platform, String sns,
				String sns_id, String sns_avatar, String sns_loginname) {
			this.platform = platform;
			this.sns = sns;
			this.sns_id = sns_id;
			this.sns_avatar = sns_avatar;
			this.sns_loginname = sns_loginname;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			ToastUtils.showShort(SettingActivity.this, getString(R.string.tip_network_error));
			dismissDialog();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			handleGetUserInfoResponse(responseBody);
		}

		/**
		 * Status "true" sets that platform's binding flag and, for QQ and Sina only, updates the
		 * row label. "false" means the social account is already bound to another user. Any other
		 * status shows nothing, and a body that is not valid JSON is only printed.
		 */
		private void handleGetUserInfoResponse(byte[] responseBody) {
			dismissDialog();
			String response = new String(responseBody);
			LogUtils.loge("response", response);
			try {
				JSONObject jsonObject = new JSONObject(response);
				String status = jsonObject.optString("status");
				if (status.equals("true")) {
					if (platform == SHARE_MEDIA.WEIXIN) {
						StorageUtils.setShareValue(SettingActivity.this,
								"wechat_binding", true);
					} else if (platform == SHARE_MEDIA.QQ) {
						StorageUtils.setShareValue(SettingActivity.this,
								"qq_binding", true);
						qqBindingText
								.setText(getString(R.string.setting_binding));
					
					} else if (platform == SHARE_MEDIA.SINA) {
						StorageUtils.setShareValue(SettingActivity.this,
								"sina_binding", true);
						sinaBindingText
								.setText(getString(R.string.setting_binding));
					} else if (platform == SHARE_MEDIA.DOUBAN) {
						StorageUtils.setShareValue(SettingActivity.this,
								"douban_binding", true);
					}
					ToastUtils.showShort(SettingActivity.this,
							getString(R.string.tip_binding_success));
				} else if ("false".equals(status)) {
					ToastUtils.showShort(SettingActivity.this,
							getString(R.string.tip_account_has_binded));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
