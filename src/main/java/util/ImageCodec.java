package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/** Turns a base64 image, with or without a "data:image/...;base64," prefix, into a Bitmap. */
public final class ImageCodec {

    private static final ImageCodec INSTANCE = new ImageCodec();

    public static ImageCodec getInstance() {
        return INSTANCE;
    }

    public Bitmap decode(String base64) {
        if (base64 == null) {
            return null;
        }
        int comma = base64.indexOf(',');
        byte[] bytes = Base64.decode(comma >= 0 ? base64.substring(comma + 1) : base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
