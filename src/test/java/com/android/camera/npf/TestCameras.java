/*
 * Helpers for Robolectric camera tests: open returns a device only after the main looper has
 * delivered onOpened, and await polls for a value that background threads set later.
 */
package com.android.camera.npf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Opens the stand-in camera, and waits for what background threads do.
 */
public final class TestCameras {
    public static CameraDevice open(Context context, String id) throws Exception {
        // One-element holder, since the anonymous callback can capture only effectively final
        // locals.
        final CameraDevice[] device = new CameraDevice[1];
        context.getSystemService(CameraManager.class).openCamera(id,
                new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice camera) {
                        device[0] = camera;
                    }

                    @Override
                    public void onDisconnected(CameraDevice camera) {
                    }

                    @Override
                    public void onError(CameraDevice camera, int error) {
                    }
                }, new Handler(Looper.getMainLooper()));
        // The open callback is posted to the main looper, so idling it runs onOpened before the
        // return; if the device is never opened, null is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return device[0];
    }

    /** Waits up to 10 seconds for a value that is not null. */
    public static <T> T await(Callable<T> value) throws Exception {
        // 1000 tries with 10 ms sleeps between them give about 10 seconds; an exception from the
        // value ends the wait at once.
        for (int i = 0; i < 1000; i++) {
            T result = value.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Timed out");
    }
}
