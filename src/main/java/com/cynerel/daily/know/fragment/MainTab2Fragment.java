/*
 * Hosts a two-page pager, "top" and "all", under a pair of tab labels with a sliding indicator
 * line, plus an add button and a one-time guide overlay. onCreateView runs initUI, then
 * initTabLine, then initAdapter. The line's position is tracked from currentIndex, which
 * onPageSelected sets and onPageScrolled reads. Tapping the add button opens the add screen when
 * the stored login status is "true", and otherwise opens login. After a successful add, a delayed
 * task switches to the "all" page by clicking its tab. The fragment is registered with EventBus in
 * onCreate and unregistered in onDestroy, but its three event handlers do nothing.
 */
package com.cynerel.daily.know.fragment;

import android.app.Activity;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynerel.daily.know.AddIWantKnowActivity;
import com.cynerel.daily.know.LoginSeclectActivity;
import com.cynerel.daily.know.R;
import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.cynerel.daily.know.utils.LogUtils;
import com.cynerel.daily.know.utils.StorageUtils;
import com.cynerel.daily.know.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MainTab2Fragment extends Fragment implements GlobalInterface ,View.OnClickListener{
	
	private static final String TAG="MainTab2Fragment";
	private LinearLayout topLayout;
	private LinearLayout allLayout;
	private TextView topTv;
	private TextView allTv;
	private ImageView mTabLine;
	private ViewPager mViewPager;
	/**
	 * Page order matters: index 0 is the top page and index 1 the all page, and DelayTaskForTop
	 * casts index 0 to WantKnowTopFragment.
	 */
	private List<Fragment> mFragments=new ArrayList<Fragment>();
	private FragmentStatePagerAdapter mAdapter;
	
	private int screenWidth;
	private int bmpW ;// 图片的宽度
	/**
	 * Stays 0 until initTabLine runs, and onPageScrolled skips moving the line while it is 0.
	 */
	private int initLeftMargin ;  //tabline 的初始位置
	/**
	 * Written by onPageSelected and read by onPageScrolled to tell which way the drag is going.
	 */
	private int currentIndex;		  //当前页
	
	private String loginStatus; // 用户登录状态
	private ImageButton addCommentImgBtn; // 添加评论的按钮
	
	private RelativeLayout guidLayout;
	
	/**
	 * Waits 500 ms off the main thread, then selects the top page and resets its refresh state.
	 */
	public void showTopWantKnow(){
		new DelayTaskForTop().execute("");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainTab2Fragment");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainTab2Fragment");
		loginStatus=StorageUtils.getStringShareValue(getActivity(), "login_status");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.logi(TAG, "onCreateView");
		View view=inflater.inflate(R.layout.main_tab2_fragment, container, false);
		initUI(view);
		// Must follow initUI because it reads mTabLine's layout params.
		initTabLine();
		initAdapter();
		return view;
	}
	
	/**
	 *  init the view
	 */
	private void initUI(View view){
		mViewPager=(ViewPager) view.findViewById(R.id.vp_top_and_all);
		topLayout= (LinearLayout) view.findViewById(R.id.slide_tab1);
		allLayout=(LinearLayout) view.findViewById(R.id.slide_tab2);
		topTv=(TextView) view.findViewById(R.id.slide_tab1_tv);
		allTv=(TextView) view.findViewById(R.id.slide_tab2_tv);
		mTabLine=(ImageView) view.findViewById(R.id.slide_tab_line);
		topLayout.setOnClickListener(this);
		allLayout.setOnClickListener(this);
		setFontInGloble();
		topTv.setText(getString(R.string.top));
		allTv.setText(getString(R.string.all));
		addCommentImgBtn=(ImageButton) view.findViewById(R.id.imgBtn_add_comment);
		addCommentImgBtn.setOnClickListener(this);
		
		// Looked up in the host activity's layout, not this fragment's view, so that layout must
		// contain rl_guide2 or the next line throws.
		guidLayout=(RelativeLayout) getActivity().findViewById(R.id.rl_guide2);
		guidLayout.setOnClickListener(this);
		// The overlay shows while this flag is true, and onClick clears it once the overlay is
		// tapped.
		boolean isFirstOpen=StorageUtils.getBooleanShareValue(getActivity(), "is_first_show_guide_2");
		if(isFirstOpen){
			guidLayout.setVisibility(View.VISIBLE);
		}else {
			guidLayout.setVisibility(View.GONE);
		}
	}
	
	private void setFontInGloble(){
		topTv.getPaint().setTypeface(ZhidaoApplication.typeface);
		allTv.getPaint().setTypeface(ZhidaoApplication.typeface);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 *  init the adapter
	 */
	private void initAdapter(){
		WantKnowTopFragment mTopFm=new WantKnowTopFragment();
		WantKnowAllFragment mAllFm=new WantKnowAllFragment();
		// A view made again starts the list anew, so it holds these two pages only.
		mFragments.clear();
		mFragments.add(mTopFm);
		mFragments.add(mAllFm);
		
		mAdapter=new FragmentStatePagerAdapter(getFragmentManager()) {

			@Override
			public int getCount() {
				// Always 2 here, since initAdapter fills the list with exactly two pages.
				return mFragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return mFragments.get(position);
			}
		};
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Puts both labels back to 16 and the normal color, then only the selected label
				// gets the main color and size 18.
				resetTextView();
				switch (position) {
				case 0:
					MobclickAgent.onEvent(getActivity(), "APP_Show_WantKnowTop");
					topTv.setTextColor(MainTab2Fragment.this.getResources().getColor(R.color.main_color));
					topTv.setTextSize(18);
					break;
				case 1:
					MobclickAgent.onEvent(getActivity(), "APP_Show_WantKnowAll");
					allTv.setTextColor(MainTab2Fragment.this.getResources().getColor(R.color.main_color));
					allTv.setTextSize(18);
					break;
				}
				currentIndex=position;
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// With two pages, a drag either way reports position 0, so only that case is
				// handled. Example: screenWidth 1080 and currentIndex 0 at offset 0.5 gives tmp
				// 0.5*540 = 270. Dragging back from index 1 at offset 0.5 gives -(0.5)*540 + 540,
				// also 270, so the line sits at the same place for the same offset.
				if(initLeftMargin!=0){
					if(currentIndex==0&&position==0){
						RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) mTabLine.getLayoutParams();
						int tmp=(int) (positionOffset*(screenWidth*1.0/2)+currentIndex*(screenWidth/2));
						lp.leftMargin=initLeftMargin+tmp;
						mTabLine.setLayoutParams(lp);
						LogUtils.logi("onPageScolled", "0-->1  leftMargin == "+lp.leftMargin);
					}else if(currentIndex==1&&position==0){
						RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) mTabLine.getLayoutParams();
						int tmp=(int) (-(1-positionOffset)*(screenWidth*1.0/2)+currentIndex*(screenWidth/2));
						lp.leftMargin=initLeftMargin+tmp;
						mTabLine.setLayoutParams(lp);
						LogUtils.logi("onPageScolled", "1-->0  leftMargin == "+lp.leftMargin);
					}
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}
	
	/**
	 * Also resets the label text, as well as the color and size.
	 */
	protected void resetTextView() {
		topTv.setTextColor((getResources().getColor(R.color.toptab_txt)));
		allTv.setTextColor((getResources().getColor(R.color.toptab_txt)));
		topTv.setText(getString(R.string.top));
		allTv.setText(getString(R.string.all));
		topTv.setTextSize(16);
		allTv.setTextSize(16);
	}
	
	/**
	 *  set the top tab line's position according to the screen size
	 */
	private void initTabLine(){
		DisplayMetrics outMetrics = new DisplayMetrics();
		getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		screenWidth=outMetrics.widthPixels;
		// Decodes the drawable only to read its pixel width. The bitmap is not kept.
		bmpW=BitmapFactory.decodeResource(getResources(), R.drawable.select).getWidth();
		RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) mTabLine.getLayoutParams();
		// Centers the line under the left half of the screen. Example: a width of 1080 and bmpW
		// 100 gives (540-100)/2 = 220, and a full drag adds 540, giving 760 under the right half.
		initLeftMargin=(screenWidth/2-bmpW)/2; 
		lp.leftMargin=initLeftMargin;
		mTabLine.setLayoutParams(lp);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_guide2:
			StorageUtils.setShareValue(getActivity(), "is_first_show_guide_2", false);
			guidLayout.setVisibility(View.GONE);
			break;
		case R.id.imgBtn_add_comment:
			MobclickAgent.onEvent(getActivity(), "APP_Click_AddWantKnow");
			// Read again here so a login made since onResume is seen.
			loginStatus=StorageUtils.getStringShareValue(getActivity(), "login_status");
			if(loginStatus.equals("true")){
				Intent intent=new Intent(getActivity(), AddIWantKnowActivity.class);
				// Request code 0 is the add screen, and it is the only code onActivityResult acts
				// on.
				startActivityForResult(intent, 0);
			}else {
				Intent intent=new Intent(getActivity(), LoginSeclectActivity.class);
				// Request code 1 is login, and its result is ignored.
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.slide_tab1:
			MobclickAgent.onEvent(getActivity(), "APP_Show_WantKnowTop");
			mViewPager.setCurrentItem(0);
			break;
		case R.id.slide_tab2:
			MobclickAgent.onEvent(getActivity(), "APP_Show_WantKnowAll");
			mViewPager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onEventMainThread(Exit event) {}
	@Override
	public void onEventMainThread(FontSize event) {}
	@Override
	public void onEventMainThread(ReadMode event) {}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, so a cancelled add does nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:
				// Runs before the toast, but the page switch itself happens 500 ms later.
				new DelayTaskForAll().execute("");
				ToastUtils.showCenterToast(getActivity(), getString(R.string.tip_post_success));
				break;
			}
		}
	}
	
	/**
	 * Sleeps 500 ms in the background. onPostExecute then runs on the main thread and clicks the
	 * all tab, which goes through onClick. That logs the show event and moves the pager to index
	 * 1.
	 */
	class DelayTaskForAll extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... params) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Relies on allLayout still existing when the delay ends.
			allLayout.performClick();
		}
	}
	
	/**
	 * Same 500 ms delay as DelayTaskForAll, then clicks the top tab so onClick moves the pager to
	 * index 0. It also calls resetRefresh on the page at index 0.
	 */
	class DelayTaskForTop extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... params) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Goes through onClick, so it also logs the top show event.
			topLayout.performClick();
			((WantKnowTopFragment)mFragments.get(0)).resetRefresh();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
