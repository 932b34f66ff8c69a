package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import decode.DecodeOptions;

import streams.BufferedMarkStream;

/**
 * Helpers that ask each header parser in turn for the orientation or image type of a file
 * descriptor, stream or buffer; the first definite answer wins.
 */
public final class a_2 {

    /**
     * One attempt against a single parser, returning an orientation or -1.
     */
    private interface g_2 {
        int a(ImageHeaderParser parser) throws IOException;
    }

    /**
     * One attempt against a single parser, returning a type or UNKNOWN.
     */
    private interface h_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException;
    }

    public static int a(final List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final DecodeOptions byteArrayPool) throws IOException {
        return d(parsers, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                BufferedMarkStream is = null;
                try {
                    is = new BufferedMarkStream(new FileInputStream(rewinder.a().getFileDescriptor()), byteArrayPool);
                    int orientation = parser.b(is, byteArrayPool);
                    return orientation;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // Runs after every parser attempt, whether it returned or threw.
                    rewinder.a();
                }
            }
        });
    }

    // Returns the first result that is not -1.
    private static int d(List<ImageHeaderParser> parsers, g_2 parser) throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            int result = parser.a(parsers.get(i));
            // -1 means this parser had no answer, so the next one is tried; an empty list yields
            // -1.
            if (result != -1) {
                return result;
            }
        }
        return -1;
    }

    public static int b(List<ImageHeaderParser> parsers, final InputStream inputStream, final DecodeOptions options) throws IOException {
        // A null stream gives -1 without consulting any parser.
        if (inputStream == null) {
            return -1;
        }
        InputStream is = inputStream;
        // Every parser must start from the same byte, so streams without mark support are wrapped
        // to gain reset.
        if (!inputStream.markSupported()) {
            is = new BufferedMarkStream(inputStream, options);
        }
        // Each parser may read at most 5242880 bytes (5 MiB) before the reset, or the mark may be
        // invalid and reset can fail.
        is.mark(5242880);
        final InputStream markedStream = is;
        return d(parsers, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    int orientation = parser.b(markedStream, options);
                    return orientation;
                } finally {
                    // Rewinds even when the parser throws, so the caller gets the stream back at
                    // its starting position.
                    markedStream.reset();
                }
            }
        });
    }

    public static int c(List<ImageHeaderParser> parsers, final ByteBuffer buffer, final DecodeOptions byteArrayPool) throws IOException {
        if (buffer == null) {
            return -1;
        }
        return d(parsers, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                // The same buffer is passed to every parser; its position is not rewound here
                // between attempts.
                return parser.c(buffer, byteArrayPool);
            }
        });
    }

    public static ImageHeaderParser.ImageType e(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final DecodeOptions byteArrayPool) throws IOException {
        return h(parsers, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                BufferedMarkStream is = null;
                try {
                    is = new BufferedMarkStream(new FileInputStream(rewinder.a().getFileDescriptor()), byteArrayPool);
                    ImageHeaderParser.ImageType type = parser.d(is);
                    return type;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignored) {
                        }
                    }
                    rewinder.a();
                }
            }
        });
    }

    // Returns the first type that is not UNKNOWN.
    private static ImageHeaderParser.ImageType h(List<ImageHeaderParser> parsers, h_2 parser) throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType type = parser.a(parsers.get(i));
            // UNKNOWN means this parser could not tell, so the next one is tried; an empty list
            // yields UNKNOWN.
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    public static ImageHeaderParser.ImageType f(List<ImageHeaderParser> parsers, final InputStream inputStream, final DecodeOptions options) throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        InputStream is = inputStream;
        if (!inputStream.markSupported()) {
            is = new BufferedMarkStream(inputStream, options);
        }
        is.mark(5242880);
        final InputStream markedStream = is;
        return h(parsers, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    ImageHeaderParser.ImageType type = parser.d(markedStream);
                    return type;
                } finally {
                    markedStream.reset();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType g(List<ImageHeaderParser> parsers, final ByteBuffer buffer) throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return h(parsers, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                return parser.a(buffer);
            }
        });
    }
}
