/*
 * Plays live audio from a single device and animates it in a bar visualizer, with links to cloud
 * and SD-card storage. initView picks the device from the launching intent (a push payload or a
 * list position) and configures the shared static StreamManager with a credentials listener, a
 * decode listener and commandCallback. onResume posts TAG_DELAY_GET_TOKEN, and getDeviceToken
 * starts the manager. A non-negative onStatus creates the AudioPlayer and requestAvStart sends
 * command 20, arming a staged connection timeout. Decoded audio or the player's finish callback
 * posts TAG_VIDEO_PLAY, which switches the screen to its playing state. ActivityHandler runs every
 * delayed step, and closeClient, doOnPause, finish and onDestroy undo this setup in layers.
 */
package com.dralebex.dralebex.view;

import app.api.ApiManager;
import app.api.AvClient;

import app.media.AudioPlayer;
import util.IntentFilterUtil;
import app.media.Logger;
import app.media.PermissionChecker;

import app.model.ApiStatus;
import app.model.Credentials;
import app.model.DeviceInfo;
import app.model.Int32Pair;

import app.download.StreamManager;

import app.ui.binding.StatusBarBinding;

import model.PushInfo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.fragment.DeviceFragment;
import com.renvovio.Lancensapp.JNIInterface;
import com.renvovio.ns.NS;
import com.trello.rxlifecycle3.android.ActivityEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The screen's state is held in three widgets: the progress bar, the action button and the status
 * text. Several callbacks read "any of them visible" to mean playback has not yet been shown.
 */
public class LiveAudioActivity extends BaseActivity implements View.OnClickListener {
    public String TAG = "LiveBaseActivity >>>>";
    /**
     * Same key that initView reads as the literal "entrance".
     */
    public static final String TAG_ENTRANCE = "entrance";
    /**
     * Broadcast app-wide when the cloud storage query returns status 1, just before this screen
     * finishes.
     */
    public static final String ACTION_MAIN_GO_MESSAGE = "com.dralebex.dralebex.api.ACTION_MAIN_GO_MESSAGE";
    /**
     * Values of the "entrance" extra. Any other value, including the default -1, leaves uid,
     * myDevice and the title unset.
     */
    public static final int ENTRANCE_NORMAL = 0;
    public static final int ENTRANCE_PUSH = 1;
    /**
     * Request code for the single combined storage and microphone request in checkPermission.
     */
    private final int REQUEST_CODE_RECORD_AUDIO = 1;
    /**
     * The only request code that onActivityResult acts on.
     */
    private final int REQUEST_CODE_TRANSFER = 2;
    private final int REQUEST_USER_PASSWORD = 3;
    /**
     * These three values must match the case labels 0, 1 and 2 in displayPlayButtonOrLoading. Any
     * other value changes neither widget.
     */
    public final int VIDEO_STATUS_NORMAL = 0;//正常
    public final int VIDEO_STATUS_LOADING = 1;//建立连接中
    public final int VIDEO_STATUS_LIVING = 2;//连接成功，正在播放
    /**
     * Filled from the intent, then overwritten with the device id from the credentials in
     * onResult. onStatus compares it against two literal values to pick its idle message.
     */
    public String myDevice = "";
    /**
     * Together with myPermission, decides whether createAudioPlayer turns sound on and which
     * storage screen the second icon opens.
     */
    public boolean isMyDevice = false;
    public String myPermission = null;
    /**
     * Set before every deliberate finish, so a late command 27 leaves the UI untouched.
     */
    protected boolean isFinishActivity = false;
    /**
     * While true, onPause only mutes and onResume only restores sound and resends command 20.
     * onResume clears it every time it runs.
     */
    protected boolean isEnterManager = false;
    /**
     * Gates all UI handling in commandCallback and in TAG_VIDEO_PLAY. Forwarding to the static
     * listeners runs regardless.
     */
    protected boolean isResume = false;
    /**
     * Set only by a non-negative onStatus. While it is false, requestAvStart sends nothing and
     * returns -1.
     */
    protected boolean isCreate = false;
    /**
     * Set by closeClient and cleared by onResult. While it is set, command 27 skips its status
     * text update.
     */
    protected boolean isViewLayerCloseClient = false;
    protected boolean isEnable = false;
    /**
     * Copied from DeviceInfo.isEnabled() in the list entrance. When true, the cloud storage icon
     * is hidden.
     */
    private boolean share = false;
    private boolean isGetToken = false;
    /**
     * Registered in onCreate with the filter from IntentFilterUtil and unregistered in onDestroy.
     * Every branch ends by closing the client or finishing.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.dralebex.dralebex.api.ACTION_GET_ALIAS_BY_USERNAME_RESPONSE":
                    String alias = intent.getStringExtra("alias");
                    Object[] args = new Object[]{alias};
                    // The client is closed first so the play button comes back with the
                    // in_use_by_user text. A missing extra gives a null alias, which String.format
                    // prints as the word null.
                    closeClient();
                    displayPlayButtonOrLoading(VIDEO_STATUS_NORMAL, String.format(getString(R.string.in_use_by_user), args));
                    break;
                case "android.intent.action.PHONE_STATE":
                case "com.dralebex.dralebex.api.ACTION_FINISH_RINGING_ACCEPT":
                    isFinishActivity = true;
                    LiveAudioActivity.this.finish();
                    break;
                case "com.dralebex.dralebex.api.ACTION_DIALOG_ACCEPT":
                    // Clearing the flag lets the onPause that follows take its doOnPause branch as
                    // well. doOnPause is also called directly here, before finish.
                    isGlobalDialogOn = false;
                    doOnPause();
                    LiveAudioActivity.this.finish();
                    break;
            }
        }
    };
    private StatusBarBinding mBinding;


    /**
     * Gathers every missing permission into one request. It returns true only when both storage
     * and microphone are already granted; otherwise it returns false and the dialog answers
     * asynchronously.
     */
    private boolean checkPermission() {
        ArrayList<String> mPermissions = new ArrayList<>();
        boolean result = true;
        if (!PermissionChecker.hasStoragePermission(this)) {
            mPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            result = false;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            mPermissions.add(Manifest.permission.RECORD_AUDIO);
            result = false;
        }
        if (!result) {
            // Request permissions
            ActivityCompat.requestPermissions(this, mPermissions.toArray(new String[mPermissions.size()]), REQUEST_CODE_RECORD_AUDIO);
        }
        return result;
    }

