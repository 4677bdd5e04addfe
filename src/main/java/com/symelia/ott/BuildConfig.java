package com.symelia.ott;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "net.format_tv.format_player";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "player";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "2.4.4";
  public static final long BUILD_TIME = 1645188083913L;
}
