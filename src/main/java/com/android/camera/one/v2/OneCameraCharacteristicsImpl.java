package com.android.camera.one.v2;

import android.hardware.camera2.CameraCharacteristics;

import com.android.camera.debug.trace.Trace;
import com.android.camera.util.ApiHelper;

/**
 * The characteristics of a camera2 device.
 */
public class OneCameraCharacteristicsImpl {
    private final CameraCharacteristics mCameraCharacteristics;

    public OneCameraCharacteristicsImpl(CameraCharacteristics cameraCharacteristics,
            ApiHelper apiHelper, Trace trace) {
        mCameraCharacteristics = cameraCharacteristics;
    }

    /**
     * The highest sensitivity that the sensor reaches with analog gain alone.
     */
    public int getMaxAnalogSensitivity() {
        return mCameraCharacteristics.get(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY);
    }
}
