/*
 * Renames a shared device through ApiManager and returns the new name to the caller. The device
 * comes from the "device" Intent extra, and the screen shows its name and UID. A text watcher
 * replaces input that AppUtils.sanitize changes and trims new input past 32 characters. Saving a
 * changed, non-empty name shows a wait dialog with an 8-second timeout and calls
 * renameShareDevice; the reply arrives as a broadcast to a receiver registered in onCreate and
 * unregistered in onDestroy. Success sets RESULT_OK with the name and finishes; failure toasts and
 * finishes.
 */
package com.dralebex.dralebex.view;

import app.api.ApiManager;
import app.media.AppUtils;
import app.media.Logger;
import app.model.DeviceInfo;

import rx.RxViews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.fragment.DeviceFragment;

public class RenameShareDeviceActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvConfirm;
    private Button btnBack;
    private EditText etName;

    /**
     * Set in onDestroy so a late timeout message does nothing.
     */
    private boolean isDestroy = false;
    private AlertDialog waitDialog;

    private String TAG = "RenameShareDevice>>";
    private DeviceInfo deviceInfo;

    /**
     * 1000 * 8 = 8,000 ms before the timeout message fires.
     */
    private int timeoutMs = 1000 * 8;
    private static final int TAG_RESP_TIMEOUT = -1;

    /**
     * setContentView follows show() so the loading layout replaces the default alert layout;
     * outside touches do not dismiss it.
     */
    private void showWaitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RenameShareDeviceActivity.this, R.style.MR_Tip_Dialog_Style);
        waitDialog = builder.create();
        View view = LayoutInflater.from(RenameShareDeviceActivity.this).inflate(R.layout.dialog_rendu_loading_dialog, null);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
        waitDialog.setContentView(view);
    }

    /**
     * Built on the thread that creates the activity; returning false lets the Handler's own
     * handleMessage run too.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (isDestroy) return false;

            switch (msg.what) {
                case TAG_RESP_TIMEOUT: //超时
                    if (null != waitDialog) {
                        waitDialog.cancel();
                        // The failure toast appears only if a dialog was ever shown.
                        App.showToast(getString(R.string.connection_failed));
                    }
                    break;
            }
            return false;
        }
    });

    private void initTimeout() {
        showWaitDialog();
        handler.sendEmptyMessageDelayed(TAG_RESP_TIMEOUT, timeoutMs);
    }

    /**
     * Called from the receiver, so any matching broadcast clears the pending timeout and dialog.
     */
    private void cancelTimeout() {
        // 取消请求超时事件消息
        handler.removeMessages(TAG_RESP_TIMEOUT);
        if (null != waitDialog) {
            waitDialog.cancel();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_rename_share);
        // From Android 13 the receiver is registered as not exported, so other apps' broadcasts
        // are not delivered; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(mReceiver, getFilter());
        }
        initView();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroy = true;
        unregisterReceiver(mReceiver);
    }

    private void initView() {
        // The "device" extra must be present, since its name and UID fill the fields and the
        // cursor is placed after the name.
        deviceInfo = (DeviceInfo) getIntent().getSerializableExtra("device");
        TextView tvTitle = (TextView) findViewById(R.id.tv_setting_top_title);
        tvConfirm = (TextView) findViewById(R.id.tv_save);
        btnBack = (Button) findViewById(R.id.btn_setting_back);
        etName = (EditText)findViewById(R.id.et_device_name);
        TextView tvUid = (TextView)findViewById(R.id.tv_device_uid);
        tvTitle.setText(R.string.title_rename);
        tvConfirm.setText(R.string.save);
        etName.setText(deviceInfo.getName());
        etName.setSelection(deviceInfo.getName().length());
        tvUid.setText(deviceInfo.getUid());

        // 修改 视频教程文字
        TextView mTutorial = findViewById(R.id.video_tutorials);
        mTutorial.setText(getString(R.string.video_tutorial));
    }

    @SuppressLint("CheckResult")
    private void initEvent() {
        RxViews
                .clicks(btnBack)
                .subscribe(this::onClick);
        RxViews
                .clicks(tvConfirm)
                .subscribe(this::onClick);

        //添加名字变化监听
        etName.addTextChangedListener(new TextWatcher() {
            // str holds the sanitized text, beforeLen the length before the edit, and
            // start/addCount the latest insertion's position and size for afterTextChanged.
            String str;
            int beforeLen;
            int start = 0;
            int addCount = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int st, int c, int after) {
                beforeLen = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int st, int before, int count) {
                start = st;
                addCount = count;
                String editable = s.toString();
                //去掉表情符号
                str = AppUtils.sanitize(editable);
                // When sanitizing changed the text it is replaced; that setText re-enters the
                // watcher, which finds nothing left to change.
                if (!editable.equals(str)) {
                    App.showToast(getString(R.string.name_error));
                    etName.setText(str);
                    //设置新的光标所在位置
                    etName.setSelection(st);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trims only when the text exceeds 32 and grew. Example: 30 chars, paste 5 at
                // position 10 gives len 35, overLen min(3, 5) = 3, deletion of 12..15, leaving 32
                // chars with the cursor at 12.
                int len = s.length();
                int addLen = len - beforeLen;
                if (len > 32 && addLen > 0) {
                    App.showToast(String.format(getString(R.string.name_length_tip), 32));
                    // 删除本次输入中超出长度的部分
                    int overLen = Math.min(s.length() - 32, addLen);
                    int selStartIndex = addCount - overLen + start;
                    int selEndIndex = start + addCount;
                    Editable newString = s;
                    // If the computed range is out of bounds, nothing is deleted but the text is
                    // still reset.
                    if (selStartIndex <= selEndIndex && selStartIndex >= 0) {
                        newString = s.delete(selStartIndex, selEndIndex);
                    }
                    etName.setText(newString.toString());
                    etName.setSelection(selStartIndex);
                }

            }
        });
    }

    /**
     * An unchanged or empty name does nothing, with no request and no toast.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_setting_back://返回
                finish();
                break;
            case R.id.tv_save:

                String name = etName.getText().toString();
                if (!name.equals(deviceInfo.getName())) {
                    if (!TextUtils.isEmpty(name)) {
                        initTimeout();
                        ApiManager.getInstance().renameShareDevice(LoginActivity.getLoginToken(), deviceInfo.getUid(), name);
                    }
                }
                break;
        }
    }

    /**
     * Touch-downs not consumed by a view hide the soft keyboard; the event still goes to the
     * default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager manager = ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                manager.hideSoftInputFromWindow
                        (getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Timeout cancellation and the DeviceFragment.isRename flag happen before the action check;
     * the result name is read from the field when the reply arrives.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            cancelTimeout();
            DeviceFragment.isRename = true;
            if (action.equals("com.dralebex.dralebex.api.ACTION_RENAME_SHARE_DEVICE_RESPONSE")) {
                String message = intent.getStringExtra("message");
                Logger.logInfo(TAG, "onReceive: " + message);
                // Only a "message" extra equal to "success" counts as success.
                if (message.equals("success")){
                    String rename = etName.getText().toString();
                    Intent intent1 = new Intent();
                    intent1.putExtra("name",rename);
                    RenameShareDeviceActivity.this.setResult(Activity.RESULT_OK,intent1);
                    finish();
                }else {
                    App.showToast(getString(R.string.rename_fail));
                    finish();
                }


            }
        }
    };

    /**
     * Matches the single rename-response action the receiver handles.
     */
    private IntentFilter getFilter(){
        IntentFilter filter = new IntentFilter("com.dralebex.dralebex.api.ACTION_RENAME_SHARE_DEVICE_RESPONSE");
        return filter;
    }
}
