/*
 * Adds nothing; all behavior comes from the library's WXCallbackActivity.
 */
package com.cynerel.daily.know.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity{
}
