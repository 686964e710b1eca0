// Stand-in for the Umeng social SDK (not served by any registry): the Sina SSO handler; does nothing.
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {

	public SinaSsoHandler() {
		super(5650);
	}
}
