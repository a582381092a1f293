package com.android.camera.npf;

/**
 * An NV21 frame: the Y plane, then the V and U samples interleaved at half resolution.
 */
public class LibZoomNv21Image {
    private final byte[] mData;
    private final int mWidth;
    private final int mHeight;

    public LibZoomNv21Image(byte[] data, int width, int height) {
        mData = data;
        mWidth = width;
        mHeight = height;
    }

    public byte[] getByteArray() {
        return mData;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
