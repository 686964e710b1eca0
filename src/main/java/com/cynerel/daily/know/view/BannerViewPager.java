package com.cynerel.daily.know.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 广告banner的ViewPager
 * 
 * Sits in the header of a pull-to-refresh list: a horizontal drag stays with the pager, a vertical
 * one goes back to the list.
 */
public class BannerViewPager extends ViewPager {
	private float downX;
	private float downY;

	public BannerViewPager(Context context) {
		super(context);
	}

	public BannerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			// Claims the gesture at once; the first move then decides whether the list may take it
			// back.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		// Ties go to the pager: equal x and y travel still keeps the list from intercepting.
		case MotionEvent.ACTION_MOVE:
			// 横向滑动时不让外层列表拦截
			getParent().requestDisallowInterceptTouchEvent(
					Math.abs(ev.getX() - downX) >= Math.abs(ev.getY() - downY));
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
