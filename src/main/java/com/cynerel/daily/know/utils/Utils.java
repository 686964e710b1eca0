/*
 * Static helpers shared across screens: preference-backed values (salt, avatar name, font sizes,
 * push id), token hashing, input checks, device and package queries, keyboard control and
 * launching the update check. Avatar handling keeps three mappings in step: server id to stored
 * name (setHeadIcon), stored name back to server id (getSimpleAvatarId), and stored name to
 * drawable (getHeadIcon). Adding a colour therefore means changing all three.
 */
package com.cynerel.daily.know.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cynerel.daily.know.R;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.service.CheckAndUpdateAppService;
import com.cynerel.lib.XingYunLocalSP;

import java.util.List;
import java.util.regex.Pattern;

import cn.jpush.android.api.JPushInterface;

public class Utils {

	/**
	 * 公共盐值:内存中没有时读本地存储的"public_salt"
	 */
	public static String getPublicSalt(Context context) {
		// A nonempty in-memory value wins; otherwise the stored copy is returned without being
		// cached back into publicSalt.
		if (!TextUtils.isEmpty(ZhidaoApplication.publicSalt)) {
			return ZhidaoApplication.publicSalt;
		}
		return StorageUtils.getStringShareValue(context, "public_salt");
	}

	/**
	 * 登录token = md5(邮箱 + 密码 + 登录盐值)
	 */
	public static String getLoginToken(String email, String password, String salt) {
		return MD5Utils.getStringMD5(email + password + salt);
	}

