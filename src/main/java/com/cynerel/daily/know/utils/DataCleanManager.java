/*
 * Measures and empties cache storage. getFolderSize walks a directory tree summing file lengths,
 * and getFormatSize turns that byte count into a display string. cleanApplicationData deletes
 * every file under the app's internal cache and files directories plus any extra directories
 * passed in, but keeps the directories themselves.
 */
package com.cynerel.daily.know.utils;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;

/**
 * 缓存大小与清理:应用内部files、cache目录,以及传入的SD卡目录
 */
public class DataCleanManager {

	/**
	 * 清除本应用内部缓存(/data/data/包名/cache)、files和传入的目录
	 */
	public static void cleanApplicationData(Context context, String... filepath) {
		deleteFilesByDirectory(context.getCacheDir());
		deleteFilesByDirectory(context.getFilesDir());
		// Each extra path is emptied the same way; a path that does not exist or is not a
		// directory is skipped.
		for (String filePath : filepath) {
			deleteFilesByDirectory(new File(filePath));
		}
	}

	/**
	 * 删除目录下的所有文件(含子目录中的),目录本身保留
	 */
	private static void deleteFilesByDirectory(File directory) {
		if (directory != null && directory.exists() && directory.isDirectory()) {
			for (File item : directory.listFiles()) {
				if (item.isDirectory()) {
					deleteFilesByDirectory(item);
				} else {
					// Only files are deleted, so emptied subdirectories remain and the folder
					// structure survives a clean.
					item.delete();
				}
			}
		}
	}

	/**
	 * 目录大小(字节),目录不存在时为0
	 */
	public static long getFolderSize(File file) throws Exception {
		long size = 0;
		File[] fileList = file.listFiles();
		// listFiles returns null for a missing path or a plain file, so both count as 0 here.
		if (fileList == null) {
			return 0;
		}
		for (File item : fileList) {
			if (item.isDirectory()) {
				size = size + getFolderSize(item);
			} else {
				size = size + item.length();
			}
		}
		return size;
	}

	/**
	 * 格式化大小,如"0K"、"1.25M"、"2.00G"
	 */
	public static String getFormatSize(double size) {
		double kiloByte = size / 1024;
		// Under 1024 bytes shows as "0K". Example: 1536000 bytes is 1500 KB, which is 1.4648 MB,
		// printed as "1.46M".
		if (kiloByte < 1) {
			return "0K";
		}
		double megaByte = kiloByte / 1024;
		if (megaByte < 1) {
			return new BigDecimal(Double.toString(kiloByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "K";
		}
		double gigaByte = megaByte / 1024;
		if (gigaByte < 1) {
			return new BigDecimal(Double.toString(megaByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "M";
		}
		double teraBytes = gigaByte / 1024;
		if (teraBytes < 1) {
			return new BigDecimal(Double.toString(gigaByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "G";
		}
		return new BigDecimal(teraBytes).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "T";
	}
}
