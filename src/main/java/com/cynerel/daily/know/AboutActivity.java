/*
 * Shows a static about screen with the app name and installed version, drawn in the shared app
 * typeface. It registers with the default EventBus in onCreate and unregisters in onDestroy, so
 * the Exit event can close it. Font-size and read-mode events are accepted but ignored. The
 * MobclickAgent calls in onResume and onPause bracket each visible period under the TAG page name.
 */
package com.cynerel.daily.know;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

/**
 * About screen, opened from the settings' about row. It shows the app's name and the versionName
 * the PackageManager reports.
 */
public class AboutActivity extends Activity implements OnClickListener,
		GlobalInterface {

	/**
	 * Page name sent to MobclickAgent; onPageStart and onPageEnd must use the same value so the
	 * two calls pair up.
	 */
	private static final String TAG = "AboutActivity";
	private Button backBtn;
	private TextView topBarText;
	private TextView appNameText;
	private TextView versionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		EventBus.getDefault().register(this);
		initUI();
		// Runs after initUI because it reads the four views that initUI looks up; called earlier,
		// those fields would still be null.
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

	private void initUI() {
		backBtn = (Button) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(this);
		topBarText = (TextView) findViewById(R.id.tv_top_bar);
		topBarText.setText(getString(R.string.setting_about_us));
		appNameText = (TextView) findViewById(R.id.tv_name);
		appNameText.setText(getString(R.string.app_name));
		versionText = (TextView) findViewById(R.id.new_app_version);
		// When the version cannot be read, getVersionName returns an empty string and the label
		// shows just "V".
		versionText.setText("V" + getVersionName());
	}

	private String getVersionName() {
		try {
			// Flag 0 requests no extra package data, which is enough because only versionName is
			// read.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	private void setFontInGloble() {
		backBtn.getPaint().setTypeface(ZhidaoApplication.typeface);
		topBarText.getPaint().setTypeface(ZhidaoApplication.typeface);
		appNameText.getPaint().setTypeface(ZhidaoApplication.typeface);
		versionText.getPaint().setTypeface(ZhidaoApplication.typeface);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Left empty because this screen has no adjustable body text; the method exists to satisfy
	 * GlobalInterface.
	 */
	@Override
	public void onEventMainThread(FontSize event) {
	}

	@Override
	public void onEventMainThread(ReadMode event) {
	}

	/**
	 * Closes this screen when the Exit event is posted. This only works while the activity is
	 * registered, between onCreate and onDestroy.
	 */
	@Override
	public void onEventMainThread(Exit event) {
		finish();
	}
}
