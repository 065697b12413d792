package com.calveza.facestaticcheck.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.calveza.facestaticcheck.core.DetectionResult;

public class NV21ToBitmap {

    public NV21ToBitmap(Context context) {
    }

    public Bitmap getNv21ToBitmap(byte[] nv21, DetectionResult result) {
        int width = result.getWidth();
        int height = result.getHeight();
        // NV21 to RGBA (BT.601) in Java, as the YUV intrinsic did: a 640x480 frame is
        // width x height luma bytes followed by interleaved V/U rows at half resolution.
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = Math.max(0, (nv21[y * width + x] & 0xff) - 16) * 1192;
                int uv = width * height + (y >> 1) * width + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                int r = Math.min(262143, Math.max(0, luma + 1634 * v));
                int g = Math.min(262143, Math.max(0, luma - 833 * v - 400 * u));
                int b = Math.min(262143, Math.max(0, luma + 2066 * u));
                argb[y * width + x] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        Bitmap bmpout = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        // The frame is rotated by -90° and then mirrored horizontally before the crop.
        matrix.postRotate(-90.0f);
        matrix.postScale(-1.0f, 1.0f);
        Bitmap b = Bitmap.createBitmap(bmpout, 0, 0, width, height, matrix, false);
        // Each side of the face box is padded by 100 px unless that would cross the frame. A left
        // edge of 30 stays 30, while 250 becomes 150.
        int left = result.getLeft() - 100;
        if (left < 0) {
            left = result.getLeft();
        }
        int top = result.getTop() - 100;
        if (top < 0) {
            top = result.getTop();
        }
        int right = result.getRight();
        int i = result.getRight() + 100;
        // The turned bitmap is height pixels wide and width pixels high.
        right = i <= result.getHeight() ? i : result.getRight();
        int bottom = result.getBottom();
        i = result.getBottom() + 100;
        bottom = i <= result.getWidth() ? i : result.getBottom();
        // Both sizes reduce to right - left and bottom - top. For example, left 150 and right 450
        // give a width of 300.
        return Bitmap.createBitmap(b, left, top, width - ((width - right) + left), height - ((height - bottom) + top));
    }
}
