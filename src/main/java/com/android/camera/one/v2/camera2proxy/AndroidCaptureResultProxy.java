/*
 * Wraps one CaptureResult and forwards each typed key lookup to it, returning null for a missing
 * key as the platform does.
 */
package com.android.camera.one.v2.camera2proxy;

import android.hardware.camera2.CaptureResult;

/**
 * Reads the values of a {@link CaptureResult}.
 */
public class AndroidCaptureResultProxy {
    private final CaptureResult mCaptureResult;

    public AndroidCaptureResultProxy(CaptureResult captureResult) {
        mCaptureResult = captureResult;
    }

    public <T> T get(CaptureResult.Key<T> key) {
        return mCaptureResult.get(key);
    }
}
