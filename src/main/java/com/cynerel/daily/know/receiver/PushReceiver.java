/*
 * Handles broadcasts from the JPush SDK, branching on the intent action. A registration stores the
 * push registration id. A received notification whose JSON extra has a digg, top or selected type
 * sets two stored flags and posts a NotifyObject on the default EventBus. An opened notification
 * starts ArticleDetailActivity or MainActivity, chosen by that same type field. Custom messages,
 * rich push callbacks, connection changes and any other action are only logged.
 */
package com.cynerel.daily.know.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.cynerel.daily.know.ArticleDetailActivity;
import com.cynerel.daily.know.MainActivity;
import com.cynerel.daily.know.event.NotifyObject;
import com.cynerel.daily.know.utils.LogUtils;
import com.cynerel.daily.know.utils.StorageUtils;
import com.cynerel.daily.know.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	/**
	 * Values of the "type" field in a notification's JSON extra: 2 to 4 mark the tab badge on
	 * arrival, and 2 to 5 each pick a screen when the notification is tapped.
	 */
	public static final String TYPE_DIGG = "2";

	public static final String TYPE_TOP = "3";

	public static final String TYPE_SELECTED = "4";

	public static final String TYPE_ARTICLE = "5";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			LogUtils.logi(TAG, "[PushReceiver] 接收Registeration Id : " + regId);
			Utils.storeJpushRegisterId(context);
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			LogUtils.logi(TAG, "[PushReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			LogUtils.logi(TAG, "[PushReceiver] 接收到推送下来的通知");
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			LogUtils.logi(TAG, "[PushReceiver] 接收到推送下来的通知的ID: " + notifactionId);
			// A missing extra reads as an empty object, which has no type and sets nothing.
			String string = bundle.getString(JPushInterface.EXTRA_EXTRA, "{}");
			try {
				JSONObject jsonObject = new JSONObject(string);
				String type = jsonObject.optString("type");
				// An extra of {"type":"3"} takes this branch, while type 5 or a missing type sets
				// no flags and posts nothing.
				if (type.equals(TYPE_DIGG) || type.equals(TYPE_TOP) || type.equals(TYPE_SELECTED)) {
					StorageUtils.setPushValue(context, "push_message", true);
					StorageUtils.setPushValue(context, "show_tab_red_point", true);
					NotifyObject notify = new NotifyObject();
					// The event carries no data; subscribers learn only that a badge-worthy
					// notification arrived and can read the stored flags.
					EventBus.getDefault().post(notify);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			LogUtils.logi(TAG, "[PushReceiver] 用户点击打开了通知");
			Intent intentt = null;
			String string = bundle.getString(JPushInterface.EXTRA_EXTRA, "{}");
			LogUtils.loge(TAG, "string:" + string);
			try {
				JSONObject jsonObject = new JSONObject(string);
				String type = jsonObject.optString("type");
				String id = jsonObject.optString("id");
				String nId = jsonObject.optString("n_id");
				// Article and selected notifications both open the article screen with the pushed
				// id and an isPush marker; digg and top open MainActivity with the numeric type as
				// an int extra.
				if (type.equals(TYPE_ARTICLE)) {
					// Returning here skips both the launch and the analytics event, so an article
					// notification without an id does nothing when tapped.
					if (TextUtils.isEmpty(id)) {
						return;
					}
					intentt = new Intent(context, ArticleDetailActivity.class);
					intentt.putExtra("articleId", id);
					intentt.putExtra("isPush", true);
					// NEW_TASK is required because a receiver's context is not an activity;
					// CLEAR_TOP closes any activities above an existing instance of this screen.
					intentt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				} else if (type.equals(TYPE_DIGG)) {
					intentt = new Intent(context, MainActivity.class);
					intentt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentt.putExtra("type", 2);
				} else if (type.equals(TYPE_TOP)) {
					intentt = new Intent(context, MainActivity.class);
					intentt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentt.putExtra("type", 3);
				} else if (type.equals(TYPE_SELECTED)) {
					if (TextUtils.isEmpty(id)) {
						return;
					}
					intentt = new Intent(context, ArticleDetailActivity.class);
					intentt.putExtra("articleId", id);
					intentt.putExtra("isPush", true);
					intentt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Unknown types, missing or unparsable extras leave intentt null, so the tap opens nothing.
			if (intentt != null) {
				context.startActivity(intentt);
				// The analytics event is counted only when a screen was actually started.
				MobclickAgent.onEvent(context, "APP_Start_FromNotification");
			}

		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			LogUtils.logi(TAG, "[PushReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			LogUtils.logi(TAG, "[PushReceiver]" + intent.getAction() + " connected state change to " + connected);
		} else {
			LogUtils.logi(TAG, "[PushReceiver] Unhandled intent - " + intent.getAction());
		}
	}
}
