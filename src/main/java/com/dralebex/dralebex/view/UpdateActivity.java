/*
 * Activity that shows a device's firmware version and runs a firmware upgrade through the
 * connection held in SettingActivity.client. initView reads the device from the intent, then
 * requestVersion registers avClientCallback and sends command 110; the 111 reply goes to
 * handlerGetFirmware, which fills the versions and shows the confirm button when an upgrade is
 * possible. Confirm calls requestUpdate, which sends 112, and 113 replies drive the progress bar.
 * The flags isUpdating, isPause, isMyCloseClient and isDestroy block repeat requests, silence
 * closes this activity started itself, and stop dialogs after destroy.
 */
package com.dralebex.dralebex.view;

import app.api.AvClient;
import app.media.Logger;
import app.model.DeviceInfo;
import rx.RxViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateActivity extends BaseActivity implements View.OnClickListener {
    private Button btnBack;
    private TextView tvTitle, tvName;
    private Button btnConfirm;
    /**
     * Both stay empty until the first 111 reply, so an empty currentVer tells handlerGetFirmware
     * that a reply is the first one.
     */
    private String currentVer = "", newestVer = "";
    private String TAG = "UpdateActivity>>";
    private TextView tvCurrentVer, tvNewVer;
    private LinearLayout ltNewVer;
    private boolean isDestroy;//activity是否销毁
    private AlertDialog dialog;
    private TextView tvTip;
    private DeviceInfo deviceInfo;
    private ProgressBar pbUpdating;
    private boolean isPause = false;
    // 回传是否被我关闭，避免app进入后台关闭回传时提示错误信息
    private boolean isMyCloseClient = false;
    /**
     * True from requestUpdate until a failure or a later version reply; onClick ignores confirm
     * taps while it is set.
     */
    private boolean isUpdating;

    /**
     * Receives every reply from the shared client while registered; requestVersion registers it
     * and onDestroy removes it.
     */
    private AvClient.ConnectionListener avClientCallback = new AvClient.ConnectionListener() {
        @Override
        public void onStatus(final String uid, final int resultCode) {
        }

        @Override
        public void onCommand(final String uid, final int cmd, final byte[] data, final Object userData) {
            switch (cmd) {
                // 固件版本：前32字节为当前版本，后32字节为最新版本
                case 111: {
                    // The payload must hold at least 64 bytes: two fixed 32-byte fields, each
                    // decoded and trimmed to drop padding.
                    byte[] current_ver = new byte[32];
                    byte[] new_ver = new byte[32];
                    System.arraycopy(data, 0, current_ver, 0, 32);
                    System.arraycopy(data, 32, new_ver, 0, 32);
                    handlerGetFirmware(new String(current_ver).trim(), new String(new_ver).trim());
                }
                break;
                // 升级进度
                case 113: {
                    // The default of -1 is passed on when the payload is empty; it matches neither
                    // 100 nor 255, so only the bar is set.
                    int state = -1;
                    if (data != null && data.length > 0) {
                        // Masking turns the signed byte into 0..255, so a raw byte of -1 becomes
                        // 255, the failure code checked in displayUpdateProgress.
                        state = data[0] & 0xFF;
                    }
                    displayUpdateProgress(state);
                }
                break;
                // 录像状态，2 表示正在录像
                case 153: {
                    // Only a value of 2 aborts; any other recording state leaves the upgrade
                    // screen as it is.
                    if (data != null && data.length > 0 && (data[0] & 0xFF) == 2) {
                        Logger.logInfo(TAG, "onReceive: 正在录像");
                        tvTip.setText(R.string.d_video_cannot_update);
                        pbUpdating.setVisibility(View.INVISIBLE);
                        UpdateActivity.this.displayUpdateFailed(getString(R.string.d_video_cannot_update));
                        if (SettingActivity.client != null) {
                            isMyCloseClient = true;
                            SettingActivity.closeClient();
                        }

                    }
                }

                break;
                // 回传关闭
                case 27:
                    // Closes started by this activity set isMyCloseClient first, so only a close
                    // from elsewhere is reported as a disconnect.
                    if (!isMyCloseClient) {
                        UpdateActivity.this.displayUpdateFailed(getString(R.string.d_disconnect_device));
                    }
                    break;
            }
        }
    };
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The dismiss message is posted with a 5-second delay and can arrive after destroy,
            // when the dialog must not be touched.
            if (isDestroy) {
                return;
            }
            switch (msg.what) {
                case TAG_DISMISS_DIALOG:
                    if (null != dialog && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    break;
            }
        }
    };
    private static final int TAG_DISMISS_DIALOG = 1;
    /**
     * Serves both as the bar's maximum and as the progress value that means the upgrade finished.
     */
    private final int MAX = 100;

    private void initProgress() {
        pbUpdating.setProgress(0);
        pbUpdating.setMax(MAX);
    }

    private void displayUpdateProgress(int state) {

        // Every progress report hides the confirm button and shows the bar, so a report that
        // arrives without a tap still shows the upgrade as running.
        tvTip.setText(R.string.d_updating);
        if (btnConfirm.getVisibility() != View.INVISIBLE) {
            btnConfirm.setVisibility(View.INVISIBLE);
        }
        if (pbUpdating.getVisibility() != View.VISIBLE) {
            pbUpdating.setVisibility(View.VISIBLE);
        }
        pbUpdating.setProgress(state);
        // Shows the newest version from the first 111 reply as the current one and stores it under
        // the client's uid.
        if (state == MAX) {
            tvCurrentVer.setText(newestVer);
            App.getInstance().saveVersion(SettingActivity.client.getUid(), newestVer);

            showTipDialog(getString(R.string.d_update_success));
            tvTip.setText(R.string.d_update_success);
            pbUpdating.setVisibility(View.INVISIBLE);
            if (SettingActivity.client != null) {
                isMyCloseClient = true;
                SettingActivity.closeClient();
            }
        } else if (state == 0xff) {
            displayUpdateFailed(getString(R.string.d_update_failed));
            tvTip.setText(R.string.d_update_failed);
            pbUpdating.setVisibility(View.INVISIBLE);
            if (SettingActivity.client != null) {
                isMyCloseClient = true;
                SettingActivity.closeClient();
            }
        }
    }

    /**
     * Returns at once while paused; in that case onPause has already closed the client and is
     * finishing the activity.
     */
    private void displayUpdateFailed(String stringID) {
        if (isPause) {//处于后台时不做任何处理
            return;
        }
        isMyCloseClient = true;
        SettingActivity.closeClient();
        isUpdating = false;
        showTipDialog(stringID);
    }

    /**
     * A first reply only records the baseline; a later reply is read as a check after an upgrade,
     * with matching versions meaning success and a mismatch meaning failure.
     */
    private void handlerGetFirmware(String currentVersion, String newVersion) {
        tvCurrentVer.setText(currentVersion);
        tvNewVer.setText(newVersion);
        if (TextUtils.isEmpty(currentVer)) {
            currentVer = currentVersion;
            newestVer = newVersion;
        } else {
            isUpdating = false;
            pbUpdating.setProgress(MAX);
            pbUpdating.setVisibility(View.INVISIBLE);
            if (currentVersion.equals(newVersion)) {
                showTipDialog(getString(R.string.d_version_is_newest));
            } else {
                isUpdating = false;
                showTipDialog(getString(R.string.d_update_failed));
            }
        }
        App.getInstance().saveVersion(SettingActivity.client.getUid(), currentVersion);
        // Shows the confirm button only when isUpdateAble finds a newer number; otherwise only the
        // new version row appears.
        if (isUpdateAble(currentVersion, newVersion)) {
            ltNewVer.setVisibility(View.VISIBLE);
            btnConfirm.setVisibility(View.VISIBLE);
            tvTip.setText(R.string.d_version_can_update);
            pbUpdating.setVisibility(View.INVISIBLE);
        } else {
            ltNewVer.setVisibility(View.VISIBLE);
        }
        tvTip.setVisibility(View.VISIBLE);

        App.getInstance().saveVersion(SettingActivity.client.getUid(), currentVersion);


    }

    @SuppressLint("CheckResult")
    private void initEvent() {
        // Both buttons go to onClick, which tells them apart by view id.
        RxViews.clicks(btnBack).subscribe(this::onClick);
        RxViews.clicks(btnConfirm).subscribe(this::onClick);
    }

    private void initView() {
        isMyCloseClient = false;
        deviceInfo = (DeviceInfo) getIntent().getSerializableExtra("device");
        // Without a device there is nothing to query, so the activity closes before any view is
        // bound.
        if (null == deviceInfo) {
            App.showToast(getString(R.string.d_obtain_device_failed));
            finish();
            return;
        }
        tvTitle = findViewById(R.id.includeTitleBar_tvTitle);
        tvName = findViewById(R.id.upgrade_dyDeviceName);
        btnBack = findViewById(R.id.includeTitleBar_btnBack);
        tvCurrentVer = findViewById(R.id.upgrade_dyCurrentVersion);
        btnConfirm = findViewById(R.id.upgrade_btnConfirm);
        tvNewVer = findViewById(R.id.upgrade_dyNewPossibleVersion);
        ltNewVer = findViewById(R.id.upgrade_ltNewPossibleVersion);

        pbUpdating = findViewById(R.id.updateVersion_pbUpdating);
        tvTip = findViewById(R.id.upgrade_tvTip);

        // Shows the stored version first, until the device reports its own.
        tvCurrentVer.setText(App.getInstance().getVersion(deviceInfo.getUid()));
        tvTitle.setText(R.string.d_device_upgrade);
        tvName.setText(deviceInfo.getName());

        requestVersion();
    }

    /**
     * 判断版本是否可升级
     */
    private boolean isUpdateAble(String currentVer, String newestVer) {
        // Compares the two numbers one by one and returns true if either is lower. For
        // "V41.23_B2.10" against "V41.20_B2.11": 41.23 < 41.20 is false, 2.10 < 2.11 is true, so
        // the result is true. A number missing from a string counts as 0.
        float[] floatCurVer = getFloatVersion(currentVer);
        float[] floatNewVer = getFloatVersion(newestVer);
        if (floatCurVer[0] < floatNewVer[0] || floatCurVer[1] < floatNewVer[1]) {
            return true;
        }
        return false;
    }

    /**
     * 从版本字符串中解析最多两个形如 41.23 的数字
     *
     * @return 按出现顺序保存解析结果的数组，未匹配的位置为 0
     */
    private float[] getFloatVersion(String version) {
        // Starts as [0, 0], so slots with no match stay 0.
        float[] verFloat = new float[2];
        // This takes digit runs joined by a dot. For example, "V41.23_B2.10" yields
        // [41.23, 2.1].
        Pattern pattern = Pattern.compile("[0-9]+\\.[0-9]+");
        Matcher matcher = pattern.matcher(version);
        int index = 0;
        while (matcher.find()) {
            String group = matcher.group();
            float v = Float.parseFloat(group);
            verFloat[index] = v;
            Logger.logInfo(TAG, "getFloatVersion: " + verFloat[index]);
            index++;
            // Matches after the second are ignored.
            if (index == 2) {
                break;
            }
        }

        return verFloat;
    }

    /**
     * 请求升级
     */
    private void requestUpdate() {
        // Set before the command is sent, so a second tap during the round trip is ignored.
        isUpdating = true;
        initProgress();
        // Passing 0 resets the bar, shows it and hides confirm before the device answers.
        displayUpdateProgress(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The client is read inside the thread; if it is null, nothing is sent and the bar
                // stays at 0.
                AvClient client = SettingActivity.client;
                if (client != null) {
                    client.sendRaw(112, new byte[1], 0);
                }
            }
        }).start();
    }

    private void requestVersion() {
        // The callback is registered before the request is sent, so the 111 reply cannot arrive
        // while no listener is registered.
        SettingActivity.addAvClientCallBack(avClientCallback);
        new Thread(new Runnable() {
            @Override
            public void run() {
                AvClient client = SettingActivity.client;
                if (client != null) {
                    client.sendRaw(110, new byte[1], 0);
                }
            }
        }).start();
    }

    private void showTipDialog(String stringID) {
        if (isDestroy) {
            return;
        }
        // Each call builds a new dialog; the field keeps only the latest one, which the delayed
        // message and onDestroy dismiss.
        dialog = new AlertDialog.Builder(this, R.style.DialogTheme).create();
        @SuppressLint("InflateParams") View view = LayoutInflater.from(this).inflate(R.layout.layout_hint_dialog, null);
        TextView tvTip = view.findViewById(R.id.hint_dialog_tv);
        tvTip.setText(stringID);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Content is set after show() so the custom view replaces the layout the alert dialog
        // installs when shown.
        dialog.setContentView(view);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Once the user cancels, the pending auto-dismiss is no longer needed.
                handler.removeMessages(TAG_DISMISS_DIALOG);
            }
        });
        // Hides the dialog after five seconds if the user has not cancelled it.
        handler.sendEmptyMessageDelayed(TAG_DISMISS_DIALOG, 5000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        initView();
        // initEvent runs only when initView found a device, because otherwise the buttons were
        // never bound.
        if (null != deviceInfo) {
            initEvent();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.includeTitleBar_btnBack:
                finish();
                break;
            case R.id.upgrade_btnConfirm:
                if (isUpdating) {
                    return;
                }
                requestUpdate();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before the dialog is dismissed, so a dismiss message still queued in the handler
        // does nothing.
        isDestroy = true;
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
        handler.removeMessages(TAG_DISMISS_DIALOG);
        // Stops the shared client from calling into this finished activity.
        SettingActivity.removeAvClientCallBack(avClientCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set before the close, so failure reports raised by it show no dialog.
        isPause = true;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (SettingActivity.client != null) {
            // Marks the close as this activity's own so the resulting 27 reply shows no disconnect
            // error; leaving the screen always ends the upgrade session and finishes.
            isMyCloseClient = true;
            SettingActivity.closeClient();
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
        // The screen is kept on only while the activity is in front; onPause clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

}
