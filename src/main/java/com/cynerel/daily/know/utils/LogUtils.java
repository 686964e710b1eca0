/*
 * Sends error and info messages to the Android log, but only while the public static DEBUG flag is
 * true.
 */
package com.cynerel.daily.know.utils;

import android.util.Log;

public class LogUtils {

    public static boolean DEBUG = false;

    public static void loge(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, msg);
        }
    }

    public static void logi(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, msg);
        }
    }
}
