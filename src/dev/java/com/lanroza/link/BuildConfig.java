package com.lanroza.link;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.lanroza.link";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "dev";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0.0-beta";
  public static final boolean LANROZA_IS_DEV_FLAVOR = true;
  public static final String LANROZA_API_BASE_URL = "http://127.0.0.1:18080";
  public static final String LANROZA_ASSET_BASE_URL = "http://127.0.0.1:18080";
  public static final String LANROZA_ENV_NAME = "dev";
  public static final String LANROZA_SSO_CALLBACK_URI = "vendor-link://sso/callback";
}
