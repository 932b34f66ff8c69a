/*
 * Android service that owns one PushClient thread and relays its callbacks. Tokens are kept in a
 * static field and, like pushes, forwarded to PushManager.listener; connection state is mirrored
 * in connected. onCreate starts the thread at once, or polls each second until the previous
 * thread's run has returned, and startPushThread ignores a start while a client exists. stop tears
 * the client down and stops the service, while setHost forces a reconnect. On API 33 and lower,
 * onStartCommand puts the service in the foreground with an empty notification.
 */
package com.renvovio.libpush.api;

import app.api.NotificationChannelFactory;

import app.push.PushManager;

import device.DeviceInfo;
import model.PushInfo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

public class SSLPushService extends Service {
    /**
     * Written from the push thread by onConnectionChanged.
     */
    public static boolean connected = false;
    /**
     * Set by onToken and cleared by stop.
     */
    private static String token = "";
    /**
     * Non-null from startPushThread until stop, and used as the single-instance guard.
     */
    private static PushClient pushClient = null;
    private String logTag = "SSLPushService>>";
    private final PushBinder binder = new PushBinder();

    private class PushBinder extends Binder {
    }

    /**
     * The resulting JSON is the token PushClient sends as its first packet on every connection; a
     * missing user id is read as 0.
     */
    private String buildDeviceInfoJson() {
        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        long userId = sp.getLong("key_user_id", 0);
        return String.format("{\"imei\":\"%s\",\"imsi\":\"%s\",\"type\":\"%s\",\"brand\":\"%s\",\"bundle_id\":\"%s\"}", DeviceInfo.getImei(userId, this), DeviceInfo.getImsi(userId, this), DeviceInfo.getType(), DeviceInfo.getBrand(), "com.example.app");
    }

    public static String getToken() {
        // Maps null as well as empty to an empty string.
        return TextUtils.isEmpty(token) ? "" : token;
    }

    /**
     * Only disconnects; PushClient.run reads host on its next connect, so the change applies after
     * the 2-second retry delay.
     */
    public static void setHost(String h) {
        PushClient.host = h;
        if (pushClient != null) {
            pushClient.disconnect();
        }
    }


    /**
     * The callbacks below run on the push thread, not the main thread.
     */
    private synchronized void startPushThread() {
        if (pushClient != null) {
            return;
        }
        pushClient = new PushClient("PushThread", buildDeviceInfoJson(), new PushClient.PushListener() {
            @Override
            public void onMessage(PushInfo pushInfo) {
                // Reads the listener into a local so it cannot become null between the check and
                // the call.
                PushManager.PushListener l = PushManager.listener;
                if (l != null) {
                    l.onMessageReceived(pushInfo);
                }
            }

            @Override
            public void onToken(String _token) {
                token = _token;
                PushManager.PushListener l = PushManager.listener;
                if (l != null) {
                    l.onRegistered(_token, false);
                }
            }

            @Override
            public void onConnectionChanged(boolean isConnected) {
                connected = isConnected;
            }
        });
        pushClient.start();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (this) {
            // started is true before any client has run, so the first creation starts at once.
            if (PushClient.started) {
                startPushThread();
            } else {
                // Wait for the previous push thread to finish before starting a new one
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Polls each second until the old thread's run has returned.
                        while (!PushClient.started) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        startPushThread();
                    }
                }).start();
            }
        }
    }

    /**
     * Clears the token first so getToken reports empty at once; nulling pushClient lets the next
     * onCreate start a fresh thread.
     */
    public static synchronized void stop(Context context) {
        token = "";
        if (pushClient != null) {
            pushClient.stopPush();
            pushClient = null;
        }
        context.stopService(new Intent(context, SSLPushService.class));
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Devices above API 33 skip the foreground call.
        if (Build.VERSION.SDK_INT <= 33) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id is the package name, and Integer.MAX_VALUE is the notification id
                // shared with InnerService.
                String channelId = getPackageName();
                NotificationChannel notificationChannel = NotificationChannelFactory.createChannel(channelId, "PushService", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
                Notification notification = new Notification.Builder(getApplicationContext(), channelId).build();
                startForeground(Integer.MAX_VALUE, notification);
            } else {
                // Started before this service's own startForeground; see InnerService.
                startService(new Intent(this, InnerService.class));
                startForeground(Integer.MAX_VALUE, new Notification());
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Takes the same foreground id as SSLPushService and stops at once, which removes the empty
     * notification while SSLPushService stays in the foreground (before Android O).
     */
    public static class InnerService extends Service {

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            startForeground(Integer.MAX_VALUE, new Notification());
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
