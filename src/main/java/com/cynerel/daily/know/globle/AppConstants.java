package com.cynerel.daily.know.globle;

import android.app.Activity;
import android.os.Environment;

/**
 * 全局常量
 */
public class AppConstants {

	// SD卡根目录
	public static final String SDCARD_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

	// SD卡上的应用根目录(接在SD卡根目录之后)
	public static final String ROOT_FOLDER_PATH = "/cynerel";

	// 图片缓存目录(相对SD卡根目录,在应用根目录之下)
	public static final String IMAGE_CACHE_PATH = "cynerel/imageCache";

	// 升级下载的apk文件名
	public static final String UPDATE_APK_NAME = "dailyknow.apk";

	// 当前界面(版本检查等用)
	public static Activity currentActivity;
}
