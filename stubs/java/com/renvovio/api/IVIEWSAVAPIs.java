// Stand-in for the camera's P2P/AV SDK (com.renvovio.api.IVIEWSAVAPIs, a native library): a
// device simulated in-process. Each uid is one Device that keeps its state; a session started on
// it raises the SDK's callback events (0 error, 1 connect result, 2 command, 3 AV start) on the
// session's own thread, answers the commands from that state, and sends JPEG frames (type 165)
// as live (cmd 8) and playback (cmd 119, as video type 160) video; a device set to h264 sends
// live video as H.264 (type 160) instead.
// Only a uid + token pair that the server stand-in vouches for is accepted (the token is a user's,
// good for every device that user may open): whoever starts the server stand-in sets the
// validator below to the server's check (main code cannot depend on the test code). With no validator set, every start fails. The server stand-in also reaches the state
// through device(uid): online, rights, recordings, SD files, status notices.
// ctrlJava2c packs and unpacks the command payloads; the layouts are this stand-in's own
// (little-endian, byte fields first), used alike by the device and by the app's side.
package com.renvovio.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;

public class IVIEWSAVAPIs {
    public static volatile BiPredicate<String, String> validator;
    private static final Map<String, Device> devices = new HashMap<>();
    private static final Map<Integer, Session> sessions = new HashMap<>();
    private static int nextHandle = 0;
    private static final int HEADER = 40;
    private static final int FRAME_MS = 200;
    private static final int CONNECT_MS = 20;

    public interface AVAPISCallback {
        void callback(int event, int type, int len, byte[] data);
    }

    /** One recording on the device's card; times in microseconds. */
    public static class Recording {
        public final long start;
        public final long end;
        public final byte type;
        private byte[] bytes;

        public Recording(long start, long end, byte type) {
            this.start = start;
            this.end = end;
            this.type = type;
        }

        /** The recording's file: its JPEG frames, one a second, one after another. */
        synchronized byte[] bytes(String uid) {
            if (bytes == null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (long t = start; t < end; t += 1000000L) {
                    byte[] jpeg = jpeg(uid, t / 1000);
                    out.write(jpeg, 0, jpeg.length);
                }
                bytes = out.toByteArray();
            }
            return bytes;
        }
    }

    /** One audio file on the card of an audio recorder (device type 15). */
    public static class SdFile {
        public final String id;
        public final long time;
        public final long owner;
        public final byte[] bytes;

        public SdFile(String id, long time, long owner, byte[] bytes) {
            this.id = id;
            this.time = time;
            this.owner = owner;
            this.bytes = bytes;
        }
    }

    /** The device's state. Fields are read and written under the Device's lock. */
    public static class Device {
        public final String uid;
        public boolean online = true;
        public int linkType = 2;
        public int live = 1;
        public int talk = 1;
        public int functions = 0;
        public int battery = 80;
        public int rssi = -50;
        public byte[] resolution = {0, 0};
        public int irMode = 0;
        public int rotate = 0;
        /** The pan/tilt direction the motor drives (216): 1 up, 2 down, 4 left, 8 right, 0 stopped. */
        public int motor = 0;
        public final Map<Integer, String> music = new HashMap<>();
        public int track = 0;
        public byte[] fillLight = {0, 50};
        public byte[] schedule = {0, 0, 0};
        public long scheduleStart = 0;
        public long scheduleEnd = 0;
        public int recordMode = 0;
        public long recordDuration = 30;
        public String firmware = "V1.0.0";
        public String latestFirmware = "V1.0.0";
        public int recordingStatus = 0;
        public long sdTotal = 30436;
        public long sdRemaining = 30436;
        public long sdStatus = 1;
        public final List<Recording> recordings = new ArrayList<>();
        public final List<SdFile> sdFiles = new ArrayList<>();
        public final Map<Integer, String> children = new HashMap<>();
        public int child = -1;
        public int unlockResult = 1;
        /** Live video as H.264 (see h264) instead of JPEG; the native decoder stand-in decodes no H.264. */
        public boolean h264 = false;
        /** The commands received, in order (a wrapped 1000 as its inner command), and the talk audio (5). */
        public final List<Integer> received = new ArrayList<>();
        public final ByteArrayOutputStream talkAudio = new ByteArrayOutputStream();
        private int holder = -1;

        Device(String uid) {
            this.uid = uid;
        }

