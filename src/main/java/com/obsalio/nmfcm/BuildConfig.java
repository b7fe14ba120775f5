package com.obsalio.nmfcm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obsalio.nmfcm";
  public static final String BUILD_TYPE = "release";
  public static final String obsalioSdkVersion = "4.18.4";
}
