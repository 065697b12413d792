package transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import b4.v_2;

import y3.h_2;

/**
 * An {@link ResourceTranscoder} that sits atop a {@link BitmapBytesTranscoder} and a {@link
 * GifBytesTranscoder} to transcode arbitrary {@link Drawable}s into byte arrays by supporting either
 * {@link Bitmap} backed {@link android.graphics.drawable.BitmapDrawable}s or {@link
 * m4.c_2}s.
 */
public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {
    private final c4.d_2 bitmapPool;
    private final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;
    private final ResourceTranscoder<m4.c_2, byte[]> gifTranscoder;

    public DrawableBytesTranscoder(
            c4.d_2 bitmapPool,
            ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder,
            ResourceTranscoder<m4.c_2, byte[]> gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }

    @Override
    public v_2<byte[]> transcode(v_2<Drawable> toTranscode, h_2 options) {
        Drawable drawable = toTranscode.get();
        // Only BitmapDrawable and m4.c_2 are handled. Any other Drawable returns null, so callers
        // must handle a null result.
        if (drawable instanceof BitmapDrawable) {
            // The drawable's bitmap is rewrapped with bitmapPool, so bitmapTranscoder gets a
            // Bitmap resource rather than the Drawable one.
            return bitmapTranscoder.transcode(
                    i4.e_2.e(((BitmapDrawable) drawable).getBitmap(), bitmapPool), options);
        } else if (drawable instanceof m4.c_2) {
            return gifTranscoder.transcode(toGifResource(toTranscode), options);
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static v_2<m4.c_2> toGifResource(v_2<Drawable> resource) {
        // This cast holds only because transcode checks that the drawable is an m4.c_2 before
        // calling it.
        return (v_2<m4.c_2>) (v_2<?>) resource;
    }
}
