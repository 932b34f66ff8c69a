/*
 * Shows a device's arming schedule, lets the user edit it, and writes it back through the shared
 * client held by SettingActivity. On open it registers a reply listener, asks for the schedule
 * (raw 102) and the light bytes (wrapped 222), and shows a wait dialog with a 15 s timeout.
 * Replies to onCommand fill alarmSettingInfo and irInfo and refresh the views. The time dialogs,
 * switch, seek bar and light dialog change those two objects in place. Confirm sends them and
 * counts the sends in sendSetCmdNum, and the reply that brings the count to zero decides success.
 */
package com.dralebex.dralebex.view;

import app.api.AvClient;
import app.media.Logger;
import app.model.Int32Pair;
import app.model.Schedule;
import rx.RxViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.CustomSwitchView;

/**
 * Implements View.OnClickListener so every Rx click stream bound in initEvent can route into the
 * single onClick switch.
 */
public class AlarmSettingActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "AlarmSettingActivity>>";
    private TextView tvStartTime, tvEndTime, tvConfirm, tvNextDay, tvSensitivity;
    private TextView tvLightType;
    private LinearLayout ltStartTime,ltEndTime, llLightSet;
    private LinearLayout ltSensitivity;
    private CustomSwitchView cvSwitch;
    private AlertDialog waitDialog;
    private Button btnBack;
    private SeekBar sbSensitivity;
    /**
     * isDestroy is set in onDestroy and makes the handler drop late messages. isPause is set in
     * onPause, cleared in onResume, and only suppresses the toast for cmd 27.
     */
    private boolean isDestroy = false;
    private boolean isPause = false;

    /**
     * Message codes for handler: the first shows the timeout toast, the second finishes the
     * screen. cancelTimeout removes both.
     */
    private static final int TAG_RESP_TIMEOUT = -1;
    private static final int TAG_FINISH_DELAY = -2;

    /**
     * alarmSettingInfo : schedule对象
     */
    private Schedule alarmSettingInfo;

    /**
     * Bytes from the cmd 223 reply. Only byte 0 is read or changed here, and the whole array is
     * resent wrapped with 224 on confirm. While null or empty, the light row stays hidden and its
     * dialog cannot open.
     */
    private byte[] irInfo = null;

    /**
     * avClientCallback : 主机命令响应接收类
     */
    private AvClient.ConnectionListener avClientCallback = new AvClient.ConnectionListener() {
        @Override
        public void onStatus(String str, int status) {

        }

        @Override
        public void onCommand(String userInfo, int cmd, byte[] userData, Object object) {
            // Receives each reply that the shared client passes to registered listeners. Cmd 27
            // closes the screen whether or not a request is pending.
            if (cmd == 27) {
                cancelTimeout();
                if (!isPause) {
                    App.showToast(getString(R.string.net_disable));
                }
                AlarmSettingActivity.this.finish();
            } else if (cmd == 103) { //接收布防设置命令响应
                // A 103 reply without an object is ignored, so the wait dialog stays up until the
                // timeout fires.
                if (object != null) {
                    cancelTimeout();
                    // The received Schedule replaces the working copy, so later edits and the
                    // confirm send act on it.
                    alarmSettingInfo = (Schedule) object;
                    displayAlarmSetting(alarmSettingInfo);
                }
            } else if (cmd == 105 || cmd == 225) { //接收 "设置布防信息"  或者  布防后发送命令响应
                // Only the first byte is used as the result. An empty reply does not lower
                // sendSetCmdNum.
                if (userData != null && userData.length > 0) {
                    handlerResult(userData[0]);
                }
            } else if (cmd == 223) {//获取sdk端保存的灯光信息
                // The array itself is kept and later edited in place by the light dialog.
                irInfo = userData;
                showFillLight();
            }
        }
    };

    /**
     * Count of set requests from setAlarmSetting still awaiting a result reply: one for the
     * schedule, plus one when light bytes are sent.
     */
    private int sendSetCmdNum=0;
    private int timeoutMs = 15000;
    /**
     * handler : 响应等待计时器
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages queued before onDestroy can still be delivered. This drops them, so no
            // toast or finish runs on a destroyed screen.
            if (isDestroy) {
                return false;
            }
            switch (msg.what) {
                case TAG_RESP_TIMEOUT: //超时取消等待对话框
                    if (waitDialog!=null) {
                        waitDialog.cancel();
                    }
                    App.showToast(getString(R.string.tip_request_timeout));
                    break;

                case TAG_FINISH_DELAY: //结束当前界面
                    finish();
                    break;
            }
            return false;
        }
    });

    /**
     * 取消 handler 计时器
     */
    private void cancelTimeout() {
        // Both pending messages are removed so a reply that came in time cannot later trigger the
        // timeout toast.
        handler.removeMessages(TAG_RESP_TIMEOUT);
        handler.removeMessages(TAG_FINISH_DELAY);
        if (waitDialog!=null) {
            waitDialog.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        // Each time row shares a case with its text view, so tapping either one opens the same
        // dialog.
        switch (view.getId()) {
            // 返回
            case R.id.btnBack:
                finish();
                break;

            case R.id.tvConfirm:
                setAlarmSetting();
                break;

                //设置开始时间
            case R.id.tvStartTime:
            case R.id.ltStartTime:
                // The row being edited is highlighted and the others greyed. The dialog's cancel
                // listener greys all three again.
                tvStartTime.setTextColor(getResources().getColor(R.color.color_txy_sub));
                tvEndTime.setTextColor(Color.parseColor("#AAAAAA"));
                tvNextDay.setTextColor(Color.parseColor("#AAAAAA"));
                showTimingSettingDialog(0, getString(R.string.home_alarm_send_time));
                break;

            //设置结束时间
            case R.id.tvEndTime:
            case R.id.ltEndTime:
                tvStartTime.setTextColor(Color.parseColor("#AAAAAA"));
                tvEndTime.setTextColor(getResources().getColor(R.color.color_txy_sub));
                // The next-day tip belongs to the end time, so it is highlighted along with it.
                tvNextDay.setTextColor(getResources().getColor(R.color.color_txy_sub));
                showTimingSettingDialog(1, getString(R.string.home_alarm_end_time));
                break;

            case R.id.llLightSet:
                // The light dialog reads irInfo[0], so it opens only after a non-empty 223 reply.
                if (irInfo!=null && irInfo.length>0) {
                    showSelectLightTypeDialog();
                }
                break;
        }
    }

    /**
     * 生命周期: onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initEvent, which binds listeners to the views it finds.
        // initData then registers the reply listener and sends the requests.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_setting);

        initView();
        initEvent();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler now ignores anything still queued. Removing the listener stops replies from
        // reaching this instance.
        isDestroy = true;
        SettingActivity.removeAvClientCallBack(avClientCallback);
        if (null != waitDialog) {
            waitDialog.dismiss();
        }
    }

    /**
     * 生命周期方法；
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Set before finish so a later cmd 27 reply does not show a toast.
        isPause = true;

        Logger.logInfo(TAG, "onPause: ");
        // Pausing closes the shared client and ends the activity, so this screen does not survive
        // being paused.
        if (SettingActivity.client != null) {
            SettingActivity.closeClient();
        }
        finish();
    }

    /**
     * 生命周期方法；
     */
    @Override
    protected void onResume() {
        super.onResume();

        isPause = false;
    }

    /**
     * 绑定已声明的监听器
     */
    @SuppressLint("CheckResult")
    private void initEvent() {
        // The returned subscriptions are not kept, which is why CheckResult is suppressed.
        RxViews.clicks(btnBack).subscribe(this::onClick);
        RxViews.clicks(tvConfirm).subscribe(this::onClick);
        RxViews.clicks(tvStartTime).subscribe( this::onClick);
        RxViews.clicks(tvEndTime).subscribe(this::onClick);
        RxViews.clicks(ltStartTime).subscribe(this::onClick);
        RxViews.clicks(ltEndTime).subscribe(this::onClick);
        RxViews.clicks(llLightSet).subscribe(this::onClick);
        sbSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                Logger.logInfo(TAG, "onProgressChanged: delay=" + i);
                // Progress maps inversely to the state byte and is clamped at 0. For example,
                // progress 45 gives 5, progress 50 gives 0 (shown as unknown), and anything above
                // 50 is raised to 0. This needs alarmSettingInfo, which initData creates.
                byte state = (byte) (50 - i);
                if (state < 0) {
                    state = 0;
                }
                alarmSettingInfo.setState(state);
                displaySeekBarProgress();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        cvSwitch.setOnStatusChangedListener(new CustomSwitchView.OnStatusChangedListener() {
            @Override
            public void onStatusChanged(View view, boolean status) {
                // Turning the switch on or off rewrites both the state and the visibility of the
                // sensitivity row.
                if (status) {
                    showView();
                } else {
                    closeView();
                }
            }
        });

    }

    private void showView() {
        ltSensitivity.setVisibility(View.VISIBLE);
        // setProgress may call the seek bar listener, which sets the state to 50-50=0. setState(1)
        // comes after it, so the state ends at 1 either way.
        sbSensitivity.setProgress(50);
        alarmSettingInfo.setState((byte) 1);
        displaySeekBarProgress();
    }

    private void closeView() {
        // INVISIBLE keeps the row's space in the layout. State 0 makes displaySeekBarProgress show
        // unknown.
        ltSensitivity.setVisibility(View.INVISIBLE);
        alarmSettingInfo.setState((byte) 0);
        displaySeekBarProgress();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        tvLightType=findViewById(R.id.tvLightType);
        TextView tvRight = findViewById(R.id.tvRight);
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvStartTime = findViewById(R.id.tvStartTime);
        tvEndTime = findViewById(R.id.tvEndTime);
        tvConfirm = findViewById(R.id.tvConfirm);
        btnBack = findViewById(R.id.btnBack);
        tvNextDay = findViewById(R.id.tvNextDay);
        sbSensitivity = findViewById(R.id.sbSensitivity);
        tvSensitivity = findViewById(R.id.tvSensitivity);
        llLightSet=findViewById(R.id.llLightSet);
        ltSensitivity = findViewById(R.id.ltSensitivity);
        LinearLayout llTitle = findViewById(R.id.llTitle);
        ltStartTime = findViewById(R.id.ltStartTime);
        ltEndTime = findViewById(R.id.ltEndTime);
        cvSwitch = findViewById(R.id.cvSwitch);
        tvTitle.setText(R.string.alarm_guard_time);
        tvNextDay.setText("(" + getString(R.string.tip_next_day) + ")");
        tvConfirm.setText(R.string.confirm);
        // This runs before initEvent adds the switch listener, so it cannot reach closeView while
        // alarmSettingInfo is still null.
        cvSwitch.setChecked(false);
        tvSensitivity.setText(getString(R.string.unknown));
        tvSensitivity.setTextColor(getResources().getColor(R.color.color_txy_sub));
    }

    /**
     * 注册命令回调并获取布防设置
     */
    private void initData() {
        SettingActivity.addAvClientCallBack(avClientCallback);

        // A blank Schedule exists before any reply, so the listeners and confirm have an object to
        // write into even if 103 never answers.
        alarmSettingInfo = new Schedule();

        // With no client nothing is requested. The screen then keeps the blank schedule and shows
        // no light row.
        if (SettingActivity.client != null) {
            // This wait dialog is closed by cancelTimeout when the 103 or 27 reply arrives, or
            // else by the timeout.
            initTimeout();
            //获取布防设置
            byte[] data = new byte[1];
            int ret = SettingActivity.client.sendRaw(102, data, 0);
            System.out.println(TAG + "initData APP_CTRL_GET_ALARM_SETTING_REQ RET=" + ret);
            // The fill light (223 reply) is asked for with the wrapped request 222.
            byte[] light = new Int32Pair(222).pack();
            SettingActivity.client.sendRaw(1000, light, light.length);
        }
    }

    /**
     * 设置 sensitivity 相应的提示语
     */
    private void displaySeekBarProgress() {
        if (alarmSettingInfo != null) {
            tvSensitivity.setVisibility(View.VISIBLE);
            // A positive state is shown as the number followed by the seconds string. Zero or
            // below shows unknown.
            if (alarmSettingInfo.getState() > 0) {
                tvSensitivity.setText(alarmSettingInfo.getState()+getString(R.string.second));
                tvSensitivity.setTextColor(getResources().getColor(R.color.color_txy));
            } else {
                tvSensitivity.setText(getString(R.string.unknown));
                tvSensitivity.setTextColor(getResources().getColor(R.color.color_txy_sub));
            }
        }
    }

    /**
     * 显示 布防时间控件提示“次日” 相关信息
     */
    private void showTipNextDay() {
        Logger.logInfo(TAG, "showTipNextDay: getEndTime>>" + alarmSettingInfo.getEndTime() + " getStartTime>>" + alarmSettingInfo.getStartTime());
        // Times are minutes from midnight, and an end not after the start wraps past midnight. For
        // example, start 1320 (22:00) with end 360 (06:00) shows the tip, and equal times show it
        // too.
        if (alarmSettingInfo.getEndTime() <= alarmSettingInfo.getStartTime()) {
            tvNextDay.setVisibility(View.VISIBLE);
        } else {
            tvNextDay.setVisibility(View.GONE);
        }
    }

    /**
     * 布防设置
     */
    private void setAlarmSetting() {
        // Each send raises sendSetCmdNum, and handlerResult acts only when its replies bring the
        // count back to zero.
        if (SettingActivity.client != null) {
            initTimeout();
            SettingActivity.client.sendAlarmSetting(alarmSettingInfo);          //设置布防
            sendSetCmdNum++;
            // The light bytes, possibly changed by the light dialog, are sent back wrapped with
            // 224 in the same Int32Pair form used for the 222 request.
            if (irInfo!=null && irInfo.length>0){
                //更新灯光配置信息
               Int32Pair int32Pair=new Int32Pair(224,irInfo);
               byte[] data=int32Pair.pack();
                SettingActivity.client.sendRaw(1000,data,data.length);//设置灯光
                sendSetCmdNum++;
            }
        } else {
            // Without a client nothing can be saved, so the screen closes.
            cancelTimeout();
            App.showToast(getString(R.string.net_disable));
            finish();
        }
    }

    private void initTimeout() {
        showWaitDialog();
        // Removing any pending timeout first restarts the 15 s window instead of queuing a second
        // toast.
        handler.removeMessages(TAG_RESP_TIMEOUT);
        handler.sendEmptyMessageDelayed(TAG_RESP_TIMEOUT, timeoutMs);
    }

    private void showTimingSettingDialog(int i, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        View dialogView = (LayoutInflater.from(this)).inflate(R.layout.forward_set, null);
        final TimePicker tpMinute =  dialogView.findViewById(R.id.tpMinute);
        TextView tvConfirm = dialogView.findViewById(R.id.btnConfirm);
        TextView tvCancel = dialogView.findViewById(R.id.btnCancel);
        TextView tvTitle = dialogView.findViewById(R.id.tvTimeTitle);
        tvTitle.setText(title);

        tpMinute.setIs24HourView(true);

        // One-element arrays let the anonymous confirm listener below write the chosen values.
        final int[] hour = {0};
        final int[] minute = {0};

        if (i == 0) {
            // The stored minute count is split into hour and minute, e.g. 1350 gives 22 and 30.
            // Any i other than 0 or 1 leaves 00:00.
            hour[0] = (int) (alarmSettingInfo.getStartTime() / 60);
            minute[0] = (int) (alarmSettingInfo.getStartTime() % 60);
        } else if (i == 1) {
            hour[0] = (int) (alarmSettingInfo.getEndTime() / 60);
            minute[0] = (int) (alarmSettingInfo.getEndTime() % 60);
        }

        // Negative values are raised to 0 before they reach the picker.
        hour[0] = Math.max(hour[0], 0);
        minute[0] = Math.max(minute[0], 0);

        tpMinute.setCurrentHour(hour[0]);
        tpMinute.setCurrentMinute(minute[0]);

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hour[0] = tpMinute.getCurrentHour();
                minute[0] = tpMinute.getCurrentMinute();

                if (i == 0) {
                    tvStartTime.setText(String.format("%02d", hour[0]) + ":" + String.format("%02d", minute[0]));//24小时制,小于10补0
                    // Stored back as minutes from midnight, e.g. 22:30 gives 22*60+30=1350.
                    alarmSettingInfo.setStartTime(hour[0] * 60 + minute[0]);
                } else if (i == 1) {
                    tvEndTime.setText(String.format("%02d", hour[0]) + ":" + String.format("%02d", minute[0]));//24小时制,小于10补0
                    alarmSettingInfo.setEndTime(hour[0] * 60 + minute[0]);
                }

                // The tip is recomputed after either time changes. The cancel that follows
                // restores the grey colours through the cancel listener.
                showTipNextDay();
                dialog.cancel();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {//取消监听
            @Override
            public void onCancel(DialogInterface dialog) {
                tvStartTime.setTextColor(Color.parseColor("#AAAAAA"));
                tvEndTime.setTextColor(Color.parseColor("#AAAAAA"));
                tvNextDay.setTextColor(Color.parseColor("#AAAAAA"));
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        dialog.show();

        // Window settings are applied after show(). If there is no window, the method returns
        // before dialogView is set as content.
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setGravity(Gravity.BOTTOM);// 底部居中
        // 设置宽度为屏宽、靠近屏幕底部。
        WindowManager.LayoutParams wlp = window.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The width is set to the full screen width in pixels.
        wlp.width = dm.widthPixels;
        window.setAttributes(wlp);
        window.setWindowAnimations(R.style.AnimBottom);
        dialog.setContentView(dialogView);
    }



    private void displayAlarmSetting(Schedule info) {
        byte motion = info.getKind();
        byte voice = info.getFlag();
        long startTime = info.getStartTime();
        // Received times are clamped to 0..1440 and written back, so 1440 shows as 24:00 and a
        // negative time as 00:00.
        startTime = excludeMinusAndBigger24(startTime);
        long endTime = info.getEndTime();
        endTime = excludeMinusAndBigger24(endTime);
        alarmSettingInfo.setStartTime(startTime);
        alarmSettingInfo.setEndTime(endTime);

        byte delay = info.getState();
        // This inverts the seek bar mapping. Delay 10 gives progress 40, which the seek bar
        // listener turns back into state 50-40=10, while delay 0 keeps progress 0.
        byte seekProgress = (byte) (delay == 0 ? 0 : 50 - delay);
        showTipNextDay();
        System.out.println(TAG + "displayAlarmSetting >>motion=" + motion + ">>voice=" + voice + ">>startTime=" + startTime + ">>endTime=" + endTime + ">>delay=" + delay);
        tvStartTime.setText(longConvertToString(startTime));
        tvEndTime.setText(longConvertToString(endTime));
        sbSensitivity.setProgress(seekProgress);
        // The switch and the sensitivity row follow whether a delay is set.
        if (delay == 0) {
            cvSwitch.setChecked(false);
            ltSensitivity.setVisibility(View.INVISIBLE);
        } else {
            cvSwitch.setChecked(true);
            ltSensitivity.setVisibility(View.VISIBLE);
        }

        displaySeekBarProgress();
    }

    /**
     * startTime或endTime小于0时返回0，大于 24:00 时，返回24:00
     */
    private long excludeMinusAndBigger24(long intValue) {
        if (intValue < 0) {
            intValue = 0;
        }
        if (intValue > 24 * 60) {
            intValue = 24 * 60;
        }
        return intValue;
    }

    private String longConvertToString(long intValue) {
        // Formats minutes as HH:MM, e.g. 1350 gives 22:30.
        return String.format("%02d", (intValue / 60)) + ":" + String.format("%02d", (intValue % 60));
    }

    /**
     * 显示等待对话框。
     */
    private void showWaitDialog() {
        // Each call replaces the field with a new dialog, and cancelTimeout and onDestroy close
        // the one held there.
        waitDialog = new AlertDialog.Builder(this, R.style.LodingDialogStyle).create();
        LayoutInflater loadingInflater = LayoutInflater.from(this);
        View loadingView = loadingInflater.inflate(R.layout.live_activity_loading, null);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
        waitDialog.setContentView(loadingView);

    }

    private void handlerResult(byte result) {
        // Each set reply lowers the count, and only the reply that brings it to zero decides the
        // outcome. With two sends the first result byte is ignored. A last byte of 1 toasts
        // success and closes the screen, and any other value keeps it open.
        sendSetCmdNum--;
        if (sendSetCmdNum==0) {
            cancelTimeout();
            if (result == 1) {      //成功
                App.showToast(getString(R.string.tip_set_success));
                finish();
            } else {        //失败
                App.showToast(getString(R.string.tip_set_failed));
            }
        }

    }

    private void showFillLight() {
        if (irInfo!=null && irInfo.length>0){
            // Byte 0 equal to 0 picks the night text, and any other value picks the force-light
            // text. The row stays hidden until this runs with data.
            if (irInfo[0]==0){
                tvLightType.setText(R.string.night_office);
            }else {
                tvLightType.setText(R.string.force_work_light);
            }
            llLightSet.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示灯光设置选择框
     */
    private void showSelectLightTypeDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle).create();
        LayoutInflater dialogInflater = LayoutInflater.from(this);
        View dialogView = dialogInflater.inflate(R.layout.set_device_light_select, null);
        final TextView tvCancel = dialogView.findViewById(R.id.tvCancel);
        final LinearLayout btnForceLight = dialogView.findViewById(R.id.m_btnForceLight);
        final LinearLayout btnNightOffice = dialogView.findViewById(R.id.m_btnNightOffice);
        final ImageView ivForceLight = dialogView.findViewById(R.id.ivForceLight);
        final ImageView ivNightOffice = dialogView.findViewById(R.id.ivNightOffice);

        // Each clickable view carries the dialog as its tag, so the listeners can dismiss it
        // through the view they receive.
        btnNightOffice.setTag(dialog);
        btnForceLight.setTag(dialog);
        tvCancel.setTag(dialog);

        // Masking with 0xff does not change the zero test. It chooses which option's icon is
        // marked as selected.
        if ((irInfo[0]&0xff)==0){
            ivNightOffice.setImageResource(R.drawable.ic_be_selected);
            ivForceLight.setImageResource(R.drawable.ic_select);
        }else {
            ivForceLight.setImageResource(R.drawable.ic_be_selected);
            ivNightOffice.setImageResource(R.drawable.ic_select);
        }

        btnForceLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof AlertDialog) {
                    ((AlertDialog) v.getTag()).dismiss();
                }
                //强制灯光
                irInfo[0]=1;
                // The choice is only stored in irInfo and shown. It reaches the device when
                // Confirm sends it.
                showFillLight();
            }
        });


        btnNightOffice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof AlertDialog) {
                    ((AlertDialog) v.getTag()).dismiss();
                }
                //夜视护眼
                irInfo[0]=0;
                showFillLight();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof AlertDialog) {
                    ((AlertDialog) v.getTag()).dismiss();
                }
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Content is set after show(). The window is then placed at the bottom, full width with
        // wrapped height, and the content is set again.
        dialog.setContentView(dialogView);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow == null) {
            return;
        }
        dialogWindow.setGravity(Gravity.BOTTOM);// 底部居中
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogWindow.setWindowAnimations(R.style.AnimBottom);
        dialog.setContentView(dialogView);
    }
}
