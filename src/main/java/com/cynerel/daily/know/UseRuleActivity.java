/*
 * Shows the usage rules page, loaded from the bundled agreement.html into a WebView under a top
 * bar. The back button finishes the activity, and the top bar's save text is hidden because this
 * page has nothing to save. onResume and onPause report page start and end to MobclickAgent, and
 * an Exit event delivered through GlobalInterface closes the page.
 */
package com.cynerel.daily.know;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.umeng.analytics.MobclickAgent;

public class UseRuleActivity extends Activity implements OnClickListener,
		GlobalInterface {

	private static final String TAG = "UseRuleActivity";
	private WebView userRuleWebView;
	private Button backBtn;
	private TextView topBarText;
	private TextView saveText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// It comes after super.onCreate but before setContentView, which is what
		// requestWindowFeature needs.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_use_rule);
		backBtn = (Button) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(this);
		topBarText = (TextView) findViewById(R.id.tv_top_bar);
		saveText = (TextView) findViewById(R.id.tv_save);
		// INVISIBLE rather than GONE keeps its space, so the top bar layout does not shift.
		saveText.setVisibility(View.INVISIBLE);
		setFontInGloble();
		topBarText.setText(getResources()
				.getString(R.string.nfzm_use_rule2));
		userRuleWebView = (WebView) findViewById(R.id.wb_userule);
		readHtmlFromAssets();
	}

	private void setFontInGloble() {
		backBtn.getPaint().setTypeface(ZhidaoApplication.typeface);
		topBarText.getPaint().setTypeface(ZhidaoApplication.typeface);
		saveText.getPaint().setTypeface(ZhidaoApplication.typeface);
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

	private void readHtmlFromAssets() {

		WebSettings webSettings = userRuleWebView.getSettings();
		// Together with the wide viewport, this scales the page out so its full width fits the
		// view.
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		// A transparent WebView lets the activity background show through behind the page.
		userRuleWebView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
		userRuleWebView.loadUrl("file:///android_asset/agreement.html");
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
	public void onEventMainThread(FontSize event) {

	}

	@Override
	public void onEventMainThread(ReadMode event) {
	}

	@Override
	public void onEventMainThread(Exit event) {
		finish();
	}
}
