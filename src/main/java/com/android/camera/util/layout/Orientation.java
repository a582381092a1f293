package com.android.camera.util.layout;

/**
 * A clockwise rotation by a multiple of 90 degrees.
 */
public enum Orientation {
    CLOCKWISE_0, CLOCKWISE_90, CLOCKWISE_180, CLOCKWISE_270;

    public static Orientation from(int degrees) {
        if (degrees % 90 != 0) {
            throw new IllegalArgumentException("Not a multiple of 90 degrees: " + degrees);
        }
        return values()[(degrees % 360 + 360) % 360 / 90];
    }
}
