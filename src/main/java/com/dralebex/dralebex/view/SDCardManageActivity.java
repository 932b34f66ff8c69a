/*
 * Shows a device's SD card state and lets the user format it over the shared client held by
 * SettingActivity. onCreate builds the views and calls getSdCardInfo, which registers
 * avClientCallback and sends request 140. The reply arrives in onCommand under code 141, is parsed
 * into sdCardVo and is drawn by showInfo. Formatting passes through a confirmation dialog to
 * formatSdCard, and code 143 reports its progress; on success the main-thread handler schedules a
 * fresh read. isFormatting and sdCardVo gate the format button, and isPause silences failure
 * toasts while the screen is leaving.
 */
package com.dralebex.dralebex.view;

import app.model.UsageStats;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.CustomProgressBar;
import com.renvovio.api.JavaToC;

import java.text.DecimalFormat;

import rx.RxViews;
import app.api.AvClient;

/**
 * SD 卡管理
 */

public class SDCardManageActivity extends BaseActivity implements View.OnClickListener {
    private Button btnBack;
    private TextView tvTitle;
    private TextView tvStatus;
    private CustomProgressBar cpb;
    private TextView tvAllCapacity;
    private TextView tvAvailableCapacity;
    private TextView tvFormat;
    /**
     * Set in onPause and cleared in onResume; while true, the failure toasts in onCommand are
     * skipped.
     */
    private boolean isPause;
    private Animation animation;
    private String TAG = "SDManage>>";
    /**
     * Latest parsed reply; it stays null until the first 141 reply arrives, and while null the
     * format button does nothing.
     */
    private UsageStats sdCardVo;
    private final int TAG_GET_SD_INFO = 0;

    /**
     * True from the moment formatSdCard runs until a 143 reply with status 1 or 4; while true,
     * format button taps are ignored.
     */
    private boolean isFormatting = false;

    /**
     * Bound to the main looper, so the delayed TAG_GET_SD_INFO message runs getSdCardInfo on the
     * UI thread two seconds after a successful format.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TAG_GET_SD_INFO:
                    getSdCardInfo();
                    break;
            }
        }
    };

    private AvClient.ConnectionListener avClientCallback = new AvClient.ConnectionListener() {
        @Override
        public void onStatus(String userData, int type) {

        }

        @Override
        public void onCommand(String userData, int cmd, byte[] data, Object runNativeOutDataObj) {
            switch (cmd) {
                // SD卡信息
                case 141:
                    // A null or empty reply means the card could not be read: a toast is shown
                    // unless paused, and the screen closes.
                    if (data != null && data.length > 0) {
                        byte[] b1 = new byte[1];
                        long[] b2 = new long[3];
                        // The native call writes three values into b2. They are narrowed to int
                        // and passed to UsageStats in that order, so a value beyond int range
                        // wraps.
                        JavaToC.ctrlJava2c(cmd, b1, b2, data, data.length);
                        sdCardVo = new UsageStats((int) b2[0], (int) b2[1], (int) b2[2]);
                        showInfo(sdCardVo);
                    } else {
                        if (!isPause) {
                            App.showToast(getString(R.string.get_sd_card_info_fail));
                        }
                        finish();
                    }
                    break;
                // Any 27 reply is treated as a failure: a toast unless paused, then the screen
                // closes.
                case 27:
                    if (!isPause)
                        App.showToast(getString(R.string.set_fail));
                    finish();
                    break;
                // 格式化结果
                case 143:
                    // The first byte, read unsigned (0 to 255), is the status. A null or empty
                    // payload gives -1, which matches no branch and changes nothing.
                    int status = (data != null && data.length > 0) ? (data[0] & 0xff) : -1;
                    if (status == 1) {
                        isFormatting = false;
                        App.showToast(getString(R.string.sd_card_format_success));
                        tvStatus.setTextColor(getResources().getColor(R.color.colorCount));
                        tvStatus.setText(getString(R.string.wait_read_sd_info));
                        // The card is read again after 2000 ms so the capacities shown reflect the
                        // formatted card.
                        handler.sendEmptyMessageDelayed(TAG_GET_SD_INFO, 2000);
                    } else if (status == 4) {
                        isFormatting = false;
                        tvStatus.setTextColor(getResources().getColor(R.color.emergency));
                        tvStatus.setText(getString(R.string.sd_card_format_fail));
                        App.showToast(getString(R.string.sd_card_format_fail));
                    } else if (status == 6) {
                        // Status 6 only updates the text and leaves isFormatting set, so format
                        // taps stay blocked.
                        tvStatus.setTextColor(getResources().getColor(R.color.colorCount));
                        tvStatus.setText(getString(R.string.tf_refresh));
                    }
                    break;
            }
        }
    };


    /**
     * 格式化SD卡
     */
    private void formatSdCard() {
        isFormatting = true;
        if (SettingActivity.client != null) {
            tvStatus.setText(getString(R.string.sd_card_formatting));
            // Sends request 142 with a one-byte zero payload; the outcome comes back later as a
            // 143 reply.
            SettingActivity.client.sendRaw(142, new byte[1], 0);
        }
    }

