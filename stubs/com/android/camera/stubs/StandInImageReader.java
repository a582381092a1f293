// Stand-in for the ImageReader's buffer queue, which Robolectric never fills: the stand-in camera
// queues frames on the reader of a request's target surface, the listener hears of each on its
// handler, and closing a frame gives its buffer back to the reader.
package com.android.camera.stubs;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

@Implements(ImageReader.class)
public class StandInImageReader extends ShadowImageReader {
    private static final Map<Surface, StandInImageReader> sReaders = new HashMap<>();
    @RealObject private ImageReader mReader;
    private final Queue<Frame> mQueued = new ArrayDeque<>();
    private int mHeld;
    private ImageReader.OnImageAvailableListener mListener;
    private Handler mHandler;

    /** The reader whose surface this is, once it has a listener; else null. */
    static synchronized StandInImageReader forSurface(Surface surface) {
        return sReaders.get(surface);
    }

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener,
            Handler handler) {
        // A null handler is kept and later posted to, whereas ImageReader falls back to the
        // calling thread's looper.
        mListener = listener;
        mHandler = handler;
        synchronized (StandInImageReader.class) {
            sReaders.put(mReader.getSurface(), this);
        }
    }

    @Implementation
    protected synchronized Image acquireNextImage() {
        if (mHeld == mReader.getMaxImages()) {
            throw new IllegalStateException(mHeld + " images are held already");
        }
        Frame frame = mQueued.poll();
        if (frame != null) {
            mHeld++;
        }
        return frame;
    }

    /** Queues a frame of the camera's scene and tells the listener of it. */
    void queueFrame(int sensitivity, long seed) {
        Frame frame = StandInCamera.frame(mReader.getWidth(), mReader.getHeight(), sensitivity,
                seed);
        frame.mOwner = this;
        synchronized (this) {
            mQueued.add(frame);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onImageAvailable(mReader);
            }
        });
    }

    private synchronized void release() {
        mHeld--;
    }

    /** A YUV_420_888 frame: the Y plane, then V and U interleaved as phones deliver them. */
    public static class Frame extends Image {
        private final int mWidth;
        private final int mHeight;
        private final Plane[] mPlanes;
        private StandInImageReader mOwner;

        Frame(int width, int height, byte[] y, int yRowStride, byte[] vu) {
            mWidth = width;
            mHeight = height;
            mPlanes = new Plane[] {new FramePlane(y, 0, yRowStride, 1),
                    new FramePlane(vu, 1, width, 2), new FramePlane(vu, 0, width, 2)};
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }

        @Override
        public long getTimestamp() {
            // Fixed at zero, whereas camera frames carry their capture time.
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return mPlanes;
        }

        @Override
        public void close() {
            // Planes stay readable after close, whereas a closed Image throws
            // IllegalStateException from getPlanes.
            if (mOwner != null) {
                mOwner.release();
                mOwner = null;
            }
        }
    }

    private static class FramePlane extends Image.Plane {
        private final ByteBuffer mBuffer;
        private final int mRowStride;
        private final int mPixelStride;

        FramePlane(byte[] data, int offset, int rowStride, int pixelStride) {
            mBuffer = ByteBuffer.wrap(data, offset, data.length - offset).slice();
            mRowStride = rowStride;
            mPixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return mRowStride;
        }

        @Override
        public int getPixelStride() {
            return mPixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return mBuffer;
        }
    }
}
