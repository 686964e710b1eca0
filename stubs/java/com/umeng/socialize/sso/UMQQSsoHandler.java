// Stand-in for the Umeng social SDK (not served by any registry): the QQ SSO handler; does nothing.
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler extends UMSsoHandler {

	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
		super(5657);
	}
}
