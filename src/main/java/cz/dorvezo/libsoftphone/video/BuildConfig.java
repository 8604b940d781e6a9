package cz.dorvezo.libsoftphone.video;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "cz.dorvezo.libsoftphone.video";
  public static final String BUILD_TYPE = "withoutNative";
}
