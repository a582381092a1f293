// Stand-in for YuvImage's JPEG encoder, which Robolectric lacks: javax.imageio encodes the NV21
// data at the given quality.
package com.android.camera.stubs;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Converts each pixel of the rectangle to RGB, then encodes with ImageIO's first JPEG writer.
 */
@Implements(YuvImage.class)
public class StandInYuvImage {
    @RealObject private YuvImage mYuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        int width = mYuvImage.getWidth();
        byte[] nv21 = mYuvImage.getYuvData();
        // Takes NV21 rows of exactly width bytes, ignoring the image's format and strides, and
        // skips YuvImage's rectangle bounds check and even alignment.
        int chroma = width * mYuvImage.getHeight();
        BufferedImage rgb = new BufferedImage(rectangle.width(), rectangle.height(),
                BufferedImage.TYPE_INT_RGB);
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = nv21[y * width + x] & 0xFF;
                int c = chroma + (y / 2) * width + (x / 2) * 2;
                int v = (nv21[c] & 0xFF) - 128;
                int u = (nv21[c + 1] & 0xFF) - 128;
                rgb.setRGB(x - rectangle.left, y - rectangle.top,
                        clamp(luma + 1.402 * v) << 16
                                | clamp(luma - 0.344 * u - 0.714 * v) << 8
                                | clamp(luma + 1.772 * u));
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(rgb, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
