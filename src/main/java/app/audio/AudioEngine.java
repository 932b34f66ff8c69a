package app.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Jitter buffer between the decoded device audio and the player: 8 kHz or 16 kHz 16-bit
 * little-endian PCM goes in, 16 kHz samples come out. 8 kHz input is doubled by linear
 * interpolation. When the buffer is full the oldest samples are dropped.
 */
public class AudioEngine {
    private static AudioEngine instance;

    private short[] ring = new short[0];
    private int head;
    private int size;
    private short last8k;

    public static synchronized AudioEngine getInstance() {
        if (instance == null) {
            instance = new AudioEngine();
        }
        return instance;
    }

    /** @param capacity most 16 kHz samples kept */
    public synchronized void init(int capacity) {
        ring = new short[capacity];
        head = 0;
        size = 0;
    }

    public synchronized void write16k(byte[] pcm) {
        ShortBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        while (samples.hasRemaining()) {
            put(samples.get());
        }
    }

    public synchronized void write8k(byte[] pcm) {
        ShortBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        while (samples.hasRemaining()) {
            short sample = samples.get();
            put((short) ((last8k + sample) / 2));
            put(sample);
            last8k = sample;
        }
    }

    private void put(short sample) {
        if (ring.length == 0) {
            return;
        }
        if (size == ring.length) {
            head = (head + 1) % ring.length;
            size--;
        }
        ring[(head + size) % ring.length] = sample;
        size++;
    }

    /** Fills out with the oldest samples and zeros after them; returns how many were samples. */
    public synchronized int read(short[] out) {
        int n = Math.min(out.length, size);
        for (int i = 0; i < n; i++) {
            out[i] = ring[(head + i) % ring.length];
        }
        for (int i = n; i < out.length; i++) {
            out[i] = 0;
        }
        if (n > 0) {
            head = (head + n) % ring.length;
            size -= n;
        }
        return n;
    }

    public synchronized void reset() {
        head = 0;
        size = 0;
        last8k = 0;
    }
}
