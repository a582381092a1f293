/*
 * Call recordCameraDeviceClose before recordCameraDeviceClosed: the first stamps System.nanoTime,
 * and the second logs the elapsed nanoseconds divided by 1,000,000, so 2,500,000 ns logs 2 ms.
 */
package com.android.camera.stats;

import com.android.camera.debug.Log;

/**
 * Measures how long the camera device takes to close.
 */
public class CameraDeviceInstrumentationSession {
    private static final String TAG = Log.makeTag("CameraDeviceStats");
    private long mCloseStartNanos;

    public void recordCameraDeviceClose() {
        mCloseStartNanos = System.nanoTime();
    }

    public void recordCameraDeviceClosed() {
        Log.i(TAG, "Camera device closed in "
                + (System.nanoTime() - mCloseStartNanos) / 1000000 + " ms");
    }
}
