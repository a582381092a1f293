package com.android.camera.util;

/**
 * Tells which platform APIs the device has. It is handed to the camera characteristics; nothing
 * is asked of it yet.
 */
public class ApiHelper {
    private static final ApiHelper sInstance = new ApiHelper();

    public static ApiHelper instance() {
        return sInstance;
    }
}
