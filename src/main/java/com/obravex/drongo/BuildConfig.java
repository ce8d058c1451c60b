package com.obravex.drongo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.en.placement.miss";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fzhfen";
  public static final int VERSION_CODE = 2002;
  public static final String VERSION_NAME = "11.61";
}
