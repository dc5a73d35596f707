package com.npaw.plugin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.npaw.plugin";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "7.3.9-balancer";
}