    /**
     * 获取SD卡信息
     */
    private void getSdCardInfo() {
        if (SettingActivity.client != null) {
            // Registers the listener before sending request 140 so the 141 reply reaches
            // onCommand; onDestroy removes it again.
            SettingActivity.addAvClientCallBack(avClientCallback);
            tvStatus.setText(getString(R.string.wait_read_sd_info));
            SettingActivity.client.sendRaw(140, new byte[1], 0);
        }
    }

    /**
     * Treats 1024 units as one G: values of 1024 or more become G with two decimals, and smaller
     * ones print as whole M. For example, 1536 gives "1.50G" and 512 gives "512M"; zero and
     * negative values take the M branch.
     */
    public static String getSize(int size) {
        // 保留2位小数
        DecimalFormat df = new DecimalFormat("0.00");
        if (size / 1024 >= 1) {
            return df.format((float) size / 1024) + "G";
        } else {
            return size + "M";
        }
    }

    @SuppressLint("CheckResult")
    private void initView() {
        btnBack = (Button) findViewById(R.id.btn_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvStatus = (TextView) findViewById(R.id.tv_status);
        cpb = (CustomProgressBar) findViewById(R.id.cpb);
        tvAllCapacity = (TextView) findViewById(R.id.tv_all_capacity);
        tvAvailableCapacity = (TextView) findViewById(R.id.tv_available_capacity);
        animation = AnimationUtils.loadAnimation(this, R.anim.anim_shake);
        tvFormat = (TextView) findViewById(R.id.tv_format);
        RxViews.clicks(btnBack).subscribe(this::onClick);
        RxViews.clicks(tvFormat).subscribe(this::onClick);
        tvTitle.setText(getString(R.string.SDCardManagement));
    }

    @SuppressLint("CheckResult")
    private void showDeleteTipDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle).create();
        @SuppressLint("InflateParams")
        View v = LayoutInflater.from(this).inflate(R.layout.alert_dialog_normal, null);
        Button btnOk = (Button) v.findViewById(R.id.btn_ok);
        TextView tvMessage = (TextView) v.findViewById(R.id.tv_message);
        Button btnClose = (Button) v.findViewById(R.id.btn_close);
        tvMessage.setText(getString(R.string.delete_content));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        // Confirming closes the dialog and starts the format; the close button or a touch outside
        // only cancels it.
        RxViews.clicks(btnOk).subscribe(o -> {
            dialog.cancel();
            formatSdCard();
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The custom layout is set after show(), once the dialog window exists, and it replaces
        // the default alert content.
        dialog.setContentView(v);
    }

    private void showInfo(UsageStats vo) {
        if (vo == null) {
            return;
        }
        int remaining = vo.getRemaining(); //剩余容量
        int total = vo.getTotal(); //总容量
        float percent = 0.0f;//占比
        // Used share in percent, with 0.5 added so the later int cast rounds to nearest: a total
        // of 1000 with 250 remaining gives 75.5, shown as 75. A total of 0 or less keeps 0 and
        // avoids dividing by zero.
        if (total > 0) {
            percent = (((float) (total - remaining)) / total) * 100 + 0.5f;
        }
        switch (vo.getCapacity()) {
            // Codes 0 and 3 mark the card unavailable and zero the stored figures, so both labels
            // read "0M" and the bar is empty. Codes not listed leave the status text as it was.
            case 0:
            case 3:
                percent = 0.0f;
                vo.setTotal(0);
                vo.setRemaining(0);
                tvStatus.setTextColor(getResources().getColor(R.color.emergency));
                tvStatus.setText(getString(R.string.sd_card_unavailable));
                break;
            case 1:
                tvStatus.setTextColor(getResources().getColor(R.color.colorCount));
                tvStatus.setText(getString(R.string.sd_card_enough_storage));
                break;
            case 2:
                tvStatus.setTextColor(getResources().getColor(R.color.emergency));
                tvStatus.setText(getString(R.string.sd_card_not_enough_storage));
                break;
            case 6:
                tvStatus.setTextColor(getResources().getColor(R.color.colorCount));
                tvStatus.setText(getString(R.string.tf_refresh));
                break;
        }
        tvAllCapacity.setText(getSize(vo.getTotal()));
        tvAvailableCapacity.setText(getSize(vo.getRemaining()));
        cpb.setProgress((int) percent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_format:
                // Capacity code 3 shakes the status text instead of offering a format.
                if (!isFormatting && sdCardVo != null) {
                    if (sdCardVo.getCapacity() == 3) {
                        tvStatus.startAnimation(animation);
                    } else {
                        showDeleteTipDialog();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sd_card_manage_activity);
        initView();
        getSdCardInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SettingActivity.removeAvClientCallBack(avClientCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
        // Leaving the screen closes the shared client and finishes the activity, so a paused
        // session is never resumed.
        if (SettingActivity.client != null)
            SettingActivity.closeClient();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
    }
}
