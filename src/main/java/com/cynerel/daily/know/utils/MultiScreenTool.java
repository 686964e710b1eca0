/*
 * Scales view sizes, margins, paddings and text sizes laid out for a reference screen to the real
 * display. init reads the display metrics from an activity and builds two shared instances: one
 * with a 720x1280 portrait reference and one with a 1280x720 landscape reference. The instance
 * matching the current orientation gets the real metrics, and the other gets a copy with width and
 * height swapped. The singleTon accessors run init lazily with the app's current activity.
 * adjustView walks a view tree and rewrites its layout parameters in place through adjustX and
 * adjustY, and checkWidthAndHeight refreshes an instance's metrics after the display changes.
 */
package com.cynerel.daily.know.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynerel.daily.know.globle.AppConstants;

public class MultiScreenTool {
	
	private static MultiScreenTool instanceVertical = null;
	private static MultiScreenTool instanceHorizontal = null;

	/**
	 * Display metrics in this instance's own orientation; every adjust method divides against or
	 * caps at its width and height, so init must have set it before any of them is used.
	 */
	public DisplayMetrics displayMetrics = null;// fix size display;
	public int defaultX = 0;
	public int defaultY = 0;
	/**
	 * Reference density; scaled sizes are multiplied by the ratio of this value to nowDensity, the
	 * device density that init passes to the constructor.
	 */
	public float defaultDensity = 1.5f;
	public float nowDensity = 0;
	
	/**
	 * Resource id looked up by the name view_tag_id, used as the tag key that marks an ImageView
	 * as already handled.
	 */
	private int tagId;

	/**
	 * Activity from the last init call with a non-null argument; checkWidthAndHeight reads the
	 * live display through it.
	 */
	static Activity activity;

	private String debugId;

	// w and h describe the reference screen in pixels; all sizes are scaled relative to it
	private MultiScreenTool(int w, int h, float density) {
		super();
		defaultX = w;
		defaultY = h;
		nowDensity = density;
	}

	public String getDebugId() {
		return debugId;
	}

	/**
	 * The id joins the view's hash code and view id with an underscore, for example hash 12345 and
	 * id 7 give 12345_7.
	 */
	public void setDebugId(View view) {
		this.debugId = getViewCode(view);
	}

	public static void init(Activity act) {
		DisplayMetrics dmVertical = new DisplayMetrics();
		DisplayMetrics dmHorizontal = new DisplayMetrics();
		// With a null activity only local metrics are filled in and no instance is created, so the
		// accessors keep returning null and retry init on each call.
		if (act == null) {
			dmVertical.heightPixels = 480; // nowheight;
			dmVertical.widthPixels = 800; // nowWidth;
			dmVertical.xdpi = 240;
			dmVertical.ydpi = 240;
			dmVertical.density = 1.5f;
		} else {
			activity = act;
			act.getWindowManager().getDefaultDisplay().getMetrics(dmVertical);
			
			// The landscape copy swaps width with height and xdpi with ydpi but keeps the same
			// density.
			dmHorizontal.heightPixels = dmVertical.widthPixels;
			dmHorizontal.widthPixels = dmVertical.heightPixels;
			dmHorizontal.xdpi = dmVertical.ydpi;
			dmHorizontal.ydpi = dmVertical.xdpi;
			dmHorizontal.density = dmVertical.density;

			instanceVertical = new MultiScreenTool(720, 1280, dmVertical.density);
			instanceHorizontal = new MultiScreenTool(1280, 720, dmVertical.density);
			
			// Width smaller than height means portrait, so the real metrics go to the vertical
			// instance; otherwise they go to the horizontal one, and the other instance gets the
			// swapped copy.
			if (dmVertical.widthPixels < dmVertical.heightPixels) {
				// 当前是竖屏模式，内容适配到竖屏上
				instanceVertical.displayMetrics = dmVertical;
				instanceHorizontal.displayMetrics = dmHorizontal;
			} else {
				// 当前是横屏模式
				instanceHorizontal.displayMetrics = dmVertical;
				instanceVertical.displayMetrics = dmHorizontal;
			}
			
			instanceVertical.tagId = act.getResources().getIdentifier("view_tag_id", "id", act.getPackageName());
			instanceHorizontal.tagId = act.getResources().getIdentifier("view_tag_id", "id", act.getPackageName());
			
		}
	}

