/*
 * Reads LENS_FACING from the stored characteristics anew on each call to getDirection.
 */
package com.android.camera.one;

import android.hardware.camera2.CameraCharacteristics;

/**
 * Tells the direction a camera faces relative to the device screen.
 */
public class CameraDirectionProvider {
    private final CameraCharacteristics mCameraCharacteristics;

    public CameraDirectionProvider(CameraCharacteristics characteristics) {
        mCameraCharacteristics = characteristics;
    }

    public OneCamera.Facing getDirection() {
        Integer facing = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
        // Only a front lens maps to FRONT; back, external or a missing value all give BACK.
        return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT
                ? OneCamera.Facing.FRONT : OneCamera.Facing.BACK;
    }
}
