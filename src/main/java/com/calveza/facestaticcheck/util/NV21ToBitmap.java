/*
 * Turns an NV21 camera frame into a bitmap cropped around a face box. The frame is converted to
 * RGBA with RenderScript's YUV intrinsic, rotated and mirrored, then cut to the box widened by up
 * to 100 pixels per side. The frame size and box edges come from the DetectionResult, and each
 * intermediate bitmap is recycled once a new one replaces it.
 */
package com.calveza.facestaticcheck.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import com.calveza.facestaticcheck.core.DetectionResult;

public class NV21ToBitmap {
    private RenderScript rs;
    private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;

    /**
     * The RenderScript context and intrinsic are built once and reused for every frame this
     * instance converts.
     */
    public NV21ToBitmap(Context context) {
        this.rs = RenderScript.create(context);
        this.yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(this.rs, Element.U8_4(this.rs));
    }

    public Bitmap getNv21ToBitmap(byte[] nv21, DetectionResult result) {
        Allocation in;
        Allocation out;
        int width = result.getWidth();
        int height = result.getHeight();
        // The input is a flat byte buffer as long as the frame, which the intrinsic decodes into
        // the width by height RGBA output.
        Type.Builder yuvType = new Type.Builder(this.rs, Element.U8(this.rs)).setX(nv21.length);
        in = Allocation.createTyped(this.rs, yuvType.create(), 1);
        Type.Builder rgbaType = new Type.Builder(this.rs, Element.RGBA_8888(this.rs)).setX(width).setY(height);
        out = Allocation.createTyped(this.rs, rgbaType.create(), 1);
        in.copyFrom(nv21);
        this.yuvToRgbIntrinsic.setInput(in);
        this.yuvToRgbIntrinsic.forEach(out);
        Bitmap bmpout = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.copyTo(bmpout);
        in.destroy();
        out.destroy();
        Matrix matrix = new Matrix();
        matrix.postRotate(-90.0f);
        matrix.postScale(-1.0f, 1.0f);
        Bitmap b = Bitmap.createBitmap(bmpout, 0, 0, width, height, matrix, false);
        if (b != bmpout) {
            bmpout.recycle();
        }
        // Each side moves out by 100 pixels only when the result stays inside the bitmap;
        // otherwise that side keeps the box edge instead of being clamped. For example, left 60
        // gives -40, so left stays 60.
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
        // These sizes reduce to right - left and bottom - top.
        Bitmap cropped = Bitmap.createBitmap(b, left, top, width - ((width - right) + left), height - ((height - bottom) + top));
        if (cropped != b) {
            b.recycle();
        }
        return cropped;
    }
}
