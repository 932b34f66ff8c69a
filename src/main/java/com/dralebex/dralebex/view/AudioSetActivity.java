/*
 * Edits a device's audio recording settings (recording mode, standby, recording length and
 * sensitivity), which it receives as intent extras along with a uid. The visibility of the icons
 * holds the current choice: setViewState maps the stored values onto icons, clicks move the icons,
 * and OK reads the visible icons back into values. If nothing changed, OK just finishes. Otherwise
 * it shows a blocking wait dialog and calls ApiManager.setAudioInfo. The result comes back as an
 * "ACTION_SET_ADUIO_INFO" broadcast, registered in onCreate and unregistered in onDestroy; success
 * closes the screen, and any other message shows a retry toast.
 */
package com.dralebex.dralebex.view;

import app.api.ApiManager;
import app.ui.binding.ControlPanelBinding;
import rx.RxViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

import java.util.Locale;

public class AudioSetActivity extends BaseActivity implements View.OnClickListener {

    private ControlPanelBinding mBinding;

    private String uid;

    /**
     * The stored values from the intent, -1000 when an extra is missing; OK compares against them
     * to detect changes.
     */
    private int record_mode;
    private int record_time;
    private int standby_mode;
    private int record_sensitivity;
    private AlertDialog waitDialog;

    /**
     * Sensitivity runs from 80 to 300, and the seek bar holds it offset by MIN_SENSITIVITY, so
     * progress ranges from 0 to 220.
     */
    private final int MAX_SENSITIVITY = 300;
    private final int MIN_SENSITIVITY = 80;

