/*
 * Shows two pages, today and previous, in a ViewPager under a pair of tab labels and a sliding
 * underline image. onCreateView finds the views and applies the app typeface, then initTabLine
 * measures the screen before initAdapter attaches the pager listener that moves the underline.
 * Selecting a page restyles the labels and stores currentIndex, which the scroll callback uses to
 * place the underline. Tab clicks jump the pager directly, and showTodayFragment returns to the
 * today tab after a short background wait.
 */
package com.cynerel.daily.know.fragment;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynerel.daily.know.R;
import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.cynerel.daily.know.utils.LogUtils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 今天 往期切换
 * 
 */
public class MainTab1Fragment extends Fragment implements GlobalInterface,View.OnClickListener {

	public static final String TAG = "MainTab1Fragment";
	
	private ViewPager mViewPager;
	private ImageView mTabLine;
	private LinearLayout todayLayout;
	private LinearLayout laterLayout;
	
	private TextView todayTv;
	private TextView laterTv;
	
	/**
	 * The last selected page, 0 for today and 1 for previous. It starts at 0 and onPageScrolled
	 * reads it to tell which way the swipe is going.
	 */
	private int currentIndex;
	private int bmpW;
	/**
	 * Set by initTabLine: the screen width in pixels, and the underline's resting left margin that
	 * centres the bitmap in the left half of the screen.
	 */
	private int screenWidth;
	private int initLeftMargin;
	
	private FragmentStatePagerAdapter mAdapter;
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	



	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This registration pairs with the unregister call in onDestroy, so the onEventMainThread
		// handlers receive posts for the fragment's whole lifetime.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG); // 供友盟分析
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG); // 供友盟分析
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.logi(TAG, "onCreateView");
		View view=inflater.inflate(R.layout.main_tab1_fragment, container,false);
		mViewPager = (ViewPager) view
				.findViewById(R.id.today_an_late_viewpager);

		todayLayout = (LinearLayout) view.findViewById(R.id.slide_tab1);
		laterLayout = (LinearLayout) view.findViewById(R.id.slide_tab2);

		todayTv = (TextView) view.findViewById(R.id.slide_tab1_tv);
		laterTv = (TextView) view.findViewById(R.id.slide_tab2_tv);

		mTabLine = (ImageView) view.findViewById(R.id.slide_tab_line);

		todayLayout.setOnClickListener(this);
		laterLayout.setOnClickListener(this);
		// initTabLine runs before initAdapter so that screenWidth and initLeftMargin are set by
		// the time the scroll listener can read them.
		setFontInGloble();
		initTabLine();
		initAdapter();
		return view;
	}
	
	private void setFontInGloble() {
		todayTv.getPaint().setTypeface(ZhidaoApplication.typeface);
		laterTv.getPaint().setTypeface(ZhidaoApplication.typeface);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
	}
	
	private void initAdapter() {
		
		Fragment todayFragment = new TodayFragment();
		Fragment previousFragment = new PreviousFragment();
		
		// Order sets the page index: 0 is today and 1 is previous, matching the switch cases and
		// the tab clicks. A view made again starts the list anew, so it holds these two pages only.
		mFragments.clear();
		mFragments.add(todayFragment);
		mFragments.add(previousFragment);
		
		mAdapter = new FragmentStatePagerAdapter(getFragmentManager()) {

			@Override
			public int getCount() {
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
				// Both labels first go back to the normal colour and size 16; then only the
				// selected label gets the main colour and size 18.
				resetTextView();
				switch (position) {
				case 0:
					MobclickAgent.onEvent(getActivity(), "APP_Show_Today");
					todayTv.setTextColor(getResources().getColor(R.color.main_color));
					todayTv.setTextSize(18);
					break;
				case 1:
					MobclickAgent.onEvent(getActivity(), "APP_Show_History");
					laterTv.setTextColor(getResources().getColor(R.color.main_color));
					laterTv.setTextSize(18);
					break;
				}
				currentIndex = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// The underline never moves while the resting margin is exactly 0. That happens
				// before initTabLine runs, or when the bitmap is as wide as half the screen.
				if (initLeftMargin != 0) {
					if (currentIndex == 0 && position == 0) {// 从第0页向第1页滑动
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTabLine
								.getLayoutParams();
						// Swiping from today: with a screen width of 1080 and positionOffset 0.5,
						// tmp = 0.5 * 540 + 0 = 270, so the line sits halfway toward the second
						// tab.
						int tmp = (int) (positionOffset
								* (screenWidth * 1.0 / 2) + currentIndex
								* (screenWidth / 2));
						lp.leftMargin = initLeftMargin + tmp;
						mTabLine.setLayoutParams(lp);
					} else if (currentIndex == 1 && position == 0) {// 从第1页向第0页滑动
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTabLine
								.getLayoutParams();
						// Swiping back from previous: with a screen width of 1080 and
						// positionOffset 0.25, tmp = -0.75 * 540 + 540 = 135. As the offset rises
						// toward 1, tmp approaches 540, the second tab's slot.
						int tmp = (int) (-(1 - positionOffset)
								* (screenWidth * 1.0 / 2) + currentIndex
								* (screenWidth / 2));
						lp.leftMargin = initLeftMargin + tmp;
						mTabLine.setLayoutParams(lp);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	protected void resetTextView(){
		
		todayTv.setTextColor(getResources().getColor(R.color.toptab_txt));
		laterTv.setTextColor(getResources().getColor(R.color.toptab_txt));
		
		todayTv.setTextSize(16);
		laterTv.setTextSize(16);
		
	}
	
	private void initTabLine() {
		
		DisplayMetrics outMetrics = new DisplayMetrics();
		getActivity().getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(outMetrics);
		
		screenWidth = outMetrics.widthPixels;
		
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.select)
				.getWidth();

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTabLine
				.getLayoutParams();
		// With a 1080 px screen and a 200 px bitmap, this gives (540 - 200) / 2 = 170, which
		// centres the line under the left tab.
		initLeftMargin = (screenWidth / 2 - bmpW) / 2;
		lp.leftMargin = initLeftMargin;
		mTabLine.setLayoutParams(lp);

	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	



	@Override
	public void onEventMainThread(Exit event) {
	}

	@Override
	public void onEventMainThread(ReadMode event) {
	}

	@Override
	public void onEventMainThread(FontSize event) {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/*
		 * turn to Today pager
		 */
		case R.id.slide_tab1:
			MobclickAgent.onEvent(getActivity(), "APP_Show_Today");
			// When the page changes, the pager calls onPageSelected, which restyles the labels and
			// updates currentIndex.
			mViewPager.setCurrentItem(0);
			break;
			/*
			 * turn to History pager
			 */
		case R.id.slide_tab2:
			MobclickAgent.onEvent(getActivity(), "APP_Show_History");
			mViewPager.setCurrentItem(1);
			break;
		}
	}
	
    /**
     * Returns at once; the switch to today happens on the main thread after DelayTask's background
     * wait.
     */
    public void showTodayFragment(){
    	
    		new DelayTask().execute("");
   
    }
    
    
  /**
   * Sleeps about 500 ms off the main thread, then in onPostExecute clicks the today tab and calls
   * resetRefresh on the first page. That cast relies on mFragments holding the TodayFragment at
   * index 0.
   */
  class DelayTask extends AsyncTask<String ,Integer,String>{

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
		  // performClick goes through onClick, so the analytics event is logged and the pager
		  // moves to page 0, just as on a user tap.
		  todayLayout.performClick();
		  ((TodayFragment)mFragments.get(0)).resetRefresh();

	  }
  } 

	

}
