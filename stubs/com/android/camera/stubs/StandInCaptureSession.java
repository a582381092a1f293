// Stand-in for the camera device's capture pipeline, which Robolectric lacks: each request gets a
// result on the given handler (auto exposure reports PRECAPTURE for a few results after a
// precapture trigger, then CONVERGED), and each burst request a YUV frame in each stand-in reader
// that it targets. No timers: a repeating request gets one bounded batch of results. A test may
// keep auto exposure from converging, or fail burst requests, as a dark or busy camera does.
package com.android.camera.stubs;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class StandInCaptureSession extends ShadowCameraCaptureSessionImpl {
    public static final int SENSITIVITY = 1600;
    public static final long EXPOSURE_TIME_NS = 66666666L;
    private static final int RESULTS_PER_BATCH = 5;
    private static final int PRECAPTURE_RESULTS = 3;
    private static int sPrecaptureResults = PRECAPTURE_RESULTS;
    private static int sFailedBurstRequests;
    private static CaptureRequest sLastRepeatingRequest;
    private static List<CaptureRequest> sLastBurst;
    @RealObject private CameraCaptureSessionImpl mSession;
    private CaptureRequest mRepeatingRequest;
    private CameraCaptureSession.CaptureCallback mRepeatingCallback;
    private Handler mRepeatingHandler;
    private int mPrecaptureResultsLeft;
    private long mFrameCount;

    /** The last repeating request that any session was given. */
    public static synchronized CaptureRequest lastRepeatingRequest() {
        return sLastRepeatingRequest;
    }

    /** The requests of the last burst that any session captured. */
    public static synchronized List<CaptureRequest> lastBurst() {
        return sLastBurst;
    }

    /** Forgets the requests and settings of earlier tests. */
    public static synchronized void reset() {
        sLastRepeatingRequest = null;
        sLastBurst = null;
        sPrecaptureResults = PRECAPTURE_RESULTS;
        sFailedBurstRequests = 0;
    }

    /** How many results report PRECAPTURE after a precapture trigger, before CONVERGED. */
    public static synchronized void setPrecaptureResults(int count) {
        sPrecaptureResults = count;
    }

    /** Fails the given number of the next burst requests: no result and no frame. */
    public static synchronized void setFailedBurstRequests(int count) {
        sFailedBurstRequests = count;
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request,
            CameraCaptureSession.CaptureCallback callback, Handler handler) {
        synchronized (StandInCaptureSession.class) {
            sLastRepeatingRequest = request;
        }
        mRepeatingRequest = request;
        mRepeatingCallback = callback;
        mRepeatingHandler = handler;
        repeat();
        return 1;
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        Integer trigger = request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER);
        if (trigger != null && trigger == CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START) {
            synchronized (StandInCaptureSession.class) {
                mPrecaptureResultsLeft = sPrecaptureResults;
            }
        }
        complete(request, callback, handler);
        repeat();
        return 1;
    }

    @Implementation
    protected int captureBurst(List<CaptureRequest> requests,
            CameraCaptureSession.CaptureCallback callback, Handler handler) {
        synchronized (StandInCaptureSession.class) {
            sLastBurst = requests;
        }
        for (CaptureRequest request : requests) {
            synchronized (StandInCaptureSession.class) {
                if (sFailedBurstRequests > 0) {
                    sFailedBurstRequests--;
                    fail(request, callback, handler);
                    continue;
                }
            }
            complete(request, callback, handler);
            for (Surface target : request.getTargets()) {
                StandInImageReader reader = StandInImageReader.forSurface(target);
                if (reader != null) {
                    reader.queueFrame(SENSITIVITY, mFrameCount++);
                }
            }
        }
        return 1;
    }

    private void repeat() {
        for (int i = 0; i < RESULTS_PER_BATCH; i++) {
            complete(mRepeatingRequest, mRepeatingCallback, mRepeatingHandler);
        }
    }

    private void fail(CaptureRequest request,
            final CameraCaptureSession.CaptureCallback callback, Handler handler) {
        final CaptureFailure failure = new CaptureFailure(request, CaptureFailure.REASON_ERROR,
                false, 0, mFrameCount++, null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCaptureFailed(mSession, failure.getRequest(), failure);
            }
        });
    }

    private void complete(final CaptureRequest request,
            final CameraCaptureSession.CaptureCallback callback, Handler handler) {
        int aeState = CaptureResult.CONTROL_AE_STATE_CONVERGED;
        if (mPrecaptureResultsLeft > 0) {
            mPrecaptureResultsLeft--;
            aeState = CaptureResult.CONTROL_AE_STATE_PRECAPTURE;
        }
        if (callback == null) {
            return;
        }
        final TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AE_STATE, aeState)
                .set(CaptureResult.SENSOR_SENSITIVITY, SENSITIVITY)
                .set(CaptureResult.SENSOR_EXPOSURE_TIME, EXPOSURE_TIME_NS)
                .build();
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCaptureCompleted(mSession, request, result);
            }
        });
    }
}
