package transcode;

import b4.v_2;

import java.nio.ByteBuffer;

import y3.h_2;

/**
 * An {@link ResourceTranscoder} that converts {@link m4.c_2}s into byte arrays using a
 * {@link java.nio.ByteBuffer}.
 */
public class GifBytesTranscoder implements ResourceTranscoder<m4.c_2, byte[]> {

    @Override
    public v_2<byte[]> transcode(v_2<m4.c_2> toTranscode, h_2 options) {
        m4.c_2 gifData = toTranscode.get();
        ByteBuffer byteBuffer = gifData.c();
        // The bytes come from the GIF's buffer. options is unused and the source resource is not
        // recycled here.
        return new j4.b_2(v4.a_2.d(byteBuffer));
    }
}
