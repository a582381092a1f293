/*
 * Drives CameraActivity through Robolectric's ActivityController. setUp registers a back camera
 * and mounts storage, and start builds the layout and fires the preview listener. The first test
 * follows a shutter press to a JPEG under DCIM/Camera and a thumbnail in the third child view,
 * then pauses and checks that the device close is logged once. The second test denies the
 * permission, then checks that it is requested and that no camera is built.
 */
package com.android.camera;

import static com.android.camera.npf.TestCameras.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.camera.stubs.StandInCamera;
import com.android.camera.stubs.StandInCaptureSession;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the start with Robolectric as its host: a stand-in camera, storage mounted, and a preview
 * texture handed to the Activity's TextureView.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private final Application mApplication = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandInCaptureSession.reset();
        StandInCamera.add(mApplication, CameraCharacteristics.LENS_FACING_BACK);
        // Mounted external storage lets the picture be written under the public DCIM directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the Activity and hands its TextureView a preview texture. */
    private ViewGroup start(ActivityController<CameraActivity> controller) {
        // Child 0 of the content view is the LinearLayout from onCreate, whose children are
        // preview, shutter and thumbnail in that order.
        ViewGroup layout = (ViewGroup) ((ViewGroup) controller.setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        ((TextureView) layout.getChildAt(0)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        // openCamera passes a null handler, so the camera callbacks arrive on the main looper;
        // idling runs them.
        shadowOf(Looper.getMainLooper()).idle();
        return layout;
    }

    @Test
    public void shutterSavesAPictureAndShowsItsThumbnail() throws Exception {
        shadowOf(mApplication).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<CameraActivity> controller =
                Robolectric.buildActivity(CameraActivity.class);
        ViewGroup layout = start(controller);
        // Waits for the preview's repeating request before the shutter is pressed.
        await(StandInCaptureSession::lastRepeatingRequest);

        layout.getChildAt(1).performClick();
        // FileCaptureSession logs only after writeExif returns or fails, so any log under its tag
        // means the save has ended.
        await(() -> ShadowLog.getLogsForTag("FileCaptureSession").isEmpty() ? null : true);
        File[] pictures = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera").listFiles();
        assertEquals(1, pictures.length);
        // Matches takePicture's pattern: IMG_, eight date digits, an underscore and six time
        // digits.
        assertTrue(pictures[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertNotNull(BitmapFactory.decodeFile(pictures[0].getPath()));
        // showThumbnail posts to the view, so the main looper must run before the drawable is set.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((ImageView) layout.getChildAt(2)).getDrawable());

        controller.pause();
        // Pausing closes the camera, which is expected to log its close time exactly once under
        // that tag.
        assertEquals(1, ShadowLog.getLogsForTag("CameraDeviceStats").size());
    }

    @Test
    public void withoutCameraPermissionTheCameraIsNotOpened() {
        shadowOf(mApplication).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<CameraActivity> controller =
                Robolectric.buildActivity(CameraActivity.class);
        start(controller);
        // onCreate asks for CAMERA when it is not granted.
        assertEquals(Manifest.permission.CAMERA, shadowOf(controller.get())
                .getLastRequestedPermission().requestedPermissions[0]);
        // openCamera returns before building a camera, so nothing is logged under that tag.
        assertTrue(ShadowLog.getLogsForTag("OneCameraNpfImpl").isEmpty());
    }
}
