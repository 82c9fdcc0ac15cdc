package com.dravanex.scale;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dravanex.scale";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Field from default config.
  public static final String ali_id = "0000";
  // Field from default config.
  public static final int battery_type = 2;
  // Field from default config.
  public static final int heart_rate_flag = 1;
  // Field from default config.
  public static final String internal_model = "01F1";
  // Field from default config.
  public static final boolean needWriteModel = false;
  // Field from default config.
  public static final String weight_max = "0080";
  // Field from default config.
  public static final String weight_min = "005C";
  // Field from default config.
  public static final String weight_scope = "4718";
}
