package com.bravolor.mainmodel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bravolor.english";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "english_dictionary";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "2.0.2.7";
}
