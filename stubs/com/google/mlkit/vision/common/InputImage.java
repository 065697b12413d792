// Stand-in for ML Kit's vision input (no model or Play services on the JVM): a frame as NV21.
package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Copies a media image into an NV21 byte array and ignores the rotation it is given, unlike ML
 * Kit's InputImage, which keeps the image and reports its rotation to the detector.
 */
public final class InputImage {
    private final byte[] nv21;
    private final int width;
    private final int height;

    private InputImage(byte[] nv21, int width, int height) {
        this.nv21 = nv21;
        this.width = width;
        this.height = height;
    }

    /** A YUV_420_888 media image, read plane by plane with its strides. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        int width = image.getWidth(), height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        byte[] nv21 = new byte[width * height * 3 / 2];
        ByteBuffer y = planes[0].getBuffer();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                nv21[row * width + col] = y.get(row * planes[0].getRowStride() + col * planes[0].getPixelStride());
            }
        }
        ByteBuffer u = planes[1].getBuffer(), v = planes[2].getBuffer();
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int at = width * height + row * width + col * 2;
                nv21[at] = v.get(row * planes[2].getRowStride() + col * planes[2].getPixelStride());
                nv21[at + 1] = u.get(row * planes[1].getRowStride() + col * planes[1].getPixelStride());
            }
        }
        return new InputImage(nv21, width, height);
    }

    public byte[] getNv21() {
        return nv21;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
