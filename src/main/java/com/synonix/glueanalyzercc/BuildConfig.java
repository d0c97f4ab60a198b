package com.synonix.glueanalyzercc;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.synonix.glueanalyzercc";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 10102;
  public static final String VERSION_NAME = "1.1.2";
}
