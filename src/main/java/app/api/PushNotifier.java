/*
 * Turns an incoming push into either a launched screen or a system notification. onPushReceived
 * needs a stored access token; it then either routes the push through handleCallPush and
 * routePush, or opens the target activity directly. routePush chooses between a dialog activity
 * and scheduleNotify. scheduleNotify either shows the notification at once or, for pushes with an
 * image, runs a Timer that loads the image with Glide on the main thread and calls
 * showNotification with or without the bitmap. The static fields isRinging, requestCode,
 * ringNotifyId and retryCount are shared by every call.
 */
package app.api;

import app.media.AppUtils;
import app.media.Logger;

import model.PushInfo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.dralebex.dralebex.App;
import com.dralebex.dralebex.MainActivity;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.view.CallRingingActivity;
import com.dralebex.dralebex.view.FriendsActivity;
import com.dralebex.dralebex.view.FriendsDialogActivity;
import com.dralebex.dralebex.view.LiveViewBaseActivity;
import com.dralebex.dralebex.view.LoginActivity;
import com.dralebex.dralebex.view.NotifyDialogActivity;

import java.util.Timer;
import java.util.TimerTask;

public class PushNotifier {

    /**
     * While true, showNotification posts nothing for types "1" and "100"; handleCallPush clears it
     * for those types.
     */
    public static boolean isRinging = false;
    /**
     * Goes up once per notification and wraps from 256 to 0, so PendingIntent request codes run
     * 1..255, then 0, 1, and so on. Distinct codes keep UPDATE_CURRENT from overwriting the extras
     * of another pending notification.
     */
    public static int requestCode = 0;
    private static String TAG = "PushInfoManager>>";
    /**
     * Incremented before each use and reset when it reaches 6, so ids cycle 1..5, then 0: six ids
     * reused in turn.
     */
    private static int ringNotifyId = 0;
    /**
     * Counts image-load attempts of the delayed notification. scheduleNotify resets it, and
     * ImageLoadListener stops retrying once it exceeds 5.
     */
    private static int retryCount = 0;

    static String getTag() {
        return TAG;
    }

    static int getRetryCount() {
        return retryCount;
    }

    static void setRetryCount(int retryCount) {
        PushNotifier.retryCount = retryCount;
    }

    /**
     * Types "200" and "201" open FriendsActivity. Type "20" opens MainActivity and broadcasts the
     * device-offline action right away, while the intent is built, not when it is clicked. Other
     * types open MainActivity with entrance=1. NEW_TASK lets the intent start from a context that
     * is not an activity.
     */
    private static void setPushIntent(Intent intent, Context context, final PushInfo pushInfo) {
        intent.putExtra("TYPE_PUSH_CLICKED", 2);
        intent.putExtra("notify_time", System.currentTimeMillis());

        switch (pushInfo.getType()) {
            case "200":
            case "201":
                intent.setClass(context, FriendsActivity.class);
                break;
            case "20":
                intent.setClass(context, MainActivity.class);
                Intent offlineIntent = new Intent();
                offlineIntent.setAction("com.dralebex.dralebex.api.ACTION_DEVICE_OFFLINE");
                App.getInstance().sendBroadcast(offlineIntent);
                break;
            default:
                intent.putExtra("entrance", 1);
                intent.setClass(context, MainActivity.class);
        }
        intent.putExtra("pushInfo", pushInfo);
        intent.putExtra("uid", pushInfo.getUid());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Friend types "200"/"201" and pushes without an image URL are shown at once with no picture.
     * Otherwise NotifyDelayTask first fires after 2000 ms and then every 1000 ms, until a listener
     * cancels the timer.
     */
    public static void scheduleNotify(PushInfo pushInfo, Context context, Intent intent, int notifyId) {
        if (pushInfo.getType().equals("200") || pushInfo.getType().equals("201") || TextUtils.isEmpty(pushInfo.getImageUrl())) {
            showNotification(pushInfo, context, intent, null, notifyId);
        } else {
            retryCount = 0;
            Timer timer = new Timer();
            timer.schedule(new NotifyDelayTask(pushInfo, context, timer, intent, notifyId), 2000, 1000);
        }
    }

    /**
     * Returns {access token, refresh token} from the "config" preferences; each is an empty string
     * when unset.
     */
    private static String[] getTokens() {
        String[] tokens = new String[2];
        String token = "";
        String tokenRefresh = "";
        SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);
        tokens[0] = sharedPreferences.getString(LoginActivity.HTTP_ACCESS_TOKEN, token);
        tokens[1] = sharedPreferences.getString(LoginActivity.HTTP_TOKEN_REFRESH_KEY, tokenRefresh);
        return tokens;
    }

