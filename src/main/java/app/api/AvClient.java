/*
 * Runs one remote audio/video session for a device uid. startSession opens it through IVIEWSAVAPIs
 * with avCallback, whose events feed dispatchCommand, onStart, onError and onConnectResult. Media
 * packets are queued by queueOp and decoded on a separate thread (decodeWorker) into video frames,
 * audio via decodeG711Audio, JPEG callbacks and an optional Mp4Coder recording. Control replies
 * are decoded through JavaToC.ctrlJava2c and posted to the ConnectionListener on the Handler's
 * thread, and outgoing commands are encoded by the same helper and sent with sendRaw. release()
 * must be the last call: it stops the session, ends the worker and drops the listener, queue and
 * recorder.
 */
package app.api;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.media.AppUtils;
import app.media.AudioPlayer;
import app.media.Logger;
import app.media.Mp4Coder;
import app.media.Mp4Manager;
import app.model.BytePair;
import app.model.DeviceConfig;
import app.model.Int32Pair;
import app.model.MediaFile;
import app.model.Schedule;

import com.dralebex.dralebex.widget.PlaybackView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvovio.Lancensapp.JNIInterface;
import com.renvovio.api.IVIEWSAVAPIs;
import com.renvovio.api.JavaToC;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class AvClient {
    /**
     * Static, so every instance shares one buffer; dispatchCommand allocates it lazily, and
     * JavaToC.ctrlJava2c fills it with the decoded bytes of a control reply.
     */
    private static byte[] dataBuffer;
    private String password;
    /**
     * Running total of payload lengths seen by dispatchCommand since the last takeReceivedBytes;
     * both the update and the read go through receivedBytesLock.
     */
    public long receivedBytes;
    private final Object receivedBytesLock = new Object();
    /**
     * Created in the constructor and set to null by release; while it is non-null, each decoded
     * video frame is also passed to writeH264.
     */
    private Mp4Coder recorder;
    private String uid = "";
    /**
     * Handle returned by IVIEWSAVAPIs.start; -1 means no session, and stopSession resets it to -1
     * only when stop returns 0.
     */
    private int sessionHandle = -1;
    private String logTag = "AvClient>>";
    private boolean connected = false;
    private boolean paused = false;
    private boolean ready = false;
    private int channel = 0;
    /**
     * Read little-endian from bytes 28 to 31 of each command-8 packet and passed to
     * AudioPlayer.controlEngine when audio is played.
     */
    private int audioHandle = 0;
    private JpegCallback jpegCallback = null;
    private AudioCallback audioCallback = null;
    /**
     * Routes native events by code: 0 is an error, 1 a connect result where len 0 means success, 2
     * and 4 carry command data, 3 is a start with the service type in len; other codes are
     * dropped.
     */
    private IVIEWSAVAPIs.AVAPISCallback avCallback = new IVIEWSAVAPIs.AVAPISCallback() {
        @Override
        public void callback(int event, int type, int len, byte[] data) {
            switch (event) {
                case 0:
                    AvClient.this.onError(len);
                    return;
                case 1:
                    AvClient.this.onConnectResult(len == 0);
                    return;
                case 2:
                    AvClient.this.dispatchCommand(type, len, data);
                    return;
                case 3:
                    AvClient.this.onStart(len);
                    return;
                case 4:
                    AvClient.this.dispatchCommand(type, len, data);
                    return;
                default:
                    return;
            }
        }
    };
    private ConnectionListener listener;
    /**
     * Built in a field initializer, so it binds to the Looper of the thread that constructs this
     * client; every listener callback runs on that thread, and construction needs a thread that
     * has a Looper.
     */
    private Handler handler = new Handler();
    /**
     * FIFO of media packets between the callback thread and decodeWorker; each entry holds
     * key_type and key_data. It is touched only inside queueOp under this object's lock, and is
     * null after release.
     */
    private LinkedList<HashMap<String, Object>> queue = new LinkedList<>();
    /**
     * Consumer loop started by the constructor. It takes packets until running is false, and when
     * the queue is empty it waits on its own monitor until queueOp calls notifyAll.
     */
    private Runnable decodeWorker = new Runnable() {
        @Override
        public void run() {
            // Reused for every audio packet; decodeG711Audio writes PCM here and only the first
            // dLen bytes are copied out.
            byte[] decodeBuffer = new byte[3000];
            while (AvClient.this.running) {
                HashMap<String, Object> cmd = AvClient.this.queueOp(null, 1, 0);
                if (cmd != null) {
                    int type = ((Integer) cmd.get("key_type")).intValue();
                    byte[] data = (byte[]) cmd.get("key_data");
                    if (data != null) {
                        switch (type) {
                            // Type-119 entries hold the whole packet, which decodeStreamPacket
                            // parses itself; types 160 to 165 come from handleGetVideo with the
                            // payload already cut at offset 40.
                            case 119:
                                AvClient.this.decodeStreamPacket(data, data.length);
                                break;
                            case 160:
                            case 161:
                            case 162:
                                // The frame is written to the recorder whether or not decoding
                                // succeeded; a result of 0 or below is only logged.
                                int res = JNIInterface.decodeVideoMore(data, data.length, 0);
                                Mp4Coder videoRecorder = AvClient.this.recorder;
                                if (videoRecorder != null) {
                                    videoRecorder.writeH264(data);
                                }
                                if (res <= 0) {
                                    Logger.logDebug(AvClient.this.logTag, "视频decode frame error ");
                                    break;
                                } else {
                                    break;
                                }
                            case 164:
                                int dLen = JNIInterface.decodeG711Audio(data, decodeBuffer, data.length);
                                if (dLen > 0) {
                                    byte[] dData = Arrays.copyOf(decodeBuffer, dLen);
                                    int iResult = AudioPlayer.controlEngine(AvClient.this.audioHandle, 1, dData, null);
                                    System.out.println("结果：" + iResult);
                                    if (AvClient.this.audioCallback != null) {
                                        AvClient.this.audioCallback.onAudioDecoded();
                                        break;
                                    } else {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            case 165:
                                // JPEG-type packets go straight to the callback; without one they
                                // are logged and dropped.
                                if (AvClient.this.jpegCallback != null) {
                                    AvClient.this.jpegCallback.onJpeg(data);
                                    break;
                                } else {
                                    Logger.logDebug(AvClient.this.logTag, "The data is jpeg data, but jpegDataCallBack is null");
                                    break;
                                }
                        }
                    }
                } else {
                    try {
                        // release() nulls decodeWorker after its final notifyAll, so a null here
                        // skips the wait and the loop re-checks running.
                        if (AvClient.this.decodeWorker != null) {
                            synchronized (AvClient.this.decodeWorker) {
                                AvClient.this.decodeWorker.wait();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * Cleared only by release(); it ends decodeWorker's loop and makes dispatchCommand and
     * startSession do nothing.
     */
    private boolean running = true;

    /**
     * Needs more than 40 bytes in both data and len. Byte 3 gives the packet type, bytes 28 to 31
     * the audio handle, and the queued payload runs from offset 40 to min(len, data.length); e.g.
     * len 100 with a 120-byte array queues bytes 40 to 99, 60 bytes.
     */
    private void handleGetVideo(byte[] data, int len) {
        if (data == null || data.length <= 40 || len <= 40) {
            Logger.logDebug(this.logTag, " GET_VIDEO error  " + len);
            return;
        }
        int packetType = data[3] & 255;
        byte[] packet = Arrays.copyOfRange(data, 40, Math.min(len, data.length));
        this.audioHandle = readLittleEndianInt(Arrays.copyOfRange(data, 28, 32));
        queueOp(packet, 0, packetType);
    }

    public interface AudioCallback {
        void onAudioDecoded();
    }

    public interface ConnectionListener {
        void onCommand(String str, int i, byte[] bArr, Object obj);

        void onStatus(String str, int i);
    }

    public interface JpegCallback {
        void onJpeg(byte[] bArr);
    }

    /**
     * Uses channel 0.
     */
    public AvClient(String uid, String pwd, ConnectionListener listener) {
        this(uid, pwd, 0, listener);
    }

    /**
     * The session and the decode thread start here at once, so events can arrive before the caller
     * sets the JPEG or audio callbacks.
     */
    public AvClient(String uid, String pwd, int channel, ConnectionListener listener) {
        this.uid = uid;
        this.password = pwd;
        this.listener = listener;
        this.channel = channel;
        this.recorder = new Mp4Coder(15L, 1);
        startSession();
        new Thread(this.decodeWorker).start();
    }

    /**
     * A null callback is rejected and logged, so an existing callback cannot be cleared through
     * this method.
     */
    public void setJpegCallback(JpegCallback callback) {
        if (callback != null) {
            this.jpegCallback = callback;
            return;
        }
        Logger.logDebug(this.logTag, "OnJpegDataCallBack: callBack can not be null");
    }

    public void setAudioCallback(AudioCallback callback) {
        this.audioCallback = callback;
    }

    /**
     * On failure it marks the client disconnected and stops the session with reason 4. Either way
     * the listener gets onStatus with the uid and the handle as read when the posted runnable
     * runs, which is -1 if that stop succeeded.
     */
    private void onConnectResult(boolean success) {
        if (!success) {
            this.connected = false;
            stopSession(4);
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (AvClient.this.listener != null) {
                    AvClient.this.listener.onStatus(AvClient.this.uid, AvClient.this.sessionHandle);
                }
            }
        });
    }

    /**
     * A service type of -100 counts as a disconnect; any other value resets the video decoder,
     * marks the client ready and posts event 9 with the type as payload.
     */
    private void onStart(int serviceType) {
        if (serviceType == -100) {
            onDisconnected();
            return;
        }
        JNIInterface.initVideo(0);
        this.ready = true;
        postEvent(9, null, Integer.valueOf(serviceType));
    }

    /**
     * -2 counts as a disconnect and -1 as a failed connect; every other code is ignored.
     */
    private void onError(int errorCode) {
        if (errorCode != -2) {
            if (errorCode == -1) {
                onConnectResult(false);
                return;
            }
            return;
        }
        onDisconnected();
    }

    /**
     * Posts event 27 with no data, the same code a remote command 27 leads to in dispatchCommand.
     */
    private void onDisconnected() {
        this.connected = false;
        postEvent(27, null, null);
    }

    /**
     * The listener is read inside the runnable, so events posted before release() but run after it
     * find a null listener and are dropped.
     */
    private void postEvent(final int type, final byte[] data, final Object payload) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (AvClient.this.listener != null) {
                    AvClient.this.listener.onCommand(AvClient.this.uid, type, data, payload);
                }
            }
        });
    }

    // action: 0 enqueue, 1 dequeue, 2 clear, 3 clear and shut the queue down
    private HashMap<String, Object> queueOp(byte[] data, int action, int type) {
        // Every action ends with notifyAll on decodeWorker so a waiting worker re-checks the
        // queue. Dequeue returns null when the queue is empty, enqueue returns the map it added,
        // and once action 3 has nulled the queue every action returns null at once.
        synchronized (this) {
            if (this.queue == null) {
                return null;
            }
            HashMap<String, Object> cmd = null;
            switch (action) {
                case 0:
                    cmd = new HashMap<>();
                    cmd.put("key_type", Integer.valueOf(type));
                    cmd.put("key_data", data);
                    this.queue.addLast(cmd);
                    break;
                case 1:
                    if (!this.queue.isEmpty()) {
                        return this.queue.removeFirst();
                    }
                    break;
                case 2:
                    this.queue.clear();
                    break;
                case 3:
                    this.queue.clear();
                    // From here on the worker can get no more packets, since every later queueOp
                    // call returns null.
                    this.queue = null;
                    if (this.decodeWorker != null) {
                        synchronized (this.decodeWorker) {
                            this.decodeWorker.notifyAll();
                            // Nulled under its own lock right after the final wake, so the
                            // worker's null check skips any further wait.
                            this.decodeWorker = null;
                        }
                        break;
                    }
                    break;
            }
            if (this.decodeWorker != null) {
                synchronized (this.decodeWorker) {
                    if (this.decodeWorker != null) {
                        this.decodeWorker.notifyAll();
                    }
                }
            }
            return cmd;
        }
    }

    /**
     * Parses a whole type-119 packet: byte 3 selects the kind, bytes 12 to 19 give the timestamp
     * and the frame starts at offset 40. Video frames post event 119 with the timestamp, audio
     * frames are played, and other kinds are dropped. A packet of 40 bytes or less posts event 119
     * with a null payload.
     */
    private void decodeStreamPacket(byte[] data, int len) {
        if (len > 40 && data != null) {
            int packetType = data[3] & 255;
            byte[] pcmBuffer = new byte[1500];
            byte[] timeBytes = Arrays.copyOfRange(data, 12, 20);
            byte[] frame = Arrays.copyOfRange(data, 40, len);
            long timestamp = JavaToC.bytes2Long(timeBytes);
            switch (packetType) {
                case 160:
                case 161:
                case 162: {
                    // A decode failure is only logged; the frame is still recorded and its
                    // timestamp still posted.
                    if (JNIInterface.decodeVideoMore(frame, frame.length, 0) <= 0) {
                        Logger.logDebug(this.logTag, "DECODE VIDEO ERROR : " + frame.length + ">>" + len);
                    }
                    Mp4Coder mp4Coder = this.recorder;
                    if (mp4Coder != null) {
                        mp4Coder.writeH264(frame);
                    }
                    postEvent(119, null, timestamp);
                    return;
                }
                case 164: {
                    int decodedLen = JNIInterface.decodeG711Audio(frame, pcmBuffer, frame.length);
                    if (decodedLen > 0) {
                        byte[] pcm = Arrays.copyOf(pcmBuffer, decodedLen);
                        AudioPlayer.controlEngine(this.audioHandle, 1, pcm, null);
                        AudioCallback callback = this.audioCallback;
                        if (callback != null) {
                            callback.onAudioDecoded();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        postEvent(119, null, null);
    }

    /**
     * Byte 0 is least significant and at most 4 bytes are used; e.g. {0x01, 0x02, 0x00, 0x00}
     * gives 0x0201 = 513. An empty array gives 0.
     */
    private static int readLittleEndianInt(byte[] data) {
        int len = data.length;
        if (len > 4) {
            len = 4;
        }
        int result = 0;
        for (int i = 0; i < len; i++) {
            result |= (data[i] & 255) << (i * 8);
        }
        return result;
    }

    /**
     * Does nothing once release() has cleared running. Each call adds length to receivedBytes
     * before the switch, so a wrapped 1001 command counts its outer length and then its inner
     * length on the recursive call. For codes 101, 103, 105, 107, 109 and 137 a reply is posted
     * only when ctrlJava2c returns 0; otherwise nothing is posted.
     */
    private void dispatchCommand(int command, int length, byte[] data) {
        Logger.logInfo(this.logTag, "handlerData: 指令" + command + "   " + length
                + "     " + (data == null ? "" : AppUtils.toHexString(data)));
        if (this.running) {
            if (dataBuffer == null) {
                dataBuffer = new byte[2073600];
            }
            synchronized (this.receivedBytesLock) {
                this.receivedBytes += (long) length;
            }
            byte[] payload = null;
            switch (command) {
                case 8:
                    // The packet is queued for decodeWorker instead of being decoded on this
                    // thread.
                    handleGetVideo(data, length);
                    return;
                case 9:
                    // Marks the client ready as onStart does, but posts event 9 with no payload,
                    // where onStart passes the service type.
                    this.ready = true;
                    if (data != null) {
                        Logger.logInfo("指令P2P_info", new String(data).trim());
                    }
                    postEvent(command, null, null);
                    return;
                case 27:
                    // The session is stopped with reason 5 before the listener hears of the
                    // disconnect.
                    stopSession(5);
                    onDisconnected();
                    return;
                case 101:
                    if (JavaToC.ctrlJava2c(command, dataBuffer, new long[0], data, length) == 0) {
                        postEvent(command, new byte[]{dataBuffer[0]}, null);
                    }
                    break;
                case 103: {
                    long[] times = new long[2];
                    if (JavaToC.ctrlJava2c(command, dataBuffer, times, data, length) == 0) {
                        byte[] buf = dataBuffer;
                        byte kind = buf[0];
                        byte flag = buf[1];
                        long startTime = times[0];
                        long endTime = times[1];
                        byte state = buf[2];
                        // The Schedule is built from buffer bytes 0, 1 and 2 plus the two decoded
                        // times, and the raw reply is posted along with it.
                        postEvent(command, data, new Schedule(kind, flag, startTime, endTime, state));
                        return;
                    }
                    break;
                }
                case 105:
                case 109:
                case 137:
                    if (JavaToC.ctrlJava2c(command, dataBuffer, new long[1], data, length) == 0) {
                        postEvent(command, new byte[]{dataBuffer[0]}, null);
                        return;
                    }
                    break;
                case 107: {
                    long[] values = new long[1];
                    if (JavaToC.ctrlJava2c(command, dataBuffer, values, data, length) == 0) {
                        // DeviceConfig takes buffer byte 0, the first decoded long and the reply
                        // length.
                        postEvent(command, null, new DeviceConfig(dataBuffer[0], (int) values[0], length));
                        return;
                    }
                    break;
                }
                case 111:
                    // The decode result is ignored and the raw reply is always posted.
                    JavaToC.ctrlJava2c(command, dataBuffer, new long[1], data, length);
                    postEvent(command, data, null);
                    return;
                case 117: {
                    List<PlaybackView.PlaybackSegment> segments;
                    if (length > 0 && data != null) {
                        segments = new ArrayList<>();
                        // Room for 150 segments of three longs each. limit is the smallest of the
                        // returned count, 150 and the buffer size; e.g. count 10 reads times[0] to
                        // times[29] and buffer bytes 0 to 9, and a negative count gives an empty
                        // list. No data or zero length posts a null list.
                        long[] times = new long[450];
                        int count = JavaToC.ctrlJava2c(command, dataBuffer, times, data, length);
                        int limit = Math.min(count, Math.min(times.length / 3, dataBuffer.length));
                        for (int index = 0; index < limit; index++) {
                            int base = index * 3;
                            segments.add(new PlaybackView.VideoRecord(times[base], times[base + 1], times[base + 2], dataBuffer[index]));
                        }
                    } else {
                        segments = null;
                    }
                    postEvent(command, null, segments);
                    return;
                }
                case 119:
                    // The whole packet is queued; decodeStreamPacket parses it on the worker
                    // thread.
                    queueOp(data, 0, command);
                    return;
                case 127:
                    // The reply length is boxed and posted as the payload.
                    postEvent(command, data, length);
                    return;
                case 129: {
                    long[] sizes = new long[1];
                    int result = JavaToC.ctrlJava2c(command, new byte[2], sizes, data, length);
                    int size = (int) sizes[0];
                    // Only a reply of exactly size + 6 bytes yields a payload, copied from offset
                    // 6; e.g. size 20 needs length 26. Otherwise the payload stays null and only
                    // the decode result is posted.
                    if (length == size + 6 && size > 0 && data != null && data.length >= length) {
                        payload = new byte[size];
                        System.arraycopy(data, 6, payload, 0, size);
                    }
                    postEvent(command, payload, result);
                    return;
                }
                case 1001:
                    // wrapped command: unpack it and dispatch the inner one
                    if (data != null && data.length > 0) {
                        // Int32Pair's first, second and tail become the inner command, length and
                        // data, dispatched as if received directly.
                        Int32Pair packet = new Int32Pair(data);
                        dispatchCommand(packet.first, packet.second, packet.tail);
                        return;
                    }
                    break;
                default:
                    // Unknown codes reach the listener with the raw bytes and no payload.
                    postEvent(command, data, null);
                    return;
            }
        }
    }

    /**
     * reason is only logged. The handle is cleared only when stop returns 0, so after a failed
     * stop the old handle stays in place for later sends and stops.
     */
    private int stopSession(int reason) {
        int res;
        synchronized (this) {
            Logger.logDebug(this.logTag, "clientStop: " + reason);
            synchronized (this) {
                res = IVIEWSAVAPIs.stop(this.sessionHandle);
                if (res == 0) {
                    this.sessionHandle = -1;
                }
            }
        }
        return res;
    }

    /**
     * Returns false without starting when uid or password is empty, and true without starting
     * after release(). A negative handle from start marks the client disconnected and runs
     * stopSession with reason 7 on the handle already held.
     */
    private boolean startSession() {
        if (TextUtils.isEmpty(this.uid) || TextUtils.isEmpty(this.password)) {
            return false;
        }
        if (!this.running) {
            return true;
        }
        this.ready = false;
        int handle = IVIEWSAVAPIs.start(this.uid, this.password, this.avCallback);
        if (handle >= 0) {
            this.connected = true;
            this.sessionHandle = handle;
        } else {
            this.connected = false;
            stopSession(7);
        }
        return this.connected;
    }

    /**
     * The runtime type of defaultValue picks the Gson getter; e.g. for the JSON {"n":5}, key n and
     * default 0 it returns 5. Bad JSON, a missing key or an unconvertible value throws inside the
     * try and returns defaultValue, and a default of any other type, such as Boolean or null, is
     * returned as is.
     */
    public static Object parseJsonField(String jsonStr, String key, Object defaultValue) {
        try {
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(jsonStr).getAsJsonObject();
            if (defaultValue instanceof Integer) {
                return Integer.valueOf(obj.get(key).getAsInt());
            }
            if (defaultValue instanceof Float) {
                return Float.valueOf(obj.get(key).getAsFloat());
            }
            if (defaultValue instanceof Long) {
                return Long.valueOf(obj.get(key).getAsLong());
            }
            if (defaultValue instanceof Double) {
                return Double.valueOf(obj.get(key).getAsDouble());
            }
            if (defaultValue instanceof String) {
                return obj.get(key).getAsString();
            }
            return defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Encodes the segment's start, end and duration as command 118 into a 50-byte buffer and sends
     * as many bytes as ctrlJava2c reports; a null segment returns -1 unsent.
     */
    public int sendPlaybackQuery(PlaybackView.PlaybackSegment segment) {
        if (segment == null) {
            return -1;
        }
        byte[] buf = new byte[50];
        long[] params = {segment.getStartTime(), segment.getEndTime(), segment.getDuration()};
        int size = JavaToC.ctrlJava2c(118, buf, params, new byte[1], 0);
        return sendRaw(118, buf, size);
    }

    /**
     * ctrl goes in as the helper's length argument beside a one-byte zero array, with start and
     * end as the two longs.
     */
    public int sendPlaybackSeek(long startTime, long endTime, int ctrl) {
        byte[] buf = new byte[50];
        long[] long2s = {startTime, endTime};
        int size = JavaToC.ctrlJava2c(116, buf, long2s, new byte[1], ctrl);
        return sendRaw(116, buf, size);
    }

    /**
     * Stops the session with reason 3 and marks it disconnected, so sendRaw returns -1 from now
     * on; the decode thread keeps running.
     */
    public void pause() {
        stopSession(3);
        this.paused = true;
        this.connected = false;
        Logger.logInfo(this.logTag, "pause: ");
    }

    /**
     * Unlike the other builders here, a negative encoded size returns -1 instead of being sent.
     */
    public int sendPlaybackPlay(PlaybackView.PlaybackSegment segment) {
        if (segment == null) {
            return -1;
        }
        byte[] buf = new byte[50];
        long[] params = {segment.getStartTime(), segment.getEndTime(), segment.getDuration()};
        int size = JavaToC.ctrlJava2c(126, buf, params, new byte[]{0}, 0);
        if (size < 0) {
            return -1;
        }
        return sendRaw(126, buf, size);
    }

    /**
     * Sends command 120 with a zero-length body straight to IVIEWSAVAPIs, without sendRaw's handle
     * and connected checks.
     */
    public synchronized int sendPing() {
        return IVIEWSAVAPIs.send(this.sessionHandle, 120, new byte[1], 0);
    }

    /**
     * The pair's two bytes go out as the command-134 body without passing through ctrlJava2c.
     */
    public int sendDeviceMode(BytePair data) {
        byte[] mode = {data.getFirst(), data.getSecond()};
        return sendRaw(134, mode, 2);
    }

    /**
     * Returns -1 without sending when there is no handle or the client is not connected, and
     * otherwise the result of IVIEWSAVAPIs.send. Holding this object's lock keeps sends from
     * interleaving with stopSession and queueOp.
     */
    public int sendRaw(int command, byte[] data, int length) {
        synchronized (this) {
            if (this.sessionHandle < 0 || !this.connected) {
                return -1;
            }
            synchronized (this) {
                Logger.logInfo(this.logTag, "发送指令： " + command + "   " + AppUtils.toHexString(data));
                int ret = IVIEWSAVAPIs.send(this.sessionHandle, command, data, length);
                return ret;
            }
        }
    }

    /**
     * The schedule's two times go in as longs and its kind, flag and state as three bytes, encoded
     * as command 104.
     */
    public int sendAlarmSetting(Schedule schedule) {
        if (schedule == null) {
            return -1;
        }
        byte[] buf = new byte[50];
        long[] timeSeg = {schedule.getStartTime(), schedule.getEndTime()};
        byte[] day = {schedule.getKind(), schedule.getFlag(), schedule.getState()};
        int size = JavaToC.ctrlJava2c(104, buf, timeSeg, day, 3);
        Log.d(this.logTag, "setAlarmSetting>>>>: " + buf.length);
        return sendRaw(104, buf, size);
    }

    /**
     * Encodes the mode byte as command 108 into a 10-byte buffer and returns the send result.
     */
    public int setRecordMode(byte mode) {
        byte[] buf = new byte[10];
        byte[] params = {mode};
        long[] longs = new long[1];
        int size = JavaToC.ctrlJava2c(108, buf, longs, params, 1);
        int sent = sendRaw(108, buf, size);
        System.out.println(this.logTag + "setRecordMode >>LEN=" + size + ">>ret=" + sent);
        return sent;
    }

    /**
     * The config's mode and duration are encoded as two longs for command 136.
     */
    public int sendRecordQuery(DeviceConfig config) {
        byte[] buf = new byte[10];
        long[] params = {config.getMode(), config.getDuration()};
        int size = JavaToC.ctrlJava2c(136, buf, params, new byte[1], 0);
        return sendRaw(136, buf, size);
    }

    /**
     * Ends the AAC cache on the recorder and returns the path it reports; after release() it
     * returns null.
     */
    public String getRecordingPath() {
        if (this.recorder != null) {
            return this.recorder.stopAacCache();
        }
        return null;
    }

    /**
     * Opens an AAC output in Mp4Manager's AAC directory, named by the current time in
     * milliseconds.
     */
    public void saveSnapshot(Context context) {
        if (this.recorder != null) {
            Mp4Coder mp4Coder = this.recorder;
            String dir = Mp4Manager.getAacDir(context);
            mp4Coder.openAac(dir, System.currentTimeMillis() + "");
        }
    }

    /**
     * Finishes the recording for this client's channel; after release() it returns false.
     */
    public boolean stopRecording() {
        if (this.recorder != null) {
            return this.recorder.finishRecording(this.channel);
        }
        return false;
    }

    /**
     * Null data is ignored; otherwise the whole array is written as AAC.
     */
    public void writeRecordingData(byte[] data) {
        Mp4Coder audioRecorder = this.recorder;
        if (audioRecorder != null && data != null) {
            audioRecorder.writeAac(data, data.length);
        }
    }

    /**
     * running is cleared before queueOp action 3 wakes the worker, so the worker leaves its loop
     * instead of waiting again. The recording is finished before recorder is nulled. This cannot
     * be undone: startSession and dispatchCommand do nothing afterwards.
     */
    public void release() {
        stopSession(6);
        this.connected = false;
        this.running = false;
        this.paused = false;
        this.listener = null;
        stopRecording();
        this.recorder = null;
        queueOp(null, 3, 0);
        this.avCallback = null;
    }

    /**
     * Asks IVIEWSAVAPIs for the type of the current handle, which is -1 when no session is held.
     */
    public int getSessionType() {
        return IVIEWSAVAPIs.getType(this.sessionHandle);
    }

    public String getUid() {
        return this.uid;
    }

    /**
     * Returns the byte count since the previous call and resets it to 0, so each call sees only
     * bytes counted since the last one.
     */
    public long takeReceivedBytes() {
        synchronized (this.receivedBytesLock) {
            long val = this.receivedBytes;
            this.receivedBytes = 0L;
            return val;
        }
    }

    /**
     * Needs an open session handle. Records H.264 and AAC into MediaFile's storage directory under
     * a timestamped name built from uid and .mp4.
     */
    public boolean startRecording() {
        if (this.recorder == null || this.sessionHandle < 0) {
            return false;
        }
        Mp4Coder mp4Coder = this.recorder;
        return mp4Coder.openH264AndAac(MediaFile.getStorageDir(), MediaFile.buildTimestampedName(this.uid, ".mp4"));
    }
}
