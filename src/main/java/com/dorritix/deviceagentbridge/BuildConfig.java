package com.dorritix.deviceagentbridge;

/**
 * Build configuration for {@code com.dorritix.deviceagentbridge}.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.dorritix.deviceagentbridge";
    public static final String BUILD_TYPE = "debug";
}
