/*
 * Holds the per-frame values that NPF reads. The burst index and the facing and noise-reduction
 * flags are set through setters, while exposure and analog gain come from a capture result in the
 * three-argument constructor. Format and frame type are constants shared by every instance.
 */
package com.android.camera.npf;

import android.hardware.camera2.CaptureResult;

import com.android.camera.one.v2.OneCameraCharacteristicsImpl;
import com.android.camera.one.v2.camera2proxy.AndroidCaptureResultProxy;

/**
 * The metadata of one input frame of NPF.
 */
public class LibZoomImageMetadata {
    private static final String FORMAT_NV21 = "nv21";
    private static final String FRAME_TYPE_INPUT = "input";

    private int mBurstIndex;
    private boolean mIsFrontFacing;
    private boolean mNrOn;
    // Exposure time in nanoseconds
    private long mExposureTime;
    private float mAnalogGain;

    /**
     * Leaves every field at its default: index 0, both flags false, exposure 0 and gain 0.
     */
    public LibZoomImageMetadata() {
    }

    public LibZoomImageMetadata(AndroidCaptureResultProxy result,
            OneCameraCharacteristicsImpl characteristics, int burstIndex) {
        mBurstIndex = burstIndex;
        mExposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        // Sensitivity beyond the maximum analog sensitivity is digital gain.
        int sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
        // Caps the sensitivity at the sensor's analog maximum and divides by 100, so 800 with a
        // maximum of 400 gives 4.0, and 200 gives 2.0.
        mAnalogGain = Math.min(sensitivity, characteristics.getMaxAnalogSensitivity()) / 100f;
    }

    public void setBurstIndex(int burstIndex) {
        mBurstIndex = burstIndex;
    }

    public void setIsFrontFacing(boolean isFrontFacing) {
        mIsFrontFacing = isFrontFacing;
    }

    public void setNrOn(boolean nrOn) {
        mNrOn = nrOn;
    }

    public String getFormat() {
        return FORMAT_NV21;
    }

    public String getFrameType() {
        return FRAME_TYPE_INPUT;
    }

    public boolean isFrontFacing() {
        return mIsFrontFacing;
    }

    public boolean isNrOn() {
        return mNrOn;
    }

    public int getBurstIndex() {
        return mBurstIndex;
    }

    public long getExposureTime() {
        return mExposureTime;
    }

    public float getAnalogGain() {
        return mAnalogGain;
    }
}
