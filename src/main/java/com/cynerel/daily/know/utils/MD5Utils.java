/*
 * MD5 hex digest of text, used for login tokens; on any failure it prints the stack trace and
 * returns an empty string.
 */
package com.cynerel.daily.know.utils;

import java.security.MessageDigest;

public class MD5Utils {

	/**
	 * 字符串(UTF-8)的MD5,32位小写十六进制
	 */
	public static String getStringMD5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
