/*
 * Keeps one AvClient session to a device for sending commands, through a lazily built singleton.
 * fetchUid gets a token from ApiManager, stores it and opens the session. start reuses the stored
 * token, but waits a second if it is called within a second of stop. Frames sent through
 * sendOrQueue while there is no session are queued, then replayed 200 ms apart by a background
 * thread once the new session reports any status. Status and command events go to the data
 * listener, and release clears the device, token, listeners and queue and drops the instance.
 */
package app.download;

import app.api.ApiManager;
import app.api.AvClient;

import app.model.Credentials;
import app.model.RawFrame;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StreamManager {
    private final int mode;
    private AvClient connection = null;
    private String deviceId;
    private ResultListener connectionListener = null;
    private AvClient.ConnectionListener dataListener = null;
    private AvClient.AudioCallback cfgAVCallback = null;
    /**
     * Built with the Handler constructor that binds to the looper of the thread that first calls
     * getInstance, so that thread must have one. It only handles the delayed reopen.
     */
    private Handler handler;

    public interface ResultListener {
        void onResult(Credentials advertToken);

        void onErr(String message);
    }

    /**
     * Frames waiting for a session. The list is synchronized, and the drain loop also locks it so
     * the empty check and the removal happen together.
     */
    private List<RawFrame> listRaw = Collections.synchronizedList(new ArrayList<RawFrame>());

    /**
     * Any previous session is released first, so at most one AvClient is held at a time. reason is
     * not read.
     */
    private void openConnection(String token, int reason) {
        if (connection != null) {
            connection.release();
        }
        connection = new AvClient(deviceId, token, new AvClient.ConnectionListener() {
            @Override
            public void onStatus(String token, int result) {
                if (dataListener != null) {
                    dataListener.onStatus(token, result);
                }
                // Runs on every status report, including negative ones, so frames queued before
                // the session came up are sent in order.
                if (listRaw.size() > 0) {
                    // flush the frames queued while there was no connection
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (true) {
                                RawFrame removeFirst;
                                synchronized (listRaw) {
                                    if (listRaw.isEmpty()) {
                                        break;
                                    }
                                    // The frame is removed under the lock but sent outside it, so
                                    // the 200 ms pauses do not hold the lock.
                                    removeFirst = listRaw.remove(0);
                                }
                                // If the session is gone by then, send returns -1 and the frame is
                                // not queued again.
                                StreamManager.this.send(removeFirst.frameId, removeFirst.payload, removeFirst.length);
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();

                }
            }

            @Override
            public void onCommand(String uid, int frameId, byte[] payload, Object extra) {
                if (dataListener != null) {
                    dataListener.onCommand(uid, frameId, payload, extra);
                }
            }
        });
        // The audio callback set through setConfigListener is applied to each new session.
        if (cfgAVCallback != null) {
            connection.setAudioCallback(cfgAVCallback);
        }
    }

    private StreamManager() {
        mode = 0;
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // Message 0 carries the token captured when the message was posted.
                        String lastToken = (String) msg.obj;
                        openConnection(lastToken, 2);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Volatile for the double-checked lock in getInstance. release sets it back to null so the
     * next call builds a new manager.
     */
    private volatile static StreamManager instance = null;
    /**
     * Time of the last stop. start waits when less than one second has passed since then.
     */
    private long LastConnectTime = 0;

    public static StreamManager getInstance() {
        if (instance == null) {
            synchronized (StreamManager.class) {
                if (instance == null) {
                    instance = new StreamManager();
                }
            }
        }
        return instance;
    }

    /**
     * 停止链接
     */
    public void stop() {
        if (connection != null) {
            byte[] bytes = new byte[1];
            connection.sendRaw(21, bytes, 0);
            connection.release();
        }
        // Dropping a pending message 0 keeps a stopped manager from reopening on its own. The
        // timestamp set next drives the one-second throttle in start().
        handler.removeMessages(0);
        this.LastConnectTime = System.currentTimeMillis();
        connection = null;
    }

    private String lastToken = "";

    /**
     * With no token, fetches one for the current device id, which opens the session on success.
     * Example: a stop at t followed by a start at t+300 ms posts a reopen for t+1300 ms.
     */
    public void start() {
        if (TextUtils.isEmpty(lastToken)) {
            fetchUid(deviceId);
            return;
        }
        // 连接频率
        if (System.currentTimeMillis() - LastConnectTime < 1000) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = lastToken;
            handler.sendMessageDelayed(msg, 1000);
            return;
        }
        openConnection(lastToken, 1);
    }

    public AvClient getConnection() {
        return connection;
    }

    /**
     * 获取连接状态
     */
    public int getStatus() {
        // Returns -1 when there is no session; otherwise the session type from AvClient.
        if (null != connection) {
            return connection.getSessionType();
        }
        return -1;
    }

    /**
     * Afterwards deviceId and lastToken are null, so start goes to fetchUid, which returns at once
     * on the null id until setDeviceId is called.
     */
    public void release() {
        deviceId = null;
        stop();
        connectionListener = null;
        dataListener = null;
        listRaw.clear();
        lastToken = null;
        instance = null;
    }

    /**
     * Sends right away or returns -1; nothing is queued.
     */
    public int send(int frameId, byte[] payload, int length) {
        if (connection != null) {
            return connection.sendRaw(frameId, payload, length);
        }
        return -1;
    }

    /**
     * Returns -1 whether or not start manages to open a session. Queued frames go out after the
     * next status report.
     */
    public int sendOrQueue(int frameId, byte[] payload, int length) {
        if (connection != null) {
            return connection.sendRaw(frameId, payload, length);
        }
        listRaw.add(new RawFrame(frameId, payload, length));
        start();
        return -1;
    }

    public StreamManager setDataListener(AvClient.ConnectionListener dataListener) {
        this.dataListener = dataListener;
        return this;
    }

    public StreamManager setStatusListener(ResultListener callback) {
        this.connectionListener = callback;
        return this;
    }

    public StreamManager setConfigListener(AvClient.AudioCallback cfgAVCallback) {
        this.cfgAVCallback = cfgAVCallback;
        return this;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void fetchUid(String deviceId) {
        // An empty id is ignored without calling the error listener.
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        ApiManager.getInstance().subscribeLiveToken(deviceId, new Observer<Credentials>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Credentials advertToken) {
                // The listener sees the credentials before the session opens.
                if (connectionListener != null) {
                    connectionListener.onResult(advertToken);
                }
                // The token is kept so that later start() calls reopen without fetching again.
                lastToken = advertToken.getToken();
                openConnection(lastToken, 3);
            }

            @Override
            public void onError(Throwable e) {
                // Errors only reach onErr, and no retry is scheduled.
                String errMsg = ApiManager.getInstance().parseError(e);
                if (connectionListener != null) connectionListener.onErr(errMsg);
            }

            @Override
            public void onComplete() {
            }
        });
    }
}
