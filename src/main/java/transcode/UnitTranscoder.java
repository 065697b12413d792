package transcode;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Options;

/**
 * Returns the data given to {@link #transcode(com.bumptech.glide.load.engine.Resource, Options)}.
 *
 * @param <Z> The data type that will be returned.
 */
public class UnitTranscoder<Z> implements ResourceTranscoder<Z, Z> {
    /**
     * One instance serves every type, because transcode keeps no state and returns its input
     * unchanged.
     */
    private static final UnitTranscoder<?> INSTANCE = new UnitTranscoder<>();

    /**
     * Returns the same transcoder for any input and output combination.
     */
    @SuppressWarnings("unchecked")
    public static <Z> ResourceTranscoder<Z, Z> getInstance() {
        return (ResourceTranscoder<Z, Z>) INSTANCE;
    }

    @Override
    public Resource<Z> transcode(Resource<Z> toTranscode, Options options) {
        return toTranscode;
    }
}
