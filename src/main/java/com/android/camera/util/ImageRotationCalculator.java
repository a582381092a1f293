package com.android.camera.util;

import android.hardware.camera2.CameraCharacteristics;

import com.android.camera.one.CameraDirectionProvider;
import com.android.camera.one.OneCamera;

public class ImageRotationCalculator {
    /**
     * The clockwise rotation of a JPEG taken while the device is turned by the given degrees: the
     * sensor orientation plus the device's for a back camera, less it for a front one, which is
     * mirrored.
     */
    public static int getJpegRotation(int deviceOrientationDegrees,
            CameraCharacteristics characteristics) {
        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        if (new CameraDirectionProvider(characteristics).getDirection()
                == OneCamera.Facing.FRONT) {
            return (sensorOrientation - deviceOrientationDegrees + 360) % 360;
        }
        return (sensorOrientation + deviceOrientationDegrees) % 360;
    }
}
