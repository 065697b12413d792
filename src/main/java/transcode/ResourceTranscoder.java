package transcode;

import b4.v_2;

import y3.h_2;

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
     * @param toTranscode The {@link v_2} containing the decoded resource to
     *                    transcode.
     * @param options     The set of options to apply when transcoding.
     */
    v_2<R> transcode(v_2<Z> toTranscode, h_2 options);
}
