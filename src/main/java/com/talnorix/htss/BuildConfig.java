package com.talnorix.htss;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talnorix.htss";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 116;
  public static final String VERSION_NAME = "1.1.6";
  public static final String UTSVersion = "45343830383644";
  public static final String OAK = "YOUR_OAK_KEY";
}
