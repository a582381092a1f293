package com.android.camera.session;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.camera.debug.Log;
import com.android.camera.exif.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * A capture session that shows the thumbnails in an ImageView and writes the JPEG with its EXIF
 * tags to a file.
 */
public class FileCaptureSession implements CaptureSession {
    private static final String TAG = Log.makeTag("FileCaptureSession");
    private final File mFile;
    private final ImageView mThumbnailView;

    public FileCaptureSession(File file, ImageView thumbnailView) {
        mFile = file;
        mThumbnailView = thumbnailView;
    }

    @Override
    public void updateCaptureIndicatorThumbnail(Bitmap indicator, int rotationDegrees) {
        showThumbnail(indicator);
    }

    @Override
    public void updateThumbnail(Bitmap bitmap) {
        showThumbnail(bitmap);
    }

    @Override
    public void saveAndFinish(byte[] data, int width, int height, int orientation,
            ExifInterface exif) {
        mFile.getParentFile().mkdirs();
        try {
            exif.writeExif(data, mFile.getPath());
            Log.i(TAG, "Saved " + width + "x" + height + " picture to " + mFile);
        } catch (IOException e) {
            Log.e(TAG, "Could not save " + mFile, e);
        }
    }

    private void showThumbnail(final Bitmap bitmap) {
        // Capture callbacks come on background threads; the view is changed on its own thread.
        mThumbnailView.post(new Runnable() {
            @Override
            public void run() {
                mThumbnailView.setImageBitmap(bitmap);
            }
        });
    }
}