	public static MultiScreenTool singleTonVertical() {
		if (instanceVertical == null) {
			init(AppConstants.currentActivity);
		}
		return instanceVertical;
	}
	
	public static MultiScreenTool singleTonHolizontal() {
		if (instanceHorizontal == null) {
			init(AppConstants.currentActivity);
		}
		return instanceHorizontal;
	}

	public int getScreenXDp() {
		return displayMetrics.widthPixels;
	}

	public int getScreenYDp() {
		return displayMetrics.heightPixels;
	}

	public int adjustX(int xInPx) {
		// Worked example: on a screen 1080 px wide at density 3.0, xInPx 100 gives 1080*100/720 =
		// 150 by integer division, then 150*1.5/3.0 = 75, and adding 0.5 before truncation gives
		// 75; the result is capped at the screen width.
		int ret = (int) ((displayMetrics.widthPixels * xInPx / defaultX * defaultDensity / nowDensity) + 0.5f);
		if (ret > displayMetrics.widthPixels)
			ret = displayMetrics.widthPixels;
		return ret;
	}
	
	private float adjustXInFloat(float xInPx) {
		// Same formula in float arithmetic, so text sizes keep their fraction; the 0.5 is added
		// but nothing is truncated.
		float ret = (displayMetrics.widthPixels * xInPx / defaultX * defaultDensity / nowDensity) + 0.5f;
		if (ret > displayMetrics.widthPixels)
			ret = displayMetrics.widthPixels;
		return ret;
	}

	public int adjustY(int yInPx) {
		int ret = (int) ((displayMetrics.heightPixels * yInPx / defaultY * defaultDensity / nowDensity) + 0.5f);
		if (ret > displayMetrics.heightPixels)
			ret = displayMetrics.heightPixels;
		return ret;
	}
	
	public int adjustXIgnoreDensity(int xInPx) {
		// Scales by screen size only, without the density factor, for example 1080*100/720 = 150;
		// integer division drops any remainder.
		int ret = displayMetrics.widthPixels * xInPx / defaultX;
		if (ret > displayMetrics.widthPixels)
			ret = displayMetrics.widthPixels;
		return ret;
	}

	public int adjustYIgnoreDensity(int yInPx) {
		int ret = displayMetrics.heightPixels * yInPx / defaultY;
		if (ret > displayMetrics.heightPixels)
			ret = displayMetrics.heightPixels;
		return ret;
	}

	public void adjustView(View view) {
		adjustView(view, true);
	}

