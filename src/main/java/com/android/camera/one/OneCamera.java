package com.android.camera.one;

import com.android.camera.session.CaptureSession;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * A camera that shows a preview and takes pictures.
 */
public interface OneCamera {
    enum Facing {
        FRONT, BACK
    }

    /**
     * Hears of a picture before it is saved.
     */
    interface PictureSaverCallback {
        void onRemoteThumbnailAvailable(byte[] jpegImage);
    }

    /**
     * What a capture needs from its caller.
     */
    class PhotoCaptureParameters {
        /** The device's orientation in degrees. */
        public int orientation;
        public PictureSaverCallback saverCallback;
    }

    ListenableFuture<?> start();

    ListenableFuture<?> takePicture(PhotoCaptureParameters params, CaptureSession session);

    void triggerFocusAndMeterAtPoint(float nx, float ny);

    void close();

    OneCameraState getOneCameraState();
}
