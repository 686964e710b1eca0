// Stand-in for the Umeng social SDK (not served by any registry): keeps the SSO handlers set on a service,
// found again by their request code.
package com.umeng.socialize.bean;

import java.util.ArrayList;
import java.util.List;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

	private List<UMSsoHandler> ssoHandlers = new ArrayList<UMSsoHandler>();

	public void setSsoHandler(UMSsoHandler handler) {
		ssoHandlers.add(handler);
	}

	public UMSsoHandler getSsoHandler(int requestCode) {
		for (UMSsoHandler handler : ssoHandlers) {
			if (handler.getRequestCode() == requestCode)
				return handler;
		}
		return null;
	}
}
