package com.android.camera.exif;

import com.android.camera.util.layout.Orientation;

/**
 * The EXIF orientation tag values, declared in the order of {@link Orientation}.
 */
public enum ExifOrientation {
    TOP_LEFT(1), RIGHT_TOP(6), BOTTOM_RIGHT(3), LEFT_BOTTOM(8);

    private final int mTagExifValue;

    ExifOrientation(int tagExifValue) {
        mTagExifValue = tagExifValue;
    }

    public static ExifOrientation fromRotation(Orientation rotation) {
        return values()[rotation.ordinal()];
    }

    public int getTagExifValue() {
        return mTagExifValue;
    }
}
