package com.prisara.paychextlo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prisara.paychextlo";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.0.0";
  public static final int VERSION_CODE = 905;
}
