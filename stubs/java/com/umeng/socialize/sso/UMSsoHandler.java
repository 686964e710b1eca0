// Stand-in for the Umeng social SDK (not served by any registry): an SSO handler; it talks to no client app,
// so adding it and its authorize callback do nothing.
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {

	private int requestCode;
	private String targetUrl;

	protected UMSsoHandler(int requestCode) {
		this.requestCode = requestCode;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void addToSocialSDK() {
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
