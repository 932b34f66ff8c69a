/*
 * Lets the user view and change a device's recording mode and clip duration over the shared
 * AvClient connection that SettingActivity holds. On create it registers a listener, shows a wait
 * dialog with a 15-second timeout, and sends command 106 from a background thread. The 107 reply
 * carries a DeviceConfig that fills the checkboxes, the switch and the duration radios. Checkbox,
 * switch and radio changes edit the mode flags and duration in one shared recordSettingVo. Saving
 * sends either the full config or just the mode, and a 109 or 137 reply stores the mode in App and
 * closes the screen; a main-looper handler turns an unanswered request into a failure toast.
 */
package com.dralebex.dralebex.view;

import app.api.AvClient;
import app.model.DeviceConfig;
import app.model.DeviceInfo;

import rx.RxViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.CustomSwitchView;

import java.io.Serializable;

/*
 * 云录设置
 */
public class RecordSettingActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener,
        CustomSwitchView.OnStatusChangedListener {

    /**
     * Prefix for the console lines printed from the worker threads.
     */
    private String TAG = "RecordSettingActivity >>>>";

    private Button btnBack;
    private TextView tvTitle;
    private TextView tvConfirm;
    private TextView tvDuration;

    private CheckBox cbAlarm;
    private CheckBox cbButton;
    private CheckBox cbClose;

    private CustomSwitchView svRecord;
    private RadioButton rb15s;
    private RadioButton rb30s;
    private RadioButton rb60s;
    private RadioButton rb120s;
    private RadioGroup  rgTime;
    private LinearLayout ltButton;

    /**
     * Working settings: a blank DeviceConfig from initView, replaced by the 107 reply object,
     * edited by every listener below and sent on save.
     */
    private DeviceConfig recordSettingVo;

    /**
     * Set in onDestroy so the handler ignores delayed messages that arrive after the screen is
     * gone.
     */
    private boolean isDestroy = false;
    /**
     * True between onPause and onResume; while set, a command 27 reply shows no toast.
     */
    private boolean isPuase = false;
    /**
     * Holds only the most recently shown loading dialog, because each showWaitDialog call
     * overwrites it.
     */
    private AlertDialog waitDialog;


    /**
     * Registered with SettingActivity in requestRecordSetting and removed in onDestroy.
     */
    private AvClient.ConnectionListener avClientCallback = new AvClient.ConnectionListener() {
        @Override
        public void onStatus(String uid, int status) {

        }

        @Override
        public void onCommand(String uid, int cmd, byte[] data, Object obj) {
            switch (cmd) {
                case 109:
                case 137: //设置录像返回命令
                    cancelTimeout();
                    // Any non-empty payload counts as success, and the mode is then stored under
                    // the client's UID.
                    if (data != null && data.length > 0) {
                        //保存 设置
                        App.getInstance().saveRecordMode(SettingActivity.client.getUid(), recordSettingVo.getMode());
                        App.showToast(getString(R.string.set_success));
                    } else {
                        App.showToast(getString(R.string.set_failed));
                    }
                    // The screen closes after a save reply whether it succeeded or failed.
                    finish();
                    break;
                case 107: //云录请求返回命令
                    if (obj != null){
                        // Replacing the working copy means later checkbox and duration edits start
                        // from the device's reported values.
                        recordSettingVo = (DeviceConfig) obj;
                        displayRecordSetting(recordSettingVo);
                        //保存 设置
                        App.getInstance().saveRecordMode(SettingActivity.client.getUid(), recordSettingVo.getMode());
                    }
                    // The timeout is cancelled even when obj is null, so the dialog closes without
                    // any UI update.
                    cancelTimeout();
                    break;
                case 27:
                    cancelTimeout();
                    if (!isPuase){
                        App.showToast(getString(R.string.connection_timeout));
                    }
                    break;
            }
        }
    };

    /**
     * Removes every queued copy of both handler messages and closes the current dialog; removing a
     * message that is not queued does nothing.
     */
    private void cancelTimeout() {
        // 取消请求超时事件消息
        handler.removeMessages(TAG_RESP_TIMEOUT);
        handler.removeMessages(TAG_FINISH_DELAY);
        if (null != waitDialog) {
            waitDialog.cancel();
        }
    }

    //数据请求超时时间
    private int timeoutMs = 1000 * 15;

    /**
     * setContentView runs after show() so the inflated loading layout replaces the layout
     * AlertDialog installs when first shown; outside touches do not dismiss it.
     */
    private void showWaitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RecordSettingActivity.this, R.style.MR_Tip_Dialog_Style);
        waitDialog = builder.create();
        View view = LayoutInflater.from(RecordSettingActivity.this).inflate(R.layout.dialog_rendu_loading_dialog, null);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
        waitDialog.setContentView(view);
    }

    /**
     * Message codes handled by the handler below and removed in cancelTimeout.
     */
    private static final int TAG_RESP_TIMEOUT = -1;
    private static final int TAG_FINISH_DELAY = -2;
    /**
     * Bound to the main looper, so the dialog and toasts are touched on the UI thread whichever
     * thread posts.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isDestroy) {
                return;
            }
            switch (msg.what) {
                // On timeout the dialog closes and a failure toast appears, but the screen stays
                // open.
                case TAG_RESP_TIMEOUT: //请求超时
                    if (null != waitDialog) {
                        waitDialog.cancel();
                    }
                    // 若数据接收超时,提示用户
                    App.showToast(getString(R.string.connection_failed));
                    break;
                case TAG_FINISH_DELAY: //延迟关闭
                    finish();
                    break;
            }
        }
    };

    //初始化 请求超时
    private void initTimeout() {
        // Paired with cancelTimeout, which any reply case calls; without a reply the message fires
        // after timeoutMs (15,000 ms).
        showWaitDialog();
        handler.sendEmptyMessageDelayed(TAG_RESP_TIMEOUT, timeoutMs);
    }

    //从Intent获取device，判断型号
    private void checkDevice(){
        // If the "EXTRA_DEVICE" extra is missing or not a DeviceInfo, the button row keeps its
        // layout visibility.
        Serializable obj = getIntent().getSerializableExtra("EXTRA_DEVICE");
        if (obj instanceof DeviceInfo) {
            String type = ((DeviceInfo) obj).getDevice();
            // Comparing on the literal means a null type falls to the visible branch.
            if ("4".equals(type)){//型号4屏蔽 按钮触发
                ltButton.setVisibility(View.GONE);
            } else {
                ltButton.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_setting);
        // Order matters: initEvent and checkDevice use views found in initView, and initData
        // starts the request only once the UI exists.
        initView();
        initEvent();
        initData();
        checkDevice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback is removed so replies after destruction no longer reach this screen.
        isDestroy = true;
        SettingActivity.removeAvClientCallBack(avClientCallback);
        if (null != waitDialog) {
            waitDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen closes the shared client and always ends this activity.
        isPuase = true;
        SettingActivity.closeClient();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPuase = false;
    }

    /**
     * The dialog and timeout are armed before the request is sent, so even a fast reply finds a
     * timeout to cancel.
     */
    private void initData() {
        initTimeout();
        requestRecordSetting();
    }

    /**
     * Duration controls start hidden and appear only when a mode-3 reply with enabled set is
     * displayed.
     */
    private void initView() {
        tvDuration = ( TextView) findViewById(R.id.tv_cloud_record_duration);
        btnBack = (Button) findViewById(R.id.btn_setting_back);
        tvTitle = (TextView) findViewById(R.id.tv_setting_top_title);
        cbAlarm = (CheckBox) findViewById(R.id.cb_record_status_alarm);
        cbButton = (CheckBox) findViewById(R.id.cb_record_status_button);
        cbClose = (CheckBox) findViewById(R.id.cb_record_status_close);
        svRecord = (CustomSwitchView) findViewById(R.id.single_cloud_record_switch);
        rb15s  = (RadioButton) findViewById(R.id.rb_cloud_record_duration_15s);
        rb30s = (RadioButton) findViewById(R.id.rb_cloud_record_duration_30s);
        rb60s = (RadioButton) findViewById(R.id.rb_cloud_record_duration_60s);
        rb120s = (RadioButton) findViewById(R.id.rb_cloud_record_duration_120s);
        rgTime = (RadioGroup) findViewById(R.id.rg_cloud_record_duration);
        cbButton.setOnCheckedChangeListener(this);
        cbAlarm.setOnCheckedChangeListener(this);
        cbClose.setOnCheckedChangeListener(this);
        tvConfirm = (TextView) findViewById(R.id.tv_save);
        ltButton = (LinearLayout) findViewById(R.id.ll_panotate_button);

        tvConfirm.setText(R.string.save);
        tvTitle.setText(R.string.recording_mode);

        // 初始化选择 时长 隐藏
        rgTime.setVisibility(View.GONE);
        tvDuration.setVisibility(View.GONE);

        // Placeholder so listeners firing before the reply still have an object to edit.
        recordSettingVo = new DeviceConfig();

        // Labels are the number plus the localized seconds suffix, e.g. "15" followed by
        // R.string.second_en.
        rb15s.setText("15"+ this.getString(R.string.second_en));
        rb30s.setText("30"+ this.getString(R.string.second_en));
        rb60s.setText("60"+ this.getString(R.string.second_en));
        rb120s.setText("120"+ this.getString(R.string.second_en));
    }


    /**
     * CheckResult is suppressed because the click subscriptions are not kept.
     */
    @SuppressLint("CheckResult")
    private void initEvent() {
        RxViews
                .clicks(btnBack)
                .subscribe(this::onClick);
        RxViews
                .clicks(tvConfirm)
                .subscribe(this::onClick);
        cbButton.setOnCheckedChangeListener(this);
        rgTime.setOnCheckedChangeListener(this );
        svRecord.setOnStatusChangedListener(this);
    }

    /**
     * The callback is registered before sending so the reply cannot arrive unheard; the send runs
     * off the main thread and its result is only printed.
     */
    private void requestRecordSetting(){
        //发送请求获取 录像设置
        SettingActivity.addAvClientCallBack(avClientCallback);

        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = SettingActivity.client.sendRaw(106,
                        new byte[1], 0);
                System.out.println(TAG + "initData() APP_CTRL_GET_RECORD_SETTING_REQ RET=" + ret);
            }
        }).start();
    }


    public void onBack(View view) {
        finish();
    }

    /**
     * 按钮 点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_setting_back://返回
                finish();
                break;
            case R.id.tv_save: //设置
                initTimeout();
                setRecordMode();
                break;
        }
    }

    //发送命令更改录像设置
    private void setRecordMode(){
        // A positive duration sends the whole config via sendRecordQuery; otherwise only the mode
        // byte goes through setRecordMode. Example: choosing 30s sets duration 30, so the full
        // config is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret;
                if (recordSettingVo.getDuration() > 0){
                    ret = SettingActivity.client.sendRecordQuery(recordSettingVo);
                } else {
                    ret = SettingActivity.client.setRecordMode(recordSettingVo.getMode());
                }
                System.out.println(TAG + "setRecordMode  >>ret=" + ret);
            }
        }).start();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Mode is a bit set: 0x01 button trigger, 0x02 alarm trigger, 0 off. Example: mode 1 plus
        // checking alarm gives 1|2 = 3; unchecking it gives 3 & ~2 = 1.
        byte mode = recordSettingVo.getMode(); // 0-关闭，1-按键触发 2-警报触发
        switch (buttonView.getId()){
            case R.id.cb_record_status_alarm:
                //mode 2 警报触发
                if (isChecked){
                    mode = (byte) (mode | 0x02);
                }else {
                    mode = (byte)(mode & ~0x02 );
                }
                break;
            case R.id.cb_record_status_button://按键触发 1
                if (isChecked){
                    mode = (byte) (mode | 0x01);
                }else {
                    mode = (byte)(mode & ~0x01 );
                }
                break;
            // Unchecking the close box leaves the mode unchanged.
            case R.id.cb_record_status_close: //关闭 0
                if (isChecked){
                    mode =  0x00 ;
                }
        }
        // displayRecordMode's setChecked calls re-enter this method for boxes whose state changes.
        // Example: checking close sets mode 0, then unchecking alarm re-enters with 0 & ~2 = 0.
        recordSettingVo.setMode(mode);
        displayRecordMode(mode);
    }

    /**
     * 根据录像状态 更改勾选控件状态
     */
    private void displayRecordMode(byte mode){
        //勾选控件
        if (mode == 0){
            cbClose.setChecked(true);
            cbButton.setChecked(false);
            cbAlarm.setChecked(false);
        } else {
            cbClose.setChecked(false);
            if ((mode&0x02) != 0){
                cbAlarm.setChecked(true);
            } else {
                cbAlarm.setChecked(false);
            }

            if ((mode & 0x01) != 0) {
                cbButton.setChecked(true);
            } else {
                cbButton.setChecked(false);
            }

        }
    }

    /**
     * 单开关 改变
     */
    @Override
    public void onStatusChanged(View view, boolean checked) {
        switch (view.getId()){
            case R.id.single_cloud_record_switch:
                handlerRecordSwitch(checked); // true 开启单云录 mode 3，   false 云录关闭 mode 0
                break;
        }
    }

    /**
     * 单云录 开关 事件处理
     */
    private void handlerRecordSwitch(boolean checked) {
        if (checked){ //开启
            if (recordSettingVo.isEnabled()){
                rgTime.setVisibility(View.VISIBLE);
                tvDuration.setVisibility(View.VISIBLE);
            }
            recordSettingVo.setMode((byte) 0x03);
        } else { //关闭
            rgTime.setVisibility(View.GONE);
            tvDuration.setVisibility(View.GONE);
            recordSettingVo.setMode((byte) 0x00);
        }
    }

    /**
     * 根据解析出的 录像时长 显示勾选
     * @param duration  录像时长
     */
    private void displayRecordTime(int duration) {
        if (duration <= 15){
            rb15s.setChecked(true);
        } else if (duration <= 30){
            rb30s.setChecked(true);
        } else if (duration <= 60){
            rb60s.setChecked(true);
        } else {
            rb120s.setChecked(true);
        }
    }

    /**
     * 云录设置 UI显示
     */
    private void displayRecordSetting(DeviceConfig vo) {
        if (vo == null ){
            return;
        }
        displayRecordMode(vo.getMode());
        //显示单云录设置
        if (vo.getMode() == 3){
            svRecord.setChecked(true);
            if (vo.isEnabled()){
                rgTime.setVisibility(View.VISIBLE);
                tvDuration.setVisibility(View.VISIBLE);
                displayRecordTime(vo.getDuration());
            }
        } else {
            svRecord.setChecked(false);
            rgTime.setVisibility(View.GONE);
            tvDuration.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        if (group.getId() == R.id.rg_cloud_record_duration){
            switch (checkedId){
                case R.id.rb_cloud_record_duration_120s:
                    recordSettingVo.setDuration(120);
                    break;
                case R.id.rb_cloud_record_duration_15s:
                    recordSettingVo.setDuration(15);
                    break;
                case R.id.rb_cloud_record_duration_30s:
                    recordSettingVo.setDuration(30);
                    break;
                case R.id.rb_cloud_record_duration_60s:
                    recordSettingVo.setDuration(60);
                    break;
            }
        }
    }
}
