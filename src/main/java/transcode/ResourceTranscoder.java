package transcode;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Options;

/**
 * A class for transcoding an intermediate resource type into a final resource type.
 *
 * @param <Z> The type of the decoded intermediate resource (e.g. {@link android.graphics.Bitmap}).
 * @param <R> The type of resource that will be transcoded from the intermediate resource
 *            (e.g. {@link android.graphics.drawable.BitmapDrawable}).
 */
public interface ResourceTranscoder<Z, R> {
    /**
     * Transcodes the given resource of type Z into a new resource of type R.
     *
     * @param toTranscode The {@link Resource} containing the decoded resource to
     *                    transcode.
     * @param options     The set of options to apply when transcoding.
     */
    Resource<R> transcode(Resource<Z> toTranscode, Options options);
}
