// Stand-in for the VisualOn AAC encoder JNI wrapper (com.sinaapp.bashell.VoAACEncoder): encodes
// 16-bit PCM with the platform's AAC-LC encoder (MediaCodec) and frames it as ADTS.
// Where the platform has no AAC encoder, EncAAC returns null (the caller skips null).
package com.sinaapp.bashell;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class VoAACEncoder {
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
    private MediaCodec codec;
    private int rateIndex = 8;
    private int channels = 1;
    private boolean adts = true;

    public int InitAAC(int sampleRate, int bitRate, short channels, short adtsUsed) {
        this.channels = channels;
        this.adts = adtsUsed != 0;
        for (int i = 0; i < RATES.length; i++) {
            if (RATES[i] == sampleRate) {
                rateIndex = i;
            }
        }
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            return 0;
        } catch (Exception e) {
            codec = null;
            return -1;
        }
    }

    public byte[] EncAAC(byte[] pcm) {
        if (codec == null || pcm == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            int in = codec.dequeueInputBuffer(10000);
            if (in >= 0) {
                ByteBuffer buf = codec.getInputBuffer(in);
                buf.clear();
                int len = Math.min(pcm.length, buf.remaining());
                buf.put(pcm, 0, len);
                codec.queueInputBuffer(in, 0, len, System.nanoTime() / 1000, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int index;
            while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (index < 0) {
                    continue;
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    byte[] frame = new byte[info.size];
                    ByteBuffer buf = codec.getOutputBuffer(index);
                    buf.position(info.offset);
                    buf.get(frame);
                    if (adts) {
                        out.write(adtsHeader(frame.length + 7));
                    }
                    out.write(frame);
                }
                codec.releaseOutputBuffer(index, false);
            }
        } catch (Exception e) {
            return null;
        }
        return out.size() > 0 ? out.toByteArray() : null;
    }

    // 7-byte ADTS header, AAC-LC, no CRC
    private byte[] adtsHeader(int frameLength) {
        return new byte[]{
                (byte) 0xFF, (byte) 0xF1,
                (byte) ((1 << 6) | (rateIndex << 2) | (channels >> 2)),
                (byte) (((channels & 3) << 6) | (frameLength >> 11)),
                (byte) ((frameLength >> 3) & 0xFF),
                (byte) (((frameLength & 7) << 5) | 0x1F),
                (byte) 0xFC};
    }
}
