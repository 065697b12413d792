/*
 * Asks a list of image header parsers, in order, for an image's orientation or type, and takes the
 * first answer that is not unknown. The public methods accept a file descriptor rewinder, an input
 * stream or a byte buffer, wrap the per-parser read in an f_2 or g_2 callback, and hand it to c or
 * g, which run the loop. The descriptor and stream callbacks restore the source to its start after
 * a parser reads, so each parser sees the same bytes. Exceptions from a parser, including checked
 * IOException, pass out unchanged through rethrow.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class a_2 {
    /**
     * Opens a fresh buffered stream over the rewound descriptor for each parser, so one parser's
     * reads do not shift the position seen by the next.
     */
    public static int a(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final ArrayPool arrayPool) {
        return c(parsers, new f_2() {
            @Override
            public int a(ImageHeaderParser parser) {
                try {
                    InputStream is = null;
                    try {
                        is = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), arrayPool);
                        return parser.getOrientation(is, arrayPool);
                    } finally {
                        try {
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException ignored) {

                        }
                        // Rewinds again after closing, so the next parser or any later reader of
                        // the descriptor starts from offset 0.
                        rewinder.rewindAndGet();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            // Throwing through a cast to an inferred type parameter makes the compiler treat the
            // throw as unchecked. Checked exceptions therefore leave a() even though its signature
            // declares none, and the return type only lets callers write throw rethrow(...).
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

    public static int b(List<ImageHeaderParser> parsers, final InputStream is, final ArrayPool byteArrayPool) {
        // A null stream gives -1 without consulting any parser.
        if (is == null) {
            return -1;
        }
        final InputStream markedStream;
        if (is.markSupported()) {
            markedStream = is;
        } else {
            // A stream without mark support is wrapped in a buffered stream that has it, so reset
            // works between parsers.
            markedStream = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        // 5 MB
        markedStream.mark(5242880);

        return c(parsers, new f_2() {
            @Override
            public int a(ImageHeaderParser parser) {
                try {
                    try {
                        return parser.getOrientation(markedStream, byteArrayPool);
                    } finally {
                        // Reset returns to the mark so each parser reads from the first byte. The
                        // mark stays valid only while a parser reads within the mark limit.
                        markedStream.reset();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

    private static int c(List<ImageHeaderParser> parsers, f_2 parser) {
        for (int i = 0, ps = parsers.size(); i < ps; i++) {
            // Stops at the first parser that reports a known orientation. An empty list, or
            // unknown answers from every parser, gives UNKNOWN_ORIENTATION.
            int result = parser.a(parsers.get(i));
            if (result != ImageHeaderParser.UNKNOWN_ORIENTATION) {
                return result;
            }
        }
        return ImageHeaderParser.UNKNOWN_ORIENTATION;
    }

    /**
     * Uses the same reopen-and-rewind scheme per parser as a, but asks for the image type instead
     * of the orientation.
     */
    public static ImageType d(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool) {
        return g(parsers, new g_2() {
            @Override
            public ImageType a(ImageHeaderParser parser) {
                try {
                    InputStream is = null;
                    try {
                        is = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                        return parser.getType(is);
                    } finally {
                        try {
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException e) {
                        }
                        rewinder.rewindAndGet();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

    /**
     * Stream counterpart of d; a null stream returns UNKNOWN without consulting any parser.
     */
    public static ImageType e(List<ImageHeaderParser> parsers, final InputStream is, final ArrayPool byteArrayPool) {
        if (is == null) {
            return ImageType.UNKNOWN;
        }
        final InputStream markedStream;
        if (is.markSupported()) {
            markedStream = is;
        } else {
            // Wrapping supplies mark support so the reset after each parser can return to the
            // start.
            markedStream = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        // 5 MB
        markedStream.mark(5242880);
        return g(parsers, new g_2() {
            @Override
            public ImageType a(ImageHeaderParser parser) {
                try {
                    try {
                        return parser.getType(markedStream);
                    } finally {
                        markedStream.reset();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

    public static ImageType f(List<ImageHeaderParser> parsers, final ByteBuffer buffer) {
        if (buffer == null) {
            return ImageType.UNKNOWN;
        }
        // The buffer is handed to each parser as it is, with no mark or rewind step in this
        // method.
        return g(parsers, new g_2() {
            @Override
            public ImageType a(ImageHeaderParser parser) {
                try {
                    return parser.getType(buffer);
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

    private static ImageType g(
            List<ImageHeaderParser> parsers, g_2 parser) {
        for (int i = 0, size = parsers.size(); i < size; i++) {
            // Uses the same first-known-wins loop as c, applied to image types.
            ImageType type = parser.a(parsers.get(i));
            if (type != ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageType.UNKNOWN;
    }

    /**
     * Callback that returns one parser's orientation; c calls it for each parser in turn.
     */
    private interface f_2 {
        int a(ImageHeaderParser parser);
    }

    /**
     * Callback that returns one parser's image type; g calls it for each parser in turn.
     */
    private interface g_2 {
        ImageType a(ImageHeaderParser parser);
    }
}
