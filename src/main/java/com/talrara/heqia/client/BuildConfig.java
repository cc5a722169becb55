package com.talrara.heqia.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talrara.heqia.cloud.school";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "HeQiaSchool";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.0.10.8703c";
  // Fields from build type: release
  public static final String build_time = "2018-07-03 17:27:10";
}
