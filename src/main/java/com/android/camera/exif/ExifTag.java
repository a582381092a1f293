package com.android.camera.exif;

/**
 * One EXIF tag: its name in {@link android.media.ExifInterface} and its value.
 */
public class ExifTag {
    final String mTag;
    final Object mValue;

    ExifTag(String tag, Object value) {
        mTag = tag;
        mValue = value;
    }
}
