// Stand-in for a camera device: registers a camera with Robolectric's CameraManager and makes
// the frames of its synthetic scene, whose noise grows with the sensitivity.
package com.android.camera.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;

import java.util.Random;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

public class StandInCamera {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;
    public static final int SENSOR_ORIENTATION = 90;
    public static final int MAX_ANALOG_SENSITIVITY = 800;
    // Bytes of padding at the end of each row of the Y plane
    private static final int Y_ROW_PADDING = 32;

    /**
     * Registers a camera facing the given way (a LENS_FACING value), which is also its id.
     */
    public static String add(Context context, int lensFacing) {
        CameraCharacteristics characteristics =
                ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, SENSOR_ORIENTATION);
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        shadow.set(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY, MAX_ANALOG_SENSITIVITY);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE,
                new Rect(0, 0, WIDTH, HEIGHT));
        String id = String.valueOf(lensFacing);
        shadowOf(context.getSystemService(CameraManager.class)).addCamera(id, characteristics);
        return id;
    }

    /**
     * A frame of the scene, a gradient of light and colour, with Gaussian noise whose deviation
     * is the sensitivity / 100 levels. Sensitivity 0 gives the clean scene.
     */
    public static StandInImageReader.Frame frame(int width, int height, int sensitivity,
            long seed) {
        Random random = new Random(seed);
        double sigma = sensitivity / 100.0;
        int yRowStride = width + Y_ROW_PADDING;
        byte[] y = new byte[yRowStride * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                y[row * yRowStride + col] = sample(40 + 160 * col / width, sigma, random);
            }
        }
        byte[] vu = new byte[width * (height / 2)];
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                vu[row * width + 2 * col] = sample(96 + 64 * row / height, sigma, random);
                vu[row * width + 2 * col + 1] = sample(160 - 64 * col / width, sigma, random);
            }
        }
        return new StandInImageReader.Frame(width, height, y, yRowStride, vu);
    }

    private static byte sample(int clean, double sigma, Random random) {
        return (byte) Math.max(0, Math.min(255, Math.round(clean + sigma * random.nextGaussian())));
    }
}
