/*
 * Hosts a live view of one device: it picks the device from the launch extras, asks the server for
 * a live token, opens an AvClient with that token and starts the stream once the client reports a
 * connected status. Frames arrive either through the GL renderer or as JPEG frames shown in an
 * image view, and whichever arrives first, while the loading UI is still up, switches the screen
 * to the living state. ActivityHandler is the shared timer: token retries, staged connection
 * timeouts, the no-video timeout, keep-alive commands, record-time ticks, thumbnail hiding and
 * queued lock-screen messages all run as its messages. closeClient tears down the client, audio
 * player and pending timeouts. Subclasses change behaviour through the many empty hook methods.
 */
package com.dralebex.dralebex.view;

import app.model.Credentials;
import app.model.DeviceInfo;
import app.model.DeviceRef;
import app.model.Int32Pair;
import app.model.MediaFile;

import model.PushInfo;

import app.message.EventInfo;

import app.media.AppUtils;
import app.media.AudioPlayer;
import app.media.BitmapUtils;
import app.media.FileUtils;
import app.media.GLFrameRenderer;
import app.media.Logger;
import app.media.Mp4Manager;
import app.media.MenuItemBuilder;
import app.media.PermissionChecker;
import app.media.UnlockUtils;
import app.media.VolumeBrightnessController;

import touch.VideoTouchListener;

import app.api.ApiManager;
import app.api.AvClient;

import android.Manifest;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.fragment.DeviceFragment;
import com.dralebex.dralebex.widget.scaleimage.ImageSource;
import com.dralebex.dralebex.widget.scaleimage.RxScaleImageView;
import com.renvovio.Lancensapp.JNIInterface;
import com.renvovio.ns.NS;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Future;

/**
 * Implementing OnClickListener routes btnPlay and the title-bar back button to onClick, which then
 * passes every click on to onClickToSubclass.
 */
