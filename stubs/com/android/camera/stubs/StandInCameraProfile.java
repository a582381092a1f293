// Stand-in for the device's JPEG quality levels (android.media.CameraProfile), which Robolectric
// reports as 0.
package com.android.camera.stubs;

import android.media.CameraProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CameraProfile.class)
public class StandInCameraProfile {
    // Indexed by QUALITY_LOW, QUALITY_MEDIUM and QUALITY_HIGH.
    private static final int[] JPEG_QUALITY_LEVELS = {70, 85, 95};

    @Implementation
    protected static int getJpegEncodingQualityParameter(int quality) {
        return JPEG_QUALITY_LEVELS[quality];
    }
}
