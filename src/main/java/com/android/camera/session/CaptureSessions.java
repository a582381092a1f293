package com.android.camera.session;

import com.android.camera.exif.ExifInterface;

public class CaptureSessions {
    /**
     * Hands the JPEG and its EXIF tags to the session, which stores them.
     */
    public static void saveAndFinish(CaptureSession session, byte[] data, int width, int height,
            int orientation, ExifInterface exif) {
        session.saveAndFinish(data, width, height, orientation, exif);
    }
}
