package transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Options;

/**
 * An {@link ResourceTranscoder} that sits atop a {@link BitmapBytesTranscoder} and a {@link
 * GifBytesTranscoder} to transcode arbitrary {@link Drawable}s into byte arrays by supporting either
 * {@link Bitmap} backed {@link android.graphics.drawable.BitmapDrawable}s or {@link
 * com.bumptech.glide.load.resource.gif.GifDrawable}s.
 */
public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {
    private final com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool;
    private final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;
    private final ResourceTranscoder<com.bumptech.glide.load.resource.gif.GifDrawable, byte[]> gifTranscoder;

    public DrawableBytesTranscoder(
            com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool,
            ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder,
            ResourceTranscoder<com.bumptech.glide.load.resource.gif.GifDrawable, byte[]> gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }

    @Override
    public Resource<byte[]> transcode(Resource<Drawable> toTranscode, Options options) {
        Drawable drawable = toTranscode.get();
        // Only BitmapDrawable and com.bumptech.glide.load.resource.gif.GifDrawable are handled. Any other Drawable returns null, so callers
        // must handle a null result.
        if (drawable instanceof BitmapDrawable) {
            // The drawable's bitmap is rewrapped with bitmapPool, so bitmapTranscoder gets a
            // Bitmap resource rather than the Drawable one.
            return bitmapTranscoder.transcode(
                    com.bumptech.glide.load.resource.bitmap.BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), bitmapPool), options);
        } else if (drawable instanceof com.bumptech.glide.load.resource.gif.GifDrawable) {
            return gifTranscoder.transcode(toGifResource(toTranscode), options);
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Resource<com.bumptech.glide.load.resource.gif.GifDrawable> toGifResource(Resource<Drawable> resource) {
        // This cast holds only because transcode checks that the drawable is an com.bumptech.glide.load.resource.gif.GifDrawable before
        // calling it.
        return (Resource<com.bumptech.glide.load.resource.gif.GifDrawable>) (Resource<?>) resource;
    }
}
