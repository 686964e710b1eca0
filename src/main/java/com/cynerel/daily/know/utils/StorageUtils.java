/*
 * Wraps typed reads and writes of one SharedPreferences file. Every setter opens an editor, puts
 * one value and calls commit, which writes synchronously and whose result is ignored. Setters
 * silently do nothing for a null context, while getters and saveClassMapping need a non-null one.
 * Getters differ mainly in the default they return for an absent key, so choosing a getter chooses
 * the default. saveClassMapping fills the same file with per-tag and per-class style strings in
 * one batch.
 */
package com.cynerel.daily.know.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * All values live in the single private preferences file "cynerel", so every key here shares one
 * namespace.
 */
public class StorageUtils {

    /**
     * The key strings, not the constant names, are what persist on disk, so changing a value here
     * makes data saved earlier unreachable under that constant.
     */
    public static final String FILE_NAME = "cynerel";
    /**
     * Each key must be read with the getter matching the type it was written with;
     * SharedPreferences throws ClassCastException when, for example, a key stored as a String is
     * read with getInt.
     */
    public static final String KEY_JPUSH_REGISTER_ID = "register_id";
    public static final String KEY_IWANTKNOW_LINK_ID = "iwantnow_link_id";
    public static final String KEY_THIRD_LOGIN = "third_login";
    public static final String KEY_LOGIN_STATUS = "login_status";
    public static final String KEY_LOGIN_SALT = "login_salt";
    public static final String KEY_LOGIN_POSSWORD = "login_possword";
    public static final String KEY_LOGIN_EMAIL = "login_email";
    public static final String KEY_LOGIN_TOKEN = "login_token";
    public static final String KEY_USER_ID = "id";//uid
    public static final String KEY_LOGIN_NAME = "login_name";
    public static final String KEY_USER_NAME = "nick_name";
    public static final String KEY_WECHAT_BINDING = "wechat_binding";
    public static final String KEY_BINDING_PLATFORM = "binding_platform";
    public static final String KEY_SINA_BINDING = "sina_binding";
    public static final String KEY_QQ_BINDING = "qq_binding";
    public static final String KEY_DOUBAN_BINDING = "douban_binding";
    public static final String KEY_HEAD_ICON = "head_icon";
    public static final String KEY_TODAY_ARTICLE_ID = "today_article_id";
    /**
     * If read with getBooleanShareValue, these first-time flags come back true until something
     * stores false.
     */
    public static final String KEY_FIRST_OPEN = "first_open";
    public static final String KEY_FIRST_SELECT_HEAD_ICON = "first_select_head_icon";
    public static final String KEY_FIRST_LOGIN_BY_ACCOUNT = "first_login_by_account";
    public static final String KEY_FIRST_BINDING = "first_binding";
    public static final String KEY_PUSH_MESSAGE = "push_message";
    public static final String KEY_ARTICLE_CATID = "article_cat_id";
    public static final String KEY_NFONT_SIZE = "NfontSize";
    public static final String KEY_MFONT_SIZE = "MfontSize";
    public static final String KEY_BFONT_SIZE = "BfontSize";
    public static final String KEY_SFONT_SIZE = "SfontSize";
    public static final String KEY_FONT_BIG = "font_big";
    public static final String KEY_FONT_NOMAL = "font_nomal";
    public static final String KEY_TAB_RED_POINT = "show_tab_red_point";
    /**
     * Keys match exactly, case included, so this camelCase key differs from an underscore
     * spelling.
     */
    public static final String KEY_IS_FIRST_LOAD = "isFirstLoad";
    public static final String KEY_IS_FIRST_SHOW_GUIDE_1 = "is_first_show_guide_1";
    public static final String KEY_IS_FIRST_SHOW_GUIDE_2 = "is_first_show_guide_2";

