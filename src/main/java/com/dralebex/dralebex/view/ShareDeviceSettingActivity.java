/*
 * Shows the settings screen for a device that was shared with the user, reading the device from
 * App.deviceList at the index passed in the "position" extra. The screen offers renaming through
 * RenameShareDeviceActivity, a push switch that is shown only when the share's permissions mention
 * "Alarm_push", and a confirmed exit from the share. Push and exit requests go out through
 * ApiManager while a wait dialog blocks input. The answers come back as broadcasts to the receiver
 * registered in onCreate, which closes the dialog and may finish the screen. Changes are reported
 * to DeviceFragment through its static isModify and isDelete flags.
 */
package com.dralebex.dralebex.view;

import app.api.ApiManager;

import app.model.DeviceInfo;
import app.model.DeviceShare;

import rx.RxViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.fragment.DeviceFragment;
import com.dralebex.dralebex.widget.CustomSwitchView;

public class ShareDeviceSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * onActivityResult matches this code to pick up the name returned by the rename screen.
     */
    private final static int REQUEST_CODE_RENAME = 0x00;

    private TextView tvTitle;
    private Button btnBack;
    private TextView tvName;
    private LinearLayout ltName;
    private LinearLayout ltPush;
    private LinearLayout ltExitShare;

    private CustomSwitchView svPush;

    /**
     * Stays -1 when the extra is missing, so the range check in initView fails and the screen
     * finishes.
     */
    private int position = -1;

    /**
     * Set only when position is a valid index into App.deviceList; the push switch listener checks
     * it for null before use.
     */
    private DeviceInfo deviceInfo;

    /**
     * Each showWaitDialog call replaces this with a new dialog, so cancelTimeout closes only the
     * one shown last.
     */
    private AlertDialog waitDialog;

    /**
     * Handles the two response actions from getFilter, and also any response whose message is
     * "invalid token".
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (intentAction != null) {
                String message = intent.getStringExtra("message");
                // This check runs before the action checks, so either response kind carrying this
                // message closes the screen and flags the list for deletion handling.
                if ("invalid token".equals(message)) {
                    cancelTimeout();
                    DeviceFragment.isDelete = true;
                    finish();
                    return;
                }
                // The push value was already stored locally before the request, and it is kept
                // whatever message comes back; the wait dialog is only closed.
                if (intentAction.equals("com.dralebex.dralebex.api.ACTION_SET_SHARE_DEVICE_PUSH_RESPONSE")) {
                    cancelTimeout();
                    return;
                }
                if (intentAction.equals("com.dralebex.dralebex.api.ACTION_EXIT_SHARE_DEVICE_RESPONSE")) {
                    cancelTimeout();
                    // Only a "success" message leaves the screen and sets isDelete; any other
                    // message shows the failure toast and keeps the screen open.
                    if ("success".equals(message)) {
                        App.showToast(getString(R.string.quit_share_success));
                        DeviceFragment.isDelete = true;
                        finish();
                    } else {
                        App.showToast(getString(R.string.quit_share_failed));
                    }
                    return;
                }
            }
        }
    };

    /**
     * Null until the first request shows a dialog, so a response can arrive safely before any
     * dialog exists.
     */
    private void cancelTimeout() {
        Dialog dialog = waitDialog;
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * Blocks the screen until the receiver calls cancelTimeout on a response.
     */
    private void initTimeout() {
        showWaitDialog();
    }

    /**
     * These action strings must match the ones compared in onReceive, or responses never reach the
     * handlers there.
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralebex.dralebex.api.ACTION_EXIT_SHARE_DEVICE_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_SET_SHARE_DEVICE_PUSH_RESPONSE");

        return filter;
    }

    @SuppressLint("CheckResult")
    private void initEvent() {
        // The Rx click streams all go to the onClick switch, which picks the branch by view id.
        RxViews.clicks(btnBack).subscribe(this::onClick);
        RxViews.clicks(ltExitShare).subscribe(this::onClick);
        RxViews.clicks(ltName).subscribe(this::onClick);
        // The new state is written to deviceInfo before the request, so setSharePush sends 1 for
        // on and 0 for off; isModify is set even when the screen finishes because no device was
        // found.
        svPush.setOnStatusChangedListener(new CustomSwitchView.OnStatusChangedListener() {
            @Override
            public void onStatusChanged(View view, boolean checked) {
                if (deviceInfo != null) {
                    initTimeout();
                    deviceInfo.setPush(checked ? 1 : 0);
                    ApiManager.getInstance().setSharePush(LoginActivity.getLoginToken(), deviceInfo.getUid(), deviceInfo.getPush());
                } else {
                    finish();
                }
                DeviceFragment.isModify = true;
            }
        });
    }

    private void initView() {
        position = getIntent().getIntExtra("position", -1);

        tvTitle = (TextView) findViewById(R.id.text_title);
        btnBack = (Button) findViewById(R.id.btn_back);
        tvName = (TextView) findViewById(R.id.text_name);
        ltName = (LinearLayout) findViewById(R.id.layout_name);
        ltPush = (LinearLayout) findViewById(R.id.layout_delete);
        ltExitShare = (LinearLayout) findViewById(R.id.layout_quit_share);
        svPush = (CustomSwitchView) findViewById(R.id.switch_view_push);

        tvTitle.setText(R.string.share_device);
        if(position >=0 && position < App.deviceList.size()) {
            deviceInfo = App.deviceList.get(position);
            // the push setting is only offered when the share grants alarm push
            if(((DeviceShare) deviceInfo).getPermissions().toString().contains("Alarm_push")) {
                ltPush.setVisibility(View.VISIBLE);
            } else {
                ltPush.setVisibility(View.GONE);
            }
            tvName.setText(deviceInfo.getName());
            // Only a push value of 1 turns the switch on; any other value shows it as off.
            svPush.setChecked(deviceInfo.getPush() == 1 ? true : false);
        } else {
            finish();
        }
    }

    /**
     * Builds the confirmation dialog for leaving the share, and touches outside it do not close
     * it.
     */
    @SuppressLint("CheckResult")
    private void showDeleteTipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialog);
        final AlertDialog dialog = builder.create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_delete, null);
        Button btnOK = (Button) view.findViewById(R.id.btn_ok);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        RxViews.clicks(btnOK).subscribe(clickedView -> {
            initTimeout();
            // Sends the exit request for the device at position; the result arrives in the
            // receiver's exit branch.
            ApiManager.getInstance().exitShareDevice(LoginActivity.getLoginToken(), App.deviceList.get(position).getUid());
            dialog.cancel();
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Set after show() because AlertDialog installs its own content when first shown, which
        // would replace content set earlier.
        dialog.setContentView(view);
    }

    /**
     * Returning true from the key listener consumes every key, including back, so only
     * cancelTimeout can close this dialog.
     */
    private void showWaitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.waitDialog);
        waitDialog = builder.create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_wait, null);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                return true;
            }
        });
        waitDialog.show();
        waitDialog.setContentView(view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_RENAME && resultCode == RESULT_OK) {
            String name = data.getStringExtra("name");
            tvName.setText(name);
            // Writes the new name into the list entry as well, so other screens that read
            // App.deviceList see it.
            App.deviceList.get(position).setName(name);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_quit_share: {
                showDeleteTipDialog();
            }
            break;
            case R.id.layout_name: {
                Intent intent = new Intent(ShareDeviceSettingActivity.this, RenameShareDeviceActivity.class);
                // Hands the device entry itself to the rename screen, which returns only the new
                // name.
                intent.putExtra("device", App.deviceList.get(position));
                startActivityForResult(intent, REQUEST_CODE_RENAME);
                break;
            }
            case R.id.btn_back: {
                finish();
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_device_setting);

        // From API 33 the export flag is passed; RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out of this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, getFilter());
        }
        
        // The receiver is registered first so no response is missed, and initView must run before
        // initEvent because the listeners use the views it assigns.
        initView();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
    }
}
