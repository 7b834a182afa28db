package ru.rustore.sdk.pushclient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ru.rustore.sdk.pushclient";
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_VERSION_NAME = "client_sdk/6.3.1";
  public static final String SDK_NAME = "ru.rustore.sdk:pushclient";
  public static final String SDK_VERSION = "6.3.1";
  public static final String TRACER_LIB_TOKEN = "TRACER_APP_TOKEN_PLACEHOLDER";
}