	/**
	 * 系统版本号
	 */
	public static String getSystemCode() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * 应用版本号(versionCode)
	 */
	public static int getVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// 0 stands for an unknown version when the package lookup fails.
			return 0;
		}
	}

	/**
	 * 邮箱格式检查
	 */
	public static boolean checkCorrectEmail(String email) {
		if (TextUtils.isEmpty(email)) {
			return false;
		}
		return Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
	}

	/**
	 * 是否全是数字(空串、null为false)
	 */
	public static boolean isNumeric(String str) {
		if (TextUtils.isEmpty(str)) {
			return false;
		}
		// Accepts ASCII digits only; "-1", "1.5" and " 7" all return false.
		return Pattern.matches("[0-9]+", str);
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	/**
	 * 头像:本地存"avatar_red"等名字,服务器用simple_avatar_id(1红 2黄 3蓝 4绿,0未设置)
	 */
	public static int getHeadIcon(String headIcon) {
		if ("avatar_red".equals(headIcon)) {
			return R.drawable.ic_head_red;
		} else if ("avatar_yellow".equals(headIcon)) {
			return R.drawable.ic_head_yellow;
		} else if ("avatar_blue".equals(headIcon)) {
			return R.drawable.ic_head_blue;
		} else if ("avatar_green".equals(headIcon)) {
			return R.drawable.ic_head_green;
		}
		// "avatar_default"或未设置
		return R.drawable.headphoto_unlogin_big;
	}

	/**
	 * 按服务器的simple_avatar_id保存头像名
	 */
	public static void setHeadIcon(Context context, int simpleAvatarId) {
		String headIcon;
		// Unknown ids, 0 among them, store "avatar_default"; getHeadIcon maps that to the
		// logged-out picture and getSimpleAvatarId maps it back to 0.
		switch (simpleAvatarId) {
		case 1:
			headIcon = "avatar_red";
			break;
		case 2:
			headIcon = "avatar_yellow";
			break;
		case 3:
			headIcon = "avatar_blue";
			break;
		case 4:
			headIcon = "avatar_green";
			break;
		default:
			headIcon = "avatar_default";
			break;
		}
		StorageUtils.setShareValue(context, "head_icon", headIcon);
	}

	/**
	 * 头像名转成服务器的simple_avatar_id
	 */
	public static int getSimpleAvatarId(String headIcon) {
		if ("avatar_red".equals(headIcon)) {
			return 1;
		} else if ("avatar_yellow".equals(headIcon)) {
			return 2;
		} else if ("avatar_blue".equals(headIcon)) {
			return 3;
		} else if ("avatar_green".equals(headIcon)) {
			return 4;
		}
		return 0;
	}

	/**
	 * 设置字号(像素):各档字号取AppCynerel首次启动时按屏幕宽度存下的值,"font_nomal"为false(大字号)时正文用大号。
	 * 正文字号存在"MfontSize",同时存为排版引擎的"NfontSize",下次启动生效。
	 */
	public static void setFontSize(Context context, int screenWidth) {
		int sFontSize = XingYunLocalSP.getFontSize(context, "SfontSize");
		int mFontSize = XingYunLocalSP.getFontSize(context, "MfontSize");
		int bFontSize = XingYunLocalSP.getFontSize(context, "BfontSize");
		// Example: with M 16 and B 18 stored and font_nomal false, MfontSize and NfontSize both
		// become 18, while SfontSize and BfontSize are copied unchanged.
		if (!StorageUtils.getBooleanShareValue(context, "font_nomal")) {
			mFontSize = bFontSize;
		}
		StorageUtils.setShareValue(context, "SfontSize", sFontSize);
		StorageUtils.setShareValue(context, "MfontSize", mFontSize);
		StorageUtils.setShareValue(context, "BfontSize", bFontSize);
		XingYunLocalSP.saveFontSize(context, "NfontSize", mFontSize);
	}

	public static void hideSoftKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showSoftKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * 是否安装了QQ
	 */
	public static boolean isQQClientAvailable(Context context) {
		return isPackageInstalled(context, "com.tencent.mobileqq");
	}

	/**
	 * 是否安装了微信
	 */
	public static boolean isWeixinAvilible(Context context) {
		return isPackageInstalled(context, "com.tencent.mm");
	}

	private static boolean isPackageInstalled(Context context, String packageName) {
		// Scans the whole installed list and compares names exactly; a null list counts as not
		// installed.
		List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
		if (packageInfos != null) {
			for (PackageInfo info : packageInfos) {
				if (packageName.equals(info.packageName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 反馈用的设备信息
	 */
	public static String getDeviceInfo(Context context) {
		StringBuilder sb = new StringBuilder();
		// Fields are written as key=value pairs separated by semicolons, e.g.
		// "model=M1;system=9;version_code=12;screen=1080x1920".
		sb.append("model=").append(Build.MODEL).append(";");
		sb.append("system=").append(Build.VERSION.RELEASE).append(";");
		sb.append("version_code=").append(getVersionCode(context)).append(";");
		sb.append("screen=").append(getScreenWidth(context)).append("x").append(getScreenHeight(context));
		return sb.toString();
	}

	/**
	 * 保存极光推送的RegistrationID(HttpRequestHelper.getBase64RegisterId读取)
	 */
	public static void storeJpushRegisterId(Context context) {
		String registerId = JPushInterface.getRegistrationID(context);
		// An empty id means registration has not finished; the stored value is then left as it
		// was.
		if (!TextUtils.isEmpty(registerId)) {
			StorageUtils.setShareValue(context, StorageUtils.KEY_JPUSH_REGISTER_ID, registerId);
		}
	}

	/**
	 * 检查版本升级:记下当前界面后启动CheckAndUpdateAppService。
	 * type 1:主界面自动检查,2:设置页手动检查;是否提示由UpdateSoftwareHandler按界面判断。
	 */
	public static void checkAndUpdateApp(Activity activity, int type) {
		// The activity is recorded before the service starts, so it is already set when the
		// service runs.
		ZhidaoApplication.getInstance().setCurrentActivity(activity);
		Intent intent = new Intent(activity, CheckAndUpdateAppService.class);
		activity.startService(intent);
	}

	/**
	 * 在升序数组中二分查找,找到返回下标,否则返回负数
	 */
	public static int binarySearch(String[] array, String key) {
		int low = 0;
		int high = array.length - 1;
		while (low <= high) {
			// The unsigned shift keeps the midpoint right even when low + high overflows int.
			int mid = (low + high) >>> 1;
			int cmp = array[mid].compareTo(key);
			if (cmp < 0) {
				low = mid + 1;
			} else if (cmp > 0) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		// A miss returns -(insertion point + 1). Searching "c" in ["a","b","d"] ends with low 2
		// and returns -3. The array must be sorted by String.compareTo.
		return -(low + 1);
	}

	/**
	 * 是否含有可能引起跨站脚本的字符
	 */
	public static boolean hasCrossSciptRisk(String str) {
		if (TextUtils.isEmpty(str)) {
			return false;
		}
		// A single < > " ' & % \ or / is enough: "a/b" and "50%" return true, while null or empty
		// returns false.
		return Pattern.compile("[<>\"'&%\\\\/]").matcher(str).find();
	}
}
