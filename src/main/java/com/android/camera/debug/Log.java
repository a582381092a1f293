/*
 * Static wrappers pass each tag and message unchanged to android.util.Log; makeTag builds the TAG
 * constants that other classes pass in.
 */
package com.android.camera.debug;

/**
 * Logs through {@link android.util.Log}. Tags made by {@link #makeTag} stay within the 23
 * characters that android.util.Log allows.
 */
public class Log {
    private static final int MAX_TAG_LENGTH = 23;

    /**
     * Cuts longer names to their first 23 characters, so a 30-character component keeps 23;
     * shorter ones, such as "CameraActivity" at 14, come back unchanged.
     */
    public static String makeTag(String component) {
        return component.length() > MAX_TAG_LENGTH
                ? component.substring(0, MAX_TAG_LENGTH) : component;
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
