package com.zallato.geneva;

public final class BuildConfig {
  /**
   * Boolean indicating if the app is in debug mode or not
   */
  public static final boolean DEBUG = false;

  /**
   * Application Id
   */
  public static final String APPLICATION_ID = "com.zallato.geneva";

  /**
   * The type of build
   */
  public static final String BUILD_TYPE = "release";

  /**
   * Version code of the application
   */
  public static final int VERSION_CODE = 98;

  /**
   * Version name of the application
   */
  public static final String VERSION_NAME = "1.0.31";
}
