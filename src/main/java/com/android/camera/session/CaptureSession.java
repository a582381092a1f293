package com.android.camera.session;

import android.graphics.Bitmap;

import com.android.camera.exif.ExifInterface;

/**
 * The session of one capture: it shows the picture's thumbnails and stores the picture.
 */
public interface CaptureSession {
    void updateCaptureIndicatorThumbnail(Bitmap indicator, int rotationDegrees);

    void updateThumbnail(Bitmap bitmap);

    /**
     * Stores the JPEG with the given EXIF tags and ends the session.
     */
    void saveAndFinish(byte[] data, int width, int height, int orientation, ExifInterface exif);
}
