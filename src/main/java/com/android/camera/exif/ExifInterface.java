package com.android.camera.exif;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the EXIF tags of a picture and writes them into its JPEG file through the platform's
 * {@link android.media.ExifInterface}.
 */
public class ExifInterface {
    public static final String TAG_SOFTWARE = android.media.ExifInterface.TAG_SOFTWARE;
    public static final String TAG_PIXEL_X_DIMENSION =
            android.media.ExifInterface.TAG_PIXEL_X_DIMENSION;
    public static final String TAG_PIXEL_Y_DIMENSION =
            android.media.ExifInterface.TAG_PIXEL_Y_DIMENSION;
    public static final String TAG_ORIENTATION = android.media.ExifInterface.TAG_ORIENTATION;

    private final List<ExifTag> mTags = new ArrayList<>();

    public ExifTag buildTag(String tag, Object value) {
        return new ExifTag(tag, value);
    }

    public void setTag(ExifTag tag) {
        mTags.add(tag);
    }

    /**
     * Writes the JPEG to the file, then the tags into it.
     */
    public void writeExif(byte[] jpeg, String exifOutFileName) throws IOException {
        try (FileOutputStream out = new FileOutputStream(exifOutFileName)) {
            out.write(jpeg);
        }
        android.media.ExifInterface exif = new android.media.ExifInterface(exifOutFileName);
        for (ExifTag tag : mTags) {
            exif.setAttribute(tag.mTag, String.valueOf(tag.mValue));
        }
        exif.saveAttributes();
    }
}
