package com.solvoto.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.solvoto.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 137;
    public static final String VERSION_NAME = "1.136";
    public static final String API_BASE_URL = "https://inventory.example/";
}
