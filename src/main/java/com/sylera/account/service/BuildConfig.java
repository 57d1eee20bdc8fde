package com.sylera.account.service;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.sylera.account.service";
  public static final String BUILD_TYPE = "rw_archer_is_platform-debug";
  public static final String VERSION_NAME = "1.2.4366-dev";
  public static final Boolean USE_PRERELEASE_LOKALISE = true;
  public static final String LOKALISE_PROJECT_ID = "YOUR_LOKALISE_PROJECT_ID";
  public static final String LOKALISE_SDK_TOKEN = "YOUR_LOKALISE_SDK_TOKEN";
  public static final int VERSION_CODE = 10214366;
}
