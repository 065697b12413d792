package transform;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Crops an avatar to a circle. The time it was saved is part of the cache key, so a new avatar at
 * the same address is fetched again.
 */
public class AvatarTransformation extends BitmapTransformation {
    private static final String ID = "transform.AvatarTransformation";

    private final long time;

    public AvatarTransformation(long time) {
        this.time = time;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(StandardCharsets.UTF_8));
        messageDigest.update(ByteBuffer.allocate(8).putLong(time).array());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AvatarTransformation && ((AvatarTransformation) o).time == time;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + Long.hashCode(time);
    }
}
