/*
 * Hosts the app's three bottom tabs as fragments in one content area. It switches tabs by hiding
 * the shown fragment and showing or adding the chosen one, keeping the bar icons, text colors and
 * top bar in step. onCreate finds the views, then sets up the first or restored tab, then acts on
 * any push type in the launching intent; onNewIntent does the same for later intents. A stored
 * flag and NotifyObject events drive a red point on the third tab, which that tab's click clears.
 * Exit events from the bus, or two back presses within two seconds, end the process.
 */
package com.cynerel.daily.know;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.NotifyObject;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.fragment.MainTab1Fragment;
import com.cynerel.daily.know.fragment.MainTab2Fragment;
import com.cynerel.daily.know.fragment.MainTab3Fragment;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.cynerel.daily.know.utils.DateHelper;
import com.cynerel.daily.know.utils.LogUtils;
import com.cynerel.daily.know.utils.StorageUtils;
import com.cynerel.daily.know.utils.ToastUtils;
import com.cynerel.daily.know.utils.Utils;
import com.cynerel.daily.know.view.ExitDialog;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

public class MainActivity extends FragmentActivity implements GlobalInterface, View.OnClickListener {

	private static final String TAG = "MainActivity";

	private Button btnCalendar;
	private RelativeLayout knowLayout;
	private RelativeLayout iWantKnowLayout;
	private RelativeLayout meLayout;
	private ImageView knowImg;
	private ImageView iWantKnowImg;
	private ImageView meImg;
	private ImageView meRedPoint;
	private boolean meImgRedPointShow;
	private TextView knowTv;
	private TextView iWantKnowTv;
	private TextView meTv;
	private RelativeLayout topLayout;

	private RelativeLayout guideLayout;

	/**
	 * The tab fragment now shown. addOrShowFragment hides it before showing another, and
	 * onSaveInstanceState saves its tag, so initData must set it before either runs.
	 */
	private Fragment currentFragment;
	private Fragment tab1Fragment;
	private Fragment tab2Fragment;
	private Fragment tab3Fragment;

	/**
	 * Time in milliseconds of the last back press that showed the exit hint; starting at 0 means
	 * the first press always shows the hint.
	 */
	private long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.loge(TAG, "onCreate");
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// Registered here and removed in onDestroy, so the onEventMainThread handlers receive Exit
		// and NotifyObject posts for the whole life of the activity.
		EventBus.getDefault().register(this);

		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig(this);
		MobclickAgent.onEvent(this, "APP_Start");

		// Views must be found before setFontInGloble and initData, which style and update them.
		initUI();

		setFontInGloble();

		initData(savedInstanceState);
		//版本升级
		checkUpdateAppVersion();