    /**
     * 获取String数据
     *
     * @param context
     * @param key
     * @return
     */
    public static String getStringShareValue(Context context, String key) {
        // Absent keys read as the empty string.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * 设置String数据
     *
     * @param context
     * @param key
     * @param value
     */
    public static void setShareValue(Context context, String key, String value) {
        // A null context is ignored silently: nothing is stored and no error reaches the caller.
        if (null != context) {
            Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
            // commit writes to disk before returning; its boolean result is discarded, so a failed
            // write goes unnoticed.
            editor.putString(key, value).commit();
        }
    }

    /**
     * 获取int数据
     *
     * @param context
     * @param key
     * @return
     */
    public static int getIntShareValue(Context context, String key) {
        // Absent keys read as 0, which cannot be told apart from a stored 0.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getInt(key, 0);
    }

    /**
     * 设置int数据
     *
     * @param context
     * @param key
     * @param value
     */
    public static void setShareValue(Context context, String key, int value) {
        if (null != context) {
            Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
            editor.putInt(key, value).commit();
        }
    }

    /**
     * 获取boolean数据
     *
     * @param context
     * @param key
     * @return
     */
    public static boolean getBooleanShareValue(Context context, String key) {
        // Defaults to true for absent keys, unlike getBindingShareValue and getPushValue, which
        // default to false.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getBoolean(key, true);
    }

    public static boolean getBindingShareValue(Context context, String key) {
        // Same lookup as getBooleanShareValue, but an absent key reads as false, so an unset
        // binding counts as not bound.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * 设置boolean数据
     *
     * @param context
     * @param key
     * @param value
     */
    public static void setShareValue(Context context, String key, boolean value) {
        if (null != context) {
            Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
            editor.putBoolean(key, value).commit();
        }
    }

    public static boolean getPushValue(Context context, String key) {
        // Absent push keys read as false, so push counts as off until setPushValue stores true.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * 设置Push数据
     * true 打开 false 关闭
     *
     * @param context
     * @param key
     * @param value
     */
    public static void setPushValue(Context context, String key, boolean value) {
        // Writes exactly like the boolean setShareValue; the separate name only pairs it with
        // getPushValue.
        if (null != context) {
            Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
            editor.putBoolean(key, value).commit();
        }
    }

    public static String getCatIdValue(Context context, String key) {
        // Reads like getStringShareValue, except that an absent key yields this fixed default
        // string instead of the empty string.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, "4241");
    }

    /**
     * 存储栏目ID.
     *
     * @param context
     * @param key
     * @param value
     */
    public static void setCatIdValue(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, value).commit();
    }

    public static String getIwantknowValue(Context context, String key) {
        // Same as getCatIdValue but with its own fixed default string.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, "221088");
    }

    /**
     * 设置iwantknow数据
     *
     * @param context
     * @param key
     * @param value
     */
    public static void setIwantknowValue(Context context, String key, String value) {
        if (null != context) {
            Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
            editor.putString(key, value).commit();
        }
    }

    public static void saveClassMapping(final Context context, String key, String value) {
        // There is no null check here, so a null context throws a NullPointerException, whereas
        // setShareValue would ignore it; otherwise both write a String the same way.
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putString(key, value)
                .commit();
    }

    /**
     * Calling this again restores these entries, since each put replaces any value already stored
     * under the same key.
     */
    public static void saveClassMapping(final Context mContext) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // All entries go into one editor and are committed once, so they are written together.
        // Plain tag names and names with a leading dot are separate keys, for example quote and
        // .quote, and none of them equals any KEY_ constant above. Each value is a JSON object
        // string, such as a font-size factor or a four-number padding array; an empty {} stores
        // the key with no properties.
        sharedPreferences.edit()
                .putString("h1", "{ \"color\":\"#222222\", \"font-size\":1.5, \"font-weight\":\"bold\", \"padding\":[0.5, 0, 0.5, 0], \"line-height\":1.2 }")
                .putString("h2", "{ \"color\":\"#E6443C\", \"font-size\":1.4 }")
                .putString("h3", "{ \"color\":\"#000000\", \"font-size\":1.3, \"line-height\":1.2, \"padding\":[1, 0, 1, 0], \"font-weight\":\"bold\" }")
                .putString("h4", "{ \"color\":\"#003322\", \"font-size\":1.2 }")
                .putString("h5", "{ \"color\":\"#0066cc\", \"font-size\":1.1 }")
                .putString("div", "{ \"font-size\":1, \"line-height\":1.4,\"color\":\"#5200A5\" }")
                .putString("p", "{ \"font-size\":1, \"line-height\":1.4, \"color\":\"#5200A5\" }")
                .putString("span", "{ \"font-size\":1 }")
                .putString("a", "{ \"color\":\"#0066cc\" }")
                .putString("b", "{ \"font-weight\":\"bold\", \"color\":\"#000000\" }")
                .putString("quote", "{}")
                .putString("q", "{}")
                .putString("img", "{ \"padding\":[0.5, 0, 0.5, 0] }")
                .putString("sub", "{ \"font-size\":0.75, \"color\":\"#E84940\" }")
                .putString("sup", "{ \"font-size\":0.75, \"color\":\"#E84940\" }")
                .putString(".author", "{ \"color\":\"#777777\", \"line-height\":1.2, \"font-size\":0.9 }")
                .putString(".update_time", "{ \"color\":\"#777777\", \"padding\":[0, 0, 0, 0] }")
                .putString(".longTitle", "{ \"font-size\":1.2, \"line-height\":1.1 }")
                .putString(".introduction", "{ \"color\":\"#0055cc\", \"text-indent\":0 }")
                .putString(".editorNote", "{ \"color\":\"#ae111c\", \"text-indent\":0, \"font-style\":\"italic\" }")
                .putString(".foreword", "{ \"color\":\"#555555\", \"text-indent\":0 }")
                .putString(".thirdTitle", "{}")
                .putString(".fourthTitle", "{}")
                .putString(".fifthTitle", "{}")
                .putString(".quote", "{ \"padding\":[0, 0, 0, 2] }")
                .putString(".direction", "{}")
                .putString(".interview", "{ \"background-color\":\"#eeeeee\", \"font-weight\":\"bold\" }")
                .putString(".interviewer", "{ \"font-weight\":\"bold\", \"color\":\"#000000\" }")
                .putString(".question", "{ \"color\":\"#000000\", \"font-weight\":\"bold\" }")
                .putString(".answer", "{ \"color\":\"#555555\" }")
                .putString(".postil", "{ \"background-color\":\"#dddddd\" }")
                .putString(".posTitle", "{}")
                .putString(".posSmallTitle", "{}")
                .putString(".posContent", "{}")
                .putString(".bgInformation", "{ \"background-color\":\"#ff6600\", \"color\":\"#ffffff\" }")
                .putString(".contentImg", "{ \"background-color\":\"#EB00FF\", \"padding\":[1, 0, 1, 0] }")
                .putString(".image", "{ \"padding\":[0.2, 0, 0.2, 0] }")
                .putString(".picCaption", "{ \"color\":\"#555555\", \"background-color\":\"#fdfdfd\", \"font-size\":0.9, \"text-align\":\"center\", \"padding\":[0, 1, 0, 1], \"line-height\":1.4 }")
                .putString(".cm_pic_caption", "{ \"color\":\"#777777\", \"background-color\":\"#f7f7f7\", \"font-size\":0.8, \"text-align\":\"center\", \"padding\":[0.2, 0.5, 0.6, 0.5], \"line-height\":1.3 }")
                .putString(".picAuthor", "{ \"color\":\"#999999\" }")
                .putString(".cm_pic_author", "{ \"color\":\"#999999\" }")
                .putString(".soliciting", "{ \"color\":\"#0055cc\" }")
                .putString(".emphasis", "{}")
                .putString(".contentAudio", "{}")
                .putString(".contentVideo", "{}")
                .commit();
    }
}
