/*
 * Builds a vertical layout of preview, shutter button and thumbnail, then opens the first listed
 * camera once three conditions hold: no camera is open yet, the preview texture exists, and CAMERA
 * is granted. The texture and the permission can arrive in either order, so openCamera is called
 * from both the texture listener and onResume, and it returns early until every condition holds.
 * The open callback wraps the device in OneCameraNpfImpl and starts it. onPause closes and drops
 * the camera so that onResume can reopen it. Each shutter press passes the orientation and a dated
 * file to the camera's takePicture, along with a FileCaptureSession that fills the thumbnail.
 */
package com.android.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.camera.debug.Log;
import com.android.camera.debug.trace.Trace;
import com.android.camera.npf.OneCameraNpfImpl;
import com.android.camera.one.OneCamera;
import com.android.camera.one.v2.OneCameraDebugHelper;
import com.android.camera.session.FileCaptureSession;
import com.android.camera.stats.CameraDeviceInstrumentationSession;
import com.android.camera.util.Size;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The start: shows the preview of the first camera and takes a night photo on each press of the
 * shutter button.
 */
public class CameraActivity extends Activity {
    private static final String TAG = Log.makeTag("CameraActivity");
    /**
     * Request code sent with the CAMERA permission prompt; nothing in this class reads it back.
     */
    private static final int REQUEST_CAMERA = 1;
    private ImageView mThumbnailView;
    /**
     * Set by the texture listener and cleared when the texture is destroyed; openCamera waits
     * while it is null.
     */
    private SurfaceTexture mPreviewTexture;
    /**
     * Non-null only from the open callback until onPause; takePicture does nothing while it is
     * null.
     */
    private OneCamera mCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextureView preview = new TextureView(this);
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                mPreviewTexture = texture;
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width,
                    int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                mPreviewTexture = null;
                // Returning true lets the TextureView release the texture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        Button shutter = new Button(this);
        shutter.setText("Shutter");
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePicture();
            }
        });
        mThumbnailView = new ImageView(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 with zero height makes the preview and the thumbnail split the space left after
        // the shutter button equally.
        layout.addView(preview, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(shutter);
        layout.addView(mThumbnailView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        // The prompt is asynchronous, so openCamera keeps returning early until the grant arrives.
        if (!hasCameraPermission()) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened here again after a pause, or when the permission was just granted.
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the field lets the next onResume open the camera again, because openCamera
        // skips while mCamera is set.
        if (mCamera != null) {
            mCamera.close();
            mCamera = null;
        }
    }

    private boolean hasCameraPermission() {
        return checkPermission(Manifest.permission.CAMERA, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the first camera once the preview texture is available and the camera may be used.
     */
    private void openCamera() {
        // If any condition is missing, the method returns; the next call from the texture listener
        // or onResume tries again.
        if (mCamera != null || mPreviewTexture == null || !hasCameraPermission()) {
            return;
        }
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            // Takes the first id the manager lists, whichever way that camera faces.
            String id = manager.getCameraIdList()[0];
            // Final so that the open callback can read the active array size from it.
            final CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    // The active array is the sensor area that becomes the camera's Size.
                    Rect activeArray = characteristics.get(
                            CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    // Built when the device opens; the preview Surface wraps the texture held at
                    // that moment.
                    mCamera = new OneCameraNpfImpl(device, characteristics,
                            new OneCameraDebugHelper(PreferenceManager
                                    .getDefaultSharedPreferences(CameraActivity.this)),
                            new Size(activeArray.width(), activeArray.height()),
                            new Surface(mPreviewTexture), new Trace(),
                            new CameraDeviceInstrumentationSession());
                    mCamera.start();
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    device.close();
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    Log.e(TAG, "Camera error " + error);
                    device.close();
                }
            }, null);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Cannot open the camera.", e);
        }
    }

    private void takePicture() {
        if (mCamera == null) {
            return;
        }
        OneCamera.PhotoCaptureParameters params = new OneCamera.PhotoCaptureParameters();
        // getRotation returns 0 to 3 for quarter turns, so ROTATION_90 (1) gives 90 and
        // ROTATION_270 (3) gives 270 degrees.
        params.orientation = getWindowManager().getDefaultDisplay().getRotation() * 90;
        params.saverCallback = new OneCamera.PictureSaverCallback() {
            @Override
            public void onRemoteThumbnailAvailable(byte[] jpegImage) {
                Log.i(TAG, "Remote thumbnail of " + jpegImage.length + " bytes");
            }
        };
        // The name is IMG_ followed by the local time as yyyyMMdd_HHmmss, so two presses within
        // the same second get the same path.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera/IMG_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
        // FileCaptureSession writes the file and shows thumbnails when the camera calls it.
        mCamera.takePicture(params, new FileCaptureSession(file, mThumbnailView));
    }
}
