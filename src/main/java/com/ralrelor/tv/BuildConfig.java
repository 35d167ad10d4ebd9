package com.ralrelor.tv;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ralrelor.tv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  public static final boolean APK_UPDATER_ENABLED = true;
  public static final String FLAVOR = "phone";
  public static final String FORM_FACTOR = "phone";
  public static final boolean IS_PLAY_STORE = false;
}
