/*
 * Checks ImageRotationCalculator.getJpegRotation on StandInCamera characteristics, whose sensors
 * are turned by 90 degrees, with the device turned by 270.
 */
package com.android.camera.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.android.camera.stubs.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageRotationCalculatorTest {
    @Test
    public void backCameraAddsTheDeviceRotationAndFrontCameraTakesItOff() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        CameraManager manager = context.getSystemService(CameraManager.class);
        // Both sensors are turned by 90 degrees.
        CameraCharacteristics back = manager.getCameraCharacteristics(
                StandInCamera.add(context, CameraCharacteristics.LENS_FACING_BACK));
        CameraCharacteristics front = manager.getCameraCharacteristics(
                StandInCamera.add(context, CameraCharacteristics.LENS_FACING_FRONT));
        // Back camera: (90 + 270) mod 360 = 0.
        assertEquals(0, ImageRotationCalculator.getJpegRotation(270, back));
        // Front camera, where the device rotation is taken off: (90 - 270 + 360) mod 360 = 180.
        assertEquals(180, ImageRotationCalculator.getJpegRotation(270, front));
    }
}
