/*
 * Keeps a background thread connected to the push server through IVIEWSPUSH until stopPush is
 * called, waiting 2 seconds after each session or failed connect before trying again. Each session
 * sends the token string as a type-1 packet. It then reads 8-byte little-endian headers (type,
 * length), each followed by a body of up to 1000 bytes, and passes type-2 bodies to onToken and
 * type-3 bodies to onMessage. A main-thread Handler closes the connection if a header read stays
 * pending for 130 seconds. The static started flag is false while run is looping and true once it
 * returns.
 */
package com.renvovio.libpush.api;

import app.push.PushManager;

import model.PacketHeader;
import model.PushInfo;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.util.Arrays;

import org.json.JSONObject;

public class PushClient extends Thread {
    /**
     * Read at each connect, so a new value takes effect on the next reconnect.
     */
    public static String host = "push-server.example";
    /**
     * Static, so it is shared by all instances: true before any thread has run and again after run
     * returns.
     */
    public static boolean started = true;
    /**
     * Volatile because stopPush writes it from another thread while run reads it.
     */
    private volatile boolean keepRunning = true;
    private PushClient.PushListener listener = null;
    private String token = "";
    private final int clientType = 1;
    /**
     * Runs on the main looper, so the close in handleMessage happens off the push thread; what 1
     * is the read-timeout message posted in run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 1) {
                IVIEWSPUSH.close();
            }
            return false;
        }
    });

    public interface PushListener {
        void onToken(String token);

        void onMessage(PushInfo pushInfo);

        void onConnectionChanged(boolean isConnected);
    }

    public PushClient(String name, String token, PushListener listener) {
        super(name);
        this.listener = listener;
        this.token = token;
    }

    /**
     * Reads four bytes as a little-endian int: {0x01,0x02,0,0} gives 0x0201 = 513, and
     * {0xFF,0,0,0} gives 255 rather than -1. The array needs at least four bytes.
     */
    public static int bytesToInt(byte[] bytes) {
        int num = 0;
        int temp;

        //和0xff做与运算的目的是，bytes[0] - bytes[2]都有可能是负数，
        // 与0xff进行&运算的目的，是消除java中自动类型转换int类型时，高24位填充1的影响，
        // 当负数（包括bytes[0] - bytes[3]）对其进行向高位扩展的时候，整个int类型在计算机中的补码会全是1，即负数。
        //所以与0xff进行按位&，消除高24位的影响（即使填充的是1也与0xff做了与运算，也变成了0）

        temp = (0x000000FF & (bytes[0])) //取低第一个字节转换成int
                | (0x000000FF & (bytes[1])) << 8 //取低第二个字节转换成int
                | (0x000000FF & (bytes[2])) << 16 //取低第三个字节转换成int
                | (0x000000FF & (int) (bytes[3])) << 24; //取低第四个字节转换成int

        num = temp;

        return num;
    }

    /**
     * Bytes 0-3 hold the packet type and bytes 4-7 the body length.
     */
    private PacketHeader parseHeader(byte[] bytes) {
        PacketHeader header = new PacketHeader();
        header.type = bytesToInt(Arrays.copyOfRange(bytes, 0, 4));
        header.length = bytesToInt(Arrays.copyOfRange(bytes, 4, 8));
        return header;
    }

    /**
     * Returns an empty string if the body is not JSON or has no token key.
     */
    private String parseToken(byte[] bytes) {
        String token = "";
        try {
            JSONObject jsonObject = new JSONObject(new String(bytes));
            token = jsonObject.getString("token");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }

    private void dispatchMessage(byte[] bytes, int length, int type) {
        // Sends a type-0 packet of zero length before each dispatch.
        int size = IVIEWSPUSH.send(0, new byte[1], 0);

        // Only types 2 and 3 reach the listener; every other type is dropped.
        switch (type) {
            case 2:
                String t = parseToken(bytes);
                if (listener != null)
                    listener.onToken(t);
                break;
            case 3:
                PushInfo msg = PushManager.parsePushInfo(new String(bytes));
                if (listener != null)
                    listener.onMessage(msg);
                break;

            default:
                break;
        }
    }

    /**
     * Clears keepRunning before closing, so once the current session ends run skips the 2-second
     * wait and exits.
     */
    public void stopPush() {
        keepRunning = false;
        IVIEWSPUSH.close();
    }

    /**
     * Leaves keepRunning set, so run goes on to connect again, to whatever PushClient.host holds
     * then.
     */
    public void disconnect() {
        IVIEWSPUSH.close();
    }

    @Override
    public void run() {
        started = false;
        // One buffer serves both headers and bodies, and its size caps the body length the loop
        // accepts.
        byte[] headerBuf = new byte[1000];
        int size;

        while (keepRunning) {
            int r = IVIEWSPUSH.connect(host);
            if (r >= 0) {
                if (listener != null)
                    listener.onConnectionChanged(true);

                byte[] token = this.token.getBytes();
                // The session continues only while each send or recv returns a positive size.
                size = IVIEWSPUSH.send(clientType, token, token.length);

                while (size > 0) {
                    // Close the connection if no packet arrives in time
                    handler.sendEmptyMessageDelayed(1, 130000);

                    int packetHeaderLen = 8; //包头8字节
                    size = IVIEWSPUSH.recv(headerBuf, packetHeaderLen);
                    // Cancelled right after the header read, so only a silent wait for a header
                    // trips the timeout; body reads are not timed.
                    handler.removeMessages(1);

                    if (size > 0) {
                        PacketHeader header = parseHeader(headerBuf);

                        // A body longer than the buffer ends the session and leads to a reconnect.
                        if (header.length > headerBuf.length) {
                            break;
                        }

                        if (header.length > 0) {
                            size = IVIEWSPUSH.recv(headerBuf, header.length);
                            if (size > 0) {
                                // Copies only the bytes recv reported.
                                byte[] newMsg = Arrays.copyOf(headerBuf, size);
                                dispatchMessage(newMsg, header.length, header.type);
                            }
                        } else {
                            // With no body, the header buffer itself is passed on.
                            dispatchMessage(headerBuf, header.length, header.type);
                        }
                    }
                }
            }
            // Drops any pending timeout so a late close cannot hit the next connection.
            handler.removeMessages(1);
            IVIEWSPUSH.release();
            if (listener != null)
                listener.onConnectionChanged(false);

            if (keepRunning) {
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // SSLPushService.onCreate polls this to know a new thread may start.
        started = true;
    }
}
