/*
 * Encodes a queue of image files into H.264, muxes the stream into videoPath, and then copies that
 * file to outputPath or joins it with an AAC track via mp4parser. The constructor sizes frames
 * from the first image and configures the encoder. Callers add paths, set the audio, temp path and
 * listener, then run startEncode, which blocks while it converts each bitmap to YUV, queues it and
 * drains output into the muxer. After markInputFinished the loop sends end of stream once the
 * queue empties, and finishEncoding releases everything, writes outputPath and calls the listener.
 * A failed encoder setup or ten straight input-buffer misses skip the output step.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.dralebex.dralebex.App;
import com.google.gson.Gson;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

public class JpegToMp4Encoder {

    private String outputPath;
    private String videoPath;

    /**
     * Pending frames in order: startEncode removes paths from the head, and addImagePaths appends
     * them at the tail.
     */
    private LinkedList<String> imagePaths;
    /**
     * Frame size after rotation, rounded down to a multiple of 4; every later image is read at
     * this size.
     */
    private int width;
    private int height;
    private MediaCodec codec;
    private int colorFormat;
    private MediaMuxer muxer;
    private int bitrate;
    /**
     * Frames per second, which also spaces the presentation times; it defaults to 12 when the
     * constructor gets 0 or less.
     */
    private final int frameRate;
    /**
     * Becomes true once the encoder reports its output format and the track is added; writing
     * samples and muxer.stop both depend on it.
     */
    private boolean muxerStarted;
    private int trackIndex;
    /**
     * Loop condition of startEncode, cleared at end of stream and by finishEncoding.
     */
    private boolean encoding = true;
    /**
     * Set by markInputFinished; once the queue is empty it makes startEncode send end of stream
     * instead of waiting for more paths.
     */
    private boolean inputFinished = false;
    private String audioPath;
    private boolean deleteSources = true;
    private String tempPath;
    private EncodeListener listener;
    private int rotation;
    /**
     * Set when the encoder could not be set up or no input buffer came; finishEncoding then
     * releases resources without writing outputPath or calling the listener.
     */
    private boolean failed = false;
    /**
     * Counts consecutive failed input-buffer dequeues and is reset on each success.
     */
    private int retryCount = 0;

    public interface EncodeListener {

        void onFinished(String outputPath);

    }

    @SuppressWarnings("deprecation")
    public JpegToMp4Encoder(String firstImagePath, int frameRate, String videoPath, String outputPath, int rotation) {
        Bitmap bitmap = loadBitmap(firstImagePath);
        // The first image is decoded only to size the frames; any rotation other than 0 or 180
        // swaps the sides, so a 1081×1921 image rotated 90 gives width 1920 and height 1080.
        if (rotation == 0 || rotation == 180) {
            this.width = alignTo4(bitmap.getWidth());
            this.height = alignTo4(bitmap.getHeight());
        } else {
            this.width = alignTo4(bitmap.getHeight());
            this.height = alignTo4(bitmap.getWidth());
        }
        bitmap.recycle();
        if (frameRate > 0)
            this.frameRate = frameRate;
        else
            this.frameRate = 12;
        this.outputPath = outputPath;
        this.videoPath = videoPath;
        // One bit per pixel per second: 1920×1080 gives 2,073,600 bit/s.
        this.bitrate = width * height;
        this.muxerStarted = false;
        this.trackIndex = 0;
        this.rotation = rotation;
        this.imagePaths = new LinkedList<>();
        // Runs after width, height, bitrate and frameRate are set, because the MediaFormat is
        // built from them.
        setupEncoder();
    }

    private long computePresentationTime(long frameIndex) {
        // Microseconds: at 12 fps frame 3 lands at 132 + 3,000,000 / 12 = 250,132, and frameIndex
        // is long so the product does not overflow int.
        return 132 + frameIndex * 1000000 / frameRate;
    }

    @SuppressWarnings("deprecation")
    private void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo bufferInfo) {
        // Any exception from signalEndOfInputStream is swallowed; startEncode also marks end of
        // stream with a flagged empty input buffer before calling this.
        if (endOfStream) {
            try {
                codec.signalEndOfInputStream();
            } catch (Exception e) {
            }
        }
        while (true) {
            // Each dequeue waits up to 10 ms. Without end of stream the loop returns as soon as no
            // output is ready, so the per-frame drain does not block; with end of stream it keeps
            // polling until a buffer carries BUFFER_FLAG_END_OF_STREAM.
            int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 10000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                } else {
                    Log.i("JpegToMp4Encoder>>>", "no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                // The muxer can take a track and start only once the encoder's actual output
                // format is known. A second format change throws, because MediaMuxer rejects
                // addTrack after start.
                MediaFormat newFormat = codec.getOutputFormat();
                trackIndex = muxer.addTrack(newFormat);
                muxer.start();
                muxerStarted = true;
            } else if (encoderStatus < 0) {
                Log.i("JpegToMp4Encoder>>>", "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            } else {
                ByteBuffer outputBuffer = codec.getOutputBuffer(encoderStatus);
                if (outputBuffer == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Log.d("JpegToMp4Encoder>>>", "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    // Codec-config data is already in the format passed to addTrack, so its size
                    // is zeroed to keep it out of the sample stream.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    // Position and limit restrict the write to the valid bytes of this buffer.
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    // A rejected sample is logged and skipped while encoding continues.
                    try {
                        muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
                    } catch (Exception e) {
                        Log.i("JpegToMp4Encoder>>>", "Too many frames");
                    }
                }
                // Every output buffer is handed back to the codec, including empty and config
                // ones, or the encoder runs out of output buffers.
                codec.releaseOutputBuffer(encoderStatus, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.i("JpegToMp4Encoder>>>", "reached end of stream unexpectedly");
                    } else {
                        Log.i("JpegToMp4Encoder>>>", "end of stream reached");
                    }
                    break;
                }
            }
        }
    }

    /**
     * Fills an I420 frame: width×height luma bytes, then a quarter-size U plane at frameSize and a
     * quarter-size V plane at frameSize * 5 / 4. For width 4 and height 2 that puts Y in 0–7, U in
     * 8–9 and V in 10–11.
     */
    private void argbToPlanar(byte[] output, int[] input, int width, int height) {
        final int frameSize = width * height;
        int chromaPosition = frameSize;
        int chromaPositionOdd = frameSize + frameSize / 4;
        int yPosition = 0;
        int position = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                final int R = (0x00FF0000 & input[position]) >> 16;
                final int G = (0x0000FF00 & input[position]) >> 8;
                final int B = (0x000000FF & input[position]);
                // Integer BT.601 limited-range conversion: white (255, 255, 255) gives Y 235, U
                // 128, V 128.
                final int Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                final int U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                final int V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                // Values in 1..254 are stored directly, and anything else goes through crop, which
                // clamps to 0..255.
                output[yPosition] = (byte) ((0 < Y && Y < 255) ? Y : crop(Y));
                yPosition += 1;
                // One chroma sample per 2×2 block, from the top-left pixel on even rows; position
                // is the running pixel index and has the parity of i because width is a multiple
                // of 4.
                if (j % 2 == 0 && position % 2 == 0) {
                    output[chromaPositionOdd] = (byte) ((0 < V && V < 255) ? V : crop(V));
                    chromaPositionOdd += 1;
                    output[chromaPosition] = (byte) ((0 < U && U < 255) ? U : crop(U));
                    chromaPosition += 1;
                }
                position++;
            }
        }
    }

    @Deprecated
    private void argbToPackedPlanar(byte[] output, int[] input, int width, int height) {
        int chromaPosition = output.length / 2;
        int yPosition = 0;
        int position = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                final int R = (0x00FF0000 & input[position]) >> 16;
                final int G = (0x0000FF00 & input[position]) >> 8;
                final int B = (0x000000FF & input[position]);
                final int Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                final int U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                final int V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                final int y = 0 < Y && Y < 255 ? Y : crop(Y);
                if (j % 2 == 0 && position % 2 == 0) {
                    output[yPosition] = (byte) y;
                    yPosition += 2;
                    output[yPosition] = (byte) ((0 < U && U < 255) ? U : crop(U));
                    output[chromaPosition + 1] = (byte) ((0 < V && V < 255) ? V : crop(V));
                } else if (j % 2 == 0) {
                    output[yPosition] = (byte) y;
                    yPosition += 1;
                } else if (position % 2 == 0) {
                    output[chromaPosition] = (byte) y;
                    chromaPosition += 2;
                } else {
                    output[chromaPosition] = (byte) y;
                    chromaPosition += 1;
                }
                position++;
            }
        }
    }

    @Deprecated
    private void argbToPackedSemiPlanar(byte[] output, int[] input, int width, int height) {

        int yPosition = 0;
        int position = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                final int R = (0x00FF0000 & input[position]) >> 16;
                final int G = (0x0000FF00 & input[position]) >> 8;
                final int B = (0x000000FF & input[position]);
                final int Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                final int U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                final int V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                output[yPosition] = (byte) ((0 < Y && Y < 255) ? Y : crop(Y));
                yPosition += 1;
                if (j % 2 == 0 && position % 2 == 0) {
                    output[yPosition + 1] = (byte) ((0 < U && U < 255) ? U : crop(U));
                    output[yPosition + 3] = (byte) ((0 < V && V < 255) ? V : crop(V));
                }
                if (position % 2 == 0) {
                    yPosition += 1;
                }

                position++;
            }
        }
    }

    /**
     * Fills a semi-planar frame: the Y plane, then interleaved U,V pairs from frameSize, one pair
     * per 2×2 block; for width 4 and height 2 the pairs sit at 8–9 and 10–11.
     */
    private void argbToSemiPlanar(byte[] output, int[] input, int width, int height) {
        final int frameSize = width * height;
        int chromaPosition = frameSize;

        int yPosition = 0;
        int position = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                final int R = (0x00FF0000 & input[position]) >> 16;
                final int G = (0x0000FF00 & input[position]) >> 8;
                final int B = (0x000000FF & input[position]);
                final int Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                final int U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                final int V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                output[yPosition] = (byte) ((0 < Y && Y < 255) ? Y : crop(Y));
                yPosition += 1;
                if (j % 2 == 0 && position % 2 == 0) {
                    output[chromaPosition++] = (byte) ((0 < U && U < 255) ? U : crop(U));
                    output[chromaPosition++] = (byte) ((0 < V && V < 255) ? V : crop(V));
                }
                position++;
            }
        }
    }

    private int crop(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }

    private Bitmap loadBitmap(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps the decoded bitmap at the file's pixel size.
        options.inScaled = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    private byte[] bitmapToYuv(int width, int height, Bitmap bitmap) {
        int[] argbData = new int[width * height];
        // Reads the top-left width×height pixels with stride width; each bitmap must be at least
        // that large or getPixels throws IllegalArgumentException, and the aligned size drops up
        // to 3 edge pixels per side.
        bitmap.getPixels(argbData, 0, width, 0, 0, width, height);
        // 4:2:0 needs 1.5 bytes per pixel, so 1920×1080 gives 3,110,400 bytes.
        byte[] yuvData = new byte[width * height * 3 / 2];
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                argbToPlanar(yuvData, argbData, width, height);
                return yuvData;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                argbToPackedPlanar(yuvData, argbData, width, height);
                return yuvData;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                argbToPackedSemiPlanar(yuvData, argbData, width, height);
                return yuvData;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                argbToSemiPlanar(yuvData, argbData, width, height);
                return yuvData;
            default:
                return yuvData;
        }
    }

    //最接近4的倍数且小于等于自身
    private int alignTo4(int n) {
        return n / 4 * 4;
    }

    @SuppressWarnings("deprecation")
    private void setupEncoder() {
        // chooseColorFormat also stores its result in colorFormat, which bitmapToYuv later
        // switches on.
        colorFormat = chooseColorFormat();
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        Logger.logInfo("JpegToMp4Encoder>>>", "编码格式    " + colorFormat);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Requests a key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            // If createEncoderByType fails, codec stays null and configure below throws, so the
            // catch branch handles both failures.
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            muxer = new MediaMuxer(videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            // On failure a not_support_j2v flag is saved in the config preferences and the error
            // is reported; the codec is then released and nulled so startEncode takes its failed
            // path.
            SharedPreferences sp = App.getInstance().getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean("not_support_j2v", true);
            edit.apply();
            Log.e("test", "MyFormat  -- " + colorFormat);
            Log.e("test", "w  -- " + this.width + "            <<>>h-- " + this.height);
            Log.e("test", "ColorFormat  -- " + new Gson().toJson(chooseColorFormat()));
            CrashReport.postCatchedException(e);
            if (codec != null) {
                codec.release();
                codec = null;
            }
        }
    }

    private boolean muxAudioVideo(String audioStr, String videoStr, String outputFilename) {
        // If the audio cannot be parsed as AAC, the video is copied to the output without sound
        // and the audio file is removed.
        AACTrackImpl audioTrack;
        try {
            //这里可以获取到音频
            audioTrack = new AACTrackImpl(new FileDataSourceImpl(audioStr));
        } catch (Exception e) {
            try {
                Logger.logInfo("JpegToMp4Encoder>>>", "audio error");
                AppUtils.copyFile(videoPath, outputPath, deleteSources);
                File f = new File(audioStr);
                if (f.exists()) {
                    f.delete();
                }
                return true;
            } catch (Exception e1) {
                e1.printStackTrace();
                return true;
            }
        }
        try {
            Logger.logInfo("JpegToMp4Encoder>>>", "audio ok");
            // Keeps the last track whose handler is "vide"; any other tracks in the encoded file
            // are dropped.
            Iterator<Track> iterator = MovieCreator.build(videoStr).getTracks().iterator();
            Track videoTrack = null;
            while (iterator.hasNext()) {
                Track t = iterator.next();
                if ("vide".equals(t.getHandler())) {
                    videoTrack = t;
                }
            }
            Movie m = new Movie();
            m.addTrack(videoTrack);
            m.addTrack(audioTrack);
            // DefaultMp4Builder lays both tracks out in one MP4 container, which is written
            // through the file channel; the stream is closed even if writing throws.
            Container container = new DefaultMp4Builder().build(m);

            FileOutputStream stream = new FileOutputStream(new File(outputFilename));
            try {
                container.writeContainer(stream.getChannel());
            } finally {
                stream.close();
            }
            // The audio and intermediate video are removed only after a successful write, and only
            // when deleteSources is set.
            if (deleteSources) {
                File video2 = new File(audioStr);
                if (video2.exists()) {
                    video2.delete();
                }
                File video1 = new File(videoStr);
                if (video1.exists()) {
                    video1.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every path of this method returns true.
            return true;
        }
        return true;
    }

    public void addImagePaths(LinkedList<String> list) {
        // Appends at the tail, so frames keep the order of the list given.
        imagePaths.addAll(list);
    }

    public void finishEncoding() {
        // Ends the encode loop, then releases the codec and muxer before the video file is copied
        // or muxed.
        encoding = false;
        if (codec != null) {
            codec.stop();
            codec.release();
        }
        if (muxer != null) {
            try {
                // stop is valid only after start; if no output format ever arrived, the muxer is
                // just released.
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            muxer.release();
        }
        // On failure nothing is written to outputPath and the listener is not called.
        if (!failed) {
            if (TextUtils.isEmpty(audioPath)) {
                AppUtils.copyFile(videoPath, outputPath, deleteSources);
            } else {
                muxAudioVideo(audioPath, videoPath, outputPath);
            }
            if (listener != null) {
                listener.onFinished(outputPath);
            }
            // tempPath must be set when deleteSources is true, because new File(null) throws
            // NullPointerException.
            if (deleteSources) {
                AppUtils.deleteFile(new File(tempPath));
            }
        }
    }

    public int chooseColorFormat() {
        // Preference order is YUV420SemiPlanar, then YUV420Planar, then SemiPlanar again when
        // neither is listed, so bitmapToYuv gets argbToSemiPlanar or argbToPlanar.
        int[] colorFormats = getSupportedColorFormats();
        Log.d("JpegToMp4Encoder>>>", "" + new Gson().toJson(colorFormats));
        for (int i : colorFormats) {
            if (i == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                colorFormat = i;
                break;
            }
        }
        // The Planar search runs only when the SemiPlanar search found nothing and no earlier
        // positive value is stored.
        if (colorFormat <= 0) {
            for (int i : colorFormats) {
                if (i == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    colorFormat = i;
                    break;
                }
            }
        }
        if (colorFormat <= 0)
            colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        return colorFormat;
    }

    public int[] getSupportedColorFormats() {
        MediaCodecInfo mediaCodecInfo = null;

        int numCodecs = MediaCodecList.getCodecCount();
        // Stops at the first encoder, in MediaCodecList order, that lists video/avc; the inner
        // loop ends as soon as the type matches.
        for (int i = 0; i < numCodecs && mediaCodecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            boolean isFound = false;
            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length && !isFound; j++) {
                if (types[j].equals("video/avc")) {
                    isFound = true;
                }
            }
            if (!isFound)
                continue;
            mediaCodecInfo = info;
        }
        Log.d("JpegToMp4Encoder>>>", "found" + mediaCodecInfo.getName() + "supporting " + "video/avc");
        MediaCodecInfo.CodecCapabilities capab = mediaCodecInfo.getCapabilitiesForType("video/avc");
        // These are the color formats that encoder accepts for AVC input buffers.
        return capab.colorFormats;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public void markInputFinished() {
        inputFinished = true;
    }

    public void setListener(EncodeListener listener) {
        this.listener = listener;
    }

    public void setDeleteSources(boolean deleteSources) {
        this.deleteSources = deleteSources;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    /**
     * Blocks the calling thread until end of stream or failure, then calls finishEncoding.
     */
    @SuppressWarnings("deprecation")
    public void startEncode() {
        encoding = true;
        retryCount = 0;
        failed = false;
        // A codec that failed in setupEncoder ends the run as failed at once, so no output is
        // produced.
        if (codec == null) {
            failed = true;
            finishEncoding();
            return;
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        Log.d("JpegToMp4Encoder>>>", "startEncode: begin");
        Bitmap bitmap = null;
        long frameIndex = 0;
        byte[] data = null;
        while (encoding) {
            int inputIndex = codec.dequeueInputBuffer(10000);
            if (inputIndex >= 0) {
                retryCount = 0;
                failed = false;
            } else {
                // Ten consecutive misses abort the run as failed; each costs up to a 10 ms dequeue
                // wait plus a 50 ms sleep, about 600 ms in all, and any success resets the count.
                if (++retryCount == 10) {
                    failed = true;
                    break;
                } else {
                    Log.i("JpegToMp4Encoder>>>", "input buffer not available --- > " + inputIndex);
                    try {
                        Log.d("JpegToMp4Encoder>>>", "startEncode: wait 2");
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
            }
            long ptsUsec = computePresentationTime(frameIndex);
            // End of stream is sent only when input is marked finished and the queue is empty: an
            // empty buffer flagged BUFFER_FLAG_END_OF_STREAM, then a blocking drain until the
            // encoder echoes the flag.
            if (inputFinished && imagePaths.size() == 0) {
                codec.queueInputBuffer(inputIndex, 0, 0, ptsUsec, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                encoding = false;
                Log.d("JpegToMp4Encoder>>>", "end encode");
                drainEncoder(true, bufferInfo);
                break;
            }
            if (bitmap == null) {
                String path = "";
                try {
                    // removeFirst throws NoSuchElementException on an empty queue; the path then
                    // stays empty and the loop sleeps 50 ms before polling again.
                    path = imagePaths.removeFirst();
                } catch (Exception ignore) {
                }
                if (!TextUtils.isEmpty(path)) {
                    bitmap = loadBitmap(path);
                    if (rotation != 0)
                        bitmap = BitmapUtils.rotateBitmap(bitmap, rotation);
                }
            }
            if (bitmap != null) {
                data = bitmapToYuv(width, height, bitmap);
                ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                inputBuffer.clear();
                inputBuffer.put(data);
                codec.queueInputBuffer(inputIndex, 0, data.length, ptsUsec, 0);
                // A non-blocking drain after each frame moves finished output into the muxer as
                // encoding goes.
                drainEncoder(false, bufferInfo);
                // frameIndex grows only for queued frames, so presentation times stay evenly
                // spaced even after waits.
                frameIndex++;
                bitmap = null;
            } else {
                try {
                    Log.d("JpegToMp4Encoder>>>", "startEncode: wait 1");
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        finishEncoding();
    }
}
