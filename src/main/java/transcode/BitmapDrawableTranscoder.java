package transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import b4.v_2;

import v4.j_2;

import y3.h_2;

/**
 * An {@link ResourceTranscoder} that converts {@link
 * android.graphics.Bitmap}s into {@link android.graphics.drawable.BitmapDrawable}s.
 */
public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
    private final Resources resources;

    public BitmapDrawableTranscoder(Resources resources) {
        // The Resources are kept to wrap every incoming bitmap as a BitmapDrawable.
        this.resources = j_2.d(resources);
    }

    @Override
    public v_2<BitmapDrawable> transcode(v_2<Bitmap> toTranscode, h_2 options) {
        // options does not affect the result here.
        return i4.v_2.e(resources, toTranscode);
    }
}
