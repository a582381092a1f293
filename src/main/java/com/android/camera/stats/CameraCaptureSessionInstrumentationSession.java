package com.android.camera.stats;

import com.android.camera.debug.Log;

/**
 * Measures the time from its creation until the capture session is created.
 */
public class CameraCaptureSessionInstrumentationSession {
    private static final String TAG = Log.makeTag("CaptureSessionStats");
    private final long mStartNanos = System.nanoTime();

    public void recordCaptureSessionCreated() {
        Log.i(TAG, "Capture session created after "
                + (System.nanoTime() - mStartNanos) / 1000000 + " ms");
    }
}
