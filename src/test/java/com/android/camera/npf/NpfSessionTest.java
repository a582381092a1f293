/*
 * Tests NpfSession, which fuses YUV frames into one NV21 image. Frames of StandInCamera's
 * synthetic scene are added with their metadata, and npfProcessing returns the fused image. Each
 * released frame and each error is reported through NpfCallback on a main-looper handler. The
 * callback's list and counter keep growing over every call in a test, so assertions check the
 * running order of releases and the total of errors.
 */
package com.android.camera.npf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.android.camera.one.v2.camera2proxy.AndroidImageProxy;
import com.android.camera.one.v2.camera2proxy.ImageProxy;
import com.android.camera.stubs.StandInCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NpfSessionTest {
    private static final int WIDTH = 64;
    private static final int HEIGHT = 48;
    /**
     * Burst indices in the order frames are released, over every fuse call of a test.
     */
    private final List<Integer> mReleased = new ArrayList<>();
    private int mErrors;
    private final NpfSession.NpfCallback mCallback = new NpfSession.NpfCallback() {
        @Override
        public void onFrameReleased(ImageProxy inputImage, int burstIndex) {
            mReleased.add(burstIndex);
        }

        @Override
        public void onNpfError() {
            mErrors++;
        }
    };

    /** Fuses frames of the stand-in camera's scene at the given sensitivity. */
    private LibZoomNv21Image fuse(int sensitivity, int... seeds) {
        // Each seed is both the frame's noise seed and its burst index, so a release reports the
        // seed back.
        NpfSession session = new NpfSession();
        for (int seed : seeds) {
            LibZoomImageMetadata metadata = new LibZoomImageMetadata();
            metadata.setBurstIndex(seed);
            session.addInputImageAndMetadata(new AndroidImageProxy(
                    StandInCamera.frame(WIDTH, HEIGHT, sensitivity, seed)), metadata);
        }
        LibZoomNv21Image fused = session.npfProcessing(mCallback,
                new Handler(Looper.getMainLooper()));
        // Runs the callbacks posted to the main looper, so releases and errors are recorded before
        // the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return fused;
    }

    /**
     * Mean absolute difference per byte over the Y and VU planes; the masks read bytes as
     * unsigned, so a byte stored as -6 counts as 250.
     */
    private static double meanError(LibZoomNv21Image image, LibZoomNv21Image clean) {
        double sum = 0;
        for (int i = 0; i < clean.getByteArray().length; i++) {
            sum += Math.abs((image.getByteArray()[i] & 0xFF) - (clean.getByteArray()[i] & 0xFF));
        }
        return sum / clean.getByteArray().length;
    }

    @Test
    public void fusionIsNearerTheSceneThanEachFrameAndReleasesEachFrameOnce() {
        // Sensitivity 0 gives a noise deviation of 0, so one frame fused from seed 0 is the exact
        // scene.
        LibZoomNv21Image clean = fuse(0, 0);
        // NV21: the Y plane, then V and U interleaved; the scene's values at pixel (62, 46)
        int chroma = WIDTH * HEIGHT + 23 * WIDTH + 31 * 2;
        // The fused Y plane is read at 64 bytes per row, with no row padding: 40 + 160 * 62 / 64 =
        // 195.
        assertEquals(40 + 160 * 62 / WIDTH, clean.getByteArray()[46 * WIDTH + 62] & 0xFF);
        // V uses chroma row 23 over the full height, 96 + 64 * 23 / 48 = 126; U on the next line
        // uses chroma column 31, 160 - 31 = 129.
        assertEquals(96 + 64 * 23 / HEIGHT, clean.getByteArray()[chroma] & 0xFF);
        assertEquals(160 - 64 * 31 / WIDTH, clean.getByteArray()[chroma + 1] & 0xFF);

        // At sensitivity 1600 each frame's noise deviation is 16 levels; fusing seven differently
        // seeded frames must give less than half the mean error of each single frame.
        double fusedError = meanError(fuse(1600, 1, 2, 3, 4, 5, 6, 7), clean);
        for (int seed = 1; seed <= 7; seed++) {
            assertTrue(fusedError < meanError(fuse(1600, seed), clean) / 2);
        }
        // Seed 0 from the clean image, 1 to 7 from the seven-frame fusion, then 1 to 7 from the
        // single-frame fusions: each frame is released once, in input order.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 1, 2, 3, 4, 5, 6, 7), mReleased);
        assertEquals(0, mErrors);
    }

    @Test
    public void noFramesOrFramesOfOtherSizesGiveAnErrorAndNoImage() {
        // An empty session returns null and raises the first error, releasing nothing.
        assertNull(fuse(0));
        NpfSession session = new NpfSession();
        session.addInputImageAndMetadata(new AndroidImageProxy(
                StandInCamera.frame(WIDTH, HEIGHT, 0, 0)), new LibZoomImageMetadata());
        // A 48x64 frame beside a 64x48 one makes the sizes disagree.
        session.addInputImageAndMetadata(new AndroidImageProxy(
                StandInCamera.frame(HEIGHT, WIDTH, 0, 0)), new LibZoomImageMetadata());
        assertNull(session.npfProcessing(mCallback, new Handler(Looper.getMainLooper())));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, mErrors);
        // Both frames are still released, each reporting burst index 0, as neither metadata had
        // one set.
        assertEquals(Arrays.asList(0, 0), mReleased);
    }
}
