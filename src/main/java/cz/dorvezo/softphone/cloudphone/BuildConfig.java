package cz.dorvezo.softphone.cloudphone;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.vphone.android";
  public static final String BUILD_TYPE = "bundle";
  public static final String VERSION_NAME = "2.1";
  public static final int VERSION_CODE = 2136908;
}
