package com.telvevio.tv;

/** Build-time settings, written by the build from the pom's app.* properties. */
public final class BuildConfig {
    public static final String VERSION_NAME = "${app.versionName}";
    public static final String UPDATE_URL = "${app.updateUrl}";
    public static final String LICENSE_API_URL = "${app.licenseApiUrl}";
    public static final String CRASH_API_URL = "${app.crashApiUrl}";

    private BuildConfig() {}
}
