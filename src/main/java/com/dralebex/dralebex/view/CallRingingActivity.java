/*
 * Runs the full-screen incoming-call screen opened by a push. onCreate shows the call only when
 * the "isPushInfoIn" preference flag is set; otherwise it opens MainActivity. With the flag set,
 * it wakes the screen, reads the PushInfo extra, shows the uid, name and a Glide-loaded preview,
 * and after 500 ms starts the ringtone, vibration and a 30-second timeout. The user answers or
 * declines by swiping the icons or clicking the focusable panels; both clear the flag, stop the
 * alarm and finish, and answering also opens the live view. A main-looper Handler runs all delayed
 * work and drops it once isDestroy is set.
 */
package com.dralebex.dralebex.view;

import app.api.PushNotifier;
import app.media.AppUtils;
import app.media.Logger;

import model.PushInfo;

import rx.RxViews;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.MainActivity;
import com.dralebex.dralebex.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements OnClickListener so the RxViews click streams of the two panels can route into
 * onClick.
 */
public class CallRingingActivity extends BaseActivity implements View.OnClickListener {
    private ImageView ivRing;
    private ImageView ivAnswer;
    private ImageView ivDecline;
    private MediaPlayer mPlayer;
    private TextView tvUid;
    private TextView tvName;
    private TextView tvType;
    private ImageView ivType;
    private ImageView ivPreview;
    private Vibrator vibrator;
    private ImageView ivMoveRight;
    private ImageView ivMoveLeft;
    private RelativeLayout rlAnswer;
    private RelativeLayout rlHandup;
    private LinearLayout type1;
    private LinearLayout type2;
    /**
     * Log prefix; the printlns below append to it with no separator.
     */
    private String TAG = "CallRinging>>>>";
    private PushInfo info;
    /**
     * Handler message codes: a decoded bitmap is ready, the ring timeout, a delayed alarm start,
     * and an image-load retry.
     */
    private static final int TAG_GET_IMAGE = 1;
    private static final int TAG_DELAY_HAND = 2;
    private static final int TAG_DELAY_ALARM = 3;
    /**
     * 1000 * 30 = 30000 ms, so an unanswered call ends 30 seconds after the most recent
     * startAlarm.
     */
    private static final int delayHandTimeMs = 1000 * 30;
    private static final int TAG_DELAY_GET = 4;
    private float defaultAnX = 0;
    /**
     * Set in onDestroy; the handler, startRing and getImgFromUrl check it so late callbacks do
     * nothing.
     */
    private boolean isDestroy = false;
    /**
     * Screen-bright wake lock acquired in turnScreenOn and released in onDestroy or before the
     * next acquire.
     */
    private PowerManager.WakeLock wakeLock;
    private PowerManager manager;
    private long resumeTime = 0;
    /**
     * True once the call ends by answer, decline or timeout; onDestroy resets
     * PushNotifier.isRinging only while this is false.
     */
    private boolean isUserClose = false;
    /**
     * Bound to the main looper so every case can touch views directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isDestroy) {
                return;
            }
            switch (msg.what) {
                // Posted by getImag's worker thread; a null bitmap means the fetch or decode
                // failed, so a retry through TAG_DELAY_GET is scheduled 2 s later.
                case TAG_GET_IMAGE: {
                    Bitmap bmp = (Bitmap) msg.obj;
                    if (bmp == null) {
                        Logger.logInfo(TAG, "handleMessage:bmp=null " + (info != null));
                        handler.sendEmptyMessageDelayed(TAG_DELAY_GET, 2000);
                        break;
                    }
                    if (null != ivPreview) {
                        ivPreview.setImageBitmap(bmp);
                    }
                }
                break;
                // Fires when nobody answered: it posts the "call handed" notification and
                // finishes, and onDestroy then stops the ring and vibration.
                case TAG_DELAY_HAND: {
                    notifyCallHanded();
                    isUserClose = true;
                    finish();
                }
                break;
                case TAG_DELAY_ALARM: {
                    startAlarm();
                }
                break;
                // Reads info at the time the retry fires, so after onNewIntent the retry loads the
                // newest image URL.
                case TAG_DELAY_GET: {
                    if (info != null) {
                        getImgFromUrl(info.getImageUrl());
                    }
                    break;
                }
            }
        }
    };

    /**
     * Fetches and decodes the image on a new thread and scales it to ivPreview's current size. The
     * finally block always sends TAG_GET_IMAGE, so a failed fetch still reaches the handler as a
     * null bitmap and triggers a retry.
     */
    private void getImag(String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = Message.obtain();
                Bitmap bmp = null;
                try {
                    InputStream in = AppUtils.openUrlStream(url);
                    try {
                        bmp = BitmapFactory.decodeStream(in);
                        bmp = AppUtils.scaleBitmap(bmp, ivPreview.getWidth(), ivPreview.getHeight());
                    } catch (Exception e) {
                        System.err.println(TAG + "getImgFromUrl ERROR");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Logger.logInfo(TAG, "getImgFromUrl: over " + (bmp != null));
                    message.what = TAG_GET_IMAGE;
                    message.obj = bmp;
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initEvent() {
        // Answer gesture: the icon may only slide right. Example at 1080 px width and density 3:
        // maxTrX = 1080 - 480 = 600 px, and the release threshold tr = 540 - 234 = 306 px. A 350
        // px drag snaps to 600 and answers; a 200 px drag springs back.
        ivAnswer.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                float maxTrX = getWidthPixels(getBaseContext()) - dp2px(getBaseContext(), 160);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        notifyMove(false);
                        ivDecline.setVisibility(View.GONE);
                        // Returning true from DOWN is what makes the view receive the following
                        // MOVE and UP events; the decline icon is hidden so only one gesture is
                        // live.
                        downRawX = event.getRawX();
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        moveRawX = event.getRawX();
                        // The offset is clamped into 0..maxTrX, so dragging left of the start
                        // point leaves the icon in place.
                        move = moveRawX - downRawX;
                        move = Math.min(move, maxTrX);
                        if (move < 0) {
                            move = 0;
                        }
                        v.setTranslationX(move);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        float tr = (getWidthPixels(getBaseContext()) >> 1) - dp2px(getBaseContext(), 78);
                        if (move >= tr) {
                            move = maxTrX;
                            v.setTranslationX(move);
                            answer();
                        } else {
                            // Springs back over 200 ms, and the decline icon and hint arrows come
                            // back after the same 200 ms delay so they reappear once the slide
                            // ends.
                            ivAnswer.animate().translationX(0).setDuration(200);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ivDecline.setVisibility(View.VISIBLE);
                                    notifyMove(true);
                                }
                            }, 200);
                        }
                        break;
                    }
                }
                return false;
            }
        });


        // Mirror of the answer gesture: the icon slides left only, the offset is clamped into
        // -maxTrX..0, and a release past -tr declines the call.
        ivDecline.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                float maxTrX = getWidthPixels(getBaseContext()) - dp2px(getBaseContext(), 160);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        notifyMove(false);
                        downRawX = event.getRawX();
                        ivAnswer.setVisibility(View.GONE);
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        moveRawX = event.getRawX();
                        move = moveRawX - downRawX;
                        move = Math.max(move, -maxTrX);
                        if (move > 0) {
                            move = 0;
                        }
                        v.setTranslationX(move);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        float tr = (getWidthPixels(getBaseContext()) >> 1) - dp2px(getBaseContext(), 78);
                        if (move <= -tr) {
                            move = -maxTrX;
                            v.setTranslationX(move);
                            handUp();
                        } else {
                            ivDecline.animate().translationX(0).setDuration(200);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ivAnswer.setVisibility(View.VISIBLE);
                                    notifyMove(true);
                                }
                            }, 200);
                        }
                        break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Raw pixel width of the current display metrics; the swipe limits and hint distances are
     * derived from it.
     */
    public static int getWidthPixels(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getHeightPixels(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * Converts dp to pixels by the display density, e.g. 160 dp at density 2.75 gives 440 px.
     */
    public static float dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }


    /**
     * Changes nothing when the view's layout params do not carry margins.
     */
    public static void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Gesture state shared by both touch listeners; only one icon is visible during a drag, so
     * they do not overlap in use.
     */
    private float downRawX = 0;
    private float moveRawX = 0;
    private float move = 0;

    /**
     * Swallows the close-system-dialogs broadcast and silences the ringtone when the screen turns
     * off.
     */
    private BroadcastReceiver homeAndPowerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                System.out.println(TAG + "什么都不做，单纯的不让你回到桌面");
                return;
            }
            // Only stops the player and keeps the reference, so startRing will not create a second
            // player; stopAlarm later releases it.
            if (Intent.ACTION_SCREEN_OFF.equals(action) && null != mPlayer && mPlayer.isPlaying()) {
                mPlayer.stop();
            }
        }
    };

    /**
     * Matches exactly the two actions homeAndPowerReceiver handles.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        return intentFilter;
    }

    @SuppressLint("CheckResult")
    private void initView() {
        // The call data arrives as a Serializable "pushInfo" extra. Any other value leaves info
        // null and is shown raw in a toast.
        Object obj = getIntent().getSerializableExtra("pushInfo");
        if (obj instanceof PushInfo) {
            info = (PushInfo) obj;
        } else {
            Toast.makeText(this, obj == null ? "null" : obj.toString(), Toast.LENGTH_LONG).show();
            Logger.logDebug(TAG, "initView: push info error");
        }
        ivRing = findViewById(R.id.iv_ring);
        ivAnswer = findViewById(R.id.iv_answer);
        ivDecline = findViewById(R.id.iv_decline);
        tvUid = findViewById(R.id.tv_uid);
        tvName = findViewById(R.id.tv_name);
        tvType = findViewById(R.id.tv_type);
        ivType = findViewById(R.id.iv_type);
        ivPreview = findViewById(R.id.iv_preview);
        ivMoveRight = findViewById(R.id.iv_move_right);
        ivMoveLeft = findViewById(R.id.iv_move_left);
        rlHandup = findViewById(R.id.RL_handup);
        rlAnswer = findViewById(R.id.RL_answer);
        type1 = findViewById(R.id.type1);
        type2 = findViewById(R.id.type2);
        // Tablets get the type2 layout block and phones get type1; exactly one is visible.
        if (AppUtils.isTablet()) {
            type1.setVisibility(View.GONE);
            type2.setVisibility(View.VISIBLE);
        } else {
            type1.setVisibility(View.VISIBLE);
            type2.setVisibility(View.GONE);
        }
        if (null != info) {
            tvUid.setText(info.getUid());
            tvName.setText(getNameByUid(info.getUid()));
            // Queued on the preview view so the load starts after the rest of this setup has run.
            ivPreview.post(new Runnable() {
                @Override
                public void run() {
                    getImgFromUrl(info.getImageUrl());
                }
            });
            // The alarm does not start here but 500 ms later through the handler; see
            // delayStartAlarm.
            delayStartAlarm();
            System.out.println(TAG + "UID=" + info.getUid());
        } else {
            // finish() only schedules the close, so the view setup below still runs even without
            // call data.
            finish();
            System.out.println(TAG + " PushInfo NULL");
        }
        // Relies on the iv_ring drawable in the layout being an AnimationDrawable; the cast fails
        // for any other drawable.
        AnimationDrawable anim = (AnimationDrawable) ivRing.getDrawable();
        anim.start();
        startMovieAnim(ivMoveRight, true);
        startMovieAnim(ivMoveLeft, false);
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Dismisses the lock screen so the call controls are usable without unlocking.
        keyguardManager.newKeyguardLock("").disableKeyguard();
        // Panel clicks arrive as View values and go through the same onClick used for answer and
        // decline.
        RxViews.clicks(rlAnswer)
                .subscribe(this::onClick);
        RxViews.clicks(rlHandup)
                .subscribe(this::onClick);
        // Unfocused panels sit at alpha 125 of 255, about half opaque; focus raises them to 255
        // and scales them to 1.08.
        rlAnswer.getBackground().setAlpha(125);
        rlHandup.getBackground().setAlpha(125);
        rlAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    rlAnswer.animate().scaleX(1.08f).scaleY(1.08f).setDuration(300).start();
                    rlAnswer.getBackground().setAlpha(255);
                } else {
                    rlAnswer.animate().scaleX(1f).scaleY(1f).setDuration(300).start();
                    rlAnswer.getBackground().setAlpha(125);
                }
            }
        });
        rlHandup.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    rlHandup.animate().scaleX(1.08f).scaleY(1.08f).setDuration(300).start();
                    rlHandup.getBackground().setAlpha(255);
                } else {
                    rlHandup.animate().scaleX(1f).scaleY(1f).setDuration(300).start();
                    rlHandup.getBackground().setAlpha(125);
                }
            }
        });
    }


    /**
     * Shows and restarts the sliding hint arrows, or clears and hides them while a swipe is in
     * progress; it does nothing until initView has found both views.
     */
    private void notifyMove(boolean isShow) {
        if (null == ivMoveLeft || null == ivMoveRight) {
            return;
        }
        if (isShow) {
            ivMoveRight.setVisibility(View.VISIBLE);
            startMovieAnim(ivMoveRight, true);
            ivMoveLeft.setVisibility(View.VISIBLE);
            startMovieAnim(ivMoveLeft, false);
        } else {
            ivMoveRight.clearAnimation();
            ivMoveRight.setVisibility(View.GONE);
            ivMoveLeft.clearAnimation();
            ivMoveLeft.setVisibility(View.GONE);
        }
    }


    /**
     * Linear search of App.deviceList by uid that returns the first matching name, or an empty
     * string when the uid is not listed.
     */
    private String getNameByUid(String uid) {
        for (int i = 0; i < App.deviceList.size(); i++) {
            if (App.deviceList.get(i).getUid().equals(uid)) {
                return App.deviceList.get(i).getName();
            }
        }
        return "";
    }


    /**
     * Back is treated as declining the call rather than leaving it ringing.
     */
    @Override
    public void onBackPressed() {
        handUp();
    }

    /**
     * Posts a notification saying the call went unanswered; tapping it opens MainActivity with the
     * trimmed uid. It does nothing when there is no call data.
     */
    private void notifyCallHanded() {
        if (null == info) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(App.getInstance(), MainActivity.class);
        intent.putExtra("uid", info.getUid().trim());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent;
        // Raising the shared request code gives each PendingIntent its own identity, so
        // FLAG_UPDATE_CURRENT does not rewrite the extras of an earlier one.
        PushNotifier.requestCode++;
        // Android 12 (S) and later require an explicit mutability flag on a PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), PushNotifier.requestCode,
                    intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), PushNotifier.requestCode,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the channel id is the package name; creating an existing
            // channel again is allowed, so repeated calls are fine.
            String id = getPackageName();
            NotificationChannel notificationChannel = new NotificationChannel(
                    id, "PushService", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(this, id);
            builder.setTicker(info.getTicker());
            builder.setContentTitle(App.getDisplayName(info.getUid()));
            builder.setContentText(getString(R.string.call_handed));
            builder.setAutoCancel(true);
            Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + R.raw.call_ring);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setSmallIcon(R.drawable.ic_logo);
            builder.setContentIntent(pendingIntent);
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setTicker(info.getTicker());
            builder.setContentTitle(App.getDisplayName(info.getUid()));
            builder.setContentText(getString(R.string.call_handed));
            builder.setAutoCancel(true);
            Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + R.raw.call_ring);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setSmallIcon(R.drawable.ic_logo);
            builder.setContentIntent(pendingIntent);
            notification = builder.build();
        }
        // Fixed id 10, so a newer "call handed" notice replaces the previous one instead of
        // stacking.
        notificationManager.notify(10, notification);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        turnScreenOn();
        Logger.logInfo(TAG, "onNewIntent: ");
        PushNotifier.isRinging = true;
        PushInfo newPush = (PushInfo) intent.getSerializableExtra("pushInfo");
        if (null != newPush) {
            info = newPush;
            tvName.setText(getNameByUid(info.getUid()));
            tvUid.setText(info.getUid());
            getImgFromUrl(info.getImageUrl());
            delayStartAlarm();
            System.out.println(TAG + " onNewIntent new UID=" + info.getUid());
        } else {
            System.out.println(TAG + "onNewIntent no new PushInfo");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before setContentView so it applies to the inflated layout; APIs above
        // P (29 and up) get the full-screen theme.
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // 执行高版本sdk代码
            setTheme(R.style.Theme_FullScreenNoTitle);
        } else {
            setTheme(android.R.style.Theme_Wallpaper_NoTitleBar);
        }
        // The screen is woken before the layout is set, and initView must run before initEvent
        // because the touch listeners use the views it looks up.
        if (isPushInfoIn()) {
            Logger.logInfo(TAG, "onCreate: ");
            PushNotifier.isRinging = true;
            isUserClose = false;
            turnScreenOn();
            setContentView(R.layout.activity_call_ringing);
            initView();
            initEvent();
        } else {
            // Without the preference flag there is no call to show, so control goes to
            // MainActivity and this screen closes.
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Starts repeating vibration once; a non-null vibrator means it is already running.
     */
    private void startVibrate() {
        if (null != vibrator) {
            return;
        }
        final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator = v;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Entries alternate wait and vibrate: wait 1200, on 300, off 1200, on 300.
                    // Repeat index 2 then loops the last pair, giving 300 ms pulses every 1.5 s.
                    long[] pattern = {1200, 300, 1200, 300};   // 停止 开启 停止 开启
                    synchronized (v) {
                        // If stopAlarm cleared the field before this thread ran, the check fails
                        // and no vibration starts; the same lock is held by stopAlarm.
                        if (vibrator == v) {
                            v.vibrate(pattern, 2);
                        }
                    }
                } catch (Exception e) {
                    System.out.println(TAG + "startVibrate >>出错了");
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Loops a hint arrow: it slides half the screen width minus 156 dp in 800 ms, while a 400 ms
     * fade starting at 500 ms makes it invisible by 900 ms. true slides right and false slides
     * left; at 1080 px and density 3 the distance is 540 - 468 = 72 px.
     */
    private void startMovieAnim(ImageView imageView, boolean isLeft) {
        AnimationSet animationSet = new AnimationSet(false);
        float trGap = (getWidthPixels(this) >> 1) - dp2px(this, 156);
        if (!isLeft) {
            trGap = -trGap;
        }
        Animation translateAnimation = new TranslateAnimation(0, trGap, 0, 0);
        translateAnimation.setDuration(800);
        DecelerateInterpolator decel = new DecelerateInterpolator(1f);
        translateAnimation.setInterpolator(decel);
        translateAnimation.setRepeatCount(-1);
        translateAnimation.setRepeatMode(Animation.RESTART);

        Animation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setStartOffset(500);
        alphaAnimation.setDuration(400);
        alphaAnimation.setRepeatCount(-1);
        alphaAnimation.setRepeatMode(Animation.RESTART);

        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        imageView.setAnimation(animationSet);
    }

    /**
     * Coalesces alarm starts: removing any pending message first means bursts of pushes start the
     * alarm once, 500 ms after the last.
     */
    public void delayStartAlarm() {
        synchronized (CallRingingActivity.class) {
            handler.removeMessages(TAG_DELAY_ALARM);
            handler.sendEmptyMessageDelayed(TAG_DELAY_ALARM, 500);
        }
    }

    /**
     * startRing and startVibrate each do nothing when already active, so repeated calls only push
     * the 30-second timeout back.
     */
    private void startAlarm() {
        synchronized (CallRingingActivity.class) {
            Logger.logInfo(TAG, "startAlarm: in ");
            startRing();
            startVibrate();
            handler.removeMessages(TAG_DELAY_HAND);
            handler.sendEmptyMessageDelayed(TAG_DELAY_HAND, delayHandTimeMs);
            Logger.logInfo(TAG, "startAlarm: over");
        }
    }

    /**
     * Returns the user's default ringtone, or null when none is set, in which case startRing uses
     * the bundled sound.
     */
    private Uri getSystemDefaultRingtoneUri() {
        return RingtoneManager.getActualDefaultRingtoneUri(this,
                RingtoneManager.TYPE_RINGTONE);
    }

    /**
     * Creates and loops the ringtone once per activity; a null player from create means no sound,
     * but vibration still runs.
     */
    private void startRing() {
        if (mPlayer == null && !isDestroy) {
            Uri ringFile = getSystemDefaultRingtoneUri();
            if (null != ringFile) {
                mPlayer = MediaPlayer.create(CallRingingActivity.this, ringFile);
            } else {
                mPlayer = MediaPlayer.create(CallRingingActivity.this, R.raw.call_ring);
            }
            if (null == mPlayer) {
                return;
            }
            mPlayer.setLooping(true);
            try {
                // MediaPlayer.create returns an already prepared player; stop followed by prepare
                // puts it back in the prepared state so start below is valid.
                mPlayer.stop();
                mPlayer.prepare();
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            mPlayer.start();
        }
    }

    /**
     * Releases and nulls both resources, so a later startAlarm can create fresh ones; the vibrator
     * is cancelled under the lock used by startVibrate's thread.
     */
    private void stopAlarm() {
        // 停止播放铃声
        if (null != mPlayer) {
            mPlayer.pause();
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        // 停止震动
        if (null != vibrator) {
            synchronized (vibrator) {
                vibrator.cancel();
                vibrator = null;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.logInfo(TAG, "onStart: 123");
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTime = System.currentTimeMillis();
        Logger.logInfo(TAG, "onResume: ");
        // Re-applies the wake and lock-screen window flags on each resume, since onPause removes
        // the keep-screen-on flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
    }

    /**
     * The flag is written outside this class and cleared by changeCallRingingConfig; when it is
     * missing the default is false.
     */
    private boolean isPushInfoIn() {
        SharedPreferences pref = getSharedPreferences("PageDataConfig", MODE_PRIVATE);
        return pref.getBoolean("isPushInfoIn", false);
    }

    /**
     * apply() writes asynchronously, so the flag may still read true for a moment after this
     * returns.
     */
    private void changeCallRingingConfig() {
        SharedPreferences pref = getSharedPreferences("PageDataConfig", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isPushInfoIn", false);
        editor.apply();
    }

    @Override
    public void onClick(View v) {
        if (v == rlAnswer) {
            answer();
        } else if (v == rlHandup) {
            handUp();
        }
    }

    /**
     * Clears all handler work, including image retries and spring-back runnables, before opening
     * the live view, so no timeout or retry fires on the closing screen.
     */
    private void answer() {
        Logger.logInfo(TAG, "answer: ");
        isUserClose = true;
        handler.removeMessages(TAG_DELAY_ALARM);
        handler.removeMessages(TAG_DELAY_HAND);
        handler.removeCallbacksAndMessages(null);
        LiveViewBaseActivity.gotoLiveActivity(this, info.getDeviceId(), info.getDevice(), 1, 0, info);
        changeCallRingingConfig();
        stopAlarm();
        finish();
    }

    /**
     * Cancels the notification whose id is in the "notify_id" extra; the default of -1 means no id
     * was sent and nothing is cancelled.
     */
    private void cancelNotification(Intent intent) {
        int notifyId = intent.getIntExtra("notify_id", -1);
        Logger.logInfo(TAG, "cancelNotification: " + notifyId);
        if (notifyId >= 0) {
            NotificationManager manager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != manager) {
                manager.cancel(notifyId);
            }
        }
    }

    /**
     * Decline path: it clears the flag, cancels all pending handler work, silences the alarm and
     * closes without opening anything.
     */
    private void handUp() {
        changeCallRingingConfig();
        isUserClose = true;
        Logger.logInfo(TAG, "handUp: ");
        handler.removeMessages(TAG_DELAY_ALARM);
        handler.removeMessages(TAG_DELAY_HAND);
        handler.removeCallbacksAndMessages(null);
        stopAlarm();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only keep-screen-on is cleared; the lock-screen flags stay so the screen still shows
        // over the keyguard.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Logger.logInfo(TAG, "onPause: " + handler.hasMessages(TAG_DELAY_ALARM));
    }

    /**
     * Runs for every close path. isDestroy is set so callbacks that still arrive do nothing, and
     * the alarm and wake lock are released. isRinging is reset here only when no user action or
     * timeout ended the call.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println(TAG + "onDestroy");
        if (!isUserClose) {
            PushNotifier.isRinging = false;
        }
        handler.removeCallbacksAndMessages(null);
        handler.removeMessages(TAG_DELAY_ALARM);
        // Replaces the stored PushInfo extra on this intent so it no longer holds the call data.
        getIntent().putExtra("pushInfo", "");
        isDestroy = true;
        stopAlarm();
        releaseWakeLock();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        System.out.println(TAG + "onKeyDown keyCode=" + keyCode
                + "<<action=" + event.getAction());
        // Home is consumed, while Power silences the alarm and still goes on to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            System.out.println(TAG + "什么都不做，单纯的不让你回到桌面");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_POWER) {
            System.out.println(TAG + "按下了电源键，停止播放铃声");
            stopAlarm();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Wakes the screen and keeps it on over the lock screen. The old wake lock is released before
     * a new one is taken, so repeated new intents do not stack locks.
     */
    private void turnScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        //下面这行的flag会让屏幕常亮
        releaseWakeLock();
        wakeLock = manager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ringing:bright");
        // 10 * 60 * 1000 = 600000 ms, so the lock expires by itself after ten minutes even if it
        // is never released.
        wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        km.newKeyguardLock("").disableKeyguard();
    }

    /**
     * Turning off reference counting makes a single release free the lock however many times it
     * was acquired; exceptions, such as releasing a lock that already timed out, are only logged.
     */
    private void releaseWakeLock() {
        if (null != wakeLock) {
            try {
                wakeLock.setReferenceCounted(false);
                wakeLock.release();
            } catch (Exception e) {
                Logger.logDebug(TAG, "releaseWakeLock: " + e);
            }
        }
    }

    /**
     * Loads the preview with Glide. On failure the listener consumes the error and schedules
     * TAG_DELAY_GET one second later, so loading repeats until it succeeds or the activity is
     * destroyed.
     */
    private void getImgFromUrl(String url) {
        Logger.logInfo(TAG, "getImgFromUrl: start:" + url);
        if (isDestroy) {
            return;
        }
        com.bumptech.glide.Glide.with(CallRingingActivity.this)
                .load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        handler.sendEmptyMessageDelayed(TAG_DELAY_GET, 1000);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                        // Returning false hands the drawable on to the target below.
                        return false;
                    }
                })
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        // The ring animation is hidden once the real preview image is available.
                        ivRing.setVisibility(View.GONE);
                        ivPreview.setImageDrawable(resource);
                    }
                });


    }


}
