package transcode;

import android.graphics.Bitmap;

import b4.v_2;

import java.io.ByteArrayOutputStream;

import y3.h_2;

/**
 * An {@link ResourceTranscoder} that converts {@link android.graphics.Bitmap}s into byte arrays
 * using {@link android.graphics.Bitmap#compress(android.graphics.Bitmap.CompressFormat, int,
 *java.io.OutputStream)}.
 */
public class BitmapBytesTranscoder implements ResourceTranscoder<Bitmap, byte[]> {
    private final Bitmap.CompressFormat compressFormat;
    private final int quality;

    public BitmapBytesTranscoder() {
        // The default is JPEG at quality 100.
        this(Bitmap.CompressFormat.JPEG, 100 /*quality*/);
    }

    public BitmapBytesTranscoder(Bitmap.CompressFormat compressFormat, int quality) {
        this.compressFormat = compressFormat;
        this.quality = quality;
    }

    @Override
    public v_2<byte[]> transcode(v_2<Bitmap> toTranscode, h_2 options) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Bitmap bitmap = toTranscode.get();
        bitmap.compress(compressFormat, quality, os);
        // Compression must finish before recycle(), because the bitmap has to stay usable while it
        // is written to os.
        toTranscode.recycle();
        return new j4.b_2(os.toByteArray());
    }
}
