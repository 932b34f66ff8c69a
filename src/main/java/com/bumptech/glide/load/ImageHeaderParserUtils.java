/*
 * Asks a list of image header parsers, in list order, for an image's orientation or type, and
 * returns the first known answer. The source can be a file descriptor, an InputStream or a
 * ByteBuffer. Each public entry point wraps its source in a reader callback that hands one parser
 * the data and then puts the source back at its start, so the next parser reads the same bytes
 * from the beginning. The two private loops decide order and when to stop, while the callbacks
 * handle repositioning. A null stream or buffer returns the unknown result without asking any
 * parser.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class ImageHeaderParserUtils {

    /**
     * Runs one parser against the caller's source; each implementation must also leave the source
     * repositioned for the next parser, even when the parser throws.
     */
    private interface OrientationReader {
        int getOrientation(ImageHeaderParser parser) throws IOException;
    }

    /**
     * Type counterpart of OrientationReader, with the same rule that the source is repositioned
     * after each parser.
     */
    private interface TypeReader {
        ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException;
    }

    /**
     * Each parser gets a fresh buffered stream over the descriptor, so one parser's reads cannot
     * shift the next one's start; an empty parser list yields -1.
     */
    public static int getOrientation(final List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool) throws IOException {
        return getOrientationInternal(parsers, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser parser) throws IOException {
                RecyclableBufferedInputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    int orientation = parser.getOrientation(is, byteArrayPool);
                    return orientation;
                } finally {
                    if (is != null) {
                        try {
                            // A failure while closing is swallowed so it cannot replace the
                            // parser's result or its exception.
                            is.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // Rewinds again after reading, so the next parser, or the caller once the loop
                    // ends, finds the descriptor at its start.
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    // Returns the first result that is not -1.
    private static int getOrientationInternal(List<ImageHeaderParser> parsers, OrientationReader reader) throws IOException {
        // Example: with parsers A, B and C, where A returns -1 and B returns 6, the loop calls A,
        // then B, and returns 6 without calling C; an exception from any reader ends the loop and
        // propagates.
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            int result = reader.getOrientation(parsers.get(i));
            if (result != -1) {
                return result;
            }
        }
        return -1;
    }

    public static int getOrientation(List<ImageHeaderParser> parsers, final InputStream inputStream, final ArrayPool options) throws IOException {
        if (inputStream == null) {
            return -1;
        }
        InputStream is = inputStream;
        // Resetting after each parser needs mark support, so streams without it are wrapped in a
        // buffered stream that takes its arrays from the pool.
        if (!inputStream.markSupported()) {
            is = new RecyclableBufferedInputStream(inputStream, options);
        }
        // 5242880 bytes is 5 MiB; reset can return to this mark only if a parser reads no further
        // than that past it.
        is.mark(5242880);
        final InputStream markedStream = is;
        return getOrientationInternal(parsers, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser parser) throws IOException {
                try {
                    int orientation = parser.getOrientation(markedStream, options);
                    return orientation;
                } finally {
                    // The reset is in finally so the next parser starts at the mark even if this
                    // one throws.
                    markedStream.reset();
                }
            }
        });
    }

    public static int getOrientation(List<ImageHeaderParser> parsers, final ByteBuffer buffer, final ArrayPool byteArrayPool) throws IOException {
        if (buffer == null) {
            return -1;
        }
        return getOrientationInternal(parsers, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser parser) throws IOException {
                // The same buffer is passed to every parser; its position is rewound here after
                // each attempt.
                try {
                    return parser.getOrientation(buffer, byteArrayPool);
                } finally {
                    // rewind sets the position to zero, so every parser after the first reads from
                    // index 0 even if the buffer's position was nonzero on entry.
                    buffer.rewind();
                }
            }
        });
    }

    /**
     * Same per-parser descriptor handling as the orientation variant; an empty parser list yields
     * UNKNOWN.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool) throws IOException {
        return getTypeInternal(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                RecyclableBufferedInputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    ImageHeaderParser.ImageType type = parser.getType(is);
                    return type;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignored) {
                        }
                    }
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    // Returns the first type that is not UNKNOWN.
    private static ImageHeaderParser.ImageType getTypeInternal(List<ImageHeaderParser> parsers, TypeReader reader) throws IOException {
        // Example: with parsers returning UNKNOWN and then JPEG, the second result is returned and
        // later parsers are skipped.
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType type = reader.getType(parsers.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, final InputStream inputStream, final ArrayPool options) throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        InputStream is = inputStream;
        if (!inputStream.markSupported()) {
            is = new RecyclableBufferedInputStream(inputStream, options);
        }
        // Same 5 MiB mark limit as the orientation stream variant; reading past it makes the reset
        // in each callback fail.
        is.mark(5242880);
        final InputStream markedStream = is;
        return getTypeInternal(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                try {
                    ImageHeaderParser.ImageType type = parser.getType(markedStream);
                    return type;
                } finally {
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * A null buffer returns UNKNOWN; otherwise the buffer is rewound after each parser, as in the
     * orientation variant.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, final ByteBuffer buffer) throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return getTypeInternal(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(buffer);
                } finally {
                    buffer.rewind();
                }
            }
        });
    }
}
