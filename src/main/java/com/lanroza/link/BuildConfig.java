package com.lanroza.link;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanroza.link";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0.0-beta";
  public static final boolean LANROZA_IS_DEV_FLAVOR = false;
  public static final String LANROZA_API_BASE_URL = "https://service.vendor.example";
  public static final String LANROZA_ASSET_BASE_URL = "https://app-cdn.vendor.example";
  public static final String LANROZA_ENV_NAME = "prod";
  public static final String LANROZA_SSO_CALLBACK_URI = "vendor-link://sso/callback";
}