        /** Going offline ends every session with a disconnect (event 0, -2). */
        public void setOnline(boolean online) {
            List<Session> ended = new ArrayList<>();
            synchronized (this) {
                this.online = online;
                holder = online ? holder : -1;
            }
            if (!online) {
                synchronized (sessions) {
                    for (Session s : sessions.values()) {
                        if (s.device == this) {
                            ended.add(s);
                        }
                    }
                }
                for (Session s : ended) {
                    s.stopStreams();
                    s.event(0, 0, -2, null);
                }
            }
        }

        /** Sends the status notice (cmd 153) to every session: 2 recording, 3 doorbell call. */
        public void notifyStatus(int status) {
            synchronized (this) {
                recordingStatus = status == 2 ? 2 : 0;
            }
            synchronized (sessions) {
                for (Session s : sessions.values()) {
                    if (s.device == this) {
                        s.reply(153, new byte[]{(byte) status});
                    }
                }
            }
        }
    }

    private static class Session {
        final int handle;
        final Device device;
        final AVAPISCallback callback;
        final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "device session");
                t.setDaemon(true);
                return t;
            }
        });
        ScheduledFuture<?> live;
        ScheduledFuture<?> playback;
        ScheduledFuture<?> download;
        ScheduledFuture<?> firmware;
        long liveStart;
        long samples;
        int pictures;

        Session(int handle, Device device, AVAPISCallback callback) {
            this.handle = handle;
            this.device = device;
            this.callback = callback;
        }

        void event(final int event, final int type, final int len, final byte[] data) {
            try {
                thread.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.callback(event, type, len, data);
                    }
                });
            } catch (RuntimeException e) {
                // session already stopped
            }
        }

        void reply(int cmd, byte[] data) {
            event(2, cmd, data == null ? 0 : data.length, data);
        }

        void stopStreams() {
            synchronized (this) {
                for (ScheduledFuture<?> f : Arrays.asList(live, playback, download, firmware)) {
                    if (f != null) {
                        f.cancel(false);
                    }
                }
                live = playback = download = firmware = null;
            }
            synchronized (device) {
                if (device.holder == handle) {
                    device.holder = -1;
                }
            }
        }
    }

    public static synchronized Device device(String uid) {
        Device device = devices.get(uid);
        if (device == null) {
            device = new Device(uid);
            devices.put(uid, device);
        }
        return device;
    }

    /** The region's IoT host: the simulated device needs none. */
    public static void init(String iotHost) {
    }

    /**
     * Always gives a handle; the connect result follows, CONNECT_MS later, as event 1 (0 = connected,
     * -1 = refused or offline), as the SDK reports it.
     */
    public static int start(String uid, String pwd, AVAPISCallback callback) {
        Device device = device(uid);
        Session session;
        synchronized (sessions) {
            session = new Session(nextHandle++, device, callback);
            sessions.put(session.handle, session);
        }
        BiPredicate<String, String> check = validator;
        boolean ok = check != null && check.test(uid, pwd);
        synchronized (device) {
            ok = ok && device.online;
        }
        // The result follows a connect attempt's time, so it arrives after the caller has kept the
        // handle that start returns (AvClient reads its handle when the result comes).
        final int result = ok ? 0 : -1;
        final Session started = session;
        started.thread.schedule(new Runnable() {
            @Override
            public void run() {
                started.callback.callback(1, 0, result, null);
            }
        }, CONNECT_MS, TimeUnit.MILLISECONDS);
        if (!ok) {
            synchronized (sessions) {
                sessions.remove(session.handle);
            }
            session.thread.shutdown();
        }
        return session.handle;
    }

    public static int stop(int handle) {
        Session session;
        synchronized (sessions) {
            session = sessions.remove(handle);
        }
        if (session == null) {
            // nothing runs under this handle (never started, refused or stopped)
            return 0;
        }
        session.stopStreams();
        session.thread.shutdown();
        return 0;
    }

    public static int getType(int handle) {
        Session session = session(handle);
        if (session == null) {
            return -1;
        }
        synchronized (session.device) {
            return session.device.linkType;
        }
    }

    private static Session session(int handle) {
        synchronized (sessions) {
            return sessions.get(handle);
        }
    }

    /** Returns the bytes taken (len), or -1 without a session. */
    public static int send(int handle, int cmd, byte[] data, int len) {
        Session s = session(handle);
        if (s == null) {
            return -1;
        }
        byte[] in = data == null ? new byte[0] : Arrays.copyOf(data, Math.max(0, Math.min(len, data.length)));
        synchronized (s.device) {
            s.device.received.add(cmd == 1000 && in.length >= 8 ? readInt(in, 0) : cmd);
        }
        if (cmd == 1000) {
            if (in.length >= 8) {
                int inner = readInt(in, 0);
                byte[] tail = Arrays.copyOfRange(in, 8, Math.min(in.length, 8 + Math.max(0, readInt(in, 4))));
                byte[] answer = setting(s, inner, tail);
                if (answer != null) {
                    byte[] packet = new byte[8 + answer.length];
                    putInt(packet, 0, inner + 1);
                    putInt(packet, 4, answer.length);
                    System.arraycopy(answer, 0, packet, 8, answer.length);
                    s.reply(1001, packet);
                }
            }
        } else {
            command(s, cmd, in);
        }
        return Math.max(len, 1);
    }

    private static void command(final Session s, int cmd, byte[] in) {
        final Device d = s.device;
        synchronized (d) {
            switch (cmd) {
                case 20:
                    startAv(s);
                    return;
                case 21:
                    s.stopStreams();
                    s.reply(23, null);
                    return;
                case 5:
                    // talkback audio: the simulated device keeps it
                    d.talkAudio.write(in, 0, in.length);
                    return;
                case 100:
                    s.reply(101, new byte[]{(byte) d.unlockResult});
                    return;
                case 102: {
                    byte[] out = new byte[19];
                    System.arraycopy(d.schedule, 0, out, 0, 3);
                    putLong(out, 3, d.scheduleStart);
                    putLong(out, 11, d.scheduleEnd);
                    s.reply(103, out);
                    return;
                }
                case 104:
                    if (in.length >= 19) {
                        d.schedule = Arrays.copyOf(in, 3);
                        d.scheduleStart = readLong(in, 3);
                        d.scheduleEnd = readLong(in, 11);
                    }
                    s.reply(105, new byte[]{(byte) (in.length >= 19 ? 1 : 0)});
                    return;
                case 106: {
                    byte[] out = new byte[9];
                    out[0] = (byte) d.recordMode;
                    putLong(out, 1, d.recordDuration);
                    s.reply(107, out);
                    return;
                }
                case 108:
                    if (in.length >= 1) {
                        d.recordMode = in[0];
                        s.reply(109, new byte[]{1});
                    }
                    return;
                case 136:
                    if (in.length >= 9) {
                        d.recordMode = in[0];
                        d.recordDuration = readLong(in, 1);
                        s.reply(137, new byte[]{1});
                    }
                    return;
                case 110: {
                    byte[] out = new byte[64];
                    byte[] current = d.firmware.getBytes(StandardCharsets.UTF_8);
                    byte[] latest = d.latestFirmware.getBytes(StandardCharsets.UTF_8);
                    System.arraycopy(current, 0, out, 0, Math.min(32, current.length));
                    System.arraycopy(latest, 0, out, 32, Math.min(32, latest.length));
                    s.reply(111, out);
                    return;
                }
                case 112:
                    updateFirmware(s);
                    return;
                case 114:
                    s.reply(115, new byte[]{(byte) d.battery});
                    return;
                case 116:
                    listRecordings(s, in);
                    return;
                case 118:
                    if (in.length >= 24) {
                        play(s, readLong(in, 0), readLong(in, 8));
                    }
                    return;
                case 120:
                    // pause playback; with no session data it is the keepalive
                    synchronized (s) {
                        if (s.playback != null) {
                            s.playback.cancel(false);
                            s.playback = null;
                        }
                    }
                    return;
                case 126:
                    if (in.length >= 24) {
                        download(s, readLong(in, 0), readLong(in, 8), readLong(in, 16));
                    }
                    return;
                case 132:
                    s.reply(133, new byte[]{1});
                    return;
                case 134:
                    if (in.length >= 2) {
                        d.resolution = Arrays.copyOf(in, 2);
                    }
                    s.reply(135, new byte[]{(byte) (in.length >= 2 ? 1 : 0)});
                    return;
                case 138:
                    s.reply(139, d.resolution.clone());
                    return;
                case 140: {
                    byte[] out = new byte[24];
                    putLong(out, 0, d.sdTotal);
                    putLong(out, 8, d.sdRemaining);
                    putLong(out, 16, d.sdStatus);
                    s.reply(141, out);
                    return;
                }
                case 142:
                    formatCard(s);
                    return;
                case 144:
                    s.reply(145, new byte[]{1});
                    return;
                case 146:
                    s.reply(147, idNameList(d.children));
                    return;
                case 148: {
                    boolean known = in.length >= 1 && d.children.containsKey(in[0] & 255);
                    if (known) {
                        d.child = in[0] & 255;
                    }
                    s.reply(149, new byte[]{(byte) (known ? 1 : 0)});
                    if (known) {
                        // a type-7 hub: selecting a child starts that child's stream, as 20 does
                        startAv(s);
                    }
                    return;
                }
                case 154:
                    s.reply(155, new byte[]{(byte) d.rssi});
                    return;
                default:
                    return;
            }
        }
    }

    /** 20 (and 148 for a child): one session holds the stream; event 3, the rights (10003), then live video. */
    private static void startAv(Session s) {
        Device d = s.device;
        if (d.holder >= 0 && d.holder != s.handle) {
            s.reply(27, null);
            return;
        }
        d.holder = s.handle;
        s.event(3, 0, d.linkType, null);
        try {
            s.reply(10003, new JSONObject().put("live", d.live).put("talk_enable", d.talk)
                    .put("iviews_func", d.functions).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (d.live == 1) {
            startLive(s);
        }
    }

    /** The wrapped settings of command 1000; returns the inner reply, or null for none. */
    private static byte[] setting(Session s, int cmd, byte[] in) {
        Device d = s.device;
        synchronized (d) {
            switch (cmd) {
                case 204:
                    return new byte[]{(byte) d.irMode};
                case 206:
                    if (in.length < 1 || in[0] < 0 || in[0] > 2) {
                        return new byte[]{0};
                    }
                    d.irMode = in[0];
                    return new byte[]{1};
                case 210:
                    return null;
                case 212:
                    return new byte[]{(byte) d.rotate};
                case 214:
                    if (in.length < 1) {
                        return new byte[]{0};
                    }
                    d.rotate = in[0];
                    return new byte[]{1};
                case 216:
                    if (in.length < 1) {
                        return new byte[]{0};
                    }
                    d.motor = in[0];
                    return new byte[]{1};
                case 218:
                    return idNameList(d.music);
                case 220:
                    if (in.length >= 1 && (in[0] == 0 || d.music.containsKey((int) in[0]))) {
                        d.track = in[0];
                        return new byte[]{1};
                    }
                    return new byte[]{0};
                case 222:
                    return d.fillLight.clone();
                case 224:
                    if (in.length < 1) {
                        return new byte[]{0};
                    }
                    d.fillLight = in.clone();
                    return new byte[]{1};
                case 228:
                    return listSdFiles(d, in);
                case 230:
                    sendSdFile(s, in);
                    return null;
                case 232: {
                    String id = new String(in, StandardCharsets.UTF_8);
                    boolean deleted = false;
                    for (int i = 0; i < d.sdFiles.size(); i++) {
                        if (d.sdFiles.get(i).id.equals(id)) {
                            d.sdRemaining += toMb(d.sdFiles.remove(i).bytes.length);
                            deleted = true;
                            break;
                        }
                    }
                    return new byte[]{(byte) (deleted ? 1 : 0)};
                }
                default:
                    return null;
            }
        }
    }

    /** A JSON array of {id, name}: the child list (147) and the music list (219). */
    private static byte[] idNameList(Map<Integer, String> items) {
        JSONArray list = new JSONArray();
        try {
            for (Map.Entry<Integer, String> e : items.entrySet()) {
                list.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return list.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** 228: LE32 offset, LE32 count; answered (229) with a JSON array of {id, time, size, owner}. */
    private static byte[] listSdFiles(Device d, byte[] in) {
        int offset = in.length >= 4 ? readInt(in, 0) : 0;
        int count = in.length >= 8 ? readInt(in, 4) : 20;
        JSONArray list = new JSONArray();
        try {
            for (int i = Math.max(0, offset); i < d.sdFiles.size() && i < offset + count; i++) {
                SdFile f = d.sdFiles.get(i);
                list.put(new JSONObject().put("id", f.id).put("time", f.time).put("size", f.bytes.length).put("owner", f.owner));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return list.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 230: LE32 offset, then the file name; offset -1 stops the transfer. The file is sent from
     * offset in 231 chunks of up to 32 KB: LE32 file size, LE32 chunk offset, LE32 name length,
     * the name, the chunk.
     */
    private static void sendSdFile(final Session s, byte[] in) {
        synchronized (s) {
            if (s.download != null) {
                s.download.cancel(false);
                s.download = null;
            }
        }
        if (in.length < 4 || readInt(in, 0) < 0) {
            return;
        }
        final byte[] name = Arrays.copyOfRange(in, 4, in.length);
        String id = new String(name, StandardCharsets.UTF_8);
        for (SdFile f : s.device.sdFiles) {
            if (f.id.equals(id)) {
                final byte[] bytes = f.bytes;
                final int[] at = {Math.min(readInt(in, 0), bytes.length)};
                synchronized (s) {
                    s.download = s.thread.scheduleWithFixedDelay(new Runnable() {
                        @Override
                        public void run() {
                            int n = Math.min(32 * 1024, bytes.length - at[0]);
                            byte[] packet = new byte[20 + name.length + n];
                            putInt(packet, 0, 231);
                            putInt(packet, 4, packet.length - 8);
                            putInt(packet, 8, bytes.length);
                            putInt(packet, 12, at[0]);
                            putInt(packet, 16, name.length);
                            System.arraycopy(name, 0, packet, 20, name.length);
                            System.arraycopy(bytes, at[0], packet, 20 + name.length, n);
                            s.callback.callback(2, 1001, packet.length, packet);
                            at[0] += n;
                            if (at[0] >= bytes.length) {
                                throw new IllegalStateException("file sent");
                            }
                        }
                    }, 0, 20, TimeUnit.MILLISECONDS);
                }
                return;
            }
        }
    }

    private static long toMb(long bytes) {
        return (bytes + (1 << 20) - 1) >> 20;
    }

    // The repeated tasks below end themselves by throwing: a scheduled task that throws is not run
    // again.
    private static void startLive(final Session s) {
        synchronized (s) {
            if (s.live != null) {
                return;
            }
            s.liveStart = System.currentTimeMillis();
            s.live = s.thread.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    long now = System.currentTimeMillis();
                    boolean h264;
                    synchronized (s.device) {
                        h264 = s.device.h264;
                    }
                    byte[] frame = h264 ? frame(160, h264(now, s.pictures++), now * 1000) : frame(165, jpeg(s.device.uid, now), now * 1000);
                    s.callback.callback(2, 8, frame.length, frame);
                    // the microphone: 200 ms of G.711 A-law at 8 kHz, in packets of 40 ms
                    for (int i = 0; i < FRAME_MS / 40; i++) {
                        byte[] audio = new byte[HEADER + 320];
                        audio[3] = (byte) 164;
                        putLong(audio, 12, now * 1000);
                        putInt(audio, 28, 8000);
                        for (int j = 0; j < 320; j++) {
                            audio[HEADER + j] = alaw((short) (2000 * Math.sin(2 * Math.PI * 440 * (s.samples++) / 8000)));
                        }
                        s.callback.callback(2, 8, audio.length, audio);
                    }
                }
            }, 0, FRAME_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** 116: LE64 start, LE64 end (microseconds), LE32 most to list; answered with pages of 117. */
    private static void listRecordings(Session s, byte[] in) {
        long from = in.length >= 8 ? readLong(in, 0) : 0;
        long to = in.length >= 16 ? readLong(in, 8) : Long.MAX_VALUE;
        int most = in.length >= 20 ? readInt(in, 16) : 50;
        List<Recording> found = new ArrayList<>();
        for (Recording r : s.device.recordings) {
            if (r.end > from && r.start < to && found.size() < most) {
                found.add(r);
            }
        }
        for (int i = 0; i < found.size(); i += 150) {
            List<Recording> page = found.subList(i, Math.min(found.size(), i + 150));
            byte[] out = new byte[page.size() * 25];
            for (int j = 0; j < page.size(); j++) {
                Recording r = page.get(j);
                out[25 * j] = r.type;
                putLong(out, 25 * j + 1, r.start);
                putLong(out, 25 * j + 9, r.end);
                putLong(out, 25 * j + 17, r.end - r.start);
            }
            s.reply(117, out);
        }
        s.reply(117, null);
    }

    private static Recording recording(Device d, long start, long end) {
        for (Recording r : d.recordings) {
            if (r.start <= start && start < r.end || start <= r.start && r.start < end) {
                return r;
            }
        }
        return null;
    }

    /** 118: plays from start to the end of the recording, in real time; a bare header ends it. */
    private static void play(final Session s, final long start, long end) {
        final Recording r = recording(s.device, start, end);
        synchronized (s) {
            if (s.playback != null) {
                s.playback.cancel(false);
            }
            if (r == null) {
                s.reply(119, new byte[HEADER]);
                return;
            }
            final long[] at = {Math.max(start, r.start)};
            s.playback = s.thread.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // the app reads playback (119) frames as video types 160-162 only; the native
                    // stand-in's video decoder takes the JPEG
                    byte[] frame = at[0] < r.end ? frame(160, jpeg(s.device.uid, at[0] / 1000), at[0]) : new byte[HEADER];
                    s.callback.callback(2, 119, frame.length, frame);
                    if (at[0] >= r.end) {
                        throw new IllegalStateException("playback ended");
                    }
                    at[0] += FRAME_MS * 1000L;
                }
            }, 0, FRAME_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 126: LE64 start, LE64 end, LE64 offset; the recording's file from offset, in 127 packets of
     * a 36-byte header and up to 16 KB of data. Times in seconds or milliseconds are taken as such.
     */
    private static void download(final Session s, long start, long end, final long offset) {
        final Recording r = recording(s.device, toMicros(start), toMicros(end));
        if (r == null) {
            s.reply(127, new byte[36]);
            return;
        }
        final byte[] file = r.bytes(s.device.uid);
        final long[] at = {Math.max(0, Math.min(offset, file.length))};
        synchronized (s) {
            s.download = s.thread.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    int n = (int) Math.min(16 * 1024, file.length - at[0]);
                    byte[] packet = new byte[36 + n];
                    packet[0] = 0;
                    int sum = 0;
                    for (int i = 0; i < n; i++) {
                        packet[36 + i] = file[(int) at[0] + i];
                        sum += file[(int) at[0] + i] & 255;
                    }
                    packet[1] = (byte) sum;
                    putLong(packet, 4, r.start);
                    putLong(packet, 12, at[0]);
                    putLong(packet, 20, file.length);
                    putInt(packet, 28, n);
                    putInt(packet, 32, sum);
                    s.callback.callback(2, 127, packet.length, packet);
                    at[0] += n;
                    if (at[0] >= file.length) {
                        throw new IllegalStateException("download done");
                    }
                }
            }, 0, 20, TimeUnit.MILLISECONDS);
        }
    }

    private static long toMicros(long t) {
        if (t < 100000000000L) {
            return t * 1000000L;
        }
        return t < 100000000000000L ? t * 1000L : t;
    }

    /** 112: refused (0xFF) while recording or when up to date; else 0..100 over a few seconds. */
    private static void updateFirmware(final Session s) {
        final Device d = s.device;
        if (d.recordingStatus == 2 || d.firmware.equals(d.latestFirmware)) {
            s.reply(113, new byte[]{(byte) 0xFF});
            return;
        }
        final int[] progress = {0};
        synchronized (s) {
            s.firmware = s.thread.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    if (progress[0] == 100) {
                        synchronized (d) {
                            d.firmware = d.latestFirmware;
                        }
                    }
                    s.callback.callback(2, 113, 1, new byte[]{(byte) progress[0]});
                    if (progress[0] == 100) {
                        throw new IllegalStateException("update done");
                    }
                    progress[0] += 25;
                }
            }, 0, 500, TimeUnit.MILLISECONDS);
        }
    }

    /** 142: no card (status 0 or 3) fails (4); else refreshing (6), then done (1), card empty. */
    private static void formatCard(final Session s) {
        final Device d = s.device;
        if (d.sdStatus == 0 || d.sdStatus == 3) {
            s.reply(143, new byte[]{4});
            return;
        }
        d.sdStatus = 6;
        s.reply(143, new byte[]{6});
        s.thread.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (d) {
                    d.recordings.clear();
                    d.sdFiles.clear();
                    d.sdRemaining = d.sdTotal;
                    d.sdStatus = 1;
                }
                s.callback.callback(2, 143, 1, new byte[]{1});
            }
        }, 1, TimeUnit.SECONDS);
    }

    /** G.711 A-law of one 16-bit sample. */
    private static byte alaw(short pcm) {
        int sign = pcm >= 0 ? 0x80 : 0;
        int value = Math.min(Math.abs((int) pcm), 32635) >> 3;
        int segment = 0;
        while (segment < 7 && value > (0x1F << segment)) {
            segment++;
        }
        int mantissa = segment < 2 ? (value >> 1) & 0x0F : (value >> segment) & 0x0F;
        return (byte) ((sign | segment << 4 | mantissa) ^ 0x55);
    }

    /** A media packet: 40-byte header (byte 3 the type, 12..19 time in us, 28..31 audio rate). */
    private static byte[] frame(int type, byte[] payload, long timeUs) {
        byte[] frame = new byte[HEADER + payload.length];
        frame[3] = (byte) type;
        putLong(frame, 12, timeUs);
        putInt(frame, 28, 8000);
        System.arraycopy(payload, 0, frame, HEADER, payload.length);
        return frame;
    }

    /**
     * H.264 (Annex B, baseline) of a 160x90 picture in the JPEG's colour, a key frame a second:
     * picture n % 5 == 0 is SPS, PPS and an IDR slice of uncoded (I_PCM) macroblocks (IDR id
     * n / 5 % 2), the others a P slice that skips every macroblock.
     */
    static byte[] h264(long timeMs, int picture) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (picture % 5 != 0) {
            // P slice from macroblock 0, frame_num, no overrides or marking, QP delta 0, no
            // deblocking, then a skip run of all 60 macroblocks
            nal(out, 0x41, new Bits().ue(0).ue(5).ue(0).u(4, picture % 5).u(1, 0).u(1, 0).u(1, 0).se(0).ue(1)
                    .ue(60));
            return out.toByteArray();
        }
        int g = 60 + (int) (timeMs / 1000 % 60) * 3;
        int y = ((66 * 40 + 129 * g + 25 * 120 + 128) >> 8) + 16;
        int u = ((-38 * 40 - 74 * g + 112 * 120 + 128) >> 8) + 128;
        int v = ((112 * 40 - 94 * g - 18 * 120 + 128) >> 8) + 128;
        // profile 66, level 3.0, ids 0, frame_num 4 bits, POC type 2, 1 ref, 10x6 macroblocks,
        // frames only, cropped by 6 rows at the bottom to 90, no VUI
        nal(out, 0x67, new Bits().u(8, 66).u(8, 0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(9).ue(5)
                .u(1, 1).u(1, 1).u(1, 1).ue(0).ue(0).ue(0).ue(3).u(1, 0));
        // CAVLC, one slice group, one ref, QP 26, deblocking control present
        nal(out, 0x68, new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0)
                .u(1, 1).u(1, 0).u(1, 0));
        // I slice from macroblock 0, frame_num 0, IDR id, no marking flags, QP delta 0, no deblocking
        Bits slice = new Bits().ue(0).ue(7).ue(0).u(4, 0).ue(picture / 5 % 2).u(1, 0).u(1, 0).se(0).ue(1);
        for (int mb = 0; mb < 10 * 6; mb++) {
            slice.ue(25).align();
            for (int i = 0; i < 384; i++) {
                slice.u(8, i < 256 ? y : i < 320 ? u : v);
            }
        }
        nal(out, 0x65, slice);
        return out.toByteArray();
    }

    /** Writes a NAL unit: start code, header, the bits with the stop bit, emulation prevented. */
    private static void nal(ByteArrayOutputStream out, int header, Bits bits) {
        byte[] payload = bits.u(1, 1).align().out.toByteArray();
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header);
        int zeros = 0;
        for (byte b : payload) {
            if (zeros >= 2 && (b & 255) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
    }

    /** An H.264 bit writer: u(n) fixed, ue/se Exp-Golomb. */
    private static class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current;
        int count;

        Bits u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                current = current << 1 | (value >> i & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(length - 1, 0).u(length, value + 1);
        }

        Bits se(int value) {
            return ue(value > 0 ? 2 * value - 1 : -2 * value);
        }

        Bits align() {
            return count == 0 ? this : u(8 - count, 0);
        }
    }

    /** A 320x180 JPEG showing the uid and the time; the colour changes with the seconds. */
    static byte[] jpeg(String uid, long timeMs) {
        String text = uid + " " + new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date(timeMs));
        int color = Color.rgb(40, 60 + (int) (timeMs / 1000 % 60) * 3, 120);
        try {
            Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(color);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setTextSize(20);
            canvas.drawText(text, 10, 95, paint);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            byte[] jpeg = out.toByteArray();
            if (jpeg.length > 2 && (jpeg[0] & 255) == 0xFF && (jpeg[1] & 255) == 0xD8) {
                return jpeg;
            }
        } catch (RuntimeException | LinkageError e) {
            // no platform encoder (host JVM): use the JDK's below
        }
        return JdkJpeg.encode(text, color);
    }

    /** The JDK's JPEG writer, for hosts whose Bitmap.compress writes no JPEG (Robolectric). */
    private static class JdkJpeg {
        static byte[] encode(String text, int color) {
            try {
                java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(320, 180, java.awt.image.BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D g = image.createGraphics();
                g.setColor(new java.awt.Color(color & 0xFFFFFF));
                g.fillRect(0, 0, 320, 180);
                g.setColor(java.awt.Color.WHITE);
                g.drawString(text, 10, 95);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                javax.imageio.ImageIO.write(image, "jpg", out);
                return out.toByteArray();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Packs (requests) and unpacks (replies) command payloads. Returns the packed length, the
     * record count (117), 0 when unpacked, or -101 for an unknown command or a short payload.
     */
    public static int ctrlJava2c(int cmd, byte[] out, long[] longs, byte[] in, int inLen) {
        int n = in == null ? 0 : Math.min(inLen, in.length);
        switch (cmd) {
            case 101:
            case 105:
            case 109:
            case 137:
                if (n < 1) {
                    return -101;
                }
                out[0] = in[0];
                return 0;
            case 103:
                if (n < 19) {
                    return -101;
                }
                System.arraycopy(in, 0, out, 0, 3);
                longs[0] = readLong(in, 3);
                longs[1] = readLong(in, 11);
                return 0;
            case 104:
                System.arraycopy(in, 0, out, 0, 3);
                putLong(out, 3, longs[0]);
                putLong(out, 11, longs[1]);
                return 19;
            case 107:
                if (n < 1) {
                    return -101;
                }
                out[0] = in[0];
                longs[0] = n >= 9 ? readLong(in, 1) : 0;
                return 0;
            case 108:
                out[0] = in[0];
                return 1;
            case 111:
                return n >= 64 ? 0 : -101;
            case 116:
                putLong(out, 0, longs[0]);
                putLong(out, 8, longs[1]);
                putInt(out, 16, inLen);
                return 20;
            case 117: {
                int count = Math.min(n / 25, Math.min(longs.length / 3, out.length));
                for (int i = 0; i < count; i++) {
                    out[i] = in[25 * i];
                    longs[3 * i] = readLong(in, 25 * i + 1);
                    longs[3 * i + 1] = readLong(in, 25 * i + 9);
                    longs[3 * i + 2] = readLong(in, 25 * i + 17);
                }
                return count;
            }
            case 118:
            case 126:
                putLong(out, 0, longs[0]);
                putLong(out, 8, longs[1]);
                putLong(out, 16, longs[2]);
                return 24;
            case 127:
                if (n < 36) {
                    return -101;
                }
                out[0] = in[0];
                out[1] = in[1];
                longs[0] = readLong(in, 4);
                longs[1] = readLong(in, 12);
                longs[2] = readLong(in, 20);
                longs[3] = readInt(in, 28);
                longs[4] = readInt(in, 32);
                return 0;
            case 129:
                if (n < 6) {
                    return -101;
                }
                out[0] = in[0];
                out[1] = in[1];
                longs[0] = readInt(in, 2);
                return 0;
            case 136:
                out[0] = (byte) longs[0];
                putLong(out, 1, longs[1]);
                return 9;
            case 141:
                if (n < 24) {
                    return -101;
                }
                longs[0] = readLong(in, 0);
                longs[1] = readLong(in, 8);
                longs[2] = readLong(in, 16);
                return 0;
            default:
                return -101;
        }
    }

    /** Cloud-push helper of the SDK; no caller uses it, and the stand-in has no cloud push. */
    public static int[] pushJava2c(int type, byte[] data, int size, byte[] out) {
        return new int[]{-1};
    }

    public static long bytes2Long(byte[] b) {
        return readLong(b, 0);
    }

    private static int readInt(byte[] b, int off) {
        return (b[off] & 255) | (b[off + 1] & 255) << 8 | (b[off + 2] & 255) << 16 | (b[off + 3] & 255) << 24;
    }

    private static long readLong(byte[] b, int off) {
        return (readInt(b, off) & 0xFFFFFFFFL) | (long) readInt(b, off + 4) << 32;
    }

    private static void putInt(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    private static void putLong(byte[] b, int off, long v) {
        for (int i = 0; i < 8; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }
}
