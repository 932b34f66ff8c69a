/*
 * Plays audio pulled from a shared AudioEngine through an AudioTrack on this thread. On a second
 * thread it records the microphone, optionally pitch-shifts it with SoundTouch, encodes it with
 * JNIInterface.encodeG711Audio and sends it to an AvClient. The constructor prepares the engine,
 * recorder, echo canceller and track, then starts run(), which moves 160-sample chunks from the
 * engine to the sink, listeners and track until playing is cleared. The instance lock guards the
 * flags that decide whether the record loop or release() frees the recorder, and the class lock
 * serializes engine calls.
 */
package app.media;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Process;

import app.api.AvClient;
import app.audio.AudioEngine;

import com.renvovio.Lancensapp.JNIInterface;
import com.renvovio.api.SoundTouch;
import com.renvovio.ns.NS;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AudioPlayer extends Thread {
    private String tag = "AudioPlayer>>";
    /**
     * AudioRecord capture rate in Hz; the AudioTrack runs at playRate, so the two paths use
     * different rates.
     */
    private int recordRate = 8000;
    private int playRate = 16000;
    private AudioTrack audioTrack;
    private boolean paused;
    private boolean playing;
    private boolean soundOn = true;
    private boolean available = true;
    /**
     * Static and shared by all players; the first constructor to run creates it, and controlEngine
     * returns -1 while it is null.
     */
    public static AudioEngine engine;
    /**
     * Held weakly so the player does not keep the listener alive; once it is collected, run()
     * skips onFinish.
     */
    private WeakReference<FinishListener> finishRef;
    private AudioRecord audioRecord;
    private SoundTouch soundTouch;
    /**
     * While true, the record loop frees soundTouch after the chunk it is processing.
     */
    private boolean pitchDefault = true;
    private AvClient pcmSink;


    private AcousticEchoCanceler echoCanceler;
    private boolean recording;
    /**
     * Set by release() so that a record loop still running frees the recorder itself when it
     * exits.
     */
    private boolean released;
    private int readSize;
    /**
     * The available flag lets only one record loop run at a time; startRecording returns -1 while
     * one is active.
     */
    private Runnable recordTask = new Runnable() {
        @Override
        public void run() {
            // Checking and claiming available under one lock means a second task started at the
            // same moment sees false and returns.
            synchronized (AudioPlayer.this) {
                if (!available || audioRecord == null) {
                    Logger.logInfo(tag, "run: " + available + ">>" + (audioRecord != null));
                    return;
                }
                available = false;
            }
            try {
                audioRecord.startRecording();
            } catch (Exception e) {
                Logger.logDebug(tag, "run: audioRecord.startRecording() ");
                recording = false;
            }

            // 320 bytes are 160 samples, 20 ms at 8000 Hz; the short buffer holds 320 samples, 40
            // ms.
            readSize = 320;
            byte[] buffer = new byte[readSize];

            int samples = readSize;
            short[] buffer1 = new short[samples];
            while (recording) {
                int nums = 0;
                // Shorts are read when a shifter exists because putSamples takes shorts.
                if (soundTouch != null) {
                    nums = audioRecord.read(buffer1, 0, readSize);
                    if (volumeListener != null) notifyVolume(buffer1, nums);
                } else {
                    nums = audioRecord.read(buffer, 0, readSize);
                    if (volumeListener != null) notifyVolume(buffer, nums);
                }
                if (nums > 0) {
                    if (soundTouch != null) {
                        // Reapplied on every chunk so a pitch change takes effect during
                        // recording.
                        soundTouch.setPitchSemiTones(pitchSemiTones);
                        soundTouch.putSamples(buffer1, nums);

                        byte[] bytes = soundTouch.receiveByteSamples();
                        if (bytes.length > 0) {
                            // Sized at half the PCM byte count, matching G.711's one byte per
                            // 16-bit sample: 640 PCM bytes give 320.
                            byte[] data = new byte[bytes.length / 2];
                            int size = JNIInterface.encodeG711Audio(data, bytes, bytes.length);
                            // Copied to a local so that release() nulling pcmSink after the check
                            // cannot cause a NullPointerException.
                            AvClient sink = pcmSink;
                            if (sink != null && size > 0) {
                                sink.sendRaw(5, data, size);
                            }
                        }
                        // resetPitch skips freeing while a loop runs, so the loop frees the
                        // shifter here instead.
                        if (pitchDefault) {
                            if (soundTouch != null) {
                                soundTouch.releaseSoundTouch();
                                soundTouch = null;
                            }
                        }
                    } else {
                        byte[] data = new byte[readSize];
                        int size = JNIInterface.encodeG711Audio(data, buffer, nums);
                        AvClient sink = pcmSink;
                        if (sink != null && size > 0) {
                            sink.sendRaw(5, data, size);
                        }
                    }
                }
            }
            try {
                audioRecord.stop();
            } catch (Exception e) {
                Logger.logDebug(tag, "recordThread: audioRecord stop");
            }

            // Frees available for the next startRecording; if release() ran meanwhile it skipped
            // freeing, so the recorder is freed here.
            synchronized (AudioPlayer.this) {
                available = true;
                if (released) {
                    freeRecorder();
                }
            }
        }
    };

    /**
     * Frees the pitch shifter and the recorder. Callers hold the lock, and call it from release()
     * only while no record loop runs, or from the record loop once release() has run.
     */
    private void freeRecorder() {
        if (soundTouch != null) {
            soundTouch.releaseSoundTouch();
            soundTouch = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
        }
        audioRecord = null;
    }

    /**
     * Little-endian: {0x34, 0x12} becomes 0x1234; an odd trailing byte is dropped by the integer
     * halving.
     */
    public static short[] bytesToShorts(byte[] data) {
        short[] shorts = new short[data.length / 2];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        return shorts;
    }

    /**
     * Mean of squared samples in decibels: samples all at 100 give 10000, and 10 * log10(10000) =
     * 40 dB. Only whole byte pairs count.
     */
    private void notifyVolume(byte[] audioData, int amount) {
        long volume = 0;
        for (int i = 0; i + 1 < amount; i += 2) {
            short val = (short) ((audioData[i] & 0xff) | (audioData[i + 1] << 8));
            volume += (long) val * val;
        }
        double amplitude = volume / (double) (amount / 2);
        double db = 10 * Math.log10(amplitude);
        if (volumeListener != null) volumeListener.onVolume(db);
    }

    private void notifyVolume(short[] audioData, int amount) {
        long volume = 0;
        for (int i = 0; i < amount; i++) {
            volume += (long) audioData[i] * audioData[i];
        }
        double amplitude = volume / (double) amount;
        double db = 10 * Math.log10(amplitude);
        if (volumeListener != null) volumeListener.onVolume(db);
    }

    /**
     * 设备是否支持回声消除
     *
     * @return true 支持
     */
    public static boolean isEchoCancelerAvailable() {
        return AcousticEchoCanceler.isAvailable();
    }

    /**
     * Only the first player to run this initializes the static engine. With an echo canceller, the
     * AudioTrack is built on the recorder's audio session; otherwise it gets its own session. The
     * thread starts last, so playback runs as soon as the object exists.
     */
    public AudioPlayer(AvClient pcmSink, FinishListener finishListener) {
        super();
        if (engine == null) {
            engine = AudioEngine.getInstance();
            engine.init(48000);
        }
        this.pcmSink = pcmSink;
        this.finishRef = new WeakReference<>(finishListener);
        initEchoCanceler();
        if (echoCanceler != null) {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    playRate,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    4096,
                    AudioTrack.MODE_STREAM, audioRecord.getAudioSessionId());
        } else {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    playRate,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    4096,
                    AudioTrack.MODE_STREAM);
        }
        playing = true;
        start();
    }

    /**
     * Creates the shifter on demand; the record loop applies -6 semitones from its next chunk.
     */
    public void setPitchLower() {
        if (soundTouch == null) {
            soundTouch = new SoundTouch();
        }
        pitchDefault = false;
        pitchSemiTones = -6;
    }

    public void setPitchHigher() {
        if (soundTouch == null) {
            soundTouch = new SoundTouch();
        }
        pitchDefault = false;
        pitchSemiTones = 8;
    }

    /**
     * Frees the shifter only when no record loop holds the recorder; otherwise the loop frees it
     * after its next chunk.
     */
    public void resetPitch() {
        if (available) {
            if (soundTouch != null) {
                soundTouch.releaseSoundTouch();
            }
            soundTouch = null;
        }
        pitchDefault = true;
    }

    public boolean isPitchShifted() {
        return !pitchDefault;
    }

    /**
     * run() then sleeps in one-second steps, and the engine is reset with command 3.
     */
    public void pause() {
        paused = true;
        try {
            audioTrack.stop();
        } catch (Exception e) {
            Logger.logDebug(tag, "pause: mAudioTarack.stop() ERROR");
        }
        sendCommand(3, null);
    }

    /**
     * run() resumes within about a second, since it rechecks paused only between sleeps.
     */
    public void resumePlayback() {
        paused = false;
        sendCommand(3, null);
    }

    /**
     * Under the lock, the recorder is freed at once if no record loop is active; otherwise
     * released makes the loop free it on exit. run() also calls this when its loop ends.
     */
    public void release() {
        if (echoCanceler != null) {
            try {
                echoCanceler.setEnabled(false);
                echoCanceler.release();
            } catch (Exception e) {
                Logger.logDebug(tag, "release: canceler error ");
            }
        }
        if (audioTrack != null) {
            try {
                audioTrack.stop();
                audioTrack.release();
            } catch (Exception e) {
                Logger.logDebug(tag, "release: mAudioTarack error");
            }
        }
        sendCommand(3, null);

        synchronized (this) {
            recording = false;
            released = true;
            if (available) {
                freeRecorder();
            }
        }
        echoCanceler = null;
        pcmSink = null;
    }

    @SuppressLint("MissingPermission")
    public boolean initEchoCanceler() {
        int recBufSize = AudioRecord.getMinBufferSize(recordRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                recordRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, recBufSize);
        int audioSessionId = audioRecord.getAudioSessionId();
        Logger.logInfo(tag, "initAEC: " + audioSessionId + ">>isDeviceSupport " + isEchoCancelerAvailable());
        echoCanceler = AcousticEchoCanceler.create(audioSessionId);
        if (echoCanceler != null) {
            Logger.logInfo(tag, "initAEC: " + echoCanceler);
            echoCanceler.setEnabled(true);
        } else {
            Logger.logDebug(tag, "initAEC: error");
        }
        if (echoCanceler != null && echoCanceler.getEnabled()) {
            return true;
        }
        return false;
    }

    public void setPcmSink(AvClient pcmSink) {
        this.pcmSink = pcmSink;
    }

    public void setVolumeListener(VolumeListener volumeListener) {
        this.volumeListener = volumeListener;
    }

    private VolumeListener volumeListener;

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isSoundOn() {
        return soundOn;
    }

    /**
     * Muting only zeroes what reaches the track and the data listener; run() still forwards
     * unmuted chunks to pcmSink. Turning sound on also resets the engine.
     */
    public AudioPlayer setSoundOn(boolean soundOn) {
        System.out.println("数据：" + soundOn);
        if (soundOn) {
            sendCommand(3, null);
        }
        this.soundOn = soundOn;
        return this;
    }

    public void setDataListener(AudioDataListener dataListener) {
        this.dataListener = dataListener;
    }

    private AudioDataListener dataListener;

    /**
     * This check is unlocked, so recordTask repeats it under the lock and returns if it loses; the
     * 1 only means a thread was started.
     */
    public int startRecording() {
        if (!available) {
            return -1;
        }
        recording = true;
        new Thread(recordTask).start();
        return 1;
    }

    /**
     * Clearing playing ends run(), which then calls release(); writeSamples stops calling the
     * listener once playing is false.
     */
    public void stopPlayback() {
        paused = true;
        playing = false;
        recording = false;
        if (dataListener != null) dataListener.onAudioData(new byte[]{0});
    }

    public void stopRecording() {
        recording = false;
    }

    private int pitchSemiTones = 0;

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        // 160 samples are 10 ms at the 16000 Hz track rate.
        int amount = 160;
        short[] bufferShort = new short[amount];

        while (playing) {
            if (paused) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            int nBuf = controlEngine(-1, 2, null, bufferShort);

            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                audioTrack.play();
            }
            audioTrack.play();

            NS.processPcmIn(bufferShort, bufferShort.length);
            AvClient sink = pcmSink;
            if (sink != null) {
                // Sent before the soundOn check, so the sink gets audio even while sound is off.
                sink.writeRecordingData(shortsToBytes(bufferShort));
            }
            if (!soundOn) {
                Arrays.fill(bufferShort, (short) 0);
            }
            // Fires on every chunk with a positive engine count, not just once, while the listener
            // is still reachable.
            if (playing && nBuf > 0 && !paused && finishRef != null && finishRef.get() != null) {
                finishRef.get().onFinish();
            }
            writeSamples(bufferShort, amount);
        }
        release();
        Logger.logDebug(tag, "audioPlayer: over");
    }

    // command 1: feed PCM data, 2: read PCM samples, 3: reset the engine
    public static int controlEngine(int nSampleRate, int command, byte[] pcmData8k, short[] pcmData16k) {
        synchronized (AudioPlayer.class) {
            if (engine == null) {
                return -1;
            }
            if (command == 1) {
                if (nSampleRate == 16000) {
                    engine.write16k(pcmData8k);
                } else {
                    engine.write8k(pcmData8k);
                }
            } else if (command == 2) {
                return engine.read(pcmData16k);
            } else if (command == 3) {
                engine.reset();
            }
            return 0;
        }
    }

    /**
     * Passes -1 as the rate, so command 1 sent this way always goes to write8k.
     */
    public static int sendCommand(int command, byte[] pcmData) {
        return controlEngine(-1, command, pcmData, null);
    }

    /**
     * Little-endian: 0x1234 becomes {0x34, 0x12}, and 160 samples become 320 bytes.
     */
    public static byte[] shortsToBytes(short[] shorts) {
        byte[] bytes = new byte[shorts.length * 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shorts);
        return bytes;
    }

    /**
     * A null buffer becomes readSize samples of silence. The listener gets bytes only while
     * playing and not paused, and the blocking stream-mode track write paces run().
     */
    private void writeSamples(short[] audioData, int readSize) {
        if (audioData == null) {
            audioData = new short[readSize];
        }
        if (playing && !paused && dataListener != null) {
            dataListener.onAudioData(shortsToBytes(audioData));
        }
        if (audioTrack != null) {
            audioTrack.write(audioData, 0, audioData.length);
        }

    }

    public interface VolumeListener {
        void onVolume(double volumeDb);
    }

    public interface AudioDataListener {
        void onAudioData(byte[] audioData);
    }

    public interface FinishListener {
        void onFinish();
    }
}
