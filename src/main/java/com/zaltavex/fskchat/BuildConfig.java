package com.zaltavex.fskchat;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zaltavex.fskchat.nogg";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nogg";
  public static final int VERSION_CODE = 98;
  public static final String VERSION_NAME = "0.98";
  public static final String flavorId = "com.zaltavex.fskchat.nogg";
  public static final String sid = "sr8xsjpwLsi9U9oKbsuW5fLh/Z4=";
}
