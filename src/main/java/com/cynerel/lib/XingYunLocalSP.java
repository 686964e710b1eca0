/*
 * Reads and writes app settings in a single private SharedPreferences file: per-key font sizes, a
 * first-launch flag, and style mappings from tag or class names to JSON strings. Every method
 * opens the same file, so keys from all methods share one namespace. Writes use commit, which
 * saves synchronously before returning. AppCynerel checks the first-launch flag, seeds font sizes
 * and the mapping, then clears the flag.
 */
package com.cynerel.lib;

import android.content.Context;
import android.content.SharedPreferences;

/** 本地字体存储管理 */
public class XingYunLocalSP {
    /**
     * Name of the one preferences file all methods use; changing it would make existing saved
     * values invisible.
     */
    private static final String SETTINGS_FILE_NAME = "com.nfzm.reader";

    public static String getClassMapping(Context context, String mClassName) {
        SharedPreferences pref = context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
        // Returns an empty string for a name with no saved mapping, so callers can't tell an
        // unknown name from one stored as empty.
        return pref.getString(mClassName, "");
    }

    public static void saveFontSize(Context context, String key, int fontSize) {
        SharedPreferences pref = context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, fontSize);
        // Saving under an existing key replaces its value.
        editor.commit();
    }

    public static int getFontSize(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
        // Absent keys yield 0; AppCynerel relies on this to detect that NfontSize was never saved.
        int fontSize = pref.getInt(key, 0);
        return fontSize;
    }

    public static void saveFirstLoad(Context mContext, boolean isFirstLoad) {
        SharedPreferences sp = mContext.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("isFirstLoad", isFirstLoad);
        e.commit();
    }

    public static boolean getFirstLoad(Context mContext) {
        SharedPreferences sp = mContext.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install, or one whose flag was never written, counts as a
        // first load until saveFirstLoad(false) runs.
        boolean isFirstLoad = sp.getBoolean("isFirstLoad", true);
        return isFirstLoad;
    }

    public static void saveClassMapping(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
        // Stores or replaces a single mapping entry under any key, sharing the namespace with the
        // seeded defaults.
        sp.edit().putString(key, value).commit();
    }

    /**
     * Writes the default style table in one editor and one commit, so all entries land together
     * and replace any saved values with the same keys. Keys without a dot are element names, and
     * keys with a leading dot are class names. Each value is a JSON object string of style
     * properties such as color, font-size, line-height and a four-number padding array; some are
     * empty as {}. The numbers are stored as text and are only interpreted by whoever reads them
     * back through getClassMapping.
     */
    public static void saveClassMapping(Context mContext) {
        SharedPreferences sp = mContext.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
        sp.edit().putString("h1", "{ \"color\":\"#222222\", \"font-size\":1.5, \"font-weight\":\"bold\", \"padding\":[1, 0, 1, 0], \"line-height\":1.4 }")
                .putString("h2", "{ \"color\":\"#E6443C\", \"font-size\":1.4 }")
                .putString("h3", "{ \"color\":\"#E60012\", \"font-size\":1.3, \"line-height\":1.2, \"padding\":[1, 0, 1, 0], \"font-weight\":\"bold\" }")
                .putString("h4", "{ \"color\":\"#003322\", \"font-size\":1.2 }")
                .putString("h5", "{ \"color\":\"#3B0059\", \"font-size\":1.1 }")
                .putString("div", "{ \"font-size\":1, \"line-height\":1.6 }")
                .putString("p", "{ \"font-size\":1, \"line-height\":1.6, \"color\":\"#5200A5\" }").putString("span", "{ \"font-size\":1 }")
                .putString("a", "{ \"color\":\"#0066cc\" }").putString("b", "{ \"font-weight\":\"bold\", \"color\":\"#000000\" }")
                .putString("quote", "{}").putString("q", "{}").putString("img", "{ \"padding\":[0.5, 0, 0.5, 0] }")
                .putString("sub", "{ \"font-size\":0.75, \"color\":\"#E84940\" }")
                .putString("sup", "{ \"font-size\":0.75, \"color\":\"#E84940\" }").putString(".author", "{ \"color\":\"#0066cc\", \"line-height\":1.1 }")
                .putString(".update_time", "{ \"color\":\"#777777\", \"padding\":[0.5, 0, 0.5, 0] }")
                .putString(".longTitle", "{ \"font-size\":1.2, \"line-height\":1.1 }")
                .putString(".introduction", "{ \"color\":\"#0066cc\", \"padding\":[0, 0, 0, 2], \"text-indent\":0 }")
                .putString(".editorNote", "{ \"color\":\"#34A229\", \"font-style\":\"italic\" }").putString(".foreword", "{ \"color\":\"#CB1E74\" }")
                .putString(".thirdTitle", "{}").putString(".fourthTitle", "{}").putString(".fifthTitle", "{}")
                .putString(".quote", "{ \"padding\":[0, 0, 0, 2] }").putString(".direction", "{}")
                .putString(".interview", "{ \"background-color\":\"#eeeeee\" }")
                .putString(".interviewer", "{ \"font-weight\":\"bold\", \"color\":\"#FF20F3\" }").putString(".question", "{ \"color\":\"#4BA4F3\" }")
                .putString(".answer", "{ \"color\":\"#555555\" }").putString(".postil", "{ \"background-color\":\"#dddddd\" }")
                .putString(".posTitle", "{}").putString(".posSmallTitle", "{}").putString(".posContent", "{}")
                .putString(".bgInformation", "{ \"background-color\":\"#ff6600\", \"color\":\"#ffffff\" }")
                .putString(".contentImg", "{ \"background-color\":\"#eeeeee\", \"padding\":[1, 0, 1, 0] }")
                .putString(".image", "{ \"padding\":[0.5, 0, 0.5, 0] }")
                .putString(".picCaption",
                        "{ \"color\":\"#555555\", \"background-color\":\"#fdfdfd\", \"font-size\":0.9, \"text-align\":\"center\", \"padding\":[0, 1, 0, 1], \"line-height\":1.4 }")
                .putString(".cm_pic_caption",
                        "{ \"color\":\"#555555\", \"background-color\":\"#fdfdfd\", \"font-size\":0.9, \"text-align\":\"center\", \"padding\":[0, 1, 0, 1], \"line-height\":1.4 }")
                .putString(".picAuthor", "{ \"color\":\"#999999\" }").putString(".cm_pic_author", "{ \"color\":\"#999999\" }")
                .putString(".soliciting", "{ \"color\":\"#0055cc\" }").putString(".emphasis", "{}").putString(".contentAudio", "{}")
                .putString(".contentVideo", "{}").commit();
    }
}
