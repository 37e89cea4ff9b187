package com.dg.dorrelio.bubble.pop.quest.fairy.king;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.dg.dorrelio.bubble.pop.quest.fairy.king";
  public static final String VERSION_NAME = "1.1.28";
  public static final int VERSION_CODE = 38;
  // Fields from build type: release
}
