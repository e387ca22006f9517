package com.cysatix.ravkavonlinemobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cysatix.ravkavonlinemobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 24001702;
  public static final String VERSION_NAME = "1.17.2";
}
