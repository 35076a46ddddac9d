package com.belbetra.fendador.pantoneconnect;

/**
 * Automatically created constants from gradle file
 */

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.belbetra.fendador.pantoneconnect";
    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 26;
    public static final String VERSION_NAME = "1.6.5";

    public static final long TIMESTAMP = 1605296066910L;

    public static final String SERVER_URL = "https://connect.example/android.html";
    public static final boolean DEBUG = false;
}
