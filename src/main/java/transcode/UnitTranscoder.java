package transcode;

import b4.v_2;

import y3.h_2;

/**
 * Returns the data given to {@link #transcode(b4.v_2, h_2)}.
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
    public v_2<Z> transcode(v_2<Z> toTranscode, h_2 options) {
        return toTranscode;
    }
}