	public void adjustView(final View view, boolean willAddOnHierarchyChangeListener) {
		// Views without layout parameters are skipped together with their whole subtree. Children
		// are adjusted before their parent, and each call rescales the current values, so running
		// it twice on the same view scales it twice.
		if (view.getLayoutParams() != null) {
			if (view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) view;
				for (int i = 0; i < vg.getChildCount(); i++) {
					adjustView(vg.getChildAt(i), willAddOnHierarchyChangeListener);
				}
			}
			
			if (view.getLayoutParams() instanceof MarginLayoutParams) {
				int tmp;
				MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
				// Fixed sizes are scaled. WRAP_CONTENT is replaced by the scaled measured size
				// once the view has a nonzero measurement, which turns it into a fixed size.
				// MATCH_PARENT and other negative values stay as they are.
				if (lp.height > 0) {
					lp.height = adjustY(lp.height);
				} else if (lp.height == LayoutParams.WRAP_CONTENT) {
					tmp = view.getMeasuredHeight();
					if (tmp != 0) {
						lp.height = adjustY(tmp);
					}
				}
				if (lp.width > 0) {
					lp.width = adjustX(lp.width);
				} else if (lp.width == LayoutParams.WRAP_CONTENT) {
					tmp = view.getMeasuredWidth();
					if (tmp != 0) {
						lp.width = adjustX(tmp);
					}
				}
				// Margins exist only on MarginLayoutParams, so the other branch scales size and
				// padding but not margins.
				lp.leftMargin = adjustX(lp.leftMargin);
				lp.topMargin = adjustY(lp.topMargin);
				lp.bottomMargin = adjustY(lp.bottomMargin);
				lp.rightMargin = adjustX(lp.rightMargin);
				view.setLayoutParams(lp);
				
				view.setPadding(adjustX(view.getPaddingLeft()), adjustY(view.getPaddingTop()), adjustX(view.getPaddingRight()), adjustY(view.getPaddingBottom()));
			} else if (view.getLayoutParams() instanceof LayoutParams) {
				int tmp;
				LayoutParams lp = view.getLayoutParams();
				if (lp.height > 0) {
					lp.height = adjustY(lp.height);
				} else if (lp.height == LayoutParams.WRAP_CONTENT) {
					tmp = view.getMeasuredHeight();
					if (tmp != 0) {
						lp.height = adjustY(tmp);
					}
				}
				if (lp.width > 0) {
					lp.width = adjustX(lp.width);
				} else if (lp.width == LayoutParams.WRAP_CONTENT) {
					tmp = view.getMeasuredWidth();
					if (tmp != 0) {
						lp.width = adjustX(tmp);
					}
				}
				view.setLayoutParams(lp);
				
				view.setPadding(adjustX(view.getPaddingLeft()), adjustY(view.getPaddingTop()), adjustX(view.getPaddingRight()), adjustY(view.getPaddingBottom()));
			}
			if (view instanceof TextView) {
				TextView tv = (TextView) view;
				// getTextSize returns pixels, so the value is scaled with the width formula and
				// set back in pixel units.
				float textSizeInPx = tv.getTextSize();
				textSizeInPx = adjustXInFloat(textSizeInPx);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx);
			}
		}
	}
	
	public void unRegisterView(View view) {
	}
	
	private String getViewCode(View view) {
		String code = view.hashCode() + "_" + view.getId();
		return code;
	}
	
	public LayoutParams getAdjustLayoutParamsForImageView(ImageView view){

		LayoutParams layoutParams = null;
		
		// The tag marks a processed view. The first call builds new params from the background's
		// minimum size, scaled without density, and later calls return the view's current params.
		// The view needs a background drawable on that first call.
		if (view.getTag(tagId) != null) {
			layoutParams = view.getLayoutParams();
		}else {
			view.setTag(tagId, true);
			int bgWidth = view.getBackground().getMinimumWidth();
			bgWidth =   adjustXIgnoreDensity(bgWidth);
			int bgHight = view.getBackground().getMinimumHeight();
			bgHight =   adjustYIgnoreDensity(bgHight);
			layoutParams = new LayoutParams(bgWidth, bgHight);
		}
		
		return layoutParams;

	}
	
	/**
	 * Needs init with a non-null activity first. Reads the live display size and stores it in this
	 * instance's existing orientation: a wider-than-tall instance takes the larger side as its
	 * width, and any other instance takes it as its height.
	 */
	public void checkWidthAndHeight(){
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (dm.widthPixels>dm.heightPixels) {
			if (displayMetrics.widthPixels>displayMetrics.heightPixels) {
				displayMetrics.widthPixels = dm.widthPixels;
				displayMetrics.heightPixels = dm.heightPixels;
			}else{
				displayMetrics.widthPixels = dm.heightPixels;
				displayMetrics.heightPixels = dm.widthPixels;
			}
		}else{
			if (displayMetrics.widthPixels>displayMetrics.heightPixels) {
				displayMetrics.widthPixels = dm.heightPixels;
				displayMetrics.heightPixels = dm.widthPixels;
			}else{
				displayMetrics.widthPixels = dm.widthPixels;
				displayMetrics.heightPixels = dm.heightPixels;
			}
		}
	}
}
