package com.android.camera.npf;

import android.media.Image;
import android.os.Handler;

import com.android.camera.debug.Log;
import com.android.camera.one.v2.camera2proxy.ImageProxy;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Night photo fusion: averages the YUV frames of a burst into one NV21 frame, so that the noise
 * of the frames averages out while the scene stays.
 */
public class NpfSession {
    private static final String TAG = Log.makeTag("NpfSession");
    private final List<ImageProxy> mImages = new ArrayList<>();
    private final List<LibZoomImageMetadata> mMetadata = new ArrayList<>();

    /**
     * Hears from NPF on the handler given to {@link #npfProcessing}.
     */
    public interface NpfCallback {
        /** NPF no longer reads the frame; the client may close it. */
        void onFrameReleased(ImageProxy inputImage, int burstIndex);

        void onNpfError();
    }

    public void addInputImageAndMetadata(ImageProxy image, LibZoomImageMetadata metadata) {
        mImages.add(image);
        mMetadata.add(metadata);
    }

    /**
     * Fuses the frames added so far and releases each after reading it.
     *
     * @return the fused frame, or null when there are no frames or their sizes differ
     */
    public LibZoomNv21Image npfProcessing(final NpfCallback callback, Handler handler) {
        int count = mImages.size();
        boolean sameSize = count > 0;
        for (ImageProxy image : mImages) {
            sameSize &= image.getWidth() == mImages.get(0).getWidth()
                    && image.getHeight() == mImages.get(0).getHeight();
        }
        if (!sameSize) {
            Log.e(TAG, "Cannot fuse " + count + " frames");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onNpfError();
                }
            });
            for (int i = 0; i < count; i++) {
                release(i, callback, handler);
            }
            mImages.clear();
            mMetadata.clear();
            return null;
        }

        int width = mImages.get(0).getWidth();
        int height = mImages.get(0).getHeight();
        int ySize = width * height;
        int[] sums = new int[ySize + 2 * (width / 2) * (height / 2)];
        for (int i = 0; i < count; i++) {
            Image.Plane[] planes = mImages.get(i).getPlanes();
            addPlane(sums, 0, 1, planes[0], width, height);
            // NV21 interleaves the chroma samples, V before U.
            addPlane(sums, ySize, 2, planes[2], width / 2, height / 2);
            addPlane(sums, ySize + 1, 2, planes[1], width / 2, height / 2);
            release(i, callback, handler);
        }
        byte[] fused = new byte[sums.length];
        for (int i = 0; i < sums.length; i++) {
            fused[i] = (byte) ((sums[i] + count / 2) / count);
        }
        mImages.clear();
        mMetadata.clear();
        return new LibZoomNv21Image(fused, width, height);
    }

    /**
     * Adds each sample of a plane of the given size to sums, from offset on, step apart.
     */
    private static void addPlane(int[] sums, int offset, int step, Image.Plane plane, int width,
            int height) {
        ByteBuffer buffer = plane.getBuffer();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                sums[offset] += buffer.get(row * plane.getRowStride()
                        + col * plane.getPixelStride()) & 0xFF;
                offset += step;
            }
        }
    }

    private void release(int i, final NpfCallback callback, Handler handler) {
        final ImageProxy image = mImages.get(i);
        final int burstIndex = mMetadata.get(i).getBurstIndex();
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFrameReleased(image, burstIndex);
            }
        });
    }
}
