package com.sellenia.wamp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sellenia.wamp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wimp";
  public static final int VERSION_CODE = 580;
  public static final String VERSION_NAME = "2.7.2";
}
