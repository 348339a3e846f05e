package com.sybeto.youbluefree;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sybeto.youbluefree";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gplayFree";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "4.4";
}