    /**
     * Returns false and does nothing when context or push is null, or when no access token is
     * stored. State 1 goes through handleCallPush; state 2 opens the target screen immediately;
     * any other state does nothing and still returns true. handleCallPush holds the same class
     * monitor, so the nested lock is re-entered.
     */
    public static boolean onPushReceived(Context context, PushInfo pushInfo, int state) {
        synchronized (PushNotifier.class) {
            if (context == null || pushInfo == null) {
                return false;
            }

            String[] check = getTokens();
            if (TextUtils.isEmpty(check[0])) {
                return false;
            }
            switch (state) {
                case 1:
                    handleCallPush(context, pushInfo);
                    break;
                case 2:
                    Intent intent = new Intent();
                    setPushIntent(intent, context, pushInfo);
                    context.startActivity(intent);
                    break;
            }

            return true;

        }


    }

    /**
     * Both branches first advance ringNotifyId, so each push takes the next id in the 0..5 cycle.
     * Types "1" and "100" also broadcast finish-ringing with message "answer", clear isRinging,
     * set isPushInfoIn and start CallRingingActivity with the same notify_id. Other types only
     * post the notification.
     */
    private static synchronized void handleCallPush(Context context, PushInfo pushInfo) {
        Intent intent = new Intent();
        String type = pushInfo.getType();
        intent.putExtra("pushInfo", pushInfo);
        switch (type) {
            case "1":
            case "100":
                Intent finishIntent = new Intent();
                finishIntent.setAction("com.dralebex.dralebex.api.ACTION_FINISH_RINGING_ACCEPT");
                finishIntent.putExtra("message", "answer");
                context.sendBroadcast(finishIntent);
                isRinging = false;
                ringNotifyId++;
                if (ringNotifyId >= 6) {
                    ringNotifyId = 0;
                }
                // The same Intent object is then retargeted at CallRingingActivity;
                // showNotification rewrites its class and extras whenever it runs.
                routePush(pushInfo, context, intent, ringNotifyId);

                intent.setClass(context, CallRingingActivity.class);
                intent.putExtra("notify_id", ringNotifyId);
                // apply() writes to disk asynchronously, but readers in this process see the new
                // value at once.
                SharedPreferences.Editor pageDataConfig = context.getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE).edit();
                pageDataConfig.putBoolean("isPushInfoIn", true);
                pageDataConfig.apply();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                Logger.logInfo(TAG, "handlerPushReceive: startActivity CallRingingActivity");
                break;
            default:
                ringNotifyId++;
                if (ringNotifyId >= 6) {
                    ringNotifyId = 0;
                }
                routePush(pushInfo, context, intent, ringNotifyId);

        }

    }

    /**
     * Type 0 opens FriendsDialogActivity; any other type sets isPushInfoEnterNotify and opens
     * NotifyDialogActivity. CLEAR_TOP closes activities above an existing instance of the target
     * in its task. isGlobalDialogOn is set before the launch.
     */
    public static void openDialogActivity(PushInfo pushInfo, Context context, Intent intent, int type) {
        if (type == 0) {
            intent.setClass(context, FriendsDialogActivity.class);
        } else {
            SharedPreferences sharedPreferences = context.getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("isPushInfoEnterNotify", true);
            edit.apply();
            intent.setClass(context, NotifyDialogActivity.class);
        }
        intent.putExtra("TYPE_PUSH_CLICKED", 2);
        intent.putExtra("notify_time", System.currentTimeMillis());
        intent.putExtra("pushInfo", pushInfo);
        intent.putExtra("uid", pushInfo.getUid());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        LiveViewBaseActivity.isGlobalDialogOn = true;
        context.startActivity(intent);
    }

    /**
     * With a network, friend pushes mark the friends list as changed and every type goes to
     * scheduleNotify. Without one, friend pushes open the friends dialog instead of a
     * notification, and other types still go to scheduleNotify.
     */
    private static void routePush(PushInfo pushInfo, Context context, Intent intent, int ringNotifyId) {
        if (AppUtils.isNetworkConnected(context)) {
            if (pushInfo.getType().equals("200") || pushInfo.getType().equals("201")) {
                FriendsActivity.dataHasChanged = true;
            }
            scheduleNotify(pushInfo, context, intent, ringNotifyId);
        } else {
            switch (pushInfo.getType()) {
                case "200":
                case "201":
                    FriendsActivity.dataHasChanged = true;
                    openDialogActivity(pushInfo, context, intent, 0);
                    break;
                default:
                    scheduleNotify(pushInfo, context, intent, ringNotifyId);
            }
        }

    }

    /**
     * Rebuilds the intent with setPushIntent, wraps it in a PendingIntent under a fresh request
     * code, and fills the collapsed and expanded custom layouts. It then builds the notification
     * through a channel on Android 8+ or NotificationCompat below, and posts it under notifyId.
     */
    public static void showNotification(final PushInfo pushInfo, Context context, Intent intent, Bitmap iconBitmap, int notifyId) {
        setPushIntent(intent, context, pushInfo);

        requestCode++;
        if (requestCode > 255) {
            requestCode = 0;
        }

        PendingIntent notifyIntent;
        // From Android 12 a PendingIntent must declare its mutability, hence FLAG_IMMUTABLE there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notifyIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            notifyIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String notifyTitle, notifyText;
        // Friend pushes take their title from the image URL field and their text from the ticker.
        if (!pushInfo.getType().equals("200") && !pushInfo.getType().equals("201")) {
            notifyTitle = pushInfo.getTitle();
            notifyText = pushInfo.getContent();
        } else {
            notifyTitle = pushInfo.getImageUrl();
            notifyText = pushInfo.getTicker();
        }
        RemoteViews rmvSmall = new RemoteViews(context.getPackageName(), R.layout.layout_push_collapsed_view);
        rmvSmall.setTextViewText(R.id.push_content_title, notifyTitle);
        rmvSmall.setTextViewText(R.id.push_content_text, notifyText);
        rmvSmall.setImageViewResource(R.id.push_content_icon, R.drawable.notification_icon);

        RemoteViews rmvBig = new RemoteViews(context.getPackageName(), R.layout.layout_push_expanded_view);
        rmvBig.setTextViewText(R.id.push_content_title, notifyTitle);
        rmvBig.setTextViewText(R.id.push_content_text, notifyText);
        rmvBig.setImageViewResource(R.id.push_content_icon, R.drawable.notification_icon);
        // The picture slot appears only when a bitmap was loaded; otherwise GONE removes its space
        // from both layouts.
        if (iconBitmap != null) {
            rmvSmall.setViewVisibility(R.id.push_content_image, View.VISIBLE);
            rmvBig.setViewVisibility(R.id.push_content_image, View.VISIBLE);
            rmvSmall.setImageViewBitmap(R.id.push_content_image, iconBitmap);
            rmvBig.setImageViewBitmap(R.id.push_content_image, iconBitmap);
        } else {
            rmvSmall.setViewVisibility(R.id.push_content_image, View.GONE);
            rmvBig.setViewVisibility(R.id.push_content_image, View.GONE);
        }
        Notification notification;
        // From Android 8 a notification needs a channel. Type "1" gets its own "_call" channel
        // with the notice_2 sound; other types use a channel named after the package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel;
            String channelId;
            if (pushInfo.getType().equals("1")) {
                channelId = context.getPackageName() + "_call";
                mChannel = new NotificationChannel(channelId, "PushServiceCall", NotificationManager.IMPORTANCE_HIGH); // 创建通知通道
                Logger.logInfo(TAG, "添加声音");
                mChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notice_2), null);
            } else {
                channelId = context.getPackageName();
                mChannel = new NotificationChannel(channelId, "PushService", NotificationManager.IMPORTANCE_HIGH);
            }
            mChannel.shouldShowLights();
            mChannel.shouldVibrate();
            mChannel.setBypassDnd(true);
            mChannel.enableVibration(true);//震动
            mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.enableLights(true); // 闪光
            mChannel.setLightColor(Color.GREEN); // 灯光颜色
            mChannel.setShowBadge(true); // 桌面launcher消息角标

            // Creating an existing channel id again does not change its sound, vibration or
            // importance, so the settings above apply only when the channel is first made.
            nm.createNotificationChannel(mChannel);
            Notification.Builder builder = new Notification.Builder(context, channelId); // 与channelId对应
            builder.setTicker(pushInfo.getTicker());

            builder.setContentTitle(notifyTitle);
            builder.setContentText(notifyText);
            builder.setAutoCancel(true);


            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setContentIntent(notifyIntent);
            // The notification sounds only the first time it is shown, not on later updates; the
            // cancel before each notify below makes every post a new one.
            builder.setOnlyAlertOnce(true);
            try {
                if (iconBitmap != null) {
                    builder.setCustomContentView(rmvSmall);
                    builder.setCustomBigContentView(rmvBig);
                } else {
                    builder.setCustomContentView(rmvSmall);
                }
                notification = builder.build();
            } catch (Exception ex) {
                return;
            }
        } else {
            // Before Android 8 there are no channels. Sound is set per notification, only for type
            // "1", and the custom views go straight into the built Notification's fields.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setTicker(pushInfo.getTicker());
            builder.setContentTitle(notifyTitle);
            builder.setContentText(notifyText);
            builder.setAutoCancel(true);

            Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notice_2);
            if (pushInfo.getType().equals("1")) {
                builder.setSound(uri, NotificationManager.IMPORTANCE_HIGH);
            }

            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setContentIntent(notifyIntent);
            notification = builder.build();
            if (iconBitmap != null) {
                notification.contentView = rmvSmall;
                notification.bigContentView = rmvBig;
            } else {
                notification.contentView = rmvSmall;
            }
        }
        // Types other than "1" and "100" are always posted; those two are posted only while
        // isRinging is false. Cancelling first makes a reused id from the 0..5 cycle show as a new
        // notification.
        if (!pushInfo.getType().equals("1") && !pushInfo.getType().equals("100")) {
            nm.cancel(notifyId);
            nm.notify(notifyId, notification);
        } else if (!isRinging) {
            nm.cancel(notifyId);
            nm.notify(notifyId, notification);

        }
    }


    /**
     * Holds the arguments of one delayed notification together with its Timer, so the listeners
     * can cancel that timer. run() executes on the Timer thread and only posts to the main looper,
     * because Glide must start loads into a target there.
     */
    static class NotifyDelayTask extends TimerTask {
        final PushInfo pushInfo;
        final Context context;
        final Timer timer;
        final Intent intent;
        final int notifyId;

        NotifyDelayTask(PushInfo pushInfo, Context context, Timer timer, Intent intent, int notifyId) {
            this.pushInfo = pushInfo;
            this.context = context;
            this.timer = timer;
            this.intent = intent;
            this.notifyId = notifyId;
        }

        @Override
        public void run() {
            Handler mAInHandler = new Handler(Looper.getMainLooper());
            mAInHandler.post(new NotifyRunnable(this));
        }
    }

    /**
     * Each tick raises retryCount and starts a new Glide load, turning a URL that doesn't start
     * with "http" into a full one through AppUtils.buildUrl. Ticks keep coming every second until
     * a listener cancels the timer.
     */
    static class NotifyRunnable implements Runnable {
        final NotifyDelayTask delayTask;

        NotifyRunnable(NotifyDelayTask delayTask) {
            this.delayTask = delayTask;
        }

        @Override
        public void run() {
            setRetryCount(getRetryCount() + 1);
            String imageUrl = this.delayTask.pushInfo.getImageUrl();
            if (!imageUrl.startsWith("http")) {
                imageUrl = AppUtils.buildUrl(imageUrl);
            }
            Glide.with(this.delayTask.context)
                    .asBitmap()
                    .load(imageUrl)
                    .listener(new ImageLoadListener(this))
                    .into(new NotificationIconTarget(this));
        }

        /**
         * Glide needs a target to load into. The bitmap is used in ImageLoadListener, whose false
         * return lets Glide still deliver it here, where nothing is done with it.
         */
        static class NotificationIconTarget extends SimpleTarget<Bitmap> {
            final NotifyRunnable runnable;

            NotificationIconTarget(NotifyRunnable runnable) {
                this.runnable = runnable;
            }

            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            }
        }

        /**
         * On a failure with no exception, or with a message not containing "Failed to load
         * resource", this stops the timer and shows the notification without an image. A "Failed
         * to load resource" failure leaves the timer running for another try until retryCount
         * passes 5. For example, the sixth tick sets it to 6, about 7 s after scheduling, and
         * shows the notification without an image.
         */
        static class ImageLoadListener implements RequestListener<Bitmap> {
            final NotifyRunnable runnable;

            ImageLoadListener(NotifyRunnable runnable) {
                this.runnable = runnable;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                Logger.logInfo(getTag(), "onException1: ");
                if (e != null) {
                    Logger.logInfo(getTag(), "打印 -- - " + e.getMessage());
                    if (!e.getMessage().contains("Failed to load resource")) {
                        this.runnable.delayTask.timer.cancel();
                        NotifyDelayTask task0 = this.runnable.delayTask;
                        PushNotifier.showNotification(task0.pushInfo, task0.context, task0.intent, null, task0.notifyId);
                    }
                } else {
                    this.runnable.delayTask.timer.cancel();
                    NotifyDelayTask task0 = this.runnable.delayTask;
                    PushNotifier.showNotification(task0.pushInfo, task0.context, task0.intent, null, task0.notifyId);
                }
                if (getRetryCount() > 5) {
                    this.runnable.delayTask.timer.cancel();
                    NotifyDelayTask task0 = this.runnable.delayTask;
                    PushNotifier.showNotification(task0.pushInfo, task0.context, task0.intent, null, task0.notifyId);
                }

                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                this.runnable.delayTask.timer.cancel();
                NotifyDelayTask task = this.runnable.delayTask;
                PushNotifier.showNotification(task.pushInfo, task.context, task.intent, resource, task.notifyId);
                return false;
            }
        }
    }
}
