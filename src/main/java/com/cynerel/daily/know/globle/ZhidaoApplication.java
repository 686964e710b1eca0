/*
 * Sets up process-wide state once, when the application is created. It keeps itself in a static
 * field for getInstance, loads the shared typeface from the typeface cache, and configures the
 * image loader with an unlimited disk cache on external storage. It then starts push, and on a
 * first start it fills in the body font size. The current activity it exposes lives in
 * AppConstants, not in this object.
 */
package com.cynerel.daily.know.globle;

import android.app.Activity;
import android.graphics.Typeface;

import com.cynerel.daily.know.utils.StorageUtils;
import com.cynerel.daily.know.utils.Utils;
import com.cynerel.lib.AppCynerel;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

import cn.jpush.android.api.JPushInterface;
import cynerel.text.util.TypefaceLoader;

public class ZhidaoApplication extends AppCynerel {

	/**
	 * Set in onCreate; getInstance returns null until the application has been created.
	 */
	private static ZhidaoApplication instance;

	// 全局字体(方正兰亭黑)
	public static Typeface typeface;

	// 公共盐值(已md5),为空时从本地存储的"public_salt"读取
	public static String publicSalt = "";

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		typeface = TypefaceLoader.getInstance(this).getTypefaceCache().get("方正兰亭黑");
		initImageLoader();
		JPushInterface.init(this);
		// 正文字号未设置过时按屏幕宽度设置
		if (StorageUtils.getIntShareValue(this, "MfontSize") == 0) {
			// Runs only while MfontSize reads 0; once setFontSize stores a nonzero size, later
			// starts skip this step.
			Utils.setFontSize(this, Utils.getScreenWidth(this));
		}
	}

	/**
	 * 图片缓存放在SD卡的AppConstants.IMAGE_CACHE_PATH下,设置页清理缓存时一并删除
	 */
	private void initImageLoader() {
		// The directory is resolved relative to external storage, so the settings page can delete
		// the same path when it clears the cache.
		File cacheDir = com.nostra13.universalimageloader.utils.StorageUtils.getOwnCacheDirectory(this,
				AppConstants.IMAGE_CACHE_PATH);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(cacheDir)).build();
		ImageLoader.getInstance().init(config);
	}

	public static ZhidaoApplication getInstance() {
		return instance;
	}

	public Activity getCurrentActivity() {
		return AppConstants.currentActivity;
	}

	public void setCurrentActivity(Activity activity) {
		AppConstants.currentActivity = activity;
	}
}
