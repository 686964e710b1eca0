package com.cynerel.daily.know.fragment;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynerel.daily.know.LoginSeclectActivity;
import com.cynerel.daily.know.NoticeActivity;
import com.cynerel.daily.know.R;
import com.cynerel.daily.know.SelectHeadIconActivity;
import com.cynerel.daily.know.SettingActivity;
import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.NotifyObject;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.cynerel.daily.know.utils.LogUtils;
import com.cynerel.daily.know.utils.StorageUtils;
import com.cynerel.daily.know.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MainTab3Fragment extends Fragment implements GlobalInterface,
		View.OnClickListener {

	private static final String TAG = "MainTab3Fragment";

	// Fragment
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private TextView favotiesTv, wantknowTv;
	private LinearLayout favLayout, iwantknowLayout;
	private ImageView mTabLine; // 标签页下横线
	private ViewPager mViewPager;
	private FragmentStatePagerAdapter mAdapter;

	// 标签页下横线移动相关
	private int screenWidth, bmpW, initLeftMargin, currentIndex;
	/**
	 * Red dot on the message button: shown when the stored push flag is set or a NotifyObject
	 * event arrives, and hidden only when the message button is tapped.
	 */
	private ImageView messagePoint;
	private Button messageBtn, settingBtn;
	private ImageView headImg;
	private TextView loginName;
	private String nickName;
	/**
	 * Drawable resource id that Utils.getHeadIcon gives for the stored head icon value.
	 */
	private int headIconSelectId;
	/**
	 * The stored string "true" means logged in; any other value is treated as logged out by
	 * onResume and onClick.
	 */
	private String loginStatus;

	/**
	 * 延时跳转到我想知道页面
	 */
	public void showMywantKnow(){
		// The task's parameter is ignored; it only supplies a delay before the page switch runs on
		// the main thread.
		DelayTask task = new DelayTask();
		task.execute("");
		
	}

	/**
	 * Sleeps off the main thread, then works on views in onPostExecute, which runs on the main
	 * thread, so it needs the fragment's view to exist by then.
	 */
	class DelayTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				// A 500 ms pause; an interrupt cuts it short and the switch still happens.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The click goes through onClick to setCurrentItem(1), and index 1 of mFragments is
			// the MyWantKnowFragment that initAdapter adds second, which the cast depends on.
			iwantknowLayout.performClick();
			((MyWantKnowFragment)(mFragments.get(1))).resetRefresh();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate and removed in onDestroy, so events keep arriving while the view
		// is torn down and rebuilt.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.logi(TAG, "onCreateView");

		View view = inflater.inflate(R.layout.main_tab3_fragment, container,
				false);

		// initUI must come first, because the three calls after it use the views it looks up.
		initUI(view);
		setFontInGloble();
		initTabLine();
		initAdapter();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		// 重新加载用户信息
		loginStatus = StorageUtils.getStringShareValue(getActivity(),
				"login_status");
		nickName = StorageUtils
				.getStringShareValue(getActivity(), "nick_name");
		headIconSelectId = Utils.getHeadIcon(StorageUtils
				.getStringShareValue(getActivity(), "head_icon"));
		headImg.setImageResource(headIconSelectId);
		checkStoragePushMessage(); // 检查是否有最新消息
		// A logged-out user sees the login prompt in place of a nick name.
		if (!loginStatus.equals("true")) {
			loginName.setText(getString(R.string.tip_please_login));
		} else {
			loginName.setText(nickName);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	/**
	 * 检查是否有最新消息或评论
	 */
	public void checkStoragePushMessage() {
		// This only ever shows the dot; a false flag leaves it as it is.
		boolean isPush = StorageUtils.getPushValue(getActivity(),
				"push_message");
		if (isPush) {
			messagePoint.setVisibility(View.VISIBLE);
		}
	}

	private void initUI(View view) {
		mViewPager = (ViewPager) view.findViewById(R.id.vp_my);
		favLayout = (LinearLayout) view.findViewById(R.id.slide_tab1); // 我的收藏
		iwantknowLayout = (LinearLayout) view.findViewById(R.id.slide_tab2); // 我想知道
		favotiesTv = (TextView) view.findViewById(R.id.slide_tab1_tv);
		wantknowTv = (TextView) view.findViewById(R.id.slide_tab2_tv);
		mTabLine = (ImageView) view.findViewById(R.id.slide_tab_line);
		favLayout.setOnClickListener(this);
		iwantknowLayout.setOnClickListener(this);

		favotiesTv.setText(getString(R.string.myfavoties));
		wantknowTv.setText(getString(R.string.mywantknow));

		messagePoint = (ImageView) view.findViewById(R.id.message_point);
		messageBtn = (Button) view.findViewById(R.id.btn_message);
		settingBtn = (Button) view.findViewById(R.id.btn_setting);
		messageBtn.setOnClickListener(this);
		settingBtn.setOnClickListener(this);

		headImg = (ImageView) view.findViewById(R.id.iv_head);
		loginName = (TextView) view.findViewById(R.id.tv_username);
		headImg.setOnClickListener(this);
		loginName.setOnClickListener(this);
	}

	private void setFontInGloble() {
		favotiesTv.getPaint().setTypeface(ZhidaoApplication.typeface);
		wantknowTv.getPaint().setTypeface(ZhidaoApplication.typeface);

		messageBtn.getPaint().setTypeface(ZhidaoApplication.typeface);
		settingBtn.getPaint().setTypeface(ZhidaoApplication.typeface);

		loginName.getPaint().setTypeface(ZhidaoApplication.typeface);
	}

	private void initTabLine() {
		DisplayMetrics outMetrics = new DisplayMetrics();
		getActivity().getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;
		// The underline drawable is decoded once just to learn its pixel width for the margin
		// sums.
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.select2)
				.getWidth();

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTabLine
				.getLayoutParams();

		// Centres the underline under the left half of the screen: with screenWidth 1080 and bmpW
		// 100, (540 - 100) / 2 = 220.
		initLeftMargin = (screenWidth / 2 - bmpW) / 2;
		lp.leftMargin = initLeftMargin;
		mTabLine.setLayoutParams(lp);
		mTabLine.setImageResource(R.drawable.select2);
	}

	private void initAdapter() {
		MyFavoritesFragment favoritesFragment = new MyFavoritesFragment();
		MyWantKnowFragment wantKnowFragment = new MyWantKnowFragment();

		// A view made again starts the list anew, so it holds these two pages only.
		mFragments.clear();
		mFragments.add(favoritesFragment);
		mFragments.add(wantKnowFragment);
		// Both pages come from mFragments, so the page count is always that list's size, here 2.
		mAdapter = new FragmentStatePagerAdapter(getFragmentManager()) {
			@Override
			public int getCount() {
				return mFragments.size(); // 返回有多少个view
			}

			@Override
			public Fragment getItem(int position) {
				// 从list中取出fragment，position为0即为第一个fragment
				return mFragments.get(position);
			}
		};
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Both labels go back to plain style first, then the selected one is raised to 18
				// and the main colour.
				resetTextView();
				switch (position) {
				case 0:
					favotiesTv.setTextColor(getResources().getColor(
							R.color.main_color));
					favotiesTv.setTextSize(18);
					break;
				case 1:
					wantknowTv.setTextColor(getResources().getColor(
							R.color.main_color));
					wantknowTv.setTextSize(18);
					break;
				default:
					break;
				}
				// currentIndex records the settled page, and onPageScrolled uses it to tell which
				// way a drag is going.
				currentIndex = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Skips moving the line until initTabLine has set a nonzero margin.
				if (initLeftMargin != 0) {
					if (currentIndex == 0 && position == 0) {
						android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) mTabLine
								.getLayoutParams();
						// Dragging from page 0 to page 1: with screenWidth 1080 and offset 0.5,
						// tmp = 0.5 * 540 = 270, so leftMargin = 220 + 270 = 490, and at offset 1
						// it reaches 760, centred under the right half.
						int tmp = (int) (positionOffset
								* (screenWidth * 1.0 / 2) + currentIndex
								* (screenWidth / 2));
						lp.leftMargin = initLeftMargin + tmp;
						mTabLine.setLayoutParams(lp);
						LogUtils.logi("onPageScolled", "0-->1  leftMargin == "
								+ lp.leftMargin);
					} else if (currentIndex == 1 && position == 0) {
						android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) mTabLine
								.getLayoutParams();
						// Dragging back from page 1 while position is 0: offset runs from 1 down
						// to 0; with offset 0.75, tmp = -0.25 * 540 + 540 = 405, so leftMargin =
						// 625.
						int tmp = (int) (-(1 - positionOffset)
								* (screenWidth * 1.0 / 2) + currentIndex
								* (screenWidth / 2));
						lp.leftMargin = initLeftMargin + tmp;
						mTabLine.setLayoutParams(lp);
						LogUtils.logi("onPageScolled", "1-->0  leftMargin == "
								+ lp.leftMargin);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * Returns both tab labels to the default colour and size 16 (scaled pixels) and sets their
	 * text again.
	 */
	protected void resetTextView() {
		favotiesTv.setTextColor(getResources().getColor(R.color.toptab_txt));
		wantknowTv.setTextColor(getResources().getColor(R.color.toptab_txt));
		favotiesTv.setText(getString(R.string.myfavoties));
		wantknowTv.setText(getString(R.string.mywantknow));
		favotiesTv.setTextSize(16);
		wantknowTv.setTextSize(16);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus 消息监听接口
	 * 
	 * @param mode
	 */
	@Override
	public void onEventMainThread(ReadMode mode) {

	}

	/**
	 * EventBus 消息监听接口
	 * 
	 * @param font
	 */
	@Override
	public void onEventMainThread(FontSize font) {

	}

	/**
	 * EventBus 消息监听接口
	 * 
	 * @param exit
	 */
	@Override
	public void onEventMainThread(Exit exit) {

	}
	
	/**
	 * Not in the interface's overrides; it only turns the message dot on and uses messagePoint,
	 * which onCreateView sets.
	 */
	public void onEventMainThread(NotifyObject notificationObject) {
		messagePoint.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Head icon and user name both open login when logged out; when logged in only the head
		// icon acts, opening the head icon picker.
		switch (v.getId()) {
		case R.id.iv_head: // 用户头像按钮
			if (!loginStatus.equals("true")) {
				MobclickAgent.onEvent(getActivity(), "APP_Account_Login_my");
				intent = new Intent(getActivity(), LoginSeclectActivity.class);
				startActivityForResult(intent, 0);
			} else {
				intent = new Intent(getActivity(), SelectHeadIconActivity.class);
				startActivityForResult(intent, 0);
			}
			break;
		case R.id.tv_username: 
			if (!loginStatus.equals("true")) {
				intent = new Intent(getActivity(), LoginSeclectActivity.class);
				// Request code 1 is used only here; onActivityResult re-reads the same values
				// whatever the code.
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.btn_setting: // 设置按钮
			intent = new Intent(getActivity(), SettingActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.btn_message: // 消息按钮
			// Clears both the message flag and the tab red dot flag before opening notices, so the
			// dot stays hidden on the next onResume.
			messagePoint.setVisibility(View.GONE);
			StorageUtils.setPushValue(getActivity(), "push_message", false);
			StorageUtils
					.setPushValue(getActivity(), "show_tab_red_point", false);
			intent = new Intent(getActivity(), NoticeActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.slide_tab1:
			mViewPager.setCurrentItem(0);
			break;
		case R.id.slide_tab2:
			mViewPager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}

	/**
	 * 处理回调方法
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs on return from any screen started here and reloads nick name, login status and head
		// icon, so a new login or icon choice shows at once.
		super.onActivityResult(requestCode, resultCode, data);
		nickName = StorageUtils
				.getStringShareValue(getActivity(), "nick_name");
		loginStatus = StorageUtils.getStringShareValue(getActivity(),
				"login_status");
		loginName.setText(nickName);

		String headIconSelectSouce = StorageUtils.getStringShareValue(
				getActivity(), "head_icon");
		headImg.setImageResource(Utils.getHeadIcon(headIconSelectSouce));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

}
