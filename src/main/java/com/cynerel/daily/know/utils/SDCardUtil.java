/*
 * Resolves paths on external storage and reports its state. isSDCardExist gates each path method:
 * when storage is not mounted, getSdcardUrl and getRootPath return the SDCARD_IS_UNMOUTED text
 * instead of a path. getApkPath appends the APK name to whatever getRootPath returned. getRootPath
 * and doCreateCynerelFolderInSdcard create the app folder as a side effect, and getDiskCacheDir
 * picks the external or internal cache directory.
 */
package com.cynerel.daily.know.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.cynerel.daily.know.globle.AppConstants;

import java.io.File;

public class SDCardUtil {

    private static final String TAG = "SDCardUtil";

    //SD卡上的应用根目录
    public final static String ROOT_FOLDER_PATH = getSdcardUrl() + AppConstants.ROOT_FOLDER_PATH;

    /**
     * Returned in place of a path, so callers have to compare results against it before using them
     * as files.
     */
    public static String SDCARD_IS_UNMOUTED = "sdcard is not exist";

    /**
     * 判断SDCard是否存在
     * @return
     */
    public static boolean isSDCardExist(){
        // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return true;
        else
            return false;
    }

    /**
     * 读出当前sdcard在系统中的目录
     * @return String 返回目录路径，
     * 		 若SDCARD不存在则会返回"sdcard is not exist"
     */
    public static String getSdcardUrl(){
        String str;
        if(isSDCardExist()){
            File path = Environment.getExternalStorageDirectory();
            str = path.getAbsoluteFile().toString();
        }
        else{
            str = SDCARD_IS_UNMOUTED;
        }

        return str;
    }

    /**
     * 判断SDCard是否存在，如果存在则创建并返回根目录，否则返回错误信息
     * @return String 返回根目录的路径
     */
    public static String getRootPath(){
        String str ;
        //首先判断SD卡是否存在
        if(isSDCardExist()){
            str = getSdcardUrl() + AppConstants.ROOT_FOLDER_PATH;
            File file = new File(str);
            if( !TextUtils.isEmpty(file.getPath()) && ! file.exists()){
                // mkdir creates only the last directory and its result is ignored, so the path is
                // returned even if creation failed.
                file.mkdir();
            }
            LogUtils.logi("getApkPath", " - "+str);

        }else{
            str = SDCARD_IS_UNMOUTED;	//SD卡不存在的错误信息
        }

        return str;
    }

    public static void doCreateCynerelFolderInSdcard() {
        try {

            LogUtils.logi(TAG, "Start Write in Sdcard");
            if (isSDCardExist()) {
                File path = new File(getRootPath());
                if (!path.exists()) {
                    // mkdirs also creates missing parents; getRootPath has already tried mkdir, so
                    // this matters only when that attempt left the folder absent.
                    path.mkdirs();
                }
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, so callers get no failure signal.
            e.printStackTrace();
        }
    }

    /**
     *
     * @return apk 的路径
     */
    public static String getApkPath(){
        return getRootPath() + "/" + AppConstants.UPDATE_APK_NAME;
    }


    /**
     * 检查sdCard是否存在，如果存在，当前状态是否可用
     * @return
     */
    public static String checkAndReturnSDCardStatus(){
        String state = Environment.getExternalStorageState();
        if(state != null){
            // "1" means mounted and writable. Removed, shared and read-only states each get their
            // own Chinese message, and any other state gets the general one.
            if(state.equals(Environment.MEDIA_MOUNTED))
                return "1";
            else if(state.equals(Environment.MEDIA_REMOVED))
                return "SD卡已经移除或不存在";
            else if(state.equals(Environment.MEDIA_SHARED))
                return "SD卡正在使用中";
            else if(state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
                return "SD卡只能读，不能写";
            else
                return "SD卡不能使用或不存在";
        }
        return "SD卡不能使用或不存在";
    }

    /**
     * get the directory for storing app's cache files
     * @param context
     * @return
     */
    public static String getDiskCacheDir(Context context) {
        final String cachePath;
        // External cache is chosen when storage is mounted or not removable and the external cache
        // dir can be had; getExternalCacheDir returns null otherwise.
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) && context.getExternalCacheDir() != null) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            // The internal cache directory is the fallback whenever the external one is
            // unavailable.
            cachePath = context.getCacheDir().getPath();
        }

        return cachePath;
    }

}