public class LiveViewBaseActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key of the int extra that tells initView how the screen was opened. ENTRANCE_NORMAL reads
     * the position and orientation extras, and ENTRANCE_PUSH reads a serialized PushInfo. Any
     * other value, including the default -1, matches neither branch and leaves uid unset.
     */
    public static final String TAG_ENTRANCE = "entrance";
    public static final int ENTRANCE_NORMAL = 0;
    public static final int ENTRANCE_PUSH = 1;

    public String TAG = "LiveBaseActivity >>>>";

    /**
     * The first code is used for the runtime-permission request in checkPermission. The other two
     * tell apart the transfer and password results in onActivityResult.
     */
    private final int REQUEST_CODE_RECORD_AUDIO = 0x01;
    private final int REQUEST_CODE_TRANSFER = 0x02;
    private final int REQUEST_USER_PASSWORD = 0x03;
    /**
     * Values of Message.what handled by ActivityHandler. Values not listed here fall through to
     * doOtherHandler.
     */
    public static final int TAG_VIDEO_PLAY = 0;
    public static final int TAG_UPDATE_REC_TIME = 1;
    public static final int TAG_DELAY_HIDE = 2;
    public static final int TAG_P2P_CONNECTION_TIMEOUT = 3;
    public static final int TAG_DELAY_GET_TOKEN = 4;
    public static final int TAG_SHOW_VIDEO_FAIL_TIMEOUT = 5;
    public static final int TAG_SHOW_TOAST = 6;
    public static final int TAG_SEND_CMD_ALIVE = 7;

    /**
     * All views below are bound in initView, so nothing may touch them before onCreate has called
     * it.
     */
    protected Button btnPlay;
    protected ProgressBar pbLoading;
    protected RelativeLayout rtVideo;
    protected Button btnBack;
    protected TextView tvTitle;
    protected TextView tvRecTime;
    protected ImageView ivRec;
    protected ImageView ivThumbnail;
    protected TextView tvShowInfo;
    protected GLSurfaceView svLive;
    protected RxScaleImageView ivLive;
    protected LinearLayout ltRecStatus;

    /**
     * Null until a live token arrives and createClient runs, and set back to null by closeClient.
     * Every sender checks it first.
     */
    public AvClient client;

    public GLFrameRenderer renderer;
    /**
     * Set just before the screen finishes. The disconnect branch of onCommand then skips its UI
     * updates.
     */
    protected  boolean isFinishActivity = false;
    /**
     * Set while a password or transfer screen is launched from here. onPause and onResume then
     * only mute and restore sound instead of closing and reopening the client.
     */
    protected boolean isEnterPasWord = false;
    protected boolean isResume = false;
    /**
     * True once the client reports a non-negative status. requestAvStart and requestAvStop send
     * nothing while it is false.
     */
    protected boolean isCreate = false;
    /**
     * True after closeClient and false after createClient. A disconnect command uses it to avoid
     * showing the not-ready text when this screen closed the client itself.
     */
    protected boolean isViewLayerCloseClient = false;
    /**
     * Holds the sound-on state saved by onPause during the password flow, so onResume can restore
     * it.
     */
    protected boolean isEnable = false;

    public ActivityHandler handler;
    public String uid;
    /**
     * Device type string taken from the device list, the push payload or the token credentials. It
     * is compared against fixed strings to choose command flows.
     */
    public String myDevice = "";
    /**
     * Derived from the token's sort order: "self" gives true with a null permission. Any other
     * value gives false and keeps the credentials' permission string.
     */
    public boolean isMyDevice = false;
    public String myPermission = null;
    /**
     * Rotation in degrees used for the renderer and for rotating saved and decoded bitmaps.
     * gotoLiveActivity also uses it to choose the portrait layout for values other than 0 and 180.
     */
    public int orientation = 0;
    /**
     * Filled from the push payload (one entry) or from command 147 (the full list). getDefaultName
     * searches it.
     */
    public List<DeviceRef> childDevices;
    /**
     * talkEnable, iviewsFunc and authority come from the JSON of command 10003, each defaulting to
     * 0. An authority other than 1 closes the client.
     */
    public int talkEnable = 0;
    public int iviewsFunc = 0;
    public int authority = 0;
    /**
     * Persisted per login id and uid in the "PageDataConfig" preferences. It is -1 when nothing is
     * stored.
     */
    public int defaultPlayID = -1;
    public AudioPlayer audioPlayer;
    public  AlertDialog notificationDialog;
    /**
     * Set true by both frame paths, the renderer size callback and the JPEG callback.
     */
    protected boolean liveDataConfirmed = false;
    /**
     * The JPEG callback sets this to true and the renderer size callback sets it to false. It
     * picks between the bitmap and native-buffer paths for snapshots, recording and first-play
     * reporting.
     */
    protected boolean isJpegVideoData = false; //是否是jpeg图片
    protected boolean recording = false;
    /**
     * Created on the first JPEG frame that arrives while recording. Its completion callback sets
     * it back to null.
     */
    private Mp4Manager jpegToMp4Manager;
    /**
     * The unlock-result toasts for command 101 appear only while this is true. requestUnlock sets
     * it and clears it again when the send fails.
     */
    protected boolean sendUnLockedCmd = false;
    private UnlockUtils unlockUtils;
    /**
     * Hook that returns null by default. initView calls it once to give the touch listener its
     * brightness and volume callbacks.
     */
    public VideoTouchListener.LightVolumeTouchListener getLightVolumeTouchListener() {
        return null;
    }
    /**
     * Hook that returns null by default. initView passes its result to the
     * VolumeBrightnessController as the image tap handler.
     */
    public View.OnClickListener getRxScaleImageViewClick() {
        return null;
    }

    /**
     * Volume key presses are forwarded here by onKeyDown. release() lets go of it.
     */
    public VolumeBrightnessController rxScaleImageViewManager;
    /**
     * Consumes every touch by returning true. onDestroy sets it to null.
     */
    protected View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };
    /**
     * Acquired by turnScreenOn with a timeout. releaseWakeLock frees it and sets it to null, so
     * onResume can tell whether it must acquire it again.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Guards getDeviceToken against duplicate requests. It stays true from the request until token
     * failure, connection failure, the first frame, a timeout or closeClient.
     */
    private boolean isGetToken = false;

    /**
     * Values passed to displayPlayButtonOrLoading: NORMAL shows the play button, LOADING the
     * spinner, and LIVING neither.
     */
    public final int VIDEO_STATUS_NORMAL = 0;
    public final int VIDEO_STATUS_LOADING = 1;
    public final int VIDEO_STATUS_LIVING = 2;

    /**
     * Hooks run after displayPlayButtonOrLoading has switched the button and spinner for the
     * matching status.
     */
    public void onVideoStatusNormal(){}
    public void onVideoStatusLoading(){}
    public void onVideoStatusLiving(){}

    /**
     * Registered in onCreate with the action filter from MenuItemBuilder and unregistered in
     * onDestroy. It dispatches app API responses, encoder completion, phone and connectivity
     * broadcasts, and passes any other action to doOtherReceiver.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String message = intent.getStringExtra("message");
            // Broadcasts without an action are dropped before the switch, which needs a non-null
            // string.
            if (action == null){
                return;
            }
            switch (action) {
                case "com.dralebex.dralebex.api.ACTION_GET_LIVE_TOKEN_RESPONSE":
                    handlerLiveTokenResp(intent);
                    break;
                case "com.dralebex.dralebex.api.ACTION_GET_FRIENDS_BY_UID_RESPONSE":
                    // Only a "success" message counts, and the transfer screen opens only for a
                    // non-empty friend list. Every response clears getTransferFriends so a new
                    // request can be made.
                    if (message != null && message.equals("success")) {
                        Object object = intent.getSerializableExtra("ShareFriend");
                        // The instanceof test also rejects a missing extra, since null is never an
                        // instance.
                        if (object instanceof ArrayList ) {
                            ArrayList<?> shareFriends = (ArrayList<?>) object;
                            if (shareFriends != null && shareFriends.size() > 0) {
                                transfer();
                            } else {
                                showToast(getString(R.string.Cannot_be_transferred));
                            }
                        } else {
                            showToast(getString(R.string.Cannot_be_transferred));
                        }
                    }
                    getTransferFriends = false;
                    break;
                case "com.dralebex.dralebex.api.ACTION_GET_ALIAS_BY_USERNAME_RESPONSE":
                    String name = intent.getStringExtra("alias");
                    // The stream is closed and the play button shown, with the returned alias
                    // formatted into the message.
                    closeClient();
                    displayPlayButtonOrLoading(VIDEO_STATUS_NORMAL ,String.format(getString(R.string.camera_admin_change_user),name));
                    break;
                case "com.renvovio.cu80.Mp4Coder.ACTION_ON_VIDEO_ENCODE_COMPLETE":
                    handlerMp4EncodeComplete(intent);
                    break;
                case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                case "com.dralebex.dralebex.api.ACTION_FINISH_RINGING_ACCEPT":
                    // A phone-state change or the ringing-accept broadcast marks the screen as
                    // finishing and closes it.
                    isFinishActivity = true;
                    finish();
                    break;
                case "com.dralebex.dralebex.api.ACTION_DIALOG_ACCEPT":
                    // Clears the static dialog flag and tears the stream down directly before
                    // finishing.
                    LiveViewBaseActivity.isGlobalDialogOn = false;
                    doOnPause();
                    finish();
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    // wifitype remembers the last network type (0 none, 1 Wi-Fi, 2 mobile), so the
                    // tip shows only on a change. Going from Wi-Fi to mobile, 1 != 2 shows the
                    // dialog and stores 2, and later mobile broadcasts stay quiet.
                    if (networkInfo != null && NetworkInfo.State.CONNECTED == networkInfo.getState() && networkInfo.isAvailable()) {
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            if (wifitype != 1 ){
                                showNetWorkTipDialog();
                            }
                            wifitype = 1;
                        }else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                            if (wifitype != 2 ){
                                showNetWorkTipDialog();
                            }
                            wifitype = 2;
                        }
                    }
                    break;
                default:
                    // Actions not handled here go to the doOtherReceiver hook, for the filter
                    // entries that subclasses handle.
                    doOtherReceiver(intent);
                    break;
            }
        }
    };

    /**
     * True while a friends request is in flight. getFriendsByUid ignores repeat calls until the
     * broadcast response clears it.
     */
    private boolean getTransferFriends = false;
    private AlertDialog toastDialog;
    private TextView tvMsg;
    /**
     * Holds messages raised while the keyguard blocks input. The TAG_SHOW_TOAST loop shows them
     * one at a time.
     */
    private Queue<String> msgs = new ArrayDeque<>();
    /**
     * Static, so one native frame buffer is shared by every instance. It is allocated on first use
     * by photographs and first-play sizing and set to null in onDestroy.
     */
    private static byte[] buffer;

    public void doOtherReceiver(Intent intent) {

    }

    /**
     * Chooses the screen class: "15" gives the audio screen and "13" the portrait one. Any other
     * device with orientation other than 0 or 180 (90, for example) also goes portrait, and the
     * rest use LiveViewActivity. Normal entrances pass position and orientation, push entrances
     * pass the PushInfo, and every intent carries the entrance value. A null context returns
     * without starting anything.
     */
    public static void gotoLiveActivity(Context context, int orientation, String device, int entrance, int position, PushInfo pushInfo) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        if ("15".equals(device)) {
            intent.setClass(context, LiveAudioActivity.class);
        } else if ("13".equals(device)) {
            intent.setClass(context, LiveViewPortraitActivity.class);
        } else if (orientation != 0 && orientation != 180) {
            intent.setClass(context, LiveViewPortraitActivity.class);
        } else {
            intent.setClass(context, LiveViewActivity.class);
        }
        if (entrance == ENTRANCE_NORMAL) {
            intent.putExtra("position", position);
            intent.putExtra("orientation", orientation);
        } else {
            intent.putExtra("pushInfo", pushInfo);
        }
        intent.putExtra(TAG_ENTRANCE, entrance);
        context.startActivity(intent);
    }

    /**
     * Token responses that arrive while the screen is not resumed are ignored. On failure it shows
     * a toast for the message, flags DeviceFragment for a refresh (except for the sharing-time
     * case), resets the token and ownership state and finishes one second later. On success the
     * credentials decide ownership and permission, and a client is opened with the token.
     */
    private void handlerLiveTokenResp(Intent intent){
        String message = intent.getStringExtra("message");
        if (!isResume){
            return;
        }
        if (!"success".equals(message)) {
            if ("device uid no exist".equalsIgnoreCase(message)) {
                showToast(getString(R.string.camera_not_exist));
                DeviceFragment.isModify = true;
            }else if ("Not sharing time".equalsIgnoreCase(message)) {
                showToast(getString(R.string.beyond_sharing_time));
            }else {
                showToast(getString(R.string.retrieve_token_failed));
                DeviceFragment.isModify = true;
            }
            isGetToken = false;
            isMyDevice = false;
            delayFinish();
        } else {
            Serializable serializable = intent.getSerializableExtra("LiveTokenVo");
            // A success message without a Credentials payload is treated like a failed token
            // request.
            if (serializable instanceof Credentials) {
                Credentials credentials = (Credentials) serializable;
                myDevice = credentials.getDeviceId();
                if (credentials.getSortOrder().equals("self")) {
                    isMyDevice = true;
                    myPermission = null;
                }else {
                    isMyDevice = false;
                    myPermission = credentials.getPermission();
                }
                createClient(credentials.getToken());
                if (audioPlayer != null){
                    audioPlayer.resetPitch();
                }
                doAfterGetLiveToken();
            }else {
                isMyDevice = false;
                isGetToken = false;
                showToast(getString(R.string.retrieve_token_failed));
                DeviceFragment.isModify = true;
                delayFinish();
            }
        }
    }

    /**
     * Gathers the missing storage and microphone permissions and requests them in a single prompt.
     * It returns true only when both are already granted.
     */
    private boolean checkPermission() {
        List<String> permissionsList = new ArrayList<>();
        boolean permissionGranted = true;
        if (!PermissionChecker.hasStoragePermission(this)){
            permissionGranted = false;
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
            permissionsList.add(Manifest.permission.RECORD_AUDIO);
        }
        if (!permissionGranted) {
            String[] permissionArr = new String[permissionsList.size()];
            permissionArr = permissionsList.toArray(permissionArr);
            ActivityCompat.requestPermissions(this, permissionArr, REQUEST_CODE_RECORD_AUDIO);
        }
        return permissionGranted;
    }

    /**
     * status is the connection result from command 9. The pending connection timeout is removed
     * first in every case, and the sentinel -1000 (no result) changes nothing else. A negative
     * status is reported as -1 and shows failure. A non-negative one reports the session type and
     * arms the 60 s no-video timeout, which the first frame cancels.
     */
    private void handlerP2PConnectResp(int status){
        handler.removeMessages(TAG_P2P_CONNECTION_TIMEOUT);
        if (status != -1000) {
            if (status < 0) {
                ApiManager.getInstance().reportStatus(LoginActivity.getLoginToken(), uid, -1);
                displayPlayButtonOrLoading(VIDEO_STATUS_NORMAL, getString(R.string.p2p_connect_failed));
                onP2PFailed();
            }else  {
                if (client != null) {
                    ApiManager.getInstance().reportStatus(LoginActivity.getLoginToken(), uid, client.getSessionType());
                }
                handler.removeMessages(TAG_SHOW_VIDEO_FAIL_TIMEOUT);
                handler.sendEmptyMessageDelayed(TAG_SHOW_VIDEO_FAIL_TIMEOUT, showVideoTimeOut);
                updateConnectionStatus();
                onP2PSuccess();
            }
        }

    }

    /**
     * Hook that receives the ARGB colour chosen by updateConnectionStatus for the session type.
     */
    public void doUpdateConnectionStatus(int color) {

    }

    public void onP2PSuccess(){}

    public void onP2PFailed(){}

    /**
     * Static, so it is shared by every instance of these screens. While it is true, onPause skips
     * the teardown. onResume and the dialog-accept broadcast reset it.
     */
    public static boolean isGlobalDialogOn = false;


    /**
     * The dialog is built once and then re-shown. Confirming restarts the stream, unless a token
     * request is already running: it closes the client, asks for a new token after one second and
     * shows the loading state.
     */
    public void showNetWorkTipDialog() {
        if (notificationDialog == null) {
            notificationDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.warm_title)
                    .setMessage(R.string.network_tip)
                    .setNegativeButton(R.string.bt_cancle, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton(R.string.bt_ensure, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (isGetToken){
                                return;
                            }
                            closeClient();
                            handler.sendEmptyMessageDelayed(TAG_DELAY_GET_TOKEN, 1000);
                            displayPlayButtonOrLoading(VIDEO_STATUS_LOADING,getString(R.string.retrieve_token));
                            dialog.cancel();
                        }
                    })
                    .setCancelable(true)
                    .show();
        } else if (!notificationDialog.isShowing()) {
            notificationDialog.show();
        }
    }

    /**
     * Sound ids come from the three clips loaded in initView and are played by playSound.
     */
    private SoundPool soundPool;
    private int soundIDStartREC;
    private int soundIDStopREC;
    private int soundIDShoot;
    public VideoTouchListener touchListener;

    /**
     * Must run after initView, because it uses the bound views and the touch listener that
     * initView creates.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void initEvent() {
        btnPlay.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        rtVideo.setOnTouchListener(touchListener);
    }

    /**
     * Created lazily by unLock. The callback either launches the password screen, marking
     * isEnterPasWord so the pause keeps the client, or sends the unlock request at once.
     */
    private void initUnLocked(){
        unlockUtils = new UnlockUtils(this, this, new UnlockUtils.UnlockCallback() {

            @Override
            public void startPasswordActivity(Intent intent) {
                beforeGoToPassword();
                isEnterPasWord = true;
                startActivityForResult(intent, REQUEST_USER_PASSWORD);
            }

            @Override
            public void onUnlockResult(boolean needPassword) {
                requestUnlock(needPassword);
            }
        });
    }

    public void beforeGoToPassword() {

    }

    public void doPasswordbeforeResult(){};

    /**
     * Binds the views, reads the launch extras to find uid, title, orientation and default
     * channel, then builds the GL renderer, the sound pool and touch handling. onCreate calls it
     * before initEvent.
     */
    public void initView() {
        sharedPreferences = getSharedPreferences("PageDataConfig", MODE_PRIVATE);
        svLive = (GLSurfaceView) findViewById(R.id.svLive);
        ivLive = (RxScaleImageView) findViewById(R.id.iv_live);
        ivThumbnail = (ImageView) findViewById(R.id.ivThumbnail);
        btnPlay = (Button) findViewById(R.id.btnPlay);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        tvShowInfo = (TextView) findViewById(R.id.tvShowInfo);
        rtVideo = (RelativeLayout) findViewById(R.id.live_view_content);
        btnBack = (Button) findViewById(R.id.title_bar_back);
        tvTitle = (TextView) findViewById(R.id.title_bar_title);
        ivRec = (ImageView) findViewById(R.id.iv_live_rec);
        tvRecTime = (TextView) findViewById(R.id.tv_live_rec_time);
        ltRecStatus = (LinearLayout) findViewById(R.id.lv_live_rec_status);

        SettingActivity.pauseClient();
        // The default of -1 matches neither branch, so uid and the title stay unset.
        int entrance = getIntent().getIntExtra(TAG_ENTRANCE, -1);
        if (entrance == ENTRANCE_NORMAL) {
            orientation = getIntent().getIntExtra("orientation", 0);
            int position = getIntent().getIntExtra("position", -1);
            // A position outside the global device list leaves uid unset, and the preference key
            // is then built from a null uid.
            if (position != -1 && position < App.deviceList.size()) {
                DeviceInfo deviceInfo = App.deviceList.get(position);
                tvTitle.setText(deviceInfo.getName());
                uid = deviceInfo.getUid();
                myDevice = deviceInfo.getDevice();
            }
            // Key format is login id, a dash, then uid. For example, login 42 and uid "AB12" read
            // "42-AB12". saveDefaultPlayId writes the same key.
            defaultPlayID = sharedPreferences.getInt(LoginActivity.getLoginId() + "-" + uid, -1);
        }else if (entrance == ENTRANCE_PUSH) {
            // A push launch without a PushInfo finishes at once and returns before the renderer
            // and sounds are set up.
            PushInfo pushInfo = (PushInfo) getIntent().getSerializableExtra("pushInfo");
            if (pushInfo == null) {
                finish();
                return;
            }
            // For push launches, the rotation comes from the PushInfo's getDeviceId value.
            orientation = pushInfo.getDeviceId();
            uid = pushInfo.getUid();
            if (!TextUtils.isEmpty(pushInfo.getTitle())) {
                tvTitle.setText(pushInfo.getTitle());
            }else {
                tvTitle.setText(App.getDisplayName(pushInfo.getUid()));
            }
            myDevice = pushInfo.getDevice();
            // The push names a single child device, which becomes both the only child and the
            // channel to play.
            DeviceRef deviceRef = EventInfo.parseDevice(pushInfo.getDeviceInfo());
            if (deviceRef != null) {
                childDevices = new ArrayList<>();
                defaultPlayID = deviceRef.getId();
                childDevices.add(deviceRef);
            }
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Runs when the renderer reports a frame size change. It marks the stream as GL video,
        // hides the JPEG view on the UI thread, and, while the spinner, play button or info text
        // is still visible, enables frame drawing and posts TAG_VIDEO_PLAY.
        renderer = new GLFrameRenderer(new GLFrameRenderer.SizeChangeListener() {
            @Override
            public void onSizeChanged() {
                isJpegVideoData = false;
                liveDataConfirmed = true;
                if (ivLive.getVisibility() == View.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivLive.setVisibility(View.INVISIBLE);
                        }
                    });
                }
                if (handler != null && client != null) {
                    if(pbLoading.getVisibility() == View.VISIBLE
                            || btnPlay.getVisibility() == View.VISIBLE
                            || tvShowInfo.getVisibility() == View.VISIBLE) {
                        renderer.setFrameEnabled(true);
                        handler.sendEmptyMessage(TAG_VIDEO_PLAY);
                    }
                }
            }
        }, svLive, dm, 0);
        // GLSurfaceView requires the EGL client version to be set before setRenderer, which starts
        // the render thread.
        svLive.setEGLContextClientVersion(2);
        renderer.setRotation(orientation);
        svLive.setRenderer(renderer);

        // Up to 10 simultaneous streams on the music stream. Each load returns the id that
        // playSound later uses.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        soundIDStartREC = soundPool.load(this, R.raw.start_rec, 1);
        soundIDStopREC = soundPool.load(this, R.raw.stop_rec, 1);
        soundIDShoot = soundPool.load(this, R.raw.shoot, 1);

        touchListener = new VideoTouchListener(this)
                .setRenderer(renderer)
                .setLightVolumeListener(getLightVolumeTouchListener());
        rxScaleImageViewManager = new VolumeBrightnessController(ivLive,this, rtVideo,getRxScaleImageViewClick());
        // The play button starts hidden. Status changes show it later through
        // displayPlayButtonOrLoading.
        btnPlay.setVisibility(View.GONE);
    }

    /**
     * Each of the four transition types is staggered by 300 ms. Appearing slides the layout up
     * from its current height to 0, and disappearing slides it from startValue down to its height.
     * The height is read at call time, so an unlaid-out view (height 0) gets no slide.
     */
    public void setAnimation(final float startValue, final RelativeLayout relative) {
        LayoutTransition transition = new LayoutTransition();
        transition.setStagger(LayoutTransition.CHANGE_APPEARING, 300);
        transition.setStagger(LayoutTransition.CHANGE_DISAPPEARING, 300);
        transition.setStagger(LayoutTransition.APPEARING, 300);
        transition.setStagger(LayoutTransition.DISAPPEARING, 300);

        ObjectAnimator appearAnimator = ObjectAnimator
                .ofFloat(relative, "translationY", relative.getHeight(), 0);
        transition.setAnimator(LayoutTransition.APPEARING, appearAnimator);

        ObjectAnimator disappearAnimator = ObjectAnimator
                .ofFloat(relative, "translationY", startValue, relative.getHeight());
        transition.setAnimator(LayoutTransition.DISAPPEARING, disappearAnimator);

        relative.setLayoutTransition(transition);
    }

    /**
     * Session types 0, 1 and 2 each pick a colour and a status text. Any other type keeps the red
     * default and leaves the text alone. The colour always reaches doUpdateConnectionStatus.
     */
    private void updateConnectionStatus() {
        if (client != null) {
            int status = client.getSessionType();
            int color = 0xFFFF0000;
            switch (status) {
                case 0:
                    color = 0xFFFF0000;
                    showConnectInfo(getString(R.string.connect_device_err));
                    break;
                case 1:
                    color = 0xFF0000FF;
                    showConnectInfo(getString(R.string.connect_device_rel));
                    break;
                case 2:
                    color = 0xFF00FF00;
                    showConnectInfo(getString(R.string.connect_device));
                    break;
            }
            doUpdateConnectionStatus(color);
        }
    }

    /**
     * An empty string hides the text with INVISIBLE, which keeps its layout space. Any other text
     * is shown.
     */
    public void showConnectInfo(String text) {
        if ("".equals(text)) {
            tvShowInfo.setVisibility(View.INVISIBLE);
            return;
        } else {
            tvShowInfo.setVisibility(View.VISIBLE);
        }
        tvShowInfo.setText(text);
    }

    private long startRecTime;

    /**
     * 本地录像
     *
     * @param isStart true: 开始录像; false: 结束录像
     */
    public void localRecord(boolean isStart) {
        if (!FileUtils.hasFreeSpace(100)) {
            handlerStopRecord();
            showToast(getString(R.string.store_is_full));
            return;
        }
        if (!PermissionChecker.hasStoragePermission(this)) {
            handlerStopRecord();
            showToast(getString(R.string.enable_sdcard_permission));
            return;
        }
        if (client != null) {
            playSound(isStart ? soundIDStartREC : soundIDStopREC);
            if (isStart) {
                if (isJpegVideoData) {
                    recording = true;
                    client.saveSnapshot(this);
                } else {
                    if (!client.startRecording()) {
                        handlerStopRecord();
                        return;
                    }
                    recording = true;
                }
                Animation anim = AnimationUtils.loadAnimation(LiveViewBaseActivity.this, R.anim.anim_live_rec);
                ivRec.startAnimation(anim);
                startRecTime = System.currentTimeMillis();
                handler.sendEmptyMessage(TAG_UPDATE_REC_TIME);
            } else {
                handlerStopRecord();
            }
        } else {
            handlerStopRecord();
        }
    }

    /**
     * 拍照
     */
    public void handlerPhotograph() {
        if (!FileUtils.hasFreeSpace(10)) {
            showToast(getString(R.string.store_is_full));
            return;
        }
        if (!PermissionChecker.hasStoragePermission(this)) {
            showToast(getString(R.string.enable_sdcard_permission));
            return;
        }
        if (handler.hasMessages(TAG_DELAY_HIDE)) {
            return;
        }

        playSound(soundIDShoot);
        if (isJpegVideoData) {
            if (cacheBitmap == null) {
                Logger.logDebug(TAG, "handlerPhotograph: bitmap == null" );
                return;
            }

            try {
                String path = AppUtils.saveBitmap(cacheBitmap, MediaFile.getStorageDir(), MediaFile.buildTimestampedName(uid, ".png"));
                if (!TextUtils.isEmpty(path)) {
                    if (new File(path).exists()) {
                        displayThumbnail(path);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return;
        }

        if (buffer == null) {
            buffer = new byte[8294400];
        }

        int len = JNIInterface.getBitmapBufferP(buffer, 0);
        // Decoding only happens when native code returned a positive length that fits in the
        // buffer. Otherwise only the length is logged.
        if (len > 0 && buffer.length >= len) {
            Bitmap bitmap1 = BitmapFactory.decodeByteArray(buffer, 0, len);
            bitmap1 = BitmapUtils.rotateBitmap(bitmap1, orientation);
            try {
                if (bitmap1 != null) {
                    String path = AppUtils.saveBitmap(bitmap1, MediaFile.getStorageDir(), MediaFile.buildTimestampedName(uid, ".png"));
                    if (!TextUtils.isEmpty(path)) {
                        if (new File(path).exists()) {
                            displayThumbnail(path);
                        }
                    }
                } else {
                    Logger.logDebug(TAG, "handlerPhotograph: bitmap == null" );
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Logger.logDebug(TAG, "handlerPhotograph: " + len );
        }

    }


    /**
     * Hook called at the end of every handlerStopRecord.
     */
    public void closeRecordVideo() {

    }

    /**
     * Shows the saved image with a fill-after animation and hides it after 2 s through
     * TAG_DELAY_HIDE. It is skipped while another thumbnail is showing or the screen is paused.
     */
    private void displayThumbnail(String path) {
        if (handler.hasMessages(TAG_DELAY_HIDE) || !isResume) {
            return;
        }
        Glide.with(this).load(path).into(ivThumbnail);
        ivThumbnail.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(LiveViewBaseActivity.this, R.anim.anim_live_thumbnail_show);
        anim.setFillAfter(true);
        ivThumbnail.startAnimation(anim);
        handler.sendEmptyMessageDelayed(TAG_DELAY_HIDE, 2000);
    }

    /**
     * Same as the path variant, but the bitmap is set as the view background instead of being
     * loaded with Glide.
     */
    private void displayThumbnail(Bitmap bitmap) {
        if (handler.hasMessages(TAG_DELAY_HIDE) || !isResume) {
            return;
        }
        ivThumbnail.setBackground(new BitmapDrawable(bitmap));
        ivThumbnail.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(LiveViewBaseActivity.this, R.anim.anim_live_thumbnail_show);
        anim.setFillAfter(true);
        ivThumbnail.startAnimation(anim);
        handler.sendEmptyMessageDelayed(TAG_DELAY_HIDE, 2000);
    }

    /**
     * Called from every teardown path, even when nothing is recording. It always stops the icon,
     * the ticks and the recording flag. A JPEG recording is handed to Mp4Manager with the client's
     * recording path and its result is shown. A GL recording is stopped in the client. This must
     * run before closeClient, because both branches need the client.
     */
    public void handlerStopRecord() {
        ivRec.clearAnimation();
        ltRecStatus.setVisibility(View.GONE);
        handler.removeMessages(TAG_UPDATE_REC_TIME);
        if (client != null) {
            if (isJpegVideoData && recording) {
                recording = false;
                if (jpegToMp4Manager != null) {
                    jpegToMp4Manager.startRecording(client.getRecordingPath());
                    if (orientation == 0) {
                        displayThumbnail(jpegToMp4Manager.getResult());
                    } else {
                        // The Glide future blocks, so loading runs on the io scheduler and the
                        // display on the main thread. Only a non-null bitmap is emitted, rotated
                        // to the stream orientation. Load errors are printed and never reach
                        // onError.
                        Observable.create(new ObservableOnSubscribe<Bitmap>() {
                            @Override
                            public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                                Future<Bitmap> future =
                                        Glide.with(LiveViewBaseActivity.this).asBitmap().load(jpegToMp4Manager.getResult()).submit();
                                try {
                                    Bitmap bitmap = future.get();
                                    if (bitmap != null) {
                                        emitter.onNext(BitmapUtils.rotateBitmap(bitmap, orientation));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<Bitmap>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {

                                    }

                                    @Override
                                    public void onNext(Bitmap bitmap) {
                                        displayThumbnail(bitmap);
                                    }

                                    @Override
                                    public void onError(Throwable e) {

                                    }

                                    @Override
                                    public void onComplete() {

                                    }
                                });
                    }

                }
            } else {
                client.stopRecording();
            }
        }
        recording = false;
        closeRecordVideo();
    }

    /**
     * The encoder broadcast carries the finished file's path, which is shown as a thumbnail.
     */
    private void handlerMp4EncodeComplete(Intent intent) {
        String path = intent.getStringExtra("EXTRA_PATH");
        displayThumbnail(path);

    }

    /**
     * The parameter named orientation holds a VIDEO_STATUS value. A null msg leaves the info text
     * as it is, and "" hides it. A value outside the three statuses only updates the text.
     */
    public void displayPlayButtonOrLoading(int orientation, String msg) {
        if (msg != null) {
            showConnectInfo(msg);
        }
        switch (orientation) {
            case VIDEO_STATUS_NORMAL:
                pbLoading.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
                onVideoStatusNormal();
                break;
            case VIDEO_STATUS_LOADING:
                pbLoading.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.GONE);
                onVideoStatusLoading();
                break;
            case VIDEO_STATUS_LIVING:
                pbLoading.setVisibility(View.GONE);
                btnPlay.setVisibility(View.GONE);
                onVideoStatusLiving();
                break;
        }
    }

    /**
     * The window flags let the screen turn on and show over the lock screen. The wake lock also
     * wakes the device and is released by releaseWakeLock or when its timeout ends.
     */
    private void turnScreenOn() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "camsc:bright");
        wakeLock.acquire(600000); // 10分钟超时
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NS.init(16000, 1, 3, 16000, 1, 3);
        turnScreenOn();
        setContentView(getContentViewId());
        // RECEIVER_NOT_EXPORTED exists only from Android 13 (TIRAMISU), so older versions use the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, MenuItemBuilder.createActionFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, MenuItemBuilder.createActionFilter());
        }
        JNIInterface.initVideo(0);
        handler = new ActivityHandler(this);
        initView();
        initEvent();
        checkPermission();
        initNetworkType();
    }

    /**
     * Subclasses override this to supply their own layout. That layout must still contain every id
     * bound in initView.
     */
    public int getContentViewId() {
        return R.layout.activity_liveview;
    }

    /**
     * Sets the baseline network type, so the first connectivity broadcast of the same type shows
     * no dialog. Types other than Wi-Fi or mobile leave wifitype unchanged.
     */
    public void initNetworkType() {
        ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo == null){
            wifitype = 0;
        } else {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                wifitype = 1;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                wifitype = 2;
            }
        }
    }

    private int wifitype = 0;

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResume = true;
        if (!isEnterPasWord) {
            if (client == null) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                if (wakeLock == null) {
                    turnScreenOn();
                }
                if (audioPlayer != null) {
                    audioPlayer.resume();
                }
                handler.sendEmptyMessageDelayed(TAG_DELAY_GET_TOKEN, 100);
            }
        }else {
            if (audioPlayer != null) {
                audioPlayer.setSoundOn(isEnable);
            }
        }
        isGlobalDialogOn = false;
        isEnterPasWord = false;
    }

    /**
     * Hook to end two-way audio. closeClient, onPause and audioSpeak call it.
     */
    public void closeAudioSpeak() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        isResume = false;
        if (!isEnterPasWord) {
            if (!isGlobalDialogOn) {
                doOnPause();
            }
        }else {
            if (audioPlayer != null) {
                isEnable = audioPlayer.isSoundOn();
                audioPlayer.setSoundOn(false);
            }
            closeAudioSpeak();
        }
    }

    /**
     * Cancels any pending token request and lets the screen sleep. It resets to the play button,
     * stops recording while the client still exists, then closes the client.
     */
    public void doOnPause() {
        handler.removeMessages(TAG_DELAY_GET_TOKEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        releaseWakeLock();
        displayPlayButtonOrLoading(VIDEO_STATUS_NORMAL,"");
        handlerStopRecord();
        closeClient();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        mReceiver = null;
        onTouchListener = null;
        release();
        if (notificationDialog != null ) {
            notificationDialog.dismiss();
        }
        if (unlockUtils != null) {
            unlockUtils.release();
        }
        if (soundPool != null) {
            soundPool.release();
        }
        jpegDataCallBack = null;
        commandCallback = null;
        handler = null;
        buffer = null;
        NS.unInit();
        super.onDestroy();
    }


    /**
     * Closes the client, then detaches and releases the touch, volume and render helpers. Passing
     * null to removeCallbacksAndMessages drops every pending message and runnable, including a
     * delayed finish. It also recycles the cached JPEG frame and frees the wake lock.
     */
    public void release() {
        closeClient();
        svLive = null;
        rtVideo.setOnTouchListener(null);
        if (touchListener != null) {
            touchListener.release();
        }
        touchListener = null;
        if (rxScaleImageViewManager != null){
            rxScaleImageViewManager.release();
        }
        rxScaleImageViewManager = null;
        if (renderer != null) {
            renderer.release();
        }
        renderer = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (toastDialog != null) {
            toastDialog.dismiss();
        }
        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            cacheBitmap.recycle();
        }
        cacheBitmap = null;
        releaseWakeLock();
    }

    /**
     * Stop command, last-frame save and release happen in that order, because the first two still
     * need the live client and native frame. The flag is set before release so a later disconnect
     * command keeps the current text. The audio player is fully stopped and dropped, and both
     * connection timeouts are cancelled.
     */
    public void closeClient() {
        isGetToken = false;
        closeAudioSpeak();
        requestAvStop();
        savePicture();

        isViewLayerCloseClient = true;
        if (client != null) {
            client.release();
            client = null;
        }

        if (audioPlayer != null) {
            audioPlayer.stopPlayback();
            audioPlayer.stopRecording();
            audioPlayer.setPlaying(false);
            audioPlayer.resetPitch();
            audioPlayer = null;
        }
        if (renderer != null) {
            renderer.setRendering(false);
        }
        if (handler != null) {
            handler.removeMessages(TAG_SHOW_VIDEO_FAIL_TIMEOUT);
            handler.removeMessages(TAG_P2P_CONNECTION_TIMEOUT);
        }
    }

    /**
     * Copies the current native frame into a fresh buffer, rotates it and overwrites "<uid>.png"
     * in the live-image directory. When there is no frame, nothing is written.
     */
    public void savePicture() {
        String storageDir = FileUtils.getLiveImageDirPath();
        File file = new File(storageDir + uid + ".png");
        byte[] buf = new byte[8294400];
        int len = JNIInterface.getBitmapBufferP(buf, 0);
        if (len > 0 && buf.length >= len) {
            Bitmap bitmap1 = BitmapFactory.decodeByteArray(buf, 0, len);
            bitmap1 = BitmapUtils.rotateBitmap(bitmap1, orientation);
            try {
                if (bitmap1 != null) {
                    if (file.exists()) {
                        file.delete();
                    }
                    AppUtils.saveBitmap(bitmap1, storageDir, uid + ".png");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns -1 when there is no client or the connection has not been confirmed, and onClick
     * then requests a new token. Otherwise it resets native video and sends the start command: for
     * "7", command 148 with the channel byte, else command 20 with no payload. A non-negative code
     * shows loading and arms the staged connection timeout. The send result is returned.
     */
    public int requestAvStart() {
        if (client == null || !isCreate) return -1;
        JNIInterface.initVideo(0);
        Message msg = Message.obtain();
        msg.what = TAG_P2P_CONNECTION_TIMEOUT;
        // obj is the step of the staged timeout. Step 0 fires after p2pConnectTimeMs, and
        // ActivityHandler then moves to steps 1 and 2.
        msg.obj = 0;

        if ("7".equals(myDevice)) {
            byte[] bytes = new byte[1];
            bytes[0] = AppUtils.toDeviceByte(defaultPlayID);
            int code = client.sendRaw(148, bytes, 1);
            if (code >= 0) {
                displayPlayButtonOrLoading(VIDEO_STATUS_LOADING, getString(R.string.connect_err));
            }
            if (code >= 0) {
                handler.sendMessageDelayed(msg, p2pConnectTimeMs);
            }
            return code;
        } else {
            byte[] bytes = new byte[1];
            int code = client.sendRaw(20, bytes, 0);
            if (code >= 0) {
                displayPlayButtonOrLoading(VIDEO_STATUS_LOADING, getString(R.string.connect_err));
            }
            if (code >= 0) {
                handler.sendMessageDelayed(msg, p2pConnectTimeMs);
            }
            return code;
        }
    }

    /**
     * Audio pauses even when no client is open. The stop command is sent only on a confirmed
     * connection.
     */
    private void requestAvStop() {
        if (audioPlayer != null) {
            audioPlayer.pause();
        }
        if (client != null && isCreate) {
            byte[] bytes = new byte[1];
            client.sendRaw(21, bytes, 0);
        }
    }

    public void requestAlarm() {
        if (client != null) {
            byte[] bytes = new byte[1];
            bytes[0] = 1;
            client.sendRaw(144, bytes, bytes.length);
        }
    }

    /**
     * Stops the old player's playback before replacing it. The new player is bound to the current
     * client, so this must run after createClient.
     */
    private void createAudioPlayer() {
        if (audioPlayer != null) {
            audioPlayer.stopPlayback();
        }
        audioPlayer = new AudioPlayer(client, new AudioPlayer.FinishListener() {
            @Override
            public void onFinish() {

            }
        });
        doAfterCreateAudioPlayer();
    }

    public void doAfterCreateAudioPlayer() {

    }

    public void doAfterGetLiveToken() {
    }

    public void doCreateClient() {
    }

    /**
     * With the device unlocked, the message becomes a normal toast. Under the keyguard it is
     * queued and at most the newest two are kept: with [a, b] queued, c drops a, leaving [b, c].
     * The display loop starts only if it is not already running.
     */
    public void showToast(String msg) {
        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);
        if (km != null) {
            if (!km.inKeyguardRestrictedInputMode()) {
                App.showToast(msg);
            } else {
                if (msgs.size() >= 2) {
                    msgs.poll();
                }
                msgs.offer(msg);
                if (!handler.hasMessages(TAG_SHOW_TOAST)) {
                    handler.sendEmptyMessage(TAG_SHOW_TOAST);
                }
            }
        } else {
            App.showToast(msg);
        }
    }

    /**
     * Plays at full volume on both channels, priority 1, with no loop and normal rate. It does
     * nothing once the pool is gone.
     */
    private void playSound(int id) {
        if (soundPool != null) {
            soundPool.play(id, 1, 1, 1, 0, 1f);
        }
    }

    /**
     * Without microphone permission it warns only when starting, then ends talking. Talking also
     * needs the audio player, which exists only after the connection is up. Otherwise it ends
     * talking too.
     */
    public void audioSpeak(boolean isStart) {
        boolean permission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (!permission) {
            if (isStart) {
                showToast(getString(R.string.enable_microphone_permission));
            }
            closeAudioSpeak();
            return;
        }
        if (audioPlayer != null) {
            doBeforeStartOrStopSpeak(isStart);
            if (isStart) {
                audioPlayer.startRecording();
            } else {
                audioPlayer.stopRecording();
            }
        } else {
            closeAudioSpeak();
        }
    }

    public void doBeforeStartOrStopSpeak(boolean isStart) {

    }

    /**
     * The response arrives as a broadcast. If the friend list is non-empty, it opens the transfer
     * screen.
     */
    public void getFriendsByUid() {
        if (getTransferFriends) {
            return;
        }
        getTransferFriends = true;
        ApiManager.getInstance().getFriendsByUid(LoginActivity.getLoginToken(), uid);
    }

    /**
     * Sent when leaving by the back key or the title-bar button, with no payload.
     */
    public void sendNotifityTimeCmd(){
        if (client!=null) {
            client.sendRaw(132, new byte[1], 0);
        }
    }

    /**
     * Only opens while resumed. Setting isEnterPasWord keeps the stream alive while the transfer
     * screen covers this one.
     */
    private void transfer() {
        if (!isResume) {
            return;
        }
        isEnterPasWord = true;
        Intent intent = new Intent(this, TransferActivity.class);
        intent.putExtra("uid", uid);
        intent.putExtra("child_id", -1);
        intent.putExtra("child_name", "");
        intent.putExtra("orientation", orientation);
        startActivityForResult(intent, REQUEST_CODE_TRANSFER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_CODE_TRANSFER:
                if (resultCode == RESULT_OK) {
                    if (client != null) {
                        Int32Pair msg = new Int32Pair(210);
                        byte[] data = msg.pack();
                        int result = client.sendRaw(1000, data, data.length);
                        if (result > -1) {
                            isFinishActivity = true;
                            doOnPause();
                            finish();
                        }
                    } else {
                        isFinishActivity = true;
                        doOnPause();
                        finish();
                    }
                }
                break;
            case REQUEST_USER_PASSWORD:
                doPasswordbeforeResult();
                if (resultCode == RESULT_OK) {
                    if (unlockUtils != null) {
                        unlockUtils.release();
                    }
                    if (client != null && pbLoading.getVisibility() != View.VISIBLE) {
                        requestUnlock();
                    }else {
                        showToast(getString(R.string.live_locked));
                    }
                } else {
                    if (unlockUtils != null) {
                        unlockUtils.cancel();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        isFinishActivity = true;
        sendNotifityTimeCmd();
        super.onBackPressed();
    }


    private AvClient.JpegCallback jpegDataCallBack = new AvClient.JpegCallback() {
        // Decodes each frame with the stream rotation and caches it for snapshots and first-play
        // sizing. The view update runs on the UI thread and posts TAG_VIDEO_PLAY while the loading
        // UI still shows. While recording, every frame is appended to a lazily created MP4 writer.
        // A frame that fails to decode is only described in the log.
        @Override
        public void onJpeg(byte[] frame) {
            if (frame != null) {
                final Bitmap bitmap = AppUtils.decodeJpeg(frame, null, orientation);
                cacheBitmap = bitmap;
                if (bitmap != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isJpegVideoData = true;
                            liveDataConfirmed = true;
                            if (ivLive.getVisibility() != View.VISIBLE) {
                                ivLive.setVisibility(View.VISIBLE);
                            }
                            ivLive.setImage(ImageSource.fromBitmap(bitmap));
                            if (renderer != null ) {
                                if(pbLoading != null && isResume && (pbLoading.getVisibility() == View.VISIBLE || btnPlay.getVisibility() == View.VISIBLE || tvShowInfo.getVisibility() == View.VISIBLE)) {
                                    handler.sendEmptyMessage(TAG_VIDEO_PLAY);
                                }
                            }
                        }
                    });
                    if (recording) {
                        if (jpegToMp4Manager == null) {
                            jpegToMp4Manager = new Mp4Manager(LiveViewBaseActivity.this, uid, orientation, new Mp4Manager.CompleteCallback() {
                                @Override
                                public void onComplete() {
                                    jpegToMp4Manager = null;
                                }
                            });
                        }
                        jpegToMp4Manager.appendFrame(frame);
                    }
                }else {
                    Logger.logInfo(TAG, AppUtils.describeJpeg(frame));
                }
            }
        }
    };

    private AvClient.ConnectionListener commandCallback = new AvClient.ConnectionListener() {

        @Override
        public void onStatus(String s, int status) {
            if (status >= 0) {
                isCreate = true;
                if (!"7".equals(myDevice)) {
                    createAudioPlayer();
                    requestAvStart();
                } else {
                    if (client != null) {
                        byte[] bytes = new byte[1];
                        bytes[0] = 1;
                        int code = client.sendRaw(146, bytes, 0);
                        if (code >= 0) {
                            displayPlayButtonOrLoading(VIDEO_STATUS_LOADING, getString(R.string.connect_err));
                        }
                    }
                }
            } else {
                isGetToken = false;
                // 如果为门铃，则提示网络搜索超时
                if ("8".equals(myDevice) || "9".equals(myDevice)) {
                    displayPlayButtonOrLoading(VIDEO_STATUS_NORMAL,getString(R.string.device_doorbell_timeout));
                } else {
                    displayPlayButtonOrLoading(VIDEO_STATUS_NORMAL,getString(R.string.device_disconnected));
                }
                isCreate = false;
            }
        }

        @Override
        public void onCommand(String uid, int cmd, byte[] data, Object param) {
            // 收到任意命令都重新计时保活命令
            handler.removeMessages(TAG_SEND_CMD_ALIVE);
            // The keep-alive uses the same 60 s delay as the no-video timeout.
            handler.sendEmptyMessageDelayed(TAG_SEND_CMD_ALIVE, showVideoTimeOut);
            switch (cmd) {
                // Parses the child list. If it is null or empty, nothing happens. The saved
                // channel is kept when it appears in the list, otherwise the first child is chosen
                // and saved. For example, saved id 3 with children 5 and 6 selects 5. The start
                // command 148 carries that id, and the hook receives its name.
                case 147:
                    if (data != null) {
                        childDevices = EventInfo.parseDeviceList(new String(data));
                        if (childDevices == null || childDevices.isEmpty()) {
                            break;
                        }
                        String defaultName = getDefaultName(defaultPlayID);
                        createAudioPlayer();
                        JNIInterface.initVideo(0);
                        if (defaultName != null) {
                            saveDefaultPlayId(defaultPlayID);
                            byte[] bytes = new byte[1];
                            bytes[0] = AppUtils.toDeviceByte(defaultPlayID);
                            client.sendRaw(148, bytes, 1);
                        } else {
                            byte[] bytes = new byte[1];
                            bytes[0] = AppUtils.toDeviceByte(childDevices.get(0).getId());
                            client.sendRaw(148, bytes, 1);
                            defaultPlayID = childDevices.get(0).getId();
                            saveDefaultPlayId(defaultPlayID);
                            defaultName = childDevices.get(0).getName();
                        }
                        doAfterGetFireflyChildList(defaultName);
                    }
                    break;
                case 27:
                    // Applies when either uid is empty or both match. Unless the screen is
                    // finishing, it resets to the play button. It keeps an existing disconnect or
                    // timeout text and otherwise shows not-ready, unless this screen closed the
                    // client itself. Then it cancels the connection timeout and calls
                    // onDeviceDisconnect.
                    if (TextUtils.isEmpty(LiveViewBaseActivity.this.uid) || TextUtils.isEmpty(uid)
                            || LiveViewBaseActivity.this.uid.equals(uid)) {
                        handlerStopRecord();
                        if (!isFinishActivity) {
                            if (!isViewLayerCloseClient) {
                                displayPlayButtonOrLoading(VIDEO_STATUS_NORMAL,null);
                                if (tvShowInfo.getText().toString().equals(getString(R.string.device_disconnected)) || tvShowInfo.getText().toString().equals(getString(R.string.device_doorbell_timeout))) {
                                    break;
                                }
                                displayPlayButtonOrLoading(VIDEO_STATUS_NORMAL,getString(R.string.camera_not_ready));
                            }
                            handler.removeMessages(TAG_P2P_CONNECTION_TIMEOUT);
                            onDeviceDisconnect();
                        }
                    }
                    break;

                case 23:
                    handlerStopRecord();
                    break;
                case 115:
                    if (data != null) {
                        // The first byte divided by 100 goes to showBattery: 80 gives 0.8. A
                        // command without data closes the client.
                        showBattery(data[0] / 100f);
                    } else {
                        closeClient();
                        displayPlayButtonOrLoading(VIDEO_STATUS_NORMAL,getString(R.string.failed_param_list));
                    }
                    break;
                case 153:
                    if (data != null && data.length > 0) {
                        // Masking with 0xFF reads the first byte as unsigned before comparing it
                        // with 3.
                        int temp = (data[0] & 0xFF);
                        if (temp == 0x03) {
                            closeClient();
                            displayPlayButtonOrLoading(VIDEO_STATUS_NORMAL,getString(R.string.camera_doorbell_calling));
                        }
                    }
                    break;
                case 10003:
                    if (data != null) {
                        Logger.logInfo(TAG, "10003: " + new String(data));
                        // The same payload is parsed once per field, with 0 for a missing key. The
                        // hook runs before the authority check closes the client.
                        authority = (int) AvClient.parseJsonField(new String(data), "live", 0);
                        talkEnable = (int) AvClient.parseJsonField(new String(data), "talk_enable", 0);
                        iviewsFunc = (int) AvClient.parseJsonField(new String(data), "iviews_func", 0);
                        doOnPermissionsBack();
                        if (authority != 1) {
                            closeClient();
                            displayPlayButtonOrLoading(VIDEO_STATUS_NORMAL,getString(R.string.device_disconnected));
                        }
                    }
                    break;
                case 10002:
                    if (data != null) {
                        String defaultName = (String) AvClient.parseJsonField(new String(data), "username", "");
                        ApiManager.getInstance().setUsername(LoginActivity.getLoginToken(), defaultName);
                    }

                    break;
                case 9:
                    // The result code travels in param. Without it, the -1000 sentinel makes
                    // handlerP2PConnectResp ignore the command.
                    int status = -1000;
                    if (param != null) {
                        status = (int) param;
                    }
                    handlerP2PConnectResp(status);
                    break;
                case 101:
                    if (data != null) {
                        // Results are shown only for requests made here. 1, -1 and -2 each have
                        // their own message, and any other code gets the generic failure. Without
                        // live authority, the screen finishes one second later.
                        int sCode = data[0];
                        if (sendUnLockedCmd) {
                            if (sCode == 1) {
                                showToast(getString(R.string.json_UnLockSucc));
                            }else if (sCode == -1) {
                                showToast(getString(R.string.json_UnLockFail));
                            }else if (sCode == -2) {
                                showToast(getString(R.string.json_PasswordError));
                            }else {
                                showToast(getString(R.string.unlock_failed));
                            }
                            if (authority != 1) {
                                delayFinish();
                            }
                        }
                    }
                    break;
                default:
                    handleOtherCmd(uid, cmd, data, param);
                    break;
            }
        }
    };

    /**
     * The flag is reset before the client is built, so disconnects of this new client update the
     * UI again. The client reports through commandCallback and jpegDataCallBack.
     */
    private void createClient(String token) {
        isViewLayerCloseClient = false;
        client = new AvClient(uid, token, orientation, commandCallback);
        client.setJpegCallback(jpegDataCallBack);
        doCreateClient();
    }
    /**
     * Hook given the name of the channel chosen from the child list.
     */
    public void doAfterGetFireflyChildList(String defaultName) {
    }

    public void doOtherHandler(int msgWhat) {
    }

    public void handleOtherCmd(String uid, int cmd, byte[] data, Object param) {
    }

    // 等待连接超时时间
    private int p2pConnectTimeMs = 30 * 1000;
    // 显示视频超时
    private int showVideoTimeOut = 60 * 1000;

    /**
     * Finishes one second later through the handler. release() drops this runnable if the screen
     * is destroyed first.
     */
    private void delayFinish() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isFinishActivity = true;
                finish();
            }
        }, 1000);
    }

    public void onDeviceDisconnect() {
    }

    public void doOnP2PTimeOut() {

    }

    public void doBeforeGetLiveToken(){}

    /**
     * Holds the activity only weakly, so delayed messages do not keep a finished screen alive.
     * Messages that arrive after it is collected are ignored.
     */
    static class ActivityHandler extends Handler {
        WeakReference<LiveViewBaseActivity> ref;

        ActivityHandler(LiveViewBaseActivity aty) {
            this.ref = new WeakReference<>(aty);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LiveViewBaseActivity aty = ref.get();
            if (aty != null) {
                int msgWhat = msg.what;
                switch (msgWhat) {
                    case TAG_UPDATE_REC_TIME:
                        aty.ltRecStatus.setVisibility(View.VISIBLE);
                        // Elapsed whole seconds split into minutes and seconds: 125 s shows
                        // "02:05". It reschedules itself every second until handlerStopRecord
                        // removes it.
                        long time = (System.currentTimeMillis() - aty.startRecTime) / 1000;
                        long min = time / 60;
                        int sec = Math.round(time % 60);
                        aty.tvRecTime.setText(String.format("%02d:%02d", min, sec));
                        sendEmptyMessageDelayed(TAG_UPDATE_REC_TIME, 1000);
                        break;
                    case TAG_DELAY_HIDE:
                        aty.ivThumbnail.clearAnimation();
                        aty.ivThumbnail.setVisibility(View.GONE);
                        break;
                    case TAG_P2P_CONNECTION_TIMEOUT:
                        // A chain of three steps: step 0 fires 30 s after the start and arms step
                        // 1 for 10 s later, step 1 arms step 2 for 20 s later, and step 2 gives up
                        // after 60 s in total by reporting -2 and closing the client. A connection
                        // result, the first frame or a disconnect removes the chain.
                        int p2pClientStep = (int) msg.obj;
                        if (p2pClientStep == 0) {
                            aty.showConnectInfo(aty.getString(R.string.retrieve_token));
                            Message message = Message.obtain();
                            message.what = TAG_P2P_CONNECTION_TIMEOUT;
                            message.obj = 1;
                            sendMessageDelayed(message, 10 * 1000);
                        }else if (p2pClientStep == 1){
                            aty.showConnectInfo(aty.getString(R.string.connect_err));
                            Message message = Message.obtain();
                            message.what = TAG_P2P_CONNECTION_TIMEOUT;
                            message.obj = 2;
                            sendMessageDelayed(message, 20 * 1000);
                        } else {
                            ApiManager.getInstance().reportStatus(LoginActivity.getLoginToken(), aty.uid, -2);
                            aty.closeClient();
                            aty.displayPlayButtonOrLoading(aty.VIDEO_STATUS_NORMAL,"");
                            aty.showConnectInfo(aty.getString(R.string.p2p_connect_failed));
                            aty.isGetToken = false;
                            aty.doOnP2PTimeOut();
                        }
                        break;
                    case TAG_VIDEO_PLAY:
                        if (aty.renderer != null) {
                            // Acts only on the first frame, while the loading UI still shows and
                            // the screen is resumed. It cancels both timeouts, shows the living
                            // state and reports onFirstPlay: type 1 with the cached JPEG size,
                            // type 0 with the size of a decoded native frame, or 0 x 0 when
                            // unknown.
                            if (aty.pbLoading != null && aty.isResume
                                    && (aty.pbLoading.getVisibility() == View.VISIBLE
                                    || aty.btnPlay.getVisibility() == View.VISIBLE
                                    || aty.tvShowInfo.getVisibility() == View.VISIBLE)) {
                                removeMessages(TAG_P2P_CONNECTION_TIMEOUT);
                                removeMessages(TAG_SHOW_VIDEO_FAIL_TIMEOUT);
                                aty.displayPlayButtonOrLoading(aty.VIDEO_STATUS_LIVING,"");
                                aty.isGetToken = false;
                                if (aty.isJpegVideoData) {
                                    if (aty.cacheBitmap != null) {
                                        aty.onFirstPlay(1, aty.cacheBitmap.getWidth(), aty.cacheBitmap.getHeight());
                                    } else {
                                        aty.onFirstPlay(1, 0, 0);
                                    }
                                    return;
                                }

                                if (buffer == null) {
                                    buffer = new byte[8294400];
                                }

                                int len = JNIInterface.getBitmapBufferP(buffer, 0);
                                if (len > 0 && buffer.length >= len) {
                                    Bitmap bitmap1 = AppUtils.decodeBitmap(buffer, len, null, aty.orientation);
                                    if (bitmap1 != null) {
                                        aty.onFirstPlay(0,bitmap1.getWidth(), bitmap1.getHeight());
                                        // The decoded frame is only needed for its size, so it is
                                        // recycled straight away.
                                        bitmap1.recycle();
                                    }else {
                                        aty.onFirstPlay(0,0, 0);
                                    }
                                } else {
                                    aty.onFirstPlay(0,0, 0);
                                }
                            }
                        }
                        break;
                    case TAG_DELAY_GET_TOKEN:
                        aty.doBeforeGetLiveToken();
                        aty.getDeviceToken();
                        break;
                    case TAG_SHOW_VIDEO_FAIL_TIMEOUT:
                        // No frame arrived within the timeout after a successful connection.
                        aty.showConnectInfo(aty.getString(R.string.live_time_out));
                        aty.closeClient();
                        break;
                    case TAG_SHOW_TOAST:
                        // Shows one queued message every 2 s in the non-touchable dialog and
                        // dismisses it once the queue is empty. Empty strings are skipped without
                        // waiting.
                        if (aty.msgs.isEmpty()) {
                            if (aty.toastDialog.isShowing()) {
                                aty.toastDialog.dismiss();
                            }
                        } else {
                            String text = aty.msgs.poll();
                            if (!TextUtils.isEmpty(text)) {
                                aty.showWaitDialog(text);
                                aty.handler.sendEmptyMessageDelayed(TAG_SHOW_TOAST, 2000);
                            } else {
                                aty.handler.sendEmptyMessage(TAG_SHOW_TOAST);
                            }
                        }
                        break;
                    case TAG_SEND_CMD_ALIVE:
                        // The keep-alive command is re-armed by every incoming command and sent
                        // only while a client exists.
                        if (aty.client != null) {
                            aty.client.sendRaw(114, new byte[1], 0);
                        }
                        break;
                    default:
                        aty.doOtherHandler(msgWhat);
                        break;
                }
            }
        }
    }

    public void doOnPermissionsBack() {

    }

    public void onClickToSubclass(View view) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPlay:
                if (requestAvStart() == -1) {
                    handler.sendEmptyMessageDelayed(TAG_DELAY_GET_TOKEN, 1000);
                    displayPlayButtonOrLoading(VIDEO_STATUS_LOADING, getString(R.string.retrieve_token));
                }
                break;
            case R.id.title_bar_back:
                sendNotifityTimeCmd();
                isFinishActivity = true;
                finish();
                break;
        }
        onClickToSubclass(v);
    }

    /**
     * Returns at once while a request is running. The answer arrives as a broadcast handled by
     * handlerLiveTokenResp.
     */
    private void getDeviceToken() {
        if (isGetToken) {
            return;
        }
        displayPlayButtonOrLoading(VIDEO_STATUS_LOADING, getString(R.string.retrieve_token));
        isGetToken = true;
        ApiManager.getInstance().getLiveToken(LoginActivity.getLoginToken(), uid);
    }

    /**
     * Linear search that returns the first matching child's name. It returns null when the id is
     * absent or the list is not set.
     */
    private String getDefaultName(int deviceId) {
        if (childDevices != null) {
            for (int i = 0; i < childDevices.size(); i++) {
                if (childDevices.get(i).getId() == deviceId) {
                    return childDevices.get(i).getName();
                }
            }
        }
        return null;
    }

    /**
     * Uses the same login-id and uid key that initView reads. apply() writes in the background.
     */
    public void saveDefaultPlayId(int defaultPlayId) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(LoginActivity.getLoginId() + "-" + uid, defaultPlayId);
        edit.apply();
    }

    private SharedPreferences sharedPreferences;

    /**
     * Hook that receives the command-115 byte scaled by 1/100.
     */
    public void showBattery(float value) {

    }

    /**
     * type is 0 for GL video and 1 for JPEG frames. The width and height are 0 when no frame could
     * be measured.
     */
    public void onFirstPlay(int type, int width, int height) {
        Log.d(TAG, "onFirstPlay: ");
    }

    /**
     * Reuses the dialog once built, re-showing it to swap the text. On the first call it is shown
     * before its custom view is set. Cancelling clears the queue and stops the display loop.
     * FLAG_NOT_TOUCHABLE lets touches pass through to the screen below.
     */
    private void showWaitDialog(String text) {
        if (toastDialog != null && tvMsg != null) {
            if (!toastDialog.isShowing()) {
                tvMsg.setText(text);
                toastDialog.show();
            } else {
                toastDialog.dismiss();
                tvMsg.setText(text);
                toastDialog.show();
            }
            return;
        }
        toastDialog = new AlertDialog.Builder(this, R.style.generateDialog).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_wait, null);
        tvMsg = view.findViewById(R.id.tv_wait_text);
        tvMsg.setText(text);
        toastDialog.setCanceledOnTouchOutside(false);
        toastDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                handler.removeMessages(TAG_SHOW_TOAST);
                msgs.clear();
            }
        });
        toastDialog.show();
        toastDialog.setContentView(view);
        Window window = toastDialog.getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (rxScaleImageViewManager != null) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                rxScaleImageViewManager.changeVolumeBy(1);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                rxScaleImageViewManager.changeVolumeBy(-1);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Turning off reference counting lets a single release free the lock however often it was
     * acquired. Errors are logged and the field then stays set.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                wakeLock.setReferenceCounted(false);
                wakeLock.release();
                wakeLock = null;
            } catch (Exception e) {
                Logger.logDebug(TAG, "releaseWakeLock: " + e);
            }
        }
    }

    /**
     * The last decoded JPEG frame, used for photos and first-play sizing. release() recycles it.
     */
    private Bitmap cacheBitmap = null;

    /**
     * The no-argument form refuses to send while the spinner is visible.
     */
    private void requestUnlock() {
        requestUnlock(true);
    }

    public void unLock(boolean checkUnlock) {
        unLock(checkUnlock, true, true);
    }

    /**
     * checkUnlock starts the password check. Otherwise showLoading starts verification, and with
     * neither it sends the unlock request directly. needPassword is passed to the unlock helper
     * first.
     */
    public void unLock(boolean checkUnlock, boolean needPassword, boolean showLoading) {
        if (unlockUtils == null) {
            initUnLocked();
        }
        unlockUtils.setNeedPassword(needPassword);
        if (checkUnlock) {
            unlockUtils.startPasswordCheck(showLoading);
        }else {
            if (showLoading) {
                unlockUtils.startVerify();
            }else {
                requestUnlock(needPassword);
            }
        }
    }

    /**
     * With checkLoading true, nothing is sent while the spinner is visible. The flag is set before
     * sending so the command-101 reply toasts, and a send result of -1 clears it and reports
     * failure.
     */
    private void requestUnlock(boolean checkLoading){
        if (!checkLoading || pbLoading.getVisibility() != View.VISIBLE) {
            if (client != null) {
                sendUnLockedCmd = true;
                if (client.sendRaw(100, new byte[1], 0) == -1) {
                    sendUnLockedCmd = false;
                    showToast(getString(R.string.unlock_failed));
                }
            }
        }
    }

}
