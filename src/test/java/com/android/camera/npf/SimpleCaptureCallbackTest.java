/*
 * Tests that SimpleCaptureCallback hands back the result sent for a given request from among the
 * results it has been sent, and throws when the wanted result does not come.
 */
package com.android.camera.npf;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import com.android.camera.stubs.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.TotalCaptureResultBuilder;

@RunWith(RobolectricTestRunner.class)
public class SimpleCaptureCallbackTest {
    @Test
    public void picksTheResultOfTheAskedRequestAndThrowsWhenNoneComes() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The requests are built on an opened device; the results are empty TotalCaptureResults,
        // told apart only by identity.
        CameraDevice device = TestCameras.open(context,
                StandInCamera.add(context, CameraCharacteristics.LENS_FACING_BACK));
        CaptureRequest asked = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).build();
        CaptureRequest other = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).build();
        TotalCaptureResult askedResult = TotalCaptureResultBuilder.newBuilder().build();
        TotalCaptureResult otherResult = TotalCaptureResultBuilder.newBuilder().build();
        final SimpleCaptureCallback callback = new SimpleCaptureCallback();
        // Results are fed straight to the callback with a null session, in the order other, asked,
        // other.
        callback.onCaptureCompleted(null, other, otherResult);
        callback.onCaptureCompleted(null, asked, askedResult);
        callback.onCaptureCompleted(null, other, otherResult);

        // With 2, the asked result, second in line, is returned as the very object sent.
        assertSame(askedResult, callback.getCaptureResultForRequest(asked, 2));
        // With 1, the call throws instead of returning; the asked result was sent only once.
        assertThrows(RuntimeException.class, () -> callback.getCaptureResultForRequest(asked, 1));
        // Asking with 10 when no further result is sent also throws.
        assertThrows(RuntimeException.class, () -> callback.getCaptureResult(10));
    }
}
