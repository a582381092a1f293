package com.android.camera.one;

/**
 * A camera state that tells nothing.
 */
public class NoOpOneCameraState implements OneCameraState {
}
