package com.belmevo.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.belmevo.app";

    public static final String BUILD_TYPE = "release";

    public static final String PLAY_PURCHASE_VERIFICATION_PATH = "";

    public static final int VERSION_CODE = 85;

    public static final String VERSION_NAME = "3.1.10";
}
