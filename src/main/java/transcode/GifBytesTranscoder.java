/*
 * Turns a GifDrawable into the bytes of its underlying GIF data, read from the drawable's buffer.
 */
package transcode;

import com.bumptech.glide.load.engine.Resource;

import java.nio.ByteBuffer;

import com.bumptech.glide.load.Options;

/**
 * An {@link ResourceTranscoder} that converts {@link com.bumptech.glide.load.resource.gif.GifDrawable}s into byte arrays using a
 * {@link java.nio.ByteBuffer}.
 */
public class GifBytesTranscoder implements ResourceTranscoder<com.bumptech.glide.load.resource.gif.GifDrawable, byte[]> {

    @Override
    public Resource<byte[]> transcode(Resource<com.bumptech.glide.load.resource.gif.GifDrawable> toTranscode, Options options) {
        com.bumptech.glide.load.resource.gif.GifDrawable gifData = toTranscode.get();
        ByteBuffer byteBuffer = gifData.getBuffer();
        // ByteBufferUtil.toBytes copies the buffer's contents into a byte array, which the new
        // BytesResource wraps. The input resource is not recycled here.
        return new com.bumptech.glide.load.resource.bytes.BytesResource(com.bumptech.glide.util.ByteBufferUtil.toBytes(byteBuffer));
    }
}
