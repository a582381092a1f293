package com.android.camera.one.v2;

import android.content.SharedPreferences;

/**
 * The NPF debug settings, read from the app's default SharedPreferences.
 */
public class OneCameraDebugHelper {
    public static final String KEY_NPF_HW_NOISE_REDUCTION = "npf_hw_noise_reduction";
    public static final String KEY_NPF_DEBUG_MOST = "npf_debug_most";

    private final SharedPreferences mPreferences;

    public OneCameraDebugHelper(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    /** Whether burst frames use the hardware noise reduction; on unless set. */
    public boolean enableNpfHwNoiseReduction() {
        return mPreferences.getBoolean(KEY_NPF_HW_NOISE_REDUCTION, true);
    }

    /** Whether every input frame of a burst is dumped to storage; off unless set. */
    public boolean enableNpfDebugMost() {
        return mPreferences.getBoolean(KEY_NPF_DEBUG_MOST, false);
    }
}
