package util;

import android.graphics.Bitmap;

import com.calveza.facestaticcheck.util.DisplayUtil;

/** Turns a base64 image, with or without a "data:image/...;base64," prefix, into a Bitmap. */
public final class ImageCodec {

    private static final ImageCodec INSTANCE = new ImageCodec();

    public static ImageCodec getInstance() {
        return INSTANCE;
    }

    public Bitmap decode(String base64) {
        return base64 == null ? null : DisplayUtil.base64ToBitmap(base64.substring(base64.indexOf(',') + 1));
    }
}
