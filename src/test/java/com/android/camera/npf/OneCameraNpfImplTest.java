/*
 * Tests OneCameraNpfImpl on Robolectric against StandInCamera devices and the
 * StandInCaptureSession pipeline. Each test creates the camera on an opened device, starts the
 * repeating preview, then takes pictures through precapture and a burst of frames that end as a
 * saved JPEG. StandInCaptureSession keeps its last requests and failure settings in static fields,
 * so setUp clears them. Work on background threads is observed by polling with TestCameras.await
 * or by idling the main looper. Assertions go by saved files, EXIF tags, request settings, shutter
 * sound plays and log lines.
 */
package com.android.camera.npf;

import static com.android.camera.npf.TestCameras.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ExifInterface;
import android.media.MediaActionSound;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.widget.ImageView;

import com.android.camera.debug.trace.Trace;
import com.android.camera.one.OneCamera;
import com.android.camera.one.v2.OneCameraDebugHelper;
import com.android.camera.session.FileCaptureSession;
import com.android.camera.stats.CameraDeviceInstrumentationSession;
import com.android.camera.stubs.StandInCamera;
import com.android.camera.stubs.StandInCaptureSession;
import com.android.camera.util.Size;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaActionSound;

@RunWith(RobolectricTestRunner.class)
public class OneCameraNpfImplTest {
    private final Application mContext = RuntimeEnvironment.getApplication();
    /**
     * A preview surface over an unattached texture; the repeating request's targets are compared
     * with it.
     */
    private final Surface mPreview = new Surface(new SurfaceTexture(0));
    private ImageView mThumbnailView;
    private CameraDevice mDevice;

    @Before
    public void setUp() {
        // Mounted external storage lets pictures and debug dumps be written; one test unmounts it
        // to see the name prefix become null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The capture session's static state outlives each test, so earlier requests and failure
        // settings are cleared.
        StandInCaptureSession.reset();
        // Camera ids are the lens-facing values as strings, and create derives the id the same
        // way.
        StandInCamera.add(mContext, CameraCharacteristics.LENS_FACING_BACK);
        StandInCamera.add(mContext, CameraCharacteristics.LENS_FACING_FRONT);
        Activity activity = Robolectric.setupActivity(Activity.class);
        // FileCaptureSession puts its thumbnail in this view, so the view lives in a set-up
        // activity.
        mThumbnailView = new ImageView(activity);
        activity.setContentView(mThumbnailView);
    }

    /** Opens the stand-in camera and creates the NPF camera on it, as the start does. */
    private OneCameraNpfImpl create(int lensFacing, Surface preview) throws Exception {
        String id = String.valueOf(lensFacing);
        mDevice = TestCameras.open(mContext, id);
        // The debug helper reads the default preferences, so settings written before create take
        // effect; the picture size is StandInCamera's 640x480.
        return new OneCameraNpfImpl(mDevice,
                mContext.getSystemService(CameraManager.class).getCameraCharacteristics(id),
                new OneCameraDebugHelper(PreferenceManager.getDefaultSharedPreferences(mContext)),
                new Size(StandInCamera.WIDTH, StandInCamera.HEIGHT), preview, new Trace(),
                new CameraDeviceInstrumentationSession());
    }

    private OneCameraNpfImpl started() throws Exception {
        OneCameraNpfImpl camera = create(CameraCharacteristics.LENS_FACING_BACK, mPreview);
        camera.start();
        // Polls until the session has been given a repeating request, so the preview is running
        // before any picture is taken.
        await(StandInCaptureSession::lastRepeatingRequest);
        return camera;
    }

    private ListenableFuture<?> takePicture(OneCameraNpfImpl camera, File file,
            OneCamera.PictureSaverCallback saverCallback) {
        OneCamera.PhotoCaptureParameters params = new OneCamera.PhotoCaptureParameters();
        // Device orientation 0, upright; the EXIF rotation then comes from the sensor's 90 degrees
        // alone.
        params.orientation = 0;
        params.saverCallback = saverCallback;
        return camera.takePicture(params, new FileCaptureSession(file, mThumbnailView));
    }

    private File pictureFile(String name) {
        return new File(mContext.getCacheDir(), name);
    }

    private static void assertFailed(ListenableFuture<?> future) throws Exception {
        try {
            // Only an ExecutionException passes; a normal result fails the test, and a
            // TimeoutException after 30 seconds propagates.
            future.get(30, TimeUnit.SECONDS);
            fail("The future did not fail");
        } catch (ExecutionException expected) {
        }
    }

