/*
 * Application subclass that, once at startup, turns the screen size and orientation into static
 * layout values: font size, text width, padding, image sizes and an image size suffix chosen by
 * memory class. onCreate passes the pixel sizes to init. In portrait, init derives the values from
 * font sizes saved through XingYunLocalSP; in landscape, it takes them from a fixed table. The
 * statics hold these values only after onCreate has run.
 */
package com.cynerel.lib;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextPaint;
import android.util.DisplayMetrics;

@SuppressWarnings("deprecation")
public class AppCynerel extends Application {

	public static int width, height, baseWidth, adjustHeight, padding;
	public static float fontSize;
	public static int landscapeImageWidth;
	public static int landscapeImageHeight;
	public static Context context;
	public static float spacingmult = 1.0f;
	public static float spacingadd = 0.0f;
	public static String HAIR_SPACE = Character.toString((char)0x200a);
	public static float mDensity; 
	public static String PUBLIC_SALT = "";
	public static String mPictureStandard;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		init(screenWidth, screenHeight, this);
	}

	private void init(int width, int height, Context mContext) {
		mDensity = mContext.getResources().getDisplayMetrics().density;
		switch (mContext.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			// On first launch only, this seeds the style mapping and three font sizes picked by
			// screen width, then clears the flag so later launches keep the stored values.
			boolean isFirstLoad = XingYunLocalSP.getFirstLoad(mContext);
			if (isFirstLoad) {
				XingYunLocalSP.saveClassMapping(mContext);
				switch (width) {
				case 480:
					XingYunLocalSP.saveFontSize(mContext, "SfontSize", 20);
					XingYunLocalSP.saveFontSize(mContext, "MfontSize", 24);
					XingYunLocalSP.saveFontSize(mContext, "BfontSize", 28);
					break;
				case 720:
					XingYunLocalSP.saveFontSize(mContext, "SfontSize", 32);
					XingYunLocalSP.saveFontSize(mContext, "MfontSize", 36);
					XingYunLocalSP.saveFontSize(mContext, "BfontSize", 40);
					break;
				case 1080:
					XingYunLocalSP.saveFontSize(mContext, "SfontSize", 42);
					XingYunLocalSP.saveFontSize(mContext, "MfontSize", 44);
					XingYunLocalSP.saveFontSize(mContext, "BfontSize", 48);
					break;
				default:
					XingYunLocalSP.saveFontSize(mContext, "SfontSize", 32);
					XingYunLocalSP.saveFontSize(mContext, "MfontSize", 36);
					XingYunLocalSP.saveFontSize(mContext, "BfontSize", 40);
					break;
				}
				XingYunLocalSP.saveFirstLoad(mContext, false);
			}
			// A saved NfontSize wins; getFontSize returns 0 for an absent key, so the medium size
			// is the fallback.
			int NfontSize = XingYunLocalSP.getFontSize(mContext, "NfontSize");
			if (NfontSize == 0) {
				NfontSize = XingYunLocalSP.getFontSize(mContext, "MfontSize");
			}
			fontSize = (float) NfontSize;
			// Text width is the number of whole characters that fit, minus two, times the font
			// size. Padding is half of what remains after another half character. Example: width
			// 720 and size 36 give 20 characters, baseWidth 648 and padding (720-648-18)>>1 = 27.
			int mFontCount = (int) (width / fontSize);
			baseWidth = (mFontCount - 2) * (int) fontSize;
			adjustHeight = 80;
			padding = ((int) ((float) width - baseWidth - (fontSize / 2))) >> 1;
			// Images take baseWidth less 10 dp at a 3:2 ratio, and the integer division runs
			// before the multiply. For example, 628 gives 209*2 = 418.
			landscapeImageWidth = ((int) (baseWidth - 10 * mDensity));
			landscapeImageHeight = ((int) (baseWidth - 10 * mDensity))/3*2;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			// Landscape ignores stored font sizes and uses fixed values per pixel width, with a
			// default row; orientations other than these two set nothing.
			switch (width) {
			case 1920:
				fontSize = 44;
				adjustHeight = 100;
				padding = 29;
				baseWidth = 902;
				break;
			case 1280:
				fontSize = 30;
				adjustHeight = 60;
				padding = 12;
				baseWidth = 585;
				break;
			case 800:
				fontSize = 18;
				adjustHeight = 50;
				padding = 15;
				baseWidth = 369;
				break;
			case 480:
				fontSize = 14;
				adjustHeight = 90;
				padding = 16;
				baseWidth = 280;
				break;
			case 320:
				fontSize = 10;
				adjustHeight = 80;
				padding = 16;
				baseWidth = 200;
				break;
			default:
				fontSize = 22;
				adjustHeight = 100;
				padding = 15;
				baseWidth = 440;
				break;
			}
			break;
		}
		mPictureStandard = getImageStandard();
	}

	@SuppressLint("NewApi")
	public String getImageStandard(){
		// A memory class above 96 MB selects the largest suffix, above 32 the middle one, and
		// anything else the smallest; for example, 64 gives "@543x362".
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE); 
		int mMemory = activityManager.getMemoryClass();
		return mMemory > 96 ? "@660x440" : mMemory > 64 ? "@543x362"
				: mMemory > 32 ? "@543x362" : mMemory > 24 ? "@312x208" : mMemory > 16 ? "@312x208"
						: "@312x208";
	}
	
	public static int mCalculateSpace(float mRequireX, TextPaint workPaint){
		// Counts how many hair spaces fill the part of baseWidth left after mRequireX, truncated
		// toward zero; the result is negative when mRequireX exceeds baseWidth.
		return (int)((baseWidth - mRequireX)/workPaint.measureText(HAIR_SPACE));
	}
}
