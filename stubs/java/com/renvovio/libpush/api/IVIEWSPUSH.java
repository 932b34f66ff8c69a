// Stand-in for the native push-socket SDK (com.renvovio.libpush.api.IVIEWSPUSH): a client of the
// server stand-in's push channel, which is HTTP long-poll (see the top of stubs/server's
// VendorServer): connect(host) takes "host:port"; send(1, device info) posts /push/connect and
// queues its {"token"} reply as a type-2 packet; recv() serves the queued packets (8-byte header:
// LE32 type, LE32 body length; then the body), polling /push/recv when none is left: each message
// becomes a type-3 packet, an empty answer a type-0 heartbeat, "no token" the end of the
// connection. Acknowledgements (type 0) need no request. close() posts /push/close.
package com.renvovio.libpush.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class IVIEWSPUSH {
    private static String base;
    private static String token;
    private static volatile boolean closed = true;
    private static volatile HttpURLConnection polling;
    private static byte[] pending = new byte[0];
    private static int pendingAt = 0;

    public static synchronized int connect(String host) {
        base = (host.startsWith("http://") || host.startsWith("https://") ? host : "http://" + host).replaceAll("/+$", "");
        token = null;
        pending = new byte[0];
        pendingAt = 0;
        closed = false;
        return 0;
    }

    /** Returns len (at least 1), or -1. */
    public static int send(int type, byte[] data, int len) {
        if (closed) {
            return -1;
        }
        if (type != 1) {
            return Math.max(len, 1);
        }
        try {
            byte[] reply = request("POST", "/push/connect", data, len);
            if (reply == null) {
                return -1;
            }
            token = new JSONObject(new String(reply, StandardCharsets.UTF_8)).getString("token");
            queue(2, reply);
            return Math.max(len, 1);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Blocks until len bytes are read; returns len, or -1 when the connection ends first. */
    public static int recv(byte[] buf, int len) {
        int read = 0;
        while (read < len) {
            synchronized (IVIEWSPUSH.class) {
                int n = Math.min(len - read, pending.length - pendingAt);
                System.arraycopy(pending, pendingAt, buf, read, n);
                pendingAt += n;
                read += n;
            }
            if (read < len && !poll()) {
                return -1;
            }
        }
        return read;
    }

    private static boolean poll() {
        if (closed || token == null) {
            return false;
        }
        try {
            byte[] reply = request("GET", "/push/recv?token=" + token, null, 0);
            if (reply == null) {
                closed = true;
                return false;
            }
            JSONArray messages = new JSONArray(new String(reply, StandardCharsets.UTF_8));
            if (messages.length() == 0) {
                queue(0, new byte[0]);
            }
            for (int i = 0; i < messages.length(); i++) {
                queue(3, messages.getJSONObject(i).toString().getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (Exception e) {
            closed = true;
            return false;
        }
    }

    private static synchronized void queue(int type, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(pending, pendingAt, pending.length - pendingAt);
        byte[] header = new byte[8];
        for (int i = 0; i < 4; i++) {
            header[i] = (byte) (type >> (8 * i));
            header[4 + i] = (byte) (body.length >> (8 * i));
        }
        out.write(header, 0, 8);
        out.write(body, 0, body.length);
        pending = out.toByteArray();
        pendingAt = 0;
    }

    /** The reply body of a 2xx answer, or null. */
    private static byte[] request(String method, String path, byte[] body, int len) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body, 0, len);
            out.close();
        }
        polling = connection;
        try {
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                reply.write(buf, 0, n);
            }
            in.close();
            return reply.toByteArray();
        } finally {
            polling = null;
            connection.disconnect();
        }
    }

    /** Ends the connection: a blocked recv() returns -1. */
    public static void close() {
        if (closed) {
            return;
        }
        closed = true;
        HttpURLConnection connection = polling;
        if (connection != null) {
            connection.disconnect();
        }
        final String url = token == null ? null : base + "/push/close?token=" + token;
        if (url != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                        c.setRequestMethod("POST");
                        c.getResponseCode();
                        c.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public static synchronized void release() {
        close();
        token = null;
        pending = new byte[0];
        pendingAt = 0;
    }
}
