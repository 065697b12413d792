/*
 * Converts an NV21 frame into ARGB pixels in plain Java. setInput keeps the input allocation, and
 * forEach converts the bytes its copyFrom stored into one pixel per output cell. The pixels go
 * into the output's Data, and copyTo hands them to a Bitmap. forEach is the only place pixels is
 * set, so it must run before copyTo.
 */
package com.brilaza.twohour;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * RenderScript's YUV intrinsic as a device runs it (Robolectric makes the RenderScript objects but
 * runs no kernel): an NV21 frame in, its RGBA pixels out (BT.601).
 */
@Implements(ScriptIntrinsicYuvToRGB.class)
public class ShadowYuvToRgb {
    private Allocation input;

    @Implementation
    protected void setInput(Allocation in) {
        input = in;
    }

    @Implementation
    protected void forEach(Allocation out) {
        byte[] nv21 = Shadow.<Data>extract(input).bytes;
        int width = out.getType().getX();
        int height = out.getType().getY();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Fixed point with 10 fraction bits: luma 235 gives (235 - 16) * 1192 = 261048, so
                // with neutral chroma each channel is 261048 >> 10 = 254.
                int luma = Math.max(0, (nv21[y * width + x] & 0xff) - 16) * 1192;
                // One V,U pair per 2 by 2 block follows the luma plane: width 4, height 2, x 3, y
                // 1 read bytes 10 and 11.
                int uv = width * height + (y >> 1) * width + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                // 262143 is 2^18 - 1, so a clamped channel comes out as 255.
                int r = Math.min(262143, Math.max(0, luma + 1634 * v));
                int g = Math.min(262143, Math.max(0, luma - 833 * v - 400 * u));
                int b = Math.min(262143, Math.max(0, luma + 2066 * u));
                // Each shift puts the top 8 of the 18 bits in its byte.
                argb[y * width + x] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        Shadow.<Data>extract(out).pixels = argb;
    }

    /** An allocation's contents: the bytes copied in, the pixels the intrinsic wrote. */
    @Implements(Allocation.class)
    public static class Data {
        private byte[] bytes;
        private int[] pixels;

        @Implementation
        protected void copyFrom(byte[] data) {
            // Cloned, so later writes to the caller's array do not change the frame that gets
            // converted.
            bytes = data.clone();
        }

        @Implementation
        protected void copyTo(Bitmap bitmap) {
            bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }
}