		// Runs after initData so the tab fragments and bottom bar already exist when a push type
		// switches tabs.
		checkPushMessage(getIntent());

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The tab fragments are put back by the fragment manager; initData shows this one again.
		outState.putString("current_tab", currentFragment.getTag());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogUtils.loge(TAG, "onNewIntent");
		checkPushMessage(intent);
	}

	/**
	 * 根据推送消息类型跳转到对应的tab页：今日知道、心愿求知、我的。
	 *
	 * @param intent
	 */
	private void checkPushMessage(Intent intent) {
		if (intent != null) {
			// A missing type extra reads as 0 and, like any value other than 5, 2 or 3, leaves the
			// current tab as it is.
			int type = intent.getIntExtra("type", 0);
			if (type == 5) {
				// The click goes through onClick, which logs the tab event and creates the tab
				// fragment if needed, so the field is set before the cast below.
				knowLayout.performClick();
				((MainTab1Fragment) tab1Fragment).showTodayFragment();
			} else if (type == 2) {
				meLayout.performClick();
				((MainTab3Fragment) tab3Fragment).showMywantKnow();
			} else if (type == 3) {
				iWantKnowLayout.performClick();
				((MainTab2Fragment) tab2Fragment).showTopWantKnow();
			}
		}
	}

	/**
	 * 判断是否显示我的标签页上的红点！
	 */
	public void checkStoragePushMessage(){
		// Read on each resume, so a flag stored while the activity was paused shows when it comes
		// back.
		boolean isPush = StorageUtils.getPushValue(MainActivity.this, "show_tab_red_point");
		if(isPush){
			//显示
			meRedPoint.setVisibility(View.VISIBLE);
		}else{
			meRedPoint.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		checkStoragePushMessage();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	private void initUI() {
		btnCalendar = (Button) this.findViewById(R.id.btnCalendar);

		knowLayout = (RelativeLayout) this.findViewById(R.id.rl_know);
		iWantKnowLayout = (RelativeLayout) this.findViewById(R.id.rl_want_know);
		meLayout = (RelativeLayout) this.findViewById(R.id.rl_me);
		knowLayout.setOnClickListener(this);
		iWantKnowLayout.setOnClickListener(this);
		meLayout.setOnClickListener(this);

		btnCalendar.setOnClickListener(this);

		knowImg = (ImageView) this.findViewById(R.id.iv_know);
		iWantKnowImg = (ImageView) this.findViewById(R.id.iv_i_want_know);
		meImg = (ImageView) this.findViewById(R.id.iv_me);
		meRedPoint = (ImageView) this.findViewById(R.id.iv_me_red);

		knowTv = (TextView) this.findViewById(R.id.tv_know);
		iWantKnowTv = (TextView) this.findViewById(R.id.tv_i_want_know);
		meTv = (TextView) this.findViewById(R.id.tv_me);

		topLayout = (RelativeLayout) this.findViewById(R.id.top_tab);

		// 第一次使用，显示下
		guideLayout = (RelativeLayout) this.findViewById(R.id.rl_guide);

		guideLayout.setOnClickListener(this);

		boolean isFirstGuideShow = StorageUtils.getBooleanShareValue(this, "is_first_show_guide_1");

		if(isFirstGuideShow){
			guideLayout.setVisibility(View.VISIBLE);
		}else{
			guideLayout.setVisibility(View.GONE);
		}
	}

	private void setFontInGloble() {
		knowTv.getPaint().setTypeface(ZhidaoApplication.typeface);
		iWantKnowTv.getPaint().setTypeface(ZhidaoApplication.typeface);
		meTv.getPaint().setTypeface(ZhidaoApplication.typeface);
		btnCalendar.getPaint().setTypeface(ZhidaoApplication.typeface);
	}
	private void checkUpdateAppVersion() {
		String last_time = StorageUtils.getStringShareValue(getApplicationContext(), "last_app_update_time");
		// The update check runs at most once a day, judged by DateHelper.isOneDayPassed. An empty
		// stored time, as on a first launch, triggers it too, and the current time in milliseconds
		// is then stored as text.
		if(TextUtils.isEmpty(last_time) || DateHelper.isOneDayPassed(last_time)){
			Utils.checkAndUpdateApp(MainActivity.this, 1);
			long time = System.currentTimeMillis();
			StorageUtils.setShareValue(getApplicationContext(), "last_app_update_time", String.valueOf(time));
		}
	}

	private void initData(Bundle savedInstanceState) {
		// After a rotation or a process restore the tabs that were added are back in the fragment
		// manager, so they are taken up again instead of adding another first tab.
		if (savedInstanceState != null) {
			tab1Fragment = getSupportFragmentManager().findFragmentByTag("MainTab1Fragment");
			tab2Fragment = getSupportFragmentManager().findFragmentByTag("MainTab2Fragment");
			tab3Fragment = getSupportFragmentManager().findFragmentByTag("MainTab3Fragment");
		}
		// With no saved state, or when the fragment manager held no first tab, a new one is made.
		if (tab1Fragment == null) {
			tab1Fragment = new MainTab1Fragment();
		}

		// A fresh first tab is added, made current and marked in the bottom bar by hand, since no
		// click method runs on this path.
		if (!tab1Fragment.isAdded()) {
			getSupportFragmentManager().beginTransaction().add(R.id.content_layout, tab1Fragment, "MainTab1Fragment").commit();
			currentFragment = tab1Fragment;

			knowImg.setImageResource(R.drawable.btn_know_pre);
			knowTv.setTextColor(getResources().getColor(R.color.bottomtab_press));

			iWantKnowImg.setImageResource(R.drawable.btn_wantknow_nor);
			iWantKnowTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));

			meImg.setImageResource(R.drawable.btn_my_nor);
			meTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
		} else {
			// Restored tabs all come back shown: all but the one that was current are hidden, and
			// its click marks it in the bottom bar.
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			for (Fragment tab : new Fragment[] { tab1Fragment, tab2Fragment, tab3Fragment }) {
				if (tab != null && tab.getTag().equals(savedInstanceState.getString("current_tab"))) {
					currentFragment = tab;
				} else if (tab != null) {
					transaction.hide(tab);
				}
			}
			transaction.commit();
			// The click methods here only mark the bar, because addOrShowFragment returns at once
			// when the fragment is already current.
			if (currentFragment == tab2Fragment) {
				clickTab2Layout();
			} else if (currentFragment == tab3Fragment) {
				clickTab3Layout();
			} else {
				clickTab1Layout();
			}
		}

	}

	private void clickTab1Layout() {
		if (tab1Fragment == null) {
			tab1Fragment = new MainTab1Fragment();
		}

		// Each tab switch builds and commits its own transaction.
		addOrShowFragment(getSupportFragmentManager().beginTransaction(), tab1Fragment);

		knowImg.setImageResource(R.drawable.btn_know_pre);
		knowTv.setTextColor(getResources().getColor(R.color.bottomtab_press));

		iWantKnowImg.setImageResource(R.drawable.btn_wantknow_nor);
		iWantKnowTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));

		meImg.setImageResource(R.drawable.btn_my_nor);
		meTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));

		topLayout.setVisibility(View.VISIBLE);
	}

	private void clickTab2Layout() {
		if (tab2Fragment == null) {
			tab2Fragment = new MainTab2Fragment();
		}

		addOrShowFragment(getSupportFragmentManager().beginTransaction(), tab2Fragment);

		knowImg.setImageResource(R.drawable.btn_know_nor);
		knowTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));

		iWantKnowImg.setImageResource(R.drawable.btn_wantknow_pre);
		iWantKnowTv.setTextColor(getResources().getColor(R.color.bottomtab_press));

		meImg.setImageResource(R.drawable.btn_my_nor);
		meTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));

		topLayout.setVisibility(View.VISIBLE);
	}

	private void clickTab3Layout() {
		if (tab3Fragment == null) {
			tab3Fragment = new MainTab3Fragment();
		}
		
		addOrShowFragment(getSupportFragmentManager().beginTransaction(), tab3Fragment);

		knowImg.setImageResource(R.drawable.btn_know_nor);
		knowTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));

		iWantKnowImg.setImageResource(R.drawable.btn_wantknow_nor);
		iWantKnowTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));

		// Opening the third tab clears its red point both on screen and in storage, so
		// checkStoragePushMessage in onResume does not show it again.
		meImgRedPointShow = false;
		meRedPoint.setVisibility(View.GONE);
		StorageUtils.setPushValue(MainActivity.this, "show_tab_red_point", false);

		meImg.setImageResource(R.drawable.btn_my_pre);
		meTv.setTextColor(getResources().getColor(R.color.bottomtab_press));

		// The top bar shows on the first two tabs only.
		topLayout.setVisibility(View.GONE);
	}

	/**
	 * 显示隐藏Fragment
	 * 
	 * @param transaction
	 * @param fragment
	 */
	private void addOrShowFragment(FragmentTransaction transaction, Fragment fragment) {
		// Choosing the tab already shown does nothing, so no transaction is committed.
		if (currentFragment == fragment)
			return;

		if (!fragment.isAdded()) { // 如果未被添加，则添加
			// The tag is the class simple name, which is what initData looks up after a restore;
			// renaming a tab class would stop it from being found.
			transaction.hide(currentFragment).add(R.id.content_layout, fragment,
					fragment.getClass().getSimpleName()).commit();
		} else {
			transaction.hide(currentFragment).show(fragment).commit();
		}
		currentFragment = fragment;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCalendar:
			MobclickAgent.onEvent(MainActivity.this, "APP_Show_Calendar");
			showCalendar();
			break;
		case R.id.rl_know:
			MobclickAgent.onEvent(MainActivity.this, "APP_Show_Know");
			clickTab1Layout();
			break;
		case R.id.rl_want_know:
			MobclickAgent.onEvent(MainActivity.this, "APP_Show_WantKnow");
			clickTab2Layout();
			break;
		case R.id.rl_me:
			MobclickAgent.onEvent(MainActivity.this, "APP_Show_Center");
			clickTab3Layout();
			break;
		// Tapping the guide overlay stores false under the key read in initUI, so it is not shown
		// on later launches.
		case R.id.rl_guide:
			//第一次使用！
			StorageUtils.setShareValue(this, "is_first_show_guide_1", false);
			//这里使用了
			guideLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}

	}

	private void showCalendar() {
		Intent intent = new Intent(MainActivity.this, CalendarActivity.class);
		// If a calendar activity is already in the task, the activities above it are closed.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void exit() {
		final ExitDialog exitDialog = new ExitDialog(this);
		exitDialog.setItemClickListener(new ExitDialog.ItemClickListener() {
			@Override
			public void onItemClick(View view, int index) {
				exitDialog.dismiss();
				// Only the item at index 0 confirms; any other item just closes the dialog.
				if (index == 0) {
					EventBus.getDefault().post(new Exit());
				}
			}
		});

		// The dialog is shown only while this activity is not finishing.
		if (!exitDialog.isShowing() && !this.isFinishing()) {
			exitDialog.show();
		}
	}

	@Override
	public void onEventMainThread(Exit exit) {
		// Every registered subscriber gets the Exit post; here the activity finishes and then
		// kills its own process.
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onEventMainThread(final FontSize font) {

	}

	@Override
	public void onEventMainThread(ReadMode mode) {

	}

	public void onEventMainThread(NotifyObject notify) {
		// Shows the red point on the third tab and, if that tab exists, calls its
		// checkStoragePushMessage; the stored flag is not written here.
		meImgRedPointShow = true;
		meRedPoint.setVisibility(View.VISIBLE);
		if (tab3Fragment != null) {
			((MainTab3Fragment) tab3Fragment).checkStoragePushMessage();
		}
	}

	/**
	 * Does nothing, so the default back handling never runs; back presses are consumed in
	 * onKeyDown, which returns true for them.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Example: with exitTime 0, the first press shows the hint and records its time. A
			// second press 1500 ms later is within 2000 ms and exits, while one 2500 ms later
			// shows the hint again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				ToastUtils.showShort(getApplicationContext(), getString(R.string.press_again_to_exit));
				exitTime = System.currentTimeMillis();
			} else {
				// Posting Exit also reaches this activity's own handler, which finishes it and
				// kills the process.
				EventBus.getDefault().post(new Exit());
				finish();
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
