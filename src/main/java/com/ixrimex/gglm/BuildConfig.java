package com.ixrimex.gglm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixrimex.gglm";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 547;
  public static final String VERSION_NAME = "0.5.47";
}
