// Stand-in for the Umeng social SDK (not served by any registry): hands out the sign-in and share service
// and keeps the platform accounts a test sets (without one, every sign-in is cancelled).
package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMServiceFactory {

	private static Map<SHARE_MEDIA, Map<String, Object>> testAccounts = new HashMap<SHARE_MEDIA, Map<String, Object>>();

	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService();
	}

	/**
	 * For tests: the profile this platform answers with (keys as the app reads them, e.g. uid,
	 * screen_name, profile_image_url; openid, nickname, headimgurl for WEIXIN). null clears it.
	 */
	public static void setTestAccount(SHARE_MEDIA platform, Map<String, Object> info) {
		if (info == null)
			testAccounts.remove(platform);
		else
			testAccounts.put(platform, info);
	}

	static Map<String, Object> getTestAccount(SHARE_MEDIA platform) {
		return testAccounts.get(platform);
	}
}
