package com.taltavo.chessera;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.taltavo.chessera";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100491;
  public static final String VERSION_NAME = "04.91";
}
