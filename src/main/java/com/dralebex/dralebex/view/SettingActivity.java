/*
 * Shows and edits the settings of one device, chosen by its index in App.deviceList (the
 * "position" extra). On each resume it registers mReceiver for API response broadcasts and asks
 * for fresh device info, and the replies refresh the fields and which rows are visible. The
 * record, SD card, update and alarm rows need a live device connection. A click stores the
 * destination in status and requests a device token under a 30-second timeout with a wait dialog.
 * The token reply creates the shared static AvClient, and its onStatus callback opens the page
 * that matches status. Other screens reach the same client and get its callbacks forwarded through
 * the static listener list; onDestroy clears that list and releases the client.
 */
package com.dralebex.dralebex.view;

import app.api.ApiManager;
import app.api.AvClient;

import app.model.DeviceInfo;

import app.media.Logger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.bleconfig.BleConfigActivity;
import com.dralebex.dralebex.bleconfig.BleConfigFirstActivity;
import com.dralebex.dralebex.fragment.DeviceFragment;
import com.dralebex.dralebex.widget.CustomSwitchView;

import java.util.ArrayList;
import java.util.List;

import rx.RxViews;

import io.reactivex.functions.Consumer;

/**
 * Implements OnClickListener so every row's click stream goes to the single onClick switch, which
 * picks the action by view id.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Index into App.deviceList read from the "position" extra; initView closes the screen when it
     * is -1 or past the end of the list.
     */
    private int position = -1;

    private TextView tvTitle;
    private TextView tvName;
    private TextView tvDeviceVer;
    private TextView tvWiFiSsid;
    private TextView tvTimezone;

    private Button btnBack;
    private LinearLayout ltDeviceName;
    private LinearLayout ltOfflineNotification;
    private LinearLayout ltDelete;
    private LinearLayout ltShare;
    private LinearLayout ltSdManagement;
    private LinearLayout ltConfig;
    private LinearLayout ltRecSet;
    private LinearLayout ltUpdate;
    private LinearLayout ltAlarmSet;
    private LinearLayout ltTimeZone;
    private LinearLayout ltVoice;
    private LinearLayout ltValueAddedServices;

    private CustomSwitchView svOfflineNotification;
    private CustomSwitchView svNotification;

    /**
     * onActivityResult acts only on REQUEST_CODE_MODIFY_NAME; the other two codes tag the
     * record-setting and time-zone launches.
     */
    private static final int REQUEST_CODE_MODIFY_NAME = 0;
    private static final int REQUEST_CODE_RECORD_SETTING = 1;
    private static final int REQUEST_CODE_TIMEZONE_SETTING = 2;

    /**
     * Starts as the shared list entry and is replaced by the first element of a successful
     * device-info broadcast, so later edits go to that new object.
     */
    private DeviceInfo deviceInfo;

    private static String TAG = "SettingActivity >>>";

    /**
     * Set in onDestroy so handler messages that arrive afterwards are dropped.
     */
    private boolean isDestroy = false;

    // 状态
    private static final int STATUS_RECORD = 0;
    /**
     * Destinations stored in status by onClick and read by startActivityByStatus once the client
     * reports a non-negative status.
     */
    private static final int STATUS_UPDATE = 1;
    private static final int STATUS_ALARM = 2;
    private static final int STATUS_SDCARD = 4;

    /**
     * Message code for the response timeout that initTimeout posts and cancelTimeout removes.
     */
    private static final int TAG_RESP_TIMEOUT = -1;

    /**
     * -1 means nothing is pending; it is reset on timeout and after a successful connection.
     */
    private int status = -1;

    private AlertDialog waitDialog;

    /**
     * True only between a click on the delete row and the next click or the dialog's cancel
     * button.
     */
    private boolean isDeleteOp = false;

    /**
     * Static so other screens can reach the same connection; createClient releases any earlier
     * client before replacing it, and onDestroy releases and nulls it.
     */
    public static AvClient client;

    /**
     * Set when the time zone row is clicked; together with isUserCloseClient it suppresses the
     * toast for command 27.
     */
    private boolean notShowCloseClient = false;
    /**
     * Static and shared by every instance; onCreate resets it to false and closeClient sets it to
     * true.
     */
    private static boolean isUserCloseClient = false;

    // 命令回调
    private AvClient.ConnectionListener commandCallback = new AvClient.ConnectionListener() {
        @Override
        public void onStatus(String callId, int status) {
            // Any status report ends the wait. A non-negative status opens the page for the
            // pending status and clears it. A negative one releases the client through
            // closeClient, which also marks it as user-closed, and shows a connection-failure
            // toast.
            cancelTimeout();
            if (status >= 0) {
                SettingActivity.this.startActivityByStatus();
                SettingActivity.this.status = -1;
            } else {
                closeClient();
                App.showToast(getString(R.string.notify_device_connect_fail));
            }
            // Then every listener registered through addAvClientCallBack gets the same status, in
            // registration order; the list is null before the first registration and after
            // onDestroy.
            if (avClientCallbackMap != null && avClientCallbackMap.size() > 0) {
                for (int i = 0; i < avClientCallbackMap.size(); i++) {
                    avClientCallbackMap.get(i).onStatus(callId, status);
                }
            }
        }

        @Override
        public void onCommand(String callId, int cmd, byte[] data, Object connect) {
            // Command 27 shows the session_maximum_reached toast unless the client was closed
            // through closeClient or the time zone row was opened here. The command is forwarded
            // to the listeners in either case.
            if (cmd == 27) {
                if (!isUserCloseClient && !notShowCloseClient) {
                    App.showToast(getString(R.string.session_maximum_reached));
                }
            }

            if (avClientCallbackMap != null && avClientCallbackMap.size() > 0) {
                for (int i = 0; i < avClientCallbackMap.size(); i++) {
                    avClientCallbackMap.get(i).onCommand(callId, cmd, data, connect);
                }
            }
        }
    };

    // 超时时间
    private int timeoutMs = 30 * 1000;
    /**
     * Bound to the main looper so the timeout can touch dialogs and show toasts; only
     * TAG_RESP_TIMEOUT is handled.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // After onDestroy the message is ignored, so no dialog or toast is shown for a
            // finished activity.
            if (isDestroy) {
                return;
            }
            switch (msg.what) {
                case TAG_RESP_TIMEOUT:
                    // Clearing status means a connection that succeeds after the timeout opens no
                    // page, because startActivityByStatus has no case for -1.
                    status = -1;
                    if (waitDialog != null) {
                        waitDialog.cancel();
                    }
                    App.showToast(getString(R.string.notify_operation_timeout));
                    break;
            }
        }
    };

    /**
     * Builds the set of API response actions that mReceiver handles. It is registered in onResume
     * and unregistered in onPause, so responses that arrive while paused are not seen here.
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        // 删除
        filter.addAction("com.dralebex.dralebex.api.ACTION_DELETE_DEVICE_RESPONSE");
        // 获取设备信息
        filter.addAction("com.dralebex.dralebex.api.ACTION_GET_DEVICE_INFO_RESPONSE");
        // 获取设备token
        filter.addAction("com.dralebex.dralebex.api.ACTION_GET_DEVICE_TOKEN_RESPONSE");
        // 更新
        filter.addAction("com.dralebex.dralebex.api.ACTION_UPDATE_DEVICE_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_CHECK_HAS_LOCK_RESPONSE");
        return filter;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every branch reads the "message" extra as the result string; an intent without an
            // action is ignored.
            String message = intent.getStringExtra("message");
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.dralebex.dralebex.api.ACTION_CHECK_HAS_LOCK_RESPONSE":
                    Logger.logInfo(TAG, "onReceive: " + message);
                    break;
                case "com.dralebex.dralebex.api.ACTION_GET_DEVICE_INFO_RESPONSE":
                    System.out.println(TAG + "ACTION_GET_DEVICE_INFO_RESPONSE: " + message);
                    // On success the first DeviceInfo in the list replaces the current one, and
                    // the record row is shown unless the device type is "6" or "15".
                    if (message.equals("success")) {
                        List<DeviceInfo> deviceInfoList = (List<DeviceInfo>) intent.getSerializableExtra("DeviceInfo");
                        if (deviceInfoList != null && deviceInfoList.size() > 0) {
                            SettingActivity.this.deviceInfo = deviceInfoList.get(0);
                            if (!"6".equals(deviceInfo.getDevice()) && !"15".equals(deviceInfo.getDevice())) {
                                ltRecSet.setVisibility(View.VISIBLE);
                            } else {
                                ltRecSet.setVisibility(View.GONE);
                            }
                        }
                        System.out.println(TAG + "DeviceInfo " + (deviceInfoList == null ? 0 : deviceInfoList.size()));
                        // Call displayDeviceInfo to update the displayed device info
                        try {
                            // Copies the fresh ispush value back into the shared list entry at
                            // position and refreshes the fields; any exception here, such as an
                            // out-of-range position, is only logged.
                            App.deviceList.get(position).setIspush(deviceInfo.getIspush());
                            System.out.println(TAG + "ACTION_GET_DEVICE_INFO_RESPONSE: " + deviceInfo.getPush());
                            displayDeviceInfo();
                        } catch (Exception e) {
                            Logger.logInfo(TAG, "ACTION_GET_DEVICE_INFO_RESPONSE update failed: " + e);
                        }

                    } else if (message.equals("invalid token")) {
                        // An "invalid token" reply sets DeviceFragment.isDelete and closes the
                        // screen.
                        DeviceFragment.isDelete = true;
                        finish();
                    }
                    break;
                case "com.dralebex.dralebex.api.ACTION_UPDATE_DEVICE_RESPONSE":
                    System.out.println(TAG + "UPDATE_DEVICE_RESPONSE " + message);
                    break;
                case "com.dralebex.dralebex.api.ACTION_GET_DEVICE_TOKEN_RESPONSE":
                    // 获取Token响应
                    if (message.equals("success")) {
                        // A non-empty token starts the connection through createClient, and the
                        // timeout stays armed until commandCallback reports a status. An empty
                        // token or a non-success reply cancels the timeout and the dialog at once.
                        String token = intent.getStringExtra("token");
                        System.out.println(TAG + "onReceive: token received");
                        if (!TextUtils.isEmpty(token)) {
                            createClient(token);
                        } else {
                            cancelTimeout();
                            App.showToast(getString(R.string.notify_device_token_error));
                        }
                    } else {
                        cancelTimeout();
                    }
                    break;
                case "com.dralebex.dralebex.api.ACTION_DELETE_DEVICE_RESPONSE":
                    // Any delete response sets DeviceFragment.isDelete. Only "success" and "error"
                    // cancel the timeout and show a toast, and success also stores 0xFF as the
                    // record mode for this uid.
                    DeviceFragment.isDelete = true;
                    Logger.logInfo(TAG, "ACTION_DELETE_DEVICE_RESPONSE: " + message);
                    if ("invalid token".equals(message)) {

                    } else if ("success".equals(message)) {
                        cancelTimeout();
                        App.showToast(getString(R.string.tips_delete_success));
                        App.getInstance().saveRecordMode(deviceInfo.getUid(), (byte) 0xFF);
                    } else if ("device id not exist".equals(message)) {

                    } else if ("error".equals(message)) {
                        cancelTimeout();
                        App.showToast(getString(R.string.tips_delete_fail));
                    }
                    // finish runs for every delete message, including ones that match none of the
                    // branches.
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Reset so the session-limit toast can appear again for a client created by this instance.
        isUserCloseClient = false;
        initView();
    }

    private void initView() {
        // The assignment inside the condition stores the extra. A missing extra (-1) or an index
        // past the end closes the screen before any view lookup; with 3 devices, position 3 fails
        // because 3 > 2.
        if ((position = getIntent().getIntExtra("position", -1)) == -1 || position > App.deviceList.size() - 1) {
            finish();
            return;
        }
        deviceInfo = App.deviceList.get(position);

        tvTitle = (TextView) findViewById(R.id.tvTitle);

        btnBack = (Button) findViewById(R.id.btnBack);
        tvName = (TextView) findViewById(R.id.tvName);
        svOfflineNotification = (CustomSwitchView) findViewById(R.id.svOfflineNotification);

        svNotification = (CustomSwitchView) findViewById(R.id.svNotification);

        ltDeviceName = (LinearLayout) findViewById(R.id.ltDeviceName);
        ltOfflineNotification = (LinearLayout) findViewById(R.id.ltOfflineNotification);
        ltDelete = (LinearLayout) findViewById(R.id.ltDelete);
        ltShare = (LinearLayout) findViewById(R.id.ltShare);
        ltSdManagement = (LinearLayout) findViewById(R.id.ltSdManagement);
        ltConfig = (LinearLayout) findViewById(R.id.ltConfig);
        ltRecSet = (LinearLayout) findViewById(R.id.ltRecordSetting);
        ltUpdate = (LinearLayout) findViewById(R.id.ltUpdate);
        ltAlarmSet = (LinearLayout) findViewById(R.id.ltAlarms);
        ltVoice = (LinearLayout) findViewById(R.id.ltVoice);

        tvWiFiSsid = (TextView) findViewById(R.id.tvWiFiSsid);
        tvDeviceVer = (TextView) findViewById(R.id.tvDeviceVer);

        ltTimeZone = (LinearLayout) findViewById(R.id.ltTimeZoneSetting);
        tvTimezone = (TextView) findViewById(R.id.tvTimezone);

        tvTitle.setText(R.string.caption_device_setting);

        ltValueAddedServices = (LinearLayout) findViewById(R.id.ltValueAddedServices);

        // A null list entry marks the device list as modified for DeviceFragment and closes the
        // screen.
        if (deviceInfo == null) {
            DeviceFragment.isModify = true;
            finish();
            return;
        }
        displayDeviceInfo();

        // Sets row visibility by device type: "6" hides record settings and "4" shows SD card
        // management. Type "15" then overrides several rows, hiding time zone, alarms, record
        // settings and offline notification while showing voice, SD card and value-added services.
        if ("6".equals(deviceInfo.getDevice())) {
            ltRecSet.setVisibility(View.GONE);
        } else {
            ltRecSet.setVisibility(View.VISIBLE);
        }

        if ("4".equals(deviceInfo.getDevice())) {
            ltSdManagement.setVisibility(View.VISIBLE);
        } else {
            ltSdManagement.setVisibility(View.GONE);
        }

        if ("15".equals(deviceInfo.getDevice())) {
            // 去除
            ltTimeZone.setVisibility(View.GONE);
            ltAlarmSet.setVisibility(View.GONE);
            ltRecSet.setVisibility(View.GONE);
            ltOfflineNotification.setVisibility(View.GONE);
            // 录音设置
            ltVoice.setVisibility(View.VISIBLE);
            ltSdManagement.setVisibility(View.VISIBLE);
            ltValueAddedServices.setVisibility(View.VISIBLE);
        }

        // The notification switch starts from isPush, while displayDeviceInfo sets the offline
        // switch from ispush.
        svNotification.setChecked(deviceInfo.isPush());
        initEvent();

    }

    /** Show device info */
    private void displayDeviceInfo() {
        if (deviceInfo == null) {
            return;
        }

        tvName.setText(deviceInfo.getName());
        // The offline switch is on only when ispush equals 1.
        svOfflineNotification.setChecked(deviceInfo.getIspush() == 1);

        tvWiFiSsid.setText(deviceInfo.getWifi());
        tvTimezone.setText(deviceInfo.getTimeZoneName());
    }

    /** show local information */
    private void displayLocalInfo() {
        // The version text comes from App, keyed by uid, rather than from the device-info
        // broadcast.
        tvDeviceVer.setText(App.getInstance().getVersion(deviceInfo.getUid()));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_MODIFY_NAME://Resolve the device name change
                // Only a RESULT_OK rename with a non-null "name" extra updates both the shared
                // list entry and the label.
                if (resultCode == RESULT_OK) {
                    String name = data.getStringExtra("name");
                    if (name != null) {
                        App.deviceList.get(position).setName(name);// Set the new name
                        tvName.setText(name);
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // From Android 13 (TIRAMISU) a receiver must declare its export flag;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, getFilter());
        }
        // Requested after registering so the response is caught; because it runs on every resume,
        // coming back from an edit page refreshes the fields.
        getDeviceInfo();    //obtain device information
        displayLocalInfo();    //display local information
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering without a matching registration
        // would throw.
        unregisterReceiver(mReceiver);
    }

    /** register event */
    @SuppressLint("CheckResult")
    private void initEvent() {
        // Each row's click stream feeds onClick. The returned subscriptions are not kept, which is
        // why CheckResult is suppressed on this method.
        RxViews.clicks(btnBack).subscribe(this::onClick);
        RxViews.clicks(ltDeviceName).subscribe(this::onClick);
        RxViews.clicks(ltDelete).subscribe(this::onClick);
        RxViews.clicks(ltShare).subscribe(this::onClick);
        RxViews.clicks(ltConfig).subscribe(this::onClick);
        RxViews.clicks(ltRecSet).subscribe(this::onClick);
        RxViews.clicks(ltUpdate).subscribe(this::onClick);
        RxViews.clicks(ltAlarmSet).subscribe(this::onClick);
        RxViews.clicks(ltTimeZone).subscribe(this::onClick);
        RxViews.clicks(ltVoice).subscribe(this::onClick);
        RxViews.clicks(ltSdManagement).subscribe(this::onClick);
        RxViews.clicks(ltValueAddedServices).subscribe(this::onClick);
        // Offline notification setting
        svOfflineNotification.setOnStatusChangedListener(new CustomSwitchView.OnStatusChangedListener() {
            @Override
            public void onStatusChanged(View view, boolean isOpen) {
                // Stores 1 or 0 as ispush and sends the whole device object to the server through
                // ApiManager.updateDevice.
                deviceInfo.setIspush(isOpen ? 1 : 0);
                if (deviceInfo != null) {
                    ApiManager.getInstance().updateDevice(LoginActivity.getLoginToken(), deviceInfo);
                }
            }
        });
        // setup notifications
        svNotification.setOnStatusChangedListener(new CustomSwitchView.OnStatusChangedListener() {
            @Override
            public void onStatusChanged(View view, boolean isOpen) {
                // Stores push as 1 or 0 and goes through updateDevice below, which picks the API
                // call by isEnabled.
                deviceInfo.setPush(isOpen ? 1 : 0);
                updateDevice(deviceInfo);
            }
        });
    }

    /** click event */
    @Override
    public void onClick(View v) {
        // Reset on every click, so only the delete row leaves it true.
        isDeleteOp = false;
        switch (v.getId()) {
            case R.id.btnBack:// back
                finish();
                break;
            case R.id.ltDeviceName:// rename
                Intent iModifyName = new Intent(this, ModifyNameActivity.class);
                iModifyName.putExtra("device", deviceInfo);
                startActivityForResult(iModifyName, REQUEST_CODE_MODIFY_NAME);
                break;
            case R.id.ltDelete:// delete
                isDeleteOp = true;
                showDeleteTipDialog();
                break;
            case R.id.ltShare:// SHARE
                Intent iShareDevice = new Intent(this, ShareToFriendSettingActivity.class);
                iShareDevice.putExtra("device", deviceInfo);
                iShareDevice.putExtra("entrance",0);
                startActivity(iShareDevice);
                break;
            case R.id.ltConfig:// configuration
                // Config acts only for device types "4" and "15", and other types do nothing. It
                // writes isSettingIn=true to the "PageDataConfig" preferences and sets the static
                // BleConfigActivity.deviceName before launching BleConfigFirstActivity.
                if (deviceInfo.getDevice().equals("4") || deviceInfo.getDevice().equals("15")) {
                    Intent intentBle = new Intent();
                    intentBle.setClass(this, BleConfigFirstActivity.class);
                    // Mark that the config page was entered from settings
                    SharedPreferences sp = getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE);
                    SharedPreferences.Editor et = sp.edit();
                    et.putBoolean("isSettingIn", true);
                    et.apply();
                    intentBle.putExtra("device", deviceInfo);
                    intentBle.putExtra("EXTRA_TYPE",deviceInfo.getDevice());
                    BleConfigActivity.deviceName = deviceInfo.getName();
                    startActivity(intentBle);
                }
                break;
            case R.id.ltRecordSetting:// Recording
                isDeleteOp = false;
                // These four rows need a live connection. Each stores its destination in status
                // and fetches a token, and the page opens only after the client reports a
                // non-negative status.
                status = STATUS_RECORD;
                getDeviceToken();
                break;
            case R.id.ltSdManagement://SD Card
                status = STATUS_SDCARD;
                getDeviceToken();
                break;
            case R.id.ltUpdate:// update
                status = STATUS_UPDATE;
                getDeviceToken();
                break;
            case R.id.ltAlarms://Alert setting
                status = STATUS_ALARM;
                getDeviceToken();
                break;
            case R.id.ltTimeZoneSetting:
                // Suppresses the command-27 toast for the rest of this activity's life; nothing in
                // this class resets it.
                notShowCloseClient = true;
                startActivityTimezoneSetting();
                break;
            case R.id.ltVoice:
                // The voice page gets the uid and the current record mode, record time, standby
                // mode and sensitivity as separate extras.
                Intent iVoiceSettingActivity = new Intent(this, AudioSetActivity.class);
                iVoiceSettingActivity.putExtra("uid", deviceInfo.getUid());
                iVoiceSettingActivity.putExtra("record_mode", deviceInfo.getRecordMode());
                iVoiceSettingActivity.putExtra("record_time", deviceInfo.getRecordTime());
                iVoiceSettingActivity.putExtra("standby_mode", deviceInfo.getStandbyMode());
                iVoiceSettingActivity.putExtra("record_sensitivity", deviceInfo.getRecordSensitivity());
                startActivity(iVoiceSettingActivity);
                break;
            case R.id.ltValueAddedServices: {
                // Opens Storage2Activity for this uid with the "cloudStorage" fragment type.
                Intent cloudAddedIntent = new Intent(this, Storage2Activity.class);
                cloudAddedIntent.putExtra("uid", deviceInfo.getUid());
                cloudAddedIntent.putExtra("fragment_type", "cloudStorage");
                startActivity(cloudAddedIntent);
            }
                break;
        }
    }

    /** Show wait dialog and start the timeout */
    private void initTimeout() {
        // Each call creates a new wait dialog and replaces waitDialog; the timeout fires after
        // timeoutMs (30,000 ms) unless cancelTimeout removes it first.
        showWaitDialog();
        handler.sendEmptyMessageDelayed(TAG_RESP_TIMEOUT, timeoutMs);
    }

    /** Cancel timeout */
    private void cancelTimeout() {
        // Removes any pending timeout message and cancels the current wait dialog; if neither
        // exists it has no effect.
        handler.removeMessages(TAG_RESP_TIMEOUT);
        if (waitDialog != null) {
            waitDialog.cancel();
        }
    }

    /** Get device information */
    private void getDeviceInfo() {
        Logger.logInfo(TAG, "getDeviceInfo: " + (deviceInfo == null));
        if (deviceInfo != null) {
            // The request goes by the device id; the result arrives as
            // ACTION_GET_DEVICE_INFO_RESPONSE.
            ApiManager.getInstance().getDeviceInfo(LoginActivity.getLoginToken(), deviceInfo.getId());
        }
    }

    /** Get device tokens */
    private void getDeviceToken() {
        // Arms the timeout before the request so a lost response still ends the wait; the current
        // time in milliseconds is passed as the version argument. Without a device the screen
        // closes.
        if (deviceInfo != null) {
            initTimeout();
            long version = System.currentTimeMillis();
            ApiManager.getInstance().getDeviceToken(LoginActivity.getLoginToken(), deviceInfo.getId(), version);
        } else {
            finish();
        }
    }

    /** Create the AV client */
    private void createClient(String token) {
        // Releases the earlier shared client first so this field holds a single live connection;
        // the new client reports to commandCallback.
        if (client != null) {
            client.release();
        }
        client = new AvClient(deviceInfo.getUid(), token, commandCallback);
    }

    /**
     * Static so other screens can end the shared connection. It marks the close as user-initiated,
     * which silences the command-27 toast, but leaves the field set.
     */
    public static void closeClient() {
        isUserCloseClient = true;
        if (client != null) {
            client.release();
        }
    }

    /**
     * Pauses the shared client without releasing it; has no effect when no client exists.
     */
    public static void pauseClient() {
        if (client != null) {
            client.pause();
        }
    }

    /**
     * Listeners that commandCallback feeds. addAvClientCallBack creates the list lazily, and
     * onDestroy clears it and sets it to null. Duplicates are kept, so a listener added twice is
     * called twice.
     */
    private static ArrayList<AvClient.ConnectionListener> avClientCallbackMap;

    public static void addAvClientCallBack(AvClient.ConnectionListener avClientCallback) {
        if (avClientCallbackMap == null) {
            avClientCallbackMap = new ArrayList<>();
        }
        avClientCallbackMap.add(avClientCallback);
    }

    public static void removeAvClientCallBack(AvClient.ConnectionListener avClientCallback) {
        if (avClientCallbackMap != null) {
            // Removes only the first occurrence, found by equals; an unknown listener is ignored.
            int index = avClientCallbackMap.indexOf(avClientCallback);
            if (index >= 0) {
                avClientCallbackMap.remove(index);
            }
        }
    }

    /** Show deletion dialog box */
    @SuppressLint("CheckResult")
    private void showDeleteTipDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.Dialog).create();
        View outerView = LayoutInflater.from(this).inflate(R.layout.dialog_delete, null);
        Button btnOk = (Button) outerView.findViewById(R.id.btnOk);
        Button btnCancel = (Button) outerView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDeleteOp = false;
                dialog.cancel();
            }
        });
        // Confirming arms the timeout, sends the delete request by device id and closes the
        // dialog; the result arrives as ACTION_DELETE_DEVICE_RESPONSE.
        RxViews.clicks(btnOk).subscribe(new Consumer<View>() {
            @Override
            public void accept(View v) {
                initTimeout();
                ApiManager.getInstance().deleteDevice(LoginActivity.getLoginToken(), deviceInfo.getId());
                dialog.cancel();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setContentView(outerView);
    }

    /** Show wait dialog box */
    private void showWaitDialog() {
        waitDialog = new AlertDialog.Builder(this, R.style.Dialog_Loading).create();
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_wait, null);
        waitDialog.setCanceledOnTouchOutside(false);
        // Consumes every key, including back, so the wait dialog ends only through cancelTimeout,
        // the timeout handler or onDestroy.
        waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        waitDialog.show();
        waitDialog.setContentView(contentView);
    }

    /** Open the page that matches the current status */
    private void startActivityByStatus() {
        Intent intent;
        // Any status other than the four constants, such as -1 after a timeout, opens nothing.
        switch (status) {
            case STATUS_RECORD:
                startActivityRecordSetting();
                break;
            case STATUS_UPDATE:
                startActivityUpdate();
                break;
            case STATUS_ALARM:
                startActivityAlarm();
                break;
            case STATUS_SDCARD:
                intent = new Intent(this, SDCardManageActivity.class);
                startActivity(intent);
                break;
        }
    }

    /** Go to the record settings page */
    private void startActivityRecordSetting() {
        startActivityForResult(new Intent(this, RecordSettingActivity.class), REQUEST_CODE_RECORD_SETTING);
    }

    /** Go to the alarm settings page */
    private void startActivityAlarm() {
        startActivity(new Intent(this, AlarmSettingActivity.class));
    }

    /** Enter to update page*/
    private void startActivityUpdate() {
        Intent iUpdate = new Intent(this, UpdateActivity.class);
        iUpdate.putExtra("device", deviceInfo);
        // Passes the version shown in tvDeviceVer, trimmed, as the "version" extra.
        iUpdate.putExtra("version", tvDeviceVer.getText().toString().trim());
        startActivity(iUpdate);
    }

    /** Go to the time zone Settings page*/
    private void startActivityTimezoneSetting() {
        Intent iTimezoneSetting = new Intent(this, TimezoneSettingActivity.class);
        iTimezoneSetting.putExtra("device", deviceInfo);
        startActivityForResult(iTimezoneSetting, REQUEST_CODE_TIMEZONE_SETTING);
    }

    /** Update the device */
    private void updateDevice(DeviceInfo deviceInfo) {
        // Shared devices (isEnabled true) send only the push flag by uid through setSharePush,
        // while others send the full device. In both cases DeviceFragment.isModify is set.
        if (deviceInfo == null) return;
        if (deviceInfo.isEnabled()) {
            ApiManager.getInstance().setSharePush(LoginActivity.getLoginToken(), deviceInfo.getUid(), deviceInfo.getPush());
        } else {
            ApiManager.getInstance().updateDevice(LoginActivity.getLoginToken(), deviceInfo);
        }
        DeviceFragment.isModify = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logInfo(TAG, "onDestroy: ");
        // Set first so a timeout message that arrives later is ignored.
        isDestroy = true;
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
        // Dropping the static listener list ends forwarding to other screens' listeners; a later
        // addAvClientCallBack starts a new list.
        if (avClientCallbackMap != null) {
            avClientCallbackMap.clear();
        }
        avClientCallbackMap = null;
        if (client != null) {
            // closeClient releases the shared client, and nulling the field means the next
            // createClient has nothing to release.
            closeClient();
            client = null;
        }
    }

}
