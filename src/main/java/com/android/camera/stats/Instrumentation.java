package com.android.camera.stats;

/**
 * Makes the instrumentation sessions that measure the camera's steps.
 */
public class Instrumentation {
    private static final Instrumentation sInstance = new Instrumentation();
    private final CaptureSessionFactory mCaptureSessionFactory = new CaptureSessionFactory();

    public static Instrumentation instance() {
        return sInstance;
    }

    public CaptureSessionFactory captureSession() {
        return mCaptureSessionFactory;
    }

    public static class CaptureSessionFactory {
        /** Starts measuring the creation of a capture session. */
        public CameraCaptureSessionInstrumentationSession create() {
            return new CameraCaptureSessionInstrumentationSession();
        }
    }
}
