package com.android.camera.one.v2.camera2proxy;

import android.media.Image;

/**
 * An image whose planes can be read and which is closed once it is no longer needed.
 */
public interface ImageProxy {
    int getWidth();

    int getHeight();

    Image.Plane[] getPlanes();

    void close();
}