    /**
     * Releases and nulls the static manager before super, so the finish() that back navigation
     * leads to finds it null and skips a second release.
     */
    @Override
    public void onBackPressed() {
        isFinishActivity = true;
        if (avClientManager != null){
            System.out.println("token：获取token不到了2");
            avClientManager.release();
        }
        System.out.println("token：onBackPressed");
        avClientManager = null;
        super.onBackPressed();
    }

    /**
     * Extra listeners shared by every instance of this screen. addAvClientCallBack creates the
     * list lazily, and onDestroy clears and nulls it, which drops listeners added from elsewhere
     * too.
     */
    private static ArrayList<AvClient.ConnectionListener> avClientCallbackMap;

    /**
     * Duplicates are allowed, so a listener added twice is called twice. ArrayList.remove in the
     * method below removes only the first match.
     */
    public static void addAvClientCallBack(AvClient.ConnectionListener callBack) {
        if (avClientCallbackMap == null)
            avClientCallbackMap = new ArrayList<>();
        avClientCallbackMap.add(callBack);
    }

    public static void removeAvClientCallBack(AvClient.ConnectionListener callBack) {
        if (avClientCallbackMap != null) {
            avClientCallbackMap.remove(callBack);
        }
    }

    /**
     * Message codes for ActivityHandler. TAG_P2P_CONNECTION_TIMEOUT messages must carry an Integer
     * stage in obj.
     */
    public static final int TAG_VIDEO_PLAY = 0;
    public static final int TAG_P2P_CONNECTION_TIMEOUT = 1;
    public static final int TAG_DELAY_GET_TOKEN = 2;
    public static final int TAG_SHOW_VIDEO_FAIL_TIMEOUT = 3;
    public static final int TAG_SEND_CMD_ALIVE = 4;
    /**
     * Static and shared by every instance of this screen. While true, onPause skips doOnPause.
     * onResume and the dialog accept action reset it.
     */
    public static boolean isGlobalDialogOn = false;



