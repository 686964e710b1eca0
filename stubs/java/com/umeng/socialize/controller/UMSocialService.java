// Stand-in for the Umeng social SDK (not served by any registry): sign-in and share without any network.
// A platform with no account set by UMServiceFactory.setTestAccount cancels; one with an account signs in
// with it. Listeners are called at once, on the caller's thread. Sharing sends nothing and completes.
package com.umeng.socialize.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.controller.listener.SocializeListeners.SocializeClientListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;

public class UMSocialService {

	private static final int STATUS_OK = 200;
	private static final int STATUS_NO_ACCOUNT = -1;

	private SocializeConfig config = new SocializeConfig();
	private List<SnsPostListener> postListeners = new ArrayList<SnsPostListener>();

	public SocializeConfig getConfig() {
		return config;
	}

	/** The Bundle holds every entry of the account as a string; "uid" falls back to "openid". */
	public void doOauthVerify(Context context, SHARE_MEDIA platform, UMAuthListener listener) {
		listener.onStart(platform);
		Map<String, Object> account = UMServiceFactory.getTestAccount(platform);
		if (account == null) {
			listener.onCancel(platform);
			return;
		}
		Bundle value = new Bundle();
		for (Map.Entry<String, Object> entry : account.entrySet())
			value.putString(entry.getKey(), String.valueOf(entry.getValue()));
		if (!value.containsKey("uid"))
			value.putString("uid", value.getString("openid"));
		listener.onComplete(value, platform);
	}

	public void getPlatformInfo(Context context, SHARE_MEDIA platform, UMDataListener listener) {
		listener.onStart();
		Map<String, Object> account = UMServiceFactory.getTestAccount(platform);
		if (account == null)
			listener.onComplete(STATUS_NO_ACCOUNT, null);
		else
			listener.onComplete(STATUS_OK, new HashMap<String, Object>(account));
	}

	public void deleteOauth(Context context, SHARE_MEDIA platform, SocializeClientListener listener) {
		listener.onStart();
		boolean hasAccount = UMServiceFactory.getTestAccount(platform) != null;
		listener.onComplete(hasAccount ? STATUS_OK : STATUS_NO_ACCOUNT, new SocializeEntity());
	}

	public void setShareContent(String content) {
	}

	public void registerListener(SnsPostListener listener) {
		postListeners.add(listener);
	}

	/** No share board: every registered listener is told the share to SINA completed. */
	public void openShare(Activity activity, boolean forceStatic) {
		for (SnsPostListener listener : postListeners) {
			listener.onStart();
			listener.onComplete(SHARE_MEDIA.SINA, STATUS_OK, new SocializeEntity());
		}
	}
}
