package com.dorritix.devicecontrol;

/**
 * Build configuration for {@code com.dorritix.devicecontrol}.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.dorritix.devicecontrol";
    public static final String BUILD_TYPE = "debug";
}
