// Stand-in for the native push-socket SDK (com.renvovio.libpush.api.IVIEWSPUSH): a plain TCP
// client for the server stand-in's push channel. Packets both ways are an 8-byte header (LE32 type,
// LE32 body length) and the body, as PushClient parses them.
// The host is given by PushClient (host or host:port); without a port, the static port below is
// used, which whoever starts the server stand-in sets.
package com.renvovio.libpush.api;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class IVIEWSPUSH {
    public static volatile int port = 0;
    private static Socket socket;

    public static synchronized int connect(String host) {
        release();
        try {
            String name = host;
            int p = port;
            int colon = host.lastIndexOf(':');
            if (colon > 0) {
                name = host.substring(0, colon);
                p = Integer.parseInt(host.substring(colon + 1));
            }
            socket = new Socket(name, p);
            return 0;
        } catch (Exception e) {
            socket = null;
            return -1;
        }
    }

    /**
     * Returns the bytes written (header included), or -1.
     */
    public static int send(int type, byte[] data, int len) {
        Socket s = socket;
        if (s == null) {
            return -1;
        }
        try {
            byte[] packet = new byte[8 + len];
            putInt(packet, 0, type);
            putInt(packet, 4, len);
            System.arraycopy(data, 0, packet, 8, len);
            OutputStream out = s.getOutputStream();
            synchronized (s) {
                out.write(packet);
                out.flush();
            }
            return packet.length;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Blocks until len bytes are read; returns len, or -1 when the connection ends first.
     */
    public static int recv(byte[] buf, int len) {
        Socket s = socket;
        if (s == null) {
            return -1;
        }
        try {
            InputStream in = s.getInputStream();
            int read = 0;
            while (read < len) {
                int n = in.read(buf, read, len - read);
                if (n < 0) {
                    return -1;
                }
                read += n;
            }
            return read;
        } catch (Exception e) {
            return -1;
        }
    }

    public static void close() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized void release() {
        close();
        socket = null;
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}
