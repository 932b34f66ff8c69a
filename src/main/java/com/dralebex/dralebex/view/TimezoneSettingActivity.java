/*
 * Screen for changing a device's time zone and its automatic-sync switch, starting from the
 * DeviceInfo passed in the "device" extra. Saving runs a chain of asynchronous steps. The server
 * call setTimezone answers by broadcast, a live token is then requested and also answers by
 * broadcast, an AvClient is opened with that token, and a raw command is sent to the device. A
 * single 5-second timeout posted on the main-thread handler covers the whole chain. The isSetting
 * flag lets only the first outcome (success, error or timeout) close the screen.
 */
package com.dralebex.dralebex.view;

import app.api.ApiManager;
import app.api.AvClient;

import app.media.Logger;

import app.model.Credentials;
import app.model.DeviceInfo;

import rx.RxViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.CustomSwitchView;

import java.io.Serializable;
import java.util.TimeZone;

public class TimezoneSettingActivity extends BaseActivity implements View.OnClickListener, CustomSwitchView.OnStatusChangedListener {
    private LinearLayout ltTimezone,ltAuto;
    private TextView tvDisplay, tvTimezone, tvTitle,tvSave,tvContent;
    private CustomSwitchView svAuto;
    private TimeZone timeZone;
    /**
     * Set once onDestroy has run, so the receiver is unregistered at most once.
     */
    private boolean isDestroy = false;
    private DeviceInfo info;
    private Handler handler;
    private String TAG = "TimezoneSettingActivity>>";
    /**
     * True from the moment Save starts a request until a final outcome is reached;
     * notifySetTimeZoneSuccess does nothing while it is false.
     */
    private boolean isSetting = false;
    /**
     * TAG_TIMEOUT is the Message.what used for the timeout; REQUEST_CODE_SELECT_TIMEZONE matches
     * results coming back from TimezoneListActivity.
     */
    private final int REQUEST_CODE_SELECT_TIMEZONE = 0, TAG_TIMEOUT = -1;
    private AvClient client;
    private Button btnBack;
    public AlertDialog waitDialog;
    /**
     * Total time allowed for the whole save chain, from setTimezone through sending the device
     * command, not for each step.
     */
    private int timeoutMs = 5000;
    {
        // Bound to the main looper, so the timeout runs on the UI thread and can touch dialogs and
        // finish the activity directly.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case TAG_TIMEOUT:
                        Logger.logInfo("111","TAG_TIMEOUT: ");
                        // On timeout, reports the error string through the shared outcome path.
                        // Because of the isSetting guard, this only has effect while a save is
                        // still in progress.
                        notifySetTimeZoneSuccess(getString(R.string.set_timezone_error));
                        break;
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timezone_setting);
        // The three-argument registerReceiver with an export flag exists from API 33; older
        // versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= 33){
            registerReceiver(receiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(receiver, getFilter());
        }
        initView();
        initEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards against a second unregister, which would throw for a receiver that is no longer
        // registered.
        if (!isDestroy) {
            unregisterReceiver(receiver);
        }
        closeClient();
        // Drops a pending timeout so it cannot fire after the activity is gone.
        handler.removeMessages(TAG_TIMEOUT);
        isDestroy = true;
    }

    private void closeClient() {
        if (client != null) {
            client.release();
        }
    }

    /**
     * Shows a modal wait dialog with an optional message. If one is already showing, it returns
     * early, so repeated calls don't stack dialogs; an empty or null content leaves the text view
     * at its layout default.
     */
    public void showWaitDialog(String content) {
        if (waitDialog != null && waitDialog.isShowing()) {
            return;
        }
        waitDialog = new AlertDialog.Builder(this,R.style.alertDialog).create();
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_wait, null);
        tvContent = v.findViewById(R.id.tvContent);
        if (!TextUtils.isEmpty(content)) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(content);
        }
        waitDialog.setCanceledOnTouchOutside(false);
        // Returning false leaves every key, including Back, to the dialog's default handling.
        waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        waitDialog.show();
        // The custom view is set after show() so it replaces the AlertDialog's own built layout.
        waitDialog.setContentView(v);
    }

    /**
     * Listens for the two server responses the save chain waits on: the time zone result and the
     * live token result.
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralebex.dralebex.api.ACTION_SET_TIMEZONE_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_GET_LIVE_TOKEN_RESPONSE");
        return filter;
    }

    private void initView() {
        ltAuto = findViewById(R.id.ltAuto);
        ltTimezone = findViewById(R.id.ltTimezone);
        tvDisplay = findViewById(R.id.tvDisplay);
        tvTimezone = findViewById(R.id.tvTimezone);
        svAuto = findViewById(R.id.svAuto);
        tvTitle = findViewById(R.id.pageName);
        tvSave = findViewById(R.id.tvSave);
        tvSave.setText(R.string.save);
        tvTitle.setText(R.string.timezone);

        // Without a DeviceInfo extra the screen closes, because every later step needs info.
        Serializable serializable = getIntent().getSerializableExtra("device");
        if (serializable instanceof DeviceInfo) {
            info = (DeviceInfo) serializable;
            timeZone = info.getZone();
            // A synchro value of 1 means automatic; the manual row is then dimmed to 0.5 alpha to
            // show it is disabled.
            svAuto.setChecked(info.getSynchro() == 1);
            ltTimezone.setAlpha(info.getSynchro() == 1 ? 0.5f : 1.0f);
            displayTimezone(timeZone);

        } else {
            // Closes the screen when the "device" extra is missing or is not a DeviceInfo.
            finish();
        }
    }
    @SuppressLint("CheckResult")
    private void initEvent() {
        // Both rows route into onClick, which tells them apart by view id.
        RxViews.clicks(ltTimezone).subscribe(this::onClick);
        RxViews.clicks(tvSave).subscribe(this::onClick);
        svAuto.setOnStatusChangedListener(this);
    }

    /**
     * Shows the zone's long display name and its short standard-time name. A null zone leaves the
     * views unchanged.
     */
    private void displayTimezone(TimeZone timezone) {
        if (timezone == null) {
            return;
        }
        this.tvDisplay.setText(timezone.getDisplayName());
        this.tvTimezone.setText(timezone.getDisplayName(false, TimeZone.SHORT));
    }
    /**
     * Keeps the manual row's dimming in step with the switch: 0.5 alpha when automatic, full alpha
     * otherwise.
     */
    private void enAbleTimeZone() {
        ltTimezone.setAlpha((svAuto.isChecked() ? 0.5f : 1.0f));
    }


    /**
     * Opens a device connection with the live token. Connection status goes to
     * handlerClientCreate, and a command of type 133 from the device is also taken as success.
     */
    private void createClient(String token) {
        Logger.logInfo(TAG, "createClient: ");
        if (info != null) {
            client = new AvClient(info.getUid(), token, new AvClient.ConnectionListener() {
                @Override
                public void onStatus(String devId, int status) {
                    handlerClientCreate(status);
                }

                @Override
                public void onCommand(String devId, int type, byte[] data, Object o) {
                    if (type == 133) {
                        Log.d(TAG, "commandCallback: 133");
                        notifySetTimeZoneSuccess(getString(R.string.set_timezone_success));
                    }
                }
            });
        } else {
            finish();
        }
    }
    /**
     * Second step of the chain; its reply arrives as the live-token broadcast. With no info, the
     * save ends with the error message instead.
     */
    private void requestToken() {
        if (info != null) {
            Logger.logInfo(TAG, "requestToken: ");
            ApiManager.getInstance().getLiveToken(LoginActivity.getLoginToken(), info.getUid());
        } else {
            notifySetTimeZoneSuccess(getString(R.string.set_timezone_error));
        }
    }


    /**
     * Entry point for Save. It does nothing without a device or a zone. It stamps the chosen
     * values into info before sending them to the server.
     */
    private void updateTimezone() {
        if (info == null || timeZone == null) {
            return;
        }
        // A save already in progress only brings the wait dialog back, so tapping Save twice never
        // sends a second request.
        if (isSetting) {
            showWaitDialog("");
            return;
        }
        showWaitDialog("");
        isSetting = true;
        // Posted once here and removed only when an outcome is reached, so it bounds every later
        // step.
        handler.sendEmptyMessageDelayed(TAG_TIMEOUT, timeoutMs);
        // Stored in minutes from the raw (non-DST) offset. For example, UTC+8 has 28,800,000 ms,
        // giving 480; UTC-5 gives -300.
        info.setTimeZone(timeZone.getRawOffset() / (60 * 1000));
        info.setSynchro(svAuto.isChecked() ? 1 : 0);
        ApiManager.getInstance().setTimezone(LoginActivity.getLoginToken(), info.getUid(), info.getSynchro(), info.getTimeZone());
    }

    /**
     * If the server reports success, the chain moves on to fetching a token. Any other message
     * ends the attempt here.
     */
    private void handlerTimeZoneSettingResp(Intent intent) {
        Logger.logInfo(TAG, "handlerTimeZoneSettingResp: ");
        String message = intent.getStringExtra("message");
        if ("success".equals(message)) {
            requestToken();
        } else {
            // Failure keeps the screen open so the user can retry: it dismisses the dialog, clears
            // isSetting and cancels the timeout without finishing.
            cancelTimeout();
            isSetting = false;
            handler.removeMessages(TAG_TIMEOUT);
            App.showToast(getString(R.string.set_timezone_failed));
        }
    }

    /**
     * Needs both a "success" message and a Credentials extra before opening the client; either one
     * missing ends the save with the error message.
     */
    private void handlerTokenResp(Intent intent) {
        Logger.logInfo(TAG, "handlerTokenResp: ");
        String message = intent.getStringExtra("message");
        if ("success".equals(message)) {
            Serializable serializable = intent.getSerializableExtra("LiveTokenVo");
            if (serializable instanceof Credentials) {
                Credentials vo = (Credentials) serializable;
                createClient(vo.getToken());
            } else {
                notifySetTimeZoneSuccess(getString(R.string.set_timezone_error));
            }

        } else {
            notifySetTimeZoneSuccess(getString(R.string.set_timezone_error));
        }
    }

    /**
     * A non-negative status counts as connected and triggers the device command; a negative one
     * ends the save with an error.
     */
    private void handlerClientCreate(int status) {
        if (status >= 0) {
            notifyDeviceUpdateTimeZone();
        } else {
            notifySetTimeZoneSuccess(getString(R.string.set_timezone_error));
        }
    }

    /**
     * Sends command 132 with a one-byte zero payload. A positive return finishes with success;
     * otherwise the flow waits for a 133 reply or the timeout.
     */
    private void notifyDeviceUpdateTimeZone() {
        Logger.logInfo(TAG, "notifyDeviceUpdateTimeZone: ");
        if (client != null) {
            int check = client.sendRaw(132, new byte[1], 0);
            if (check > 0) {
                notifySetTimeZoneSuccess(getString(R.string.set_timezone_success));
            }
        } else {
            finish();
        }
    }

    /**
     * Single exit point for every outcome, whether the message is a success or an error string. It
     * releases the client, dismisses the dialog, cancels the timeout, shows the message and
     * finishes. Later calls are ignored once isSetting is false.
     */
    private void notifySetTimeZoneSuccess(String msg) {
        if (isSetting) {
            closeClient();
            cancelTimeout();
            isSetting = false;
            handler.removeMessages(TAG_TIMEOUT);
            App.showToast(msg);
            finish();
        }
    }

    /**
     * Manual selection is blocked while automatic sync is on. The current zone is passed along so
     * the list can start from it.
     */
    private void goToSelectTimeZone() {
        if (svAuto.isChecked()) {
            return;
        }
        Intent intent = new Intent(this, TimezoneListActivity.class);
        intent.putExtra("TimeZone", timeZone);
        startActivityForResult(intent, REQUEST_CODE_SELECT_TIMEZONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result carrying a TimeZone replaces the pending choice. It is not saved until
        // Save is pressed.
        if (requestCode == REQUEST_CODE_SELECT_TIMEZONE && resultCode == RESULT_OK) {
            Serializable serializable = data.getSerializableExtra("TimeZone");
            if (serializable instanceof TimeZone) {
                timeZone = (TimeZone) serializable;
                displayTimezone(timeZone);
            }
        }
    }

    /**
     * Handles clicks from the manual time zone row and the Save label.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        int i = id;
        if (i == R.id.ltTimezone) {
            goToSelectTimeZone();
        } else if (i == R.id.tvSave) {
            updateTimezone();
        }
    }

    /**
     * Sends each server response to its handler. Broadcasts without an action are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.dralebex.dralebex.api.ACTION_SET_TIMEZONE_RESPONSE")) {
                    handlerTimeZoneSettingResp(intent);
                } else if (action.equals("com.dralebex.dralebex.api.ACTION_GET_LIVE_TOKEN_RESPONSE")) {
                    handlerTokenResp(intent);
                }
            }
        }
    };

    /**
     * Leaves without saving. Changes to timeZone or the switch are lost, because info is only
     * written in updateTimezone.
     */
    public void onBack(View v) {
        finish();
    }


    /**
     * Turning automatic on resets the choice to the phone's default zone. Turning it off keeps the
     * current zone and re-enables manual selection.
     */
    @Override
    public void onStatusChanged(View view, boolean status) {
        if (view.getId() == R.id.svAuto) {
            if (status) {
                timeZone = TimeZone.getDefault();
                displayTimezone(timeZone);
            }
            enAbleTimeZone();
        }
    }
    /**
     * Dismisses the wait dialog if it is showing. Any exception from cancel is logged at debug
     * level and not passed on.
     */
    public void cancelTimeout(){
        try {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.cancel();
            }
        }catch (Exception e){
            Logger.logDebug(TAG,"cancelTimeout: "+ e);
        }
    }
}