    private void cancelDialog() {
        if (null != waitDialog) {
            waitDialog.cancel();
        }
        waitDialog = null;
    }

    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralebex.dralebex.api.ACTION_SET_ADUIO_INFO");
        return filter;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A "success" message finishes the activity and anything else shows a retry toast; the
            // wait dialog is closed in both cases.
            if ("com.dralebex.dralebex.api.ACTION_SET_ADUIO_INFO".equals(intent.getAction())) {
                String message = intent.getStringExtra("message");
                if (message.equals("success")) {
                    finish();
                } else {
                    App.showToast(getString(R.string.set_error_retry));
                }
                cancelDialog();
            }
        }
    };

    /**
     * Exactly one of the three mode icons is left visible, and that icon is the selected mode;
     * rowEight is hidden only for modelGrid.
     */
    private void setModelState(int id) {
        mBinding.micIcon.setVisibility(View.INVISIBLE);
        mBinding.settingsIcon.setVisibility(View.INVISIBLE);
        mBinding.gridIcon.setVisibility(View.INVISIBLE);
        if (id == R.id.modelGrid) {
            mBinding.micIcon.setVisibility(View.VISIBLE);
            mBinding.rowEight.setVisibility(View.GONE);
        } else if (id == R.id.modelMic) {
            mBinding.gridIcon.setVisibility(View.VISIBLE);
            mBinding.rowEight.setVisibility(View.VISIBLE);
        } else if (id == R.id.modelSettings) {
            mBinding.settingsIcon.setVisibility(View.VISIBLE);
            mBinding.rowEight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of the four length icons is left visible, and that icon is the selected length.
     */
    private void setRecordViewState(int id) {
        mBinding.wifiIcon.setVisibility(View.INVISIBLE);
        mBinding.flashIcon.setVisibility(View.INVISIBLE);
        mBinding.signalIcon.setVisibility(View.INVISIBLE);
        mBinding.cameraIcon.setVisibility(View.INVISIBLE);
        if (id == R.id.min_one) {
            mBinding.wifiIcon.setVisibility(View.VISIBLE);
        } else if (id == R.id.min_five) {
            mBinding.flashIcon.setVisibility(View.VISIBLE);
        } else if (id == R.id.min_ten) {
            mBinding.signalIcon.setVisibility(View.VISIBLE);
        } else if (id == R.id.min_thirty) {
            mBinding.cameraIcon.setVisibility(View.VISIBLE);
        }
    }

    private void setViewState() {
        int id;
        // A non-zero standby selects modelSettings; otherwise record_mode 0 selects modelMic and
        // any other value selects modelGrid.
        if (standby_mode == 0) {
            if (record_mode == 0) {
                id = R.id.modelMic;
            } else {
                id = R.id.modelGrid;
            }
        } else {
            id = R.id.modelSettings;
        }
        setModelState(id);

        // Seconds are rounded down to the nearest option: 900 selects min_ten, and anything under
        // 300, including the -1000 default, selects min_one.
        if (record_time >= 30 * 60) {
            id = R.id.min_thirty;
        } else if (record_time >= 10 * 60) {
            id = R.id.min_ten;
        } else if (record_time >= 5 * 60) {
            id = R.id.min_five;
        } else {
            id = R.id.min_one;
        }
        setRecordViewState(id);

        mBinding.volumeSeekBar.setMax(MAX_SENSITIVITY - MIN_SENSITIVITY);
        // For example, 150 becomes progress 70 with hint "150"; values below 80 clamp to progress
        // 0 with hint "80".
        int sensitivity = record_sensitivity - MIN_SENSITIVITY;
        if (sensitivity < 0) {
            sensitivity = 0;
        }
        mBinding.hintText.setText(String.valueOf(sensitivity + MIN_SENSITIVITY));
        mBinding.volumeSeekBar.setProgress(sensitivity);
    }

    private void showWaitDialog() {
        // The wait dialog cannot be dismissed by touching outside it; only cancelDialog closes it.
        waitDialog = new AlertDialog.Builder(this, R.style.DialogThemeNoTouch).create();
        View mDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_load_progress, null);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
        waitDialog.setContentView(mDialogView);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.modelMic:
            case R.id.modelGrid:
            case R.id.modelSettings: {
                setModelState(v.getId());
            }
            break;
            case R.id.min_one:
            case R.id.min_five:
            case R.id.min_ten:
            case R.id.min_thirty: {
                setRecordViewState(v.getId());
            }
            break;
            case R.id.btnBack: {
                finish();
            }
            break;
            case R.id.ok: {
                // Each visible icon overrides the stored value, and the stored values are kept if
                // no icon matches.
                int mode = record_mode;
                int standby = record_mode;
                if (mBinding.micIcon.getVisibility() == View.VISIBLE) {
                    mode = 1;
                    standby = 0;
                }
                if (mBinding.gridIcon.getVisibility() == View.VISIBLE) {
                    mode = 0;
                    standby = 0;
                }
                if (mBinding.settingsIcon.getVisibility() == View.VISIBLE) {
                    mode = 0;
                    standby = 1;
                }
                int time = record_time;
                if (mBinding.flashIcon.getVisibility() == View.VISIBLE) {
                    time = 5 * 60;
                }
                if (mBinding.signalIcon.getVisibility() == View.VISIBLE) {
                    time = 10 * 60;
                }
                if (mBinding.cameraIcon.getVisibility() == View.VISIBLE) {
                    time = 30 * 60;
                }
                if (mBinding.wifiIcon.getVisibility() == View.VISIBLE) {
                    time = 60;
                }
                // Converts the progress back to absolute sensitivity, for example progress 70
                // becomes 150.
                int sensitivity = mBinding.volumeSeekBar.getProgress() + MIN_SENSITIVITY;
                // When every value equals what was received, no request is sent.
                if (time == record_time && mode == record_mode && sensitivity == record_sensitivity
                        && standby == standby_mode) {
                    // 不需要设置
                    finish();
                    return;
                }

                // The wait dialog stays until the result broadcast arrives.
                showWaitDialog();
                ApiManager.getInstance().setAudioInfo(uid, mode, time, sensitivity, standby);
            }
            break;
            default:break;
        }
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = ControlPanelBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        // From Android 13, a runtime receiver must declare whether it is exported; this one is
        // registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, getFilter());
        }
        Intent intent = getIntent();
        uid = intent.getStringExtra("uid");
        record_mode = intent.getIntExtra("record_mode", -1000);
        record_time = intent.getIntExtra("record_time", -1000);
        standby_mode = intent.getIntExtra("standby_mode", -1000);
        record_sensitivity = intent.getIntExtra("record_sensitivity", -1000);
        setViewState();
        // Labels for the four length options: 1, 5, 10 and 30 minutes.
        mBinding.valueText.setText(String.format(Locale.getDefault(), "%d %s", 1, getString(R.string.minute)));
        mBinding.footerText.setText(String.format(Locale.getDefault(), "%d %s", 5, getString(R.string.minutes)));
        mBinding.titleText.setText(String.format(Locale.getDefault(), "%d %s", 10, getString(R.string.minutes)));
        mBinding.subtitleText.setText(String.format(Locale.getDefault(), "%d %s", 30, getString(R.string.minutes)));
        // Clicks on these views are routed to onClick, which dispatches on the clicked view's id.
        RxViews.clicks(mBinding.min1).subscribe(this::onClick);
        RxViews.clicks(mBinding.min5).subscribe(this::onClick);
        RxViews.clicks(mBinding.min2).subscribe(this::onClick);
        RxViews.clicks(mBinding.min10).subscribe(this::onClick);
        RxViews.clicks(mBinding.min3).subscribe(this::onClick);
        RxViews.clicks(mBinding.min30).subscribe(this::onClick);
        RxViews.clicks(mBinding.model1).subscribe(this::onClick);
        RxViews.clicks(mBinding.titleBar.ok).subscribe(this::onClick);
        RxViews.clicks(mBinding.titleBar.ivBack).subscribe(this::onClick);
        mBinding.titleBar.headTitle.setText(R.string.audio_set);
        mBinding.titleBar.ok.setText(R.string.ok);
        mBinding.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the absolute sensitivity while dragging; the value is read from the bar
                // only when OK is pressed.
                mBinding.hintText.setText(String.valueOf(progress + MIN_SENSITIVITY));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBinding = null;
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
    }
}
