// Stand-in for the native noise-suppression library (com.renvovio.ns.NS): samples pass through
// unchanged; processWav gives the peak level of each slice of a 16-bit PCM WAV file.
package com.renvovio.ns;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class NS {

    public static void init(int inRate, int inChannels, int inLevel, int outRate, int outChannels, int outLevel) {
    }

    public static void unInit() {
    }

    public static void processPcmIn(short[] pcm, int len) {
    }

    /**
     * One value per 1/slicesPerSecond s of audio: the peak sample of that slice, 0..100.
     */
    public static int[] processWav(String path, int slicesPerSecond) {
        byte[] wav;
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            wav = out.toByteArray();
        } catch (Exception e) {
            return new int[0];
        }
        int rate = 8000;
        int channels = 1;
        int start = 0;
        int end = wav.length;
        // RIFF chunks: "fmt " gives channels and rate, "data" the samples
        for (int pos = 12; pos + 8 <= wav.length; ) {
            String id = new String(wav, pos, 4);
            int size = readInt(wav, pos + 4);
            if (id.equals("fmt ") && pos + 16 <= wav.length) {
                channels = Math.max(1, (wav[pos + 10] & 255) | (wav[pos + 11] & 255) << 8);
                rate = readInt(wav, pos + 12);
            } else if (id.equals("data")) {
                start = pos + 8;
                end = Math.min(wav.length, start + size);
                break;
            }
            if (size < 0) {
                break;
            }
            pos += 8 + size + (size & 1);
        }
        int samplesPerSlice = Math.max(1, rate * channels / Math.max(1, slicesPerSecond));
        int samples = (end - start) / 2;
        int[] levels = new int[(samples + samplesPerSlice - 1) / samplesPerSlice];
        for (int i = 0; i < samples; i++) {
            int s = Math.abs((short) ((wav[start + 2 * i] & 255) | wav[start + 2 * i + 1] << 8));
            int level = s * 100 / 32768;
            if (level > levels[i / samplesPerSlice]) {
                levels[i / samplesPerSlice] = level;
            }
        }
        return levels;
    }

    private static int readInt(byte[] b, int off) {
        return (b[off] & 255) | (b[off + 1] & 255) << 8 | (b[off + 2] & 255) << 16 | (b[off + 3] & 255) << 24;
    }
}
