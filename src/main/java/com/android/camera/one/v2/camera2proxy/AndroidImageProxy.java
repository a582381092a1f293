/*
 * Forwards size, planes and close to the wrapped Image; closing the proxy closes that Image, so
 * its planes must be read before close.
 */
package com.android.camera.one.v2.camera2proxy;

import android.media.Image;

/**
 * An {@link ImageProxy} of an {@link Image}.
 */
public class AndroidImageProxy implements ImageProxy {
    private final Image mImage;

    public AndroidImageProxy(Image image) {
        mImage = image;
    }

    @Override
    public int getWidth() {
        return mImage.getWidth();
    }

    @Override
    public int getHeight() {
        return mImage.getHeight();
    }

    @Override
    public Image.Plane[] getPlanes() {
        return mImage.getPlanes();
    }

    @Override
    public void close() {
        mImage.close();
    }
}