    /**
     * The cloud icon starts disabled and half transparent. onResult enables it, so the cloud query
     * cannot run before credentials arrive.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void initEvent() {
        mBinding.actionButton.setOnClickListener(this);
        mBinding.header.back.setOnClickListener(this);
        mBinding.imageIcon1.setOnClickListener(this);
        mBinding.imageIcon1.setAlpha(0.5f);
        mBinding.imageIcon1.setEnabled(false);
        mBinding.imageIcon2.setOnClickListener(this);
    }

    public void initView() {
        SettingActivity.pauseClient();
        // With no extra the default is -1, so neither branch runs and uid stays null.
        int entrance = getIntent().getIntExtra("entrance", -1);
        if (entrance == ENTRANCE_PUSH) {
            final PushInfo pushInfo = (PushInfo) getIntent().getSerializableExtra("pushInfo");
            // A push entrance without its payload finishes at once, and the return skips the
            // manager setup.
            if (pushInfo == null) {
                LiveAudioActivity.this.finish();
                return;
            }
            uid = pushInfo.getUid();
            if (!TextUtils.isEmpty(pushInfo.getTitle())) {
                mBinding.header.title.setText(pushInfo.getTitle());
            } else {
                mBinding.header.title.setText(App.getDisplayName(pushInfo.getUid()));
            }
            myDevice = pushInfo.getDevice();
        } else if (entrance == ENTRANCE_NORMAL) {
            int position = getIntent().getIntExtra("position", -1);
            // Bounds check on the list index. For example, position 3 with a list of size 3 is
            // rejected and the fields stay at their defaults.
            if (position != -1 && position < App.deviceList.size()) {
                final DeviceInfo deviceInfo = App.deviceList.get(position);
                mBinding.header.title.setText(deviceInfo.getName());
                uid = deviceInfo.getUid();
                myDevice = deviceInfo.getDevice();
                share = deviceInfo.isEnabled();
            }
        }
        // The play button and visualizer stay hidden until a status or play message shows them.
        mBinding.actionButton.setVisibility(View.GONE);
        mBinding.lineBarVisualizer.setColor(Color.parseColor("#FE0000"));
        mBinding.lineBarVisualizer.setDensity(65);
        mBinding.lineBarVisualizer.setVisibility(View.INVISIBLE);
        // The manager is static and is released and nulled by finish and onBackPressed. Later code
        // therefore checks it for null before each use.
        avClientManager = StreamManager
                .getInstance()
                .setStatusListener(new StreamManager.ResultListener() {
                    @Override
                    public void onResult(Credentials deviceCredentials) {
                        mBinding.imageIcon1.setEnabled(true);
                        mBinding.imageIcon1.setAlpha(1.0f);
                        myDevice = deviceCredentials.getDeviceId();
                        // "self" marks the user's own device, which gets full access. Any other
                        // value stores the permission string that createAudioPlayer checks.
                        if (deviceCredentials.getSortOrder().equals("self")) {
                            isMyDevice = true;
                            myPermission = null;
                        } else {
                            isMyDevice = false;
                            myPermission = deviceCredentials.getPermission();
                        }
                        if (audioPlayer != null) {
                            audioPlayer.resetPitch();
                        }
                        // Re-enables the command 27 status text after an earlier closeClient.
                        isViewLayerCloseClient = false;
                    }

                    @Override
                    public void onErr(String errorMsg) {
                        // The error text is matched case-insensitively to pick a toast. The first
                        // and last cases also set DeviceFragment.isModify, and every case finishes
                        // the screen one second later.
                        isMyDevice = false;
                        isGetToken = false;
                        if ("device uid no exist".equalsIgnoreCase(errorMsg)) {
                            App.showToast(App.getInstance().getString(R.string.add_device_tips_device_does_not_exist));
                            DeviceFragment.isModify = true;
                        } else if ("Not sharing time".equalsIgnoreCase(errorMsg)) {
                            App.showToast(App.getInstance().getString(R.string.Device_is_shared_and_wrong_time));
                        } else {
                            App.showToast(App.getInstance().getString(R.string.device_get_agent_error));
                            DeviceFragment.isModify = true;
                        }
                        triggerDelayFinish(LiveAudioActivity.this);
                    }
                })
                .setConfigListener(new AvClient.AudioCallback() {
                    @Override
                    public void onAudioDecoded() {
                        // Only posts while a loading widget is still visible. After TAG_VIDEO_PLAY
                        // hides all three, later decoded frames post nothing.
                        if (handler != null) {
                            if (mBinding.progressBar.getVisibility() == View.VISIBLE || mBinding.actionButton.getVisibility() == View.VISIBLE
                                    || mBinding.statusText.getVisibility() == View.VISIBLE) {
                                handler.sendEmptyMessage(TAG_VIDEO_PLAY);
                            }
                        }
                    }
                })
                .setDataListener(commandCallback);

        // Shared devices hide the cloud icon.
        if (share) {
            mBinding.imageIcon1.setVisibility(View.GONE);
        }

    }

    private AlertDialog waitDialog;

    /**
     * Any dialog still showing is dismissed first, so at most one wait dialog is on screen.
     */
    private void showWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        waitDialog = new AlertDialog.Builder(this, R.style.DialogTransparentFull).create();
        View view = LayoutInflater.from(LiveAudioActivity.this).inflate(R.layout.dialog_loading, null);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
        // Called after show(), because AlertDialog installs its own layout when first shown and
        // would replace a view set earlier.
        waitDialog.setContentView(view);
    }

    /**
     * The dialog is dismissed but the field is not cleared, so calling this twice is harmless.
     */
    private void cancelWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_icon_1:
                showWaitDialog();
                // bindUntilEvent(DESTROY) disposes the request when the activity is destroyed, so
                // neither callback runs after that point. Both callbacks close the wait dialog.
                ApiManager.getInstance().queryCloudStorage(uid, "1", bindUntilEvent(ActivityEvent.DESTROY), new ApiManager.ResultCallback<ApiStatus, String>() {
                    @Override
                    public void onError(String msg) {
                        Logger.logInfo(TAG, msg);
                        App.showToast(getString(R.string.action_failed));
                        cancelWaitDialog();
                    }

                    @Override
                    public void onSuccess(ApiStatus o) {
                        Logger.logInfo(TAG, o.toString());
                        if(avClientManager != null){
                            avClientManager.stop();
                        }

                        // Status 1 hands off to the main screen and finishes. Any other status
                        // opens the cloud storage screen and keeps this one in the back stack.
                        if (o.getStatus() == 1) {
                            App.getInstance().sendBroadcast(new Intent(ACTION_MAIN_GO_MESSAGE));
                            LiveAudioActivity.this.finish();
                        } else {
                            Intent intent = new Intent(LiveAudioActivity.this, Storage2Activity.class);
                            intent.putExtra("uid", uid);
                            intent.putExtra("fragment_type", "cloudStorage");
                            startActivity(intent);
                        }
                        cancelWaitDialog();
                    }
                });
                break;
            // The stream is stopped before leaving. Own devices open the SD-card view in
            // Storage2Activity; shared ones open ShareStorageActivity.
            case R.id.image_icon_2: {
                if (avClientManager != null)
                    avClientManager.stop();
                Intent intent;
                if (isMyDevice) {
                    intent = new Intent(LiveAudioActivity.this, Storage2Activity.class);
                    intent.putExtra("uid", uid);
                    intent.putExtra("fragment_type", "sdCardStorage");
                } else {
                    intent = new Intent(LiveAudioActivity.this, ShareStorageActivity.class);
                    intent.putExtra("uid", uid);
                }
                startActivity(intent);
                break;
            }
            case R.id.back://返回
                LiveAudioActivity.this.isFinishActivity = true;
                finish();
                break;
            // Only the exact result -1 schedules a token fetch one second later. For example, with
            // isCreate false, requestAvStart returns -1, and 1000 ms later getDeviceToken runs.
            // Other negative send results change nothing here.
            case R.id.status_action_button: {
                int connectResult = requestAvStart();
                if (connectResult == -1) {
                    handler.sendEmptyMessageDelayed(TAG_DELAY_GET_TOKEN, 1000);
                    displayPlayButtonOrLoading(VIDEO_STATUS_LOADING, getString(R.string.getting_params));
                }
            }
            break;

            default:

                break;
        }
    }

    /**
     * Any result first cancels the staged connection timeout. -1000 marks a result without a value
     * and does nothing further. A negative code reports -1 and shows the failure text. Otherwise
     * it reports the manager's status, arms the 60 s video timeout and shows the status text.
     */
    private void handlerP2PConnectResp(int resultCode) {
        handler.removeMessages(TAG_P2P_CONNECTION_TIMEOUT);
        if (resultCode != -1000) {
            if (resultCode < 0) {
                ApiManager.getInstance().reportStatus(LoginActivity.getLoginToken(), uid, -1);
                displayPlayButtonOrLoading(VIDEO_STATUS_NORMAL, getString(R.string.connect_failure));
            } else {
                if (avClientManager != null) {
                    ApiManager.getInstance().reportStatus(LoginActivity.getLoginToken(), uid, avClientManager.getStatus());
                }
                handler.removeMessages(TAG_SHOW_VIDEO_FAIL_TIMEOUT);
                handler.sendEmptyMessageDelayed(TAG_SHOW_VIDEO_FAIL_TIMEOUT, showVideoTimeOut);
                updateConnectionStatus();
            }
        }
    }

    /**
     * Passed to the manager as its data listener. onDestroy nulls this field after the manager has
     * been given it.
     */
    private AvClient.ConnectionListener commandCallback = new AvClient.ConnectionListener() {
        @Override
        public void onStatus(String senderUid, int code) {
            if (isResume) {
                // A non-negative code marks the session created, builds or repoints the player,
                // and requests the stream at once.
                if (code >= 0) {
                    isCreate = true;
                    createAudioPlayer();
                    requestAvStart();
                } else {
                    isGetToken = false;

                    // The two literal values choose a different idle message. Command 27 checks
                    // for both of these texts.
                    if("8".equals(myDevice) || "9".equals(myDevice)){
                        displayPlayButtonOrLoading(LiveAudioActivity.this.VIDEO_STATUS_NORMAL, getString(R.string.WifiNotSupportAudioCapture));
                    }else {
                        displayPlayButtonOrLoading(LiveAudioActivity.this.VIDEO_STATUS_NORMAL, getString(R.string.establishing_connection));
                    }
                    isCreate = false;
                }
            }
            // Forwarding runs whether or not the screen is resumed, in list order.
            if (getAvClientCallbackMap() != null && getAvClientCallbackMap().size() > 0) {
                for (int i = 0; i < getAvClientCallbackMap().size(); i++) {
                    getAvClientCallbackMap().get(i).onStatus(senderUid, code);
                }
            }
        }

        @Override
        public void onCommand(String senderUid, int cmd, byte[] data, Object extra) {
            if (isResume) {
                // Any command while resumed pushes the keepalive back 60 s. TAG_SEND_CMD_ALIVE
                // therefore fires only after a full minute with no command.
                handler.removeMessages(TAG_SEND_CMD_ALIVE);
                handler.sendEmptyMessageDelayed(TAG_SEND_CMD_ALIVE, showVideoTimeOut);
                switch (cmd) {
                    // P2P 连接结果
                    case 9:
                        // A null extra becomes -1000, which handlerP2PConnectResp ignores apart
                        // from cancelling the timeout.
                        handlerP2PConnectResp(extra != null ? (int) extra : -1000);
                        break;
                    // 设备已被占用
                    case 27:
                        // Skipped only when both uids are non-empty and differ. An empty uid on
                        // either side lets the notice apply.
                        if (!TextUtils.isEmpty(uid)&&!TextUtils.isEmpty(senderUid)&&!uid.equals(senderUid)){
                            break;
                        }
                        if (isFinishActivity) {
                            break;
                        }
                        // Passing null keeps the current text. If that text is one of onStatus's
                        // two idle messages, the method returns early, leaving it in place and the
                        // connection timeout still armed; otherwise it shows in_use.
                        if (!isViewLayerCloseClient) {
                            displayPlayButtonOrLoading(VIDEO_STATUS_NORMAL, null);
                            if (mBinding.statusText.getText().toString().equals(getString(R.string.establishing_connection))
                                    || mBinding.statusText.getText().toString().equals(getString(R.string.WifiNotSupportAudioCapture))){
                                return;
                            }else {
                                displayPlayButtonOrLoading(VIDEO_STATUS_NORMAL, getString(R.string.in_use));
                            }
                        }
                        handler.removeMessages(TAG_P2P_CONNECTION_TIMEOUT);
                        break;
                    // 电量
                    case 115:
                        // The first byte is scaled to a fraction. For example, 75 becomes 0.75. A
                        // null payload closes the client and shows the battery failure text.
                        if (data != null) {
                            mBinding.batteryLevelView.setVisibility(View.VISIBLE);
                            mBinding.batteryLevelView.setBatteryLevel(data[0] / 100.0f);
                        } else {
                            closeClient();
                            displayPlayButtonOrLoading(VIDEO_STATUS_NORMAL, getString(R.string.battery_level_failed));
                        }
                        break;
                    // 报警
                    case 153:
                        // Only the unsigned first byte is read. For example, a byte of 3 closes
                        // the client and shows the alert text; other types are ignored.
                        if (data != null && data.length > 0) {
                            int type = data[0] & 0xFF;
                            if (type == 3) {
                                closeClient();
                                displayPlayButtonOrLoading(VIDEO_STATUS_NORMAL, getString(R.string.socket_alert));
                            }
                        }
                        break;
                    // 占用者的用户名
                    case 10002:
                        // The payload is parsed as JSON text and "username" is read, defaulting to
                        // an empty string. The alias lookup runs without a callback here.
                        if (data == null) break;
                        String username = (String) AvClient.parseJsonField(new String(data), "username", "");
                        ApiManager.getInstance().getAliasByUsername(LoginActivity.getLoginToken(), username);
                        break;
                    default:
                        break;
                }
            }
            if (getAvClientCallbackMap() != null && getAvClientCallbackMap().size() > 0) {
                for (int i = 0; i < getAvClientCallbackMap().size(); i++) {
                    getAvClientCallbackMap().get(i).onCommand(senderUid, cmd, data, extra);
                }
            }
        }
    };
    /**
     * Delay before the first stage of the connection timeout. The handler adds 10 s and then 20 s,
     * so failure comes 60 s after the start request.
     */
    private int p2pConnectTimeMs = 30 * 1000;
    /**
     * Serves both as the video timeout after a successful connection result and as the keepalive
     * delay.
     */
    private int showVideoTimeOut = 60 * 1000;


    /**
     * Maps manager status 0, 1 and 2 to status texts. Other values, or a null manager, leave the
     * text unchanged.
     */
    private void updateConnectionStatus() {
        if (avClientManager != null) {
            int status = avClientManager.getStatus();
            switch (status) {
                case 0:
                    showConnectInfo(getString(R.string.connect_closed));
                    break;
                case 1:
                    showConnectInfo(getString(R.string.connect_connecting));
                    break;
                case 2:
                    showConnectInfo(getString(R.string.connect_success));
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Order matters: the player is paused before the manager stops, and the player is then fully
     * stopped and nulled so the next onStatus builds a fresh one. The manager is only stopped, not
     * released, so a later start can reuse it. Pending keepalive and token messages are not
     * removed here.
     */
    public void closeClient() {
        isGetToken = false;
        requestAvStop();
        // Blocks the command 27 status text until onResult clears the flag.
        isViewLayerCloseClient = true;
        if (avClientManager != null) {
            avClientManager.stop();
        }
        if (audioPlayer != null) {
            audioPlayer.stopPlayback();
            audioPlayer.stopRecording();
            audioPlayer.setPlaying(false);
            audioPlayer.resetPitch();
            audioPlayer = null;
        }
        if (handler != null) {
            handler.removeMessages(TAG_SHOW_VIDEO_FAIL_TIMEOUT);
            handler.removeMessages(TAG_P2P_CONNECTION_TIMEOUT);
        }
    }

    private PowerManager.WakeLock wakeLock;

    /**
     * Each call builds a new wake lock that times out after ten minutes. onResume calls this only
     * when the field is null.
     */
    private void turnScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "camsc:bright");
        wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
    }

    /**
     * Turning off reference counting makes one release enough however many times the lock was
     * acquired. If release throws, the error is logged and the field stays set.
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
     * Static, so every instance of this screen sees the same manager. It is set in initView and
     * nulled by onBackPressed and finish.
     */
    public static StreamManager avClientManager;
    public AudioPlayer audioPlayer;
    public ActivityHandler handler;
    public String uid;

    /**
     * Holds the activity weakly so delayed messages do not keep a finished screen alive. Messages
     * arriving after collection are dropped.
     */
    static class ActivityHandler extends Handler {
        WeakReference<LiveAudioActivity> activityRef;

        ActivityHandler(LiveAudioActivity activityRef) {
            this.activityRef = new WeakReference<>(activityRef);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final LiveAudioActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                // Runs its body once per session, because it hides all three loading widgets and
                // later posts fail the visibility check. It cancels both timeouts, clears
                // isGetToken and requests device info with command 114.
                case TAG_VIDEO_PLAY:
                    if (activity.isResume) {
                        if (activity.mBinding.progressBar.getVisibility() == View.VISIBLE || activity.mBinding.actionButton.getVisibility() == View.VISIBLE
                                || activity.mBinding.statusText.getVisibility() == View.VISIBLE) {
                            activity.mBinding.lineBarVisualizer.setVisibility(View.VISIBLE);
                            removeMessages(TAG_P2P_CONNECTION_TIMEOUT);
                            removeMessages(TAG_SHOW_VIDEO_FAIL_TIMEOUT);
                            activity.displayPlayButtonOrLoading(activity.VIDEO_STATUS_LIVING, "");
                            activity.isGetToken = false;
                            triggerGetDeviceInfo(activity);
                        }
                    }
                    break;
                case TAG_DELAY_GET_TOKEN:
                    triggerGetDeviceToken(activity);
                    break;
                case TAG_P2P_CONNECTION_TIMEOUT:
                    // The stage counter travels in obj. Trace from the start request at 0 s: stage
                    // 0 fires at 30 s and shows getting_params, stage 1 at 40 s shows connecting,
                    // and stage 2 at 60 s fails. Removing this message cancels the chain at
                    // whatever stage it has reached.
                    int connectTime = (int) msg.obj;
                    if (connectTime == 0) {
                        activity.showConnectInfo(activity.getString(R.string.getting_params));
                        Message message = Message.obtain();
                        message.what = TAG_P2P_CONNECTION_TIMEOUT;
                        message.obj = 1;
                        sendMessageDelayed(message, 10 * 1000);
                    } else if (connectTime == 1) {
                        activity.showConnectInfo(activity.getString(R.string.connecting));
                        Message message = Message.obtain();
                        message.what = TAG_P2P_CONNECTION_TIMEOUT;
                        message.obj = 2;
                        sendMessageDelayed(message, 20 * 1000);
                    } else {
                        // Reports -2 for the timeout, unlike -1 for a failed result, then closes
                        // and shows the failure text.
                        ApiManager.getInstance().reportStatus(LoginActivity.getLoginToken(), activity.uid, -2);
                        activity.closeClient();
                        activity.displayPlayButtonOrLoading(activity.VIDEO_STATUS_NORMAL, "");
                        activity.showConnectInfo(activity.getString(R.string.connect_failure));
                        activity.isGetToken = false;
                    }
                    break;
                case TAG_SHOW_VIDEO_FAIL_TIMEOUT:
                    activity.showConnectInfo(activity.getString(R.string.failed_to_show_video));
                    activity.closeClient();
                    break;
                // Sends a single 114 command. It does not reschedule itself; the next incoming
                // command re-arms it.
                case TAG_SEND_CMD_ALIVE:
                    if (activity.avClientManager != null)
                        activity.avClientManager.send(114, new byte[1], 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Small static forwarders through which the handler and the credentials listener reach
     * instance methods.
     */
    private static void triggerGetDeviceInfo(LiveAudioActivity activity) {
        activity.getDeviceInfo();
    }

    private static void triggerGetDeviceToken(LiveAudioActivity activity) {
        activity.getDeviceToken();
    }

    private static ArrayList<AvClient.ConnectionListener> getAvClientCallbackMap() {
        return avClientCallbackMap;
    }

    private static void triggerDelayFinish(LiveAudioActivity activity) {
        activity.delayFinish();
    }

    /**
     * Finishes after one second through the handler, marking the finish as deliberate first.
     */
    private void delayFinish() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LiveAudioActivity.this.isFinishActivity = true;
                LiveAudioActivity.this.finish();
            }
        }, 1000);
    }

    /**
     * An empty string hides the text but keeps its space with INVISIBLE. Any other value, null
     * included, is shown.
     */
    public void showConnectInfo(String connectInfo) {
        if ("".equals(connectInfo)) {
            mBinding.statusText.setVisibility(View.INVISIBLE);
        } else {
            mBinding.statusText.setVisibility(View.VISIBLE);
            mBinding.statusText.setText(connectInfo);
        }
    }

    /**
     * null leaves the text untouched, while "" hides it. Status 2 hides both the bar and the
     * button.
     */
    public void displayPlayButtonOrLoading(int status, String connectInfo) {
        if (connectInfo != null) {
            showConnectInfo(connectInfo);
        }
        switch (status) {
            case 0:
                mBinding.progressBar.setVisibility(View.GONE);
                mBinding.actionButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                mBinding.progressBar.setVisibility(View.VISIBLE);
                mBinding.actionButton.setVisibility(View.GONE);
                break;
            case 2:
                mBinding.progressBar.setVisibility(View.GONE);
                mBinding.actionButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Only pauses the player. closeClient does the full stop afterwards.
     */
    private void requestAvStop() {
        if (audioPlayer != null) {
            audioPlayer.pause();
        }

    }

    /**
     * Returns -1 without sending unless the manager exists and isCreate is set. Otherwise it
     * returns the result of sending command 20. Only a non-negative result shows connecting and
     * arms the stage-0 timeout.
     */
    public int requestAvStart() {
        int result = -1;
        if (avClientManager != null && isCreate) {
            JNIInterface.initVideo(0);
            final Message msg = Message.obtain();
            msg.what = TAG_P2P_CONNECTION_TIMEOUT;
            msg.obj = 0;
            result = avClientManager.send(20, new byte[1], 0);
            if (result >= 0) {
                displayPlayButtonOrLoading(VIDEO_STATUS_LOADING, getString(R.string.connecting));
                handler.sendMessageDelayed(msg, p2pConnectTimeMs);
            }
        }
        return result;
    }

    /**
     * Three paths: returning from the manager screen only mutes and remembers the sound state, an
     * open global dialog keeps everything running, and any other pause tears the session down.
     */
    @Override
    protected void onPause() {
        super.onPause();

        isResume = false;
        if (isEnterManager) {
            if (audioPlayer != null) {
                isEnable = audioPlayer.isSoundOn();
                audioPlayer.setSoundOn(false);
            }
        } else if (!isGlobalDialogOn) {
            doOnPause();
        }
    }

    /**
     * Cancels a pending token fetch, drops the keep-screen-on flag and wake lock, hides the status
     * text, then closes the client.
     */
    public void doOnPause() {
        handler.removeMessages(TAG_DELAY_GET_TOKEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        releaseWakeLock();
        displayPlayButtonOrLoading(VIDEO_STATUS_NORMAL, "");
        closeClient();
    }


    /**
     * Releases the static manager and undoes the NS.init from onCreate. The null guard matters
     * because finish can run after onBackPressed has already released it.
     */
    @Override
    public void finish() {
        if (avClientManager != null) {
            avClientManager.release();
        }
        avClientManager = null;
        NS.unInit();
        super.finish();
    }

    /**
     * After a successful transfer, finishes only if command 1000 is accepted or there is no
     * manager. A failed send leaves the screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_TRANSFER:
                if (resultCode == RESULT_OK) {
                    if (avClientManager != null) {
                        // The packed pair is sent with its full length as the payload.
                        byte[] commandData = new Int32Pair(0xd2).pack();
                        int result = avClientManager.send(1000, commandData, commandData.length);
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
        }
    }


    /**
     * isResume is set before anything else so callbacks arriving now are handled. The two flags
     * are reset at the end, whichever branch ran.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isResume = true;
        if (isEnterManager) {
            if (audioPlayer != null) {
                audioPlayer.setSoundOn(isEnable);
            }
            // Returning from the manager screen with a live connection only resends the start
            // command.
            if (avClientManager != null && avClientManager.getConnection() != null) {
                avClientManager.send(20, new byte[1], 0);
            }
        } else if (avClientManager != null && avClientManager.getConnection() == null) {
            /*开启屏幕常亮*/
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            // Reacquires the wake lock only if doOnPause released it.
            if (wakeLock == null) {
                turnScreenOn();
            }
            if (audioPlayer != null) {
                audioPlayer.resume();
            }
            // Starts the token fetch after 100 ms through the handler, so doOnPause can cancel it.
            handler.sendEmptyMessageDelayed(TAG_DELAY_GET_TOKEN, 100);
        }
        isGlobalDialogOn = false;
        isEnterManager = false;
    }

    /**
     * The first call builds a player bound to the current connection. Its finish callback posts
     * TAG_VIDEO_PLAY, and its audio data drives the visualizer. Later calls only repoint the
     * existing player to the current connection.
     */
    private void createAudioPlayer() {
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer(avClientManager.getConnection(), new AudioPlayer.FinishListener() {
                @Override
                public void onFinish() {
                    if (mBinding.progressBar.getVisibility() == View.VISIBLE || mBinding.actionButton.getVisibility() == View.VISIBLE
                            || mBinding.statusText.getVisibility() == View.VISIBLE) {
                        handler.sendEmptyMessage(TAG_VIDEO_PLAY);
                    }
                }
            });
            audioPlayer.setDataListener(new AudioPlayer.AudioDataListener() {
                @Override
                public void onAudioData(byte[] data) {
                    mBinding.lineBarVisualizer.setData(data);
                }
            });
            // Sound is on for the user's own device. For a shared device it is on only when the
            // permission string contains "Video_intercom"; a null permission keeps it off.
            if (!isMyDevice) {
                if (myPermission == null) {
                    audioPlayer.setSoundOn(false);
                } else if (myPermission.contains("Video_intercom")) {
                    audioPlayer.setSoundOn(true);
                } else {
                    audioPlayer.setSoundOn(false);
                }
            } else {
                audioPlayer.setSoundOn(true);
            }
        } else {
            audioPlayer.setPcmSink(avClientManager.getConnection());
        }
    }


    /**
     * Sends the same one-byte 114 command as the keepalive.
     */
    private void getDeviceInfo() {
        if (avClientManager != null) {
            avClientManager.send(114, new byte[1], 0);
        }
    }

    /**
     * isGetToken stops a second start while one is pending. Error, close, play and the final
     * timeout all reset it.
     */
    private void getDeviceToken() {
        if (!isGetToken) {
            displayPlayButtonOrLoading(VIDEO_STATUS_LOADING, getString(R.string.getting_params));
            isGetToken = true;
            if (avClientManager != null) {
                // The device id is set before start so the manager targets this screen's uid.
                avClientManager.setDeviceId(uid);
                avClientManager.start();
            }
        }
    }

    /**
     * Order matters: the binding exists before the receiver can touch it, and the handler exists
     * before initView's listeners can post to it. The permission request runs last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NS.init(16000, 1, 3, 16000, 1, 3);
        turnScreenOn();
        mBinding = StatusBarBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        // RECEIVER_NOT_EXPORTED and this overload exist from API 33, so older versions use the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, IntentFilterUtil.createFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, IntentFilterUtil.createFilter());
        }
        JNIInterface.initVideo(0);
        handler = new ActivityHandler(this);
        initView();
        initEvent();
        checkPermission();
    }

    /**
     * Unregisters the receiver, then release() closes the client and clears all handler messages
     * before the handler is nulled. The static listener list is emptied for every instance of this
     * screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        mReceiver = null;
        release();
        commandCallback = null;
        handler = null;
        if (avClientCallbackMap != null) {
            avClientCallbackMap.clear();
        }
        avClientCallbackMap = null;
    }

    /**
     * Also public, so it can run outside onDestroy. It clears every queued message and runnable,
     * including a pending delayed finish.
     */
    public void release() {
        closeClient();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        releaseWakeLock();
    }


    /**
     * Makes getIntent return the new intent. initView does not run again here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        super.onNewIntent(intent);
    }
}
