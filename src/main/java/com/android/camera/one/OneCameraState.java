package com.android.camera.one;

/**
 * The state of a camera.
 */
public interface OneCameraState {
}