    @Test
    public void startRunsThePreviewOnlyWithDeviceAndPreviewSurface() throws Exception {
        OneCameraNpfImpl camera = create(CameraCharacteristics.LENS_FACING_BACK, mPreview);
        // The future of start resolves to true.
        assertEquals(true, camera.start().get());
        CaptureRequest preview = await(StandInCaptureSession::lastRepeatingRequest);
        // The preview request targets the preview surface and nothing else.
        assertEquals(Collections.singletonList(mPreview), new ArrayList<>(preview.getTargets()));
        assertEquals(CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY,
                (int) preview.get(CaptureRequest.CONTROL_SCENE_MODE));

        // Without a preview surface, the future of start fails.
        assertFailed(create(CameraCharacteristics.LENS_FACING_BACK, null).start());
    }

    @Test
    public void takePictureSavesTheFusedJpegWithExifAndThumbnails() throws Exception {
        OneCameraNpfImpl camera = started();
        File file = pictureFile("night.jpg");
        // One-element array so the lambda can store the thumbnail JPEG handed to saverCallback.
        final byte[][] remoteThumbnail = new byte[1][];
        takePicture(camera, file, jpeg -> remoteThumbnail[0] = jpeg).get(30, TimeUnit.SECONDS);

        assertNotNull(remoteThumbnail[0]);
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // The saved picture keeps the 640x480 size of the frames.
        assertEquals(StandInCamera.WIDTH, saved.getWidth());
        assertEquals(StandInCamera.HEIGHT, saved.getHeight());
        ExifInterface exif = new ExifInterface(file.getPath());
        assertEquals("NPF", exif.getAttribute(ExifInterface.TAG_SOFTWARE));
        assertEquals(StandInCamera.WIDTH,
                exif.getAttributeInt(ExifInterface.TAG_PIXEL_X_DIMENSION, 0));
        assertEquals(StandInCamera.HEIGHT,
                exif.getAttributeInt(ExifInterface.TAG_PIXEL_Y_DIMENSION, 0));
        // A back camera whose sensor is turned by 90 degrees, with the device upright
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // One shutter sound for the one picture.
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));

        // The thumbnail is set through the main looper, so idling it lets the view be read.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap thumbnail = ((BitmapDrawable) mThumbnailView.getDrawable()).getBitmap();
        // The picture turned by 90 degrees is 480x640, and the thumbnail is half of each side:
        // 240x320.
        assertEquals(240, thumbnail.getWidth());
        assertEquals(320, thumbnail.getHeight());
        // Frame releases are logged by background work, so the test polls until seven lines end in
        // " released"; await takes null as not yet.
        await(() -> ShadowLog.getLogsForTag("OneCameraNpfImpl").stream()
                .filter(log -> log.msg.endsWith(" released")).count() == 7 ? true : null);
    }

    @Test
    public void secondPictureIsSkippedWhileOneIsInFlight() throws Exception {
        OneCameraNpfImpl camera = started();
        File first = pictureFile("first.jpg");
        File second = pictureFile("second.jpg");
        // Both pictures are asked for back to back, so one finds the other in flight; the
        // assertions hold whichever of the two runs.
        final ListenableFuture<?> firstDone = takePicture(camera, first, jpeg -> { });
        final ListenableFuture<?> secondDone = takePicture(camera, second, jpeg -> { });
        // The capture that runs sets its future to true, the skipped one to false.
        assertNotEquals(firstDone.get(30, TimeUnit.SECONDS), secondDone.get(30, TimeUnit.SECONDS));
        // Exactly one of the two files is written.
        assertTrue(first.exists() != second.exists());
        // The skipped capture is logged once and plays no shutter sound.
        assertEquals(1, ShadowLog.getLogsForTag("OneCameraNpfImpl").stream()
                .filter(log -> log.msg.startsWith("Skipping capture")).count());
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));

        File third = pictureFile("third.jpg");
        // Once the first capture is done, the camera takes pictures again.
        takePicture(camera, third, jpeg -> { }).get(30, TimeUnit.SECONDS);
        assertTrue(third.exists());
    }

    @Test
    public void aFailedCaptureFailsItsFutureAndTheNextPictureIsWhole() throws Exception {
        OneCameraNpfImpl camera = started();
        // Auto exposure never converges, so the precapture wait times out.
        StandInCaptureSession.setPrecaptureResults(Integer.MAX_VALUE);
        assertFailed(takePicture(camera, pictureFile("dark.jpg"), jpeg -> { }));

        // Restores three PRECAPTURE results before convergence, so the next precapture finishes.
        StandInCaptureSession.reset();
        // The first burst request gets neither a result nor a frame.
        StandInCaptureSession.setFailedBurstRequests(1);
        File partial = pictureFile("partial.jpg");
        takePicture(camera, partial, jpeg -> { }).get(30, TimeUnit.SECONDS);
        // A burst short of one frame is still saved.
        assertTrue(partial.exists());
        takePicture(camera, pictureFile("whole.jpg"), jpeg -> { }).get(30, TimeUnit.SECONDS);
        // The following picture's burst again holds all seven requests.
        assertEquals(7, StandInCaptureSession.lastBurst().size());
    }

    @Test
    public void debugSettingsTurnNoiseReductionOffAndDumpInputFrames() throws Exception {
        // Preferences are written before started creates the camera, since the debug helper is
        // built over them.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean(OneCameraDebugHelper.KEY_NPF_HW_NOISE_REDUCTION, false)
                .putBoolean(OneCameraDebugHelper.KEY_NPF_DEBUG_MOST, true).commit();
        takePicture(started(), pictureFile("debug.jpg"), jpeg -> { }).get(30, TimeUnit.SECONDS);

        // Every burst request has hardware noise reduction turned off.
        for (CaptureRequest request : StandInCaptureSession.lastBurst()) {
            assertEquals(CaptureRequest.NOISE_REDUCTION_MODE_OFF,
                    (int) request.get(CaptureRequest.NOISE_REDUCTION_MODE));
        }
        File bursts = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "OneCameraNpfImpl/bursts");
        // The first subdirectory of the bursts folder holds this picture's dumps, one per burst
        // frame.
        File[] dumps = bursts.listFiles()[0].listFiles();
        assertEquals(7, dumps.length);
        for (File dump : dumps) {
            // Back camera, burst index, exposure in microseconds, analog gain up to 8x
            assertTrue(dump.getName(), dump.getName().matches(
                    "IMG_Cb_\\d{8}_\\d{6}_NRoff_N00[0-6]_E66666_S00800__Ynv21\\.raw"));
            // Each dump is packed NV21, 640 * 480 * 3 / 2 = 460800 bytes, without the padding at
            // the end of the input's Y rows.
            assertEquals(StandInCamera.WIDTH * StandInCamera.HEIGHT * 3 / 2, dump.length());
        }
    }

    @Test
    public void closeClosesTheDeviceAndLaterRequestsFail() throws Exception {
        OneCameraNpfImpl camera = started();
        camera.close();
        try {
            // A closed device rejects new requests with IllegalStateException.
            mDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            fail("The device is still open");
        } catch (IllegalStateException expected) {
        }
        // Closing logs exactly one line of device statistics.
        assertEquals(1, ShadowLog.getLogsForTag("CameraDeviceStats").size());
        // A closed camera cannot be started again.
        assertFailed(camera.start());
    }

    @Test
    public void directionFollowsTheLensFacing() throws Exception {
        // FRONT for the front lens and BACK for the back lens.
        assertEquals(OneCamera.Facing.FRONT,
                create(CameraCharacteristics.LENS_FACING_FRONT, mPreview).getDirection());
        assertEquals(OneCamera.Facing.BACK,
                create(CameraCharacteristics.LENS_FACING_BACK, mPreview).getDirection());
    }

    @Test
    public void outputImageFilesAreNamedByFormatAndWallTime() throws Exception {
        OneCameraNpfImpl camera = create(CameraCharacteristics.LENS_FACING_BACK, mPreview);
        long now = System.currentTimeMillis();
        // The timestamp passed is in elapsed-realtime nanoseconds, yet the name carries wall-clock
        // time, checked to within 5 seconds of now.
        File jpeg = camera.getOutputImageFile(ImageFormat.JPEG, SystemClock.elapsedRealtimeNanos());
        // JPEGs go to DCIM/TestingNpf.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "TestingNpf"), jpeg.getParentFile());
        // Strips the IMG_ prefix and the four characters of .jpg, leaving date and time with
        // milliseconds.
        String time = jpeg.getName().substring("IMG_".length(), jpeg.getName().length() - 4);
        long millis = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS").parse(time).getTime();
        assertTrue(Math.abs(millis - now) < 5000);
        assertTrue(jpeg.getName().endsWith(".jpg"));
        // Other formats choose the ending: .yuv, _raw10.raw and _raw16.raw; NV21 gets no file at
        // all.
        assertTrue(camera.getOutputImageFile(ImageFormat.YUV_420_888, 0).getName().endsWith(".yuv"));
        assertTrue(camera.getOutputImageFile(ImageFormat.RAW10, 0).getName()
                .endsWith("_raw10.raw"));
        assertTrue(camera.getOutputImageFile(ImageFormat.RAW_SENSOR, 0).getName()
                .endsWith("_raw16.raw"));
        assertNull(camera.getOutputImageFile(ImageFormat.NV21, 0));

        // With external storage unmounted there is no name prefix.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(camera.getImageNamePrefix(0));
    }
}
