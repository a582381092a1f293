package com.android.camera.npf;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Pair;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A capture callback that queues each completed request with its result, to be read in order.
 */
public class SimpleCaptureCallback extends CameraCaptureSession.CaptureCallback {
    private static final long RESULT_TIMEOUT_MS = 5 * 1000;
    private final LinkedBlockingQueue<Pair<CaptureRequest, CaptureResult>> mQueue =
            new LinkedBlockingQueue<>();

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
            TotalCaptureResult result) {
        mQueue.add(new Pair<CaptureRequest, CaptureResult>(request, result));
    }

    /**
     * Waits for the next result.
     *
     * @throws RuntimeException when none comes within the timeout
     */
    public CaptureResult getCaptureResult(long timeoutMs) {
        return next(timeoutMs).second;
    }

    /**
     * Reads the next results until the one of the given request.
     *
     * @throws RuntimeException when it is not among the next numResultsWait results
     */
    public CaptureResult getCaptureResultForRequest(CaptureRequest request, int numResultsWait) {
        for (int i = 0; i < numResultsWait; i++) {
            Pair<CaptureRequest, CaptureResult> entry = next(RESULT_TIMEOUT_MS);
            if (entry.first == request) {
                return entry.second;
            }
        }
        throw new RuntimeException("No result for the request among the next "
                + numResultsWait + " results");
    }

    private Pair<CaptureRequest, CaptureResult> next(long timeoutMs) {
        Pair<CaptureRequest, CaptureResult> entry;
        try {
            entry = mQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (entry == null) {
            throw new RuntimeException("No capture result within " + timeoutMs + " ms");
        }
        return entry;
    }
}
