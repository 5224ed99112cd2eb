package com.priledor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.fleetster.swisspost";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.118.40";
  public static final int VERSION_CODE = 311840;
}
