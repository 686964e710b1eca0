/*
 * Holds the app's push message permission name as a string constant.
 */
package com.cynerel.daily.know;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.cynerel.daily.know.permission.JPUSH_MESSAGE";
  }
}
