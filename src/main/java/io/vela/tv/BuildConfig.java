package io.vela.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.vela.tv";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.3.17";
  public static final int VERSION_CODE = 26;
}
