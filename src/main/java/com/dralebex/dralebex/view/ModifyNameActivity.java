/*
 * Renames a device passed as the "device" extra and waits for the server's reply. On confirm, the
 * new name is set on the DeviceInfo, a loading dialog and an 8-second timeout message start, and
 * ApiManager.updateDevice is called. The reply comes as an ACTION_UPDATE_DEVICE_RESPONSE
 * broadcast, whose receiver cancels the timeout and then either returns the name with RESULT_OK or
 * reacts to an error. The receiver is registered in onCreate and unregistered in onDestroy. A text
 * watcher strips unsupported characters and trims input beyond 32 characters.
 */
package com.dralebex.dralebex.view;

import app.api.ApiManager;

import app.model.DeviceInfo;

import app.media.AppUtils;

import app.media.Logger;

import rx.RxViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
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

import androidx.annotation.NonNull;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.fragment.DeviceFragment;

/**
 * 修改监控名字的页面
 */
public class ModifyNameActivity extends BaseActivity implements View.OnClickListener {
    private Button btnBack;
    private TextView tvTitle;
    private EditText etName;
    private TextView etUid;
    private TextView tvConfirm;
    private TextView tvShowLimit;
    private DeviceInfo deviceInfo;
    /**
     * This is the name when the screen opened. Confirm sends nothing while the entry still equals
     * it.
     */
    private String savedName;
    /**
     * Set in onDestroy so a timeout message handled later does nothing.
     */
    private boolean isDestroy = false;
    private String TAG = "ModifyNameActivity>>";
    private AlertDialog waitDialog;
    private int timeoutMs = 8000;
    private static final int TAG_RESP_TIMEOUT = -1;//超时状态
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (isDestroy) {
                return false;
            }
            switch (msg.what) {
                case TAG_RESP_TIMEOUT:
                    // No reply came within timeoutMs: the wait dialog closes and a timeout toast
                    // shows. An earlier reply removes this message through cancelTimeout.
                    if (waitDialog != null) {
                        waitDialog.cancel();
                        App.showToast(getString(R.string.timeout));
                    }
                    break;
            }
            return false;
        }
    });
    /**
     * 注册通知
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any matching broadcast stops the timeout and closes the dialog. It also sets
            // DeviceFragment's static isRename flag before the message is read.
            cancelTimeout();
            DeviceFragment.isRename = true;
            // 当收到服务器回复
            if (action.equals("com.dralebex.dralebex.api.ACTION_UPDATE_DEVICE_RESPONSE")) {
                String message = intent.getStringExtra("message");
                Logger.logInfo(TAG, "onReceive: " + message);
                // Only "success" returns a result: the current text of etName, as the "name"
                // extra. A length error shows a hint and keeps the screen open. "invalid token"
                // closes without a result. Other messages are ignored, so the user can retry.
                switch (message) {
                    case "success":
                        Intent i = new Intent();
                        i.putExtra("name", etName.getText().toString());
                        ModifyNameActivity.this.setResult(RESULT_OK, i);
                        ModifyNameActivity.this.finish();
                        break;
                    case "name length error":
                        App.showToast(getString(R.string.device_name_length_error_hint));
                        break;
                    case "invalid token":
                        ModifyNameActivity.this.finish();
                        break;
                    default:
                        break;
                }
            }

        }
    };

    /**
     * 注册通知
     *
     * @return
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralebex.dralebex.api.ACTION_UPDATE_DEVICE_RESPONSE");
        return filter;
    }


    @SuppressLint("CheckResult")
    private void initEvent() {
        RxViews.clicks(btnBack).subscribe(this::onClick);
        RxViews.clicks(tvConfirm).subscribe(this::onClick);
        // selectionStart holds the edit position from onTextChanged and beforeTextLength the
        // length before the edit. afterTextChanged uses both to find the inserted range.
        etName.addTextChangedListener(new TextWatcher() {
            int selectionStart;
            String lastText;
            int beforeTextLength = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                this.beforeTextLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                selectionStart = start;
                String text = s.toString();
                // When AppUtils.sanitize changes the text, the cleaned text replaces the entry and
                // the cursor returns to the edit position. If that position lies past the shorter
                // text, setSelection throws and the cursor goes to the end.
                if (!text.equals(lastText = AppUtils.sanitize(text))) {
                    App.showToast(getString(R.string.label_name_batch_modify_hint_special_characters_unsupported));
                    etName.setText(lastText);
                    try {
                        etName.setSelection(start);
                    } catch (IndexOutOfBoundsException e) {
                        etName.setSelection(lastText.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                // Only the overflowing tail of what was just typed or pasted is trimmed. With 30
                // characters and 5 pasted at position 10, the length is 35, overflowSize 3,
                // validInputSize 5, deleteStart 12 and deleteEnd 15. The last 3 pasted characters
                // go, leaving 32, with the cursor at 12.
                if (length > 32) {
                    App.showToast(getString(R.string.user_name_length_error));
                    int overflowSize = s.length() - 32;
                    int validInputSize = length - beforeTextLength;
                    int deleteStart = selectionStart + (validInputSize - overflowSize);
                    int deleteEnd = selectionStart + validInputSize;
                    // 仅在删除区间有效时删除超出部分
                    if (deleteStart <= deleteEnd && deleteStart >= 0) {
                        s = s.delete(deleteStart, deleteEnd);
                    }
                    etName.setText(s.toString());
                    etName.setSelection(deleteStart);
                }
            }
        });
    }

    /**
     * Called just before the update request is sent.
     */
    private void initTimeout() {
        showWaitDialog();
        handler.sendEmptyMessageDelayed(TAG_RESP_TIMEOUT, timeoutMs);
    }

    /**
     * 取消连接倒计时
     */
    private void cancelTimeout() {
        // Removing the pending message stops a late timeout toast after a reply or after the
        // screen closes.
        handler.removeMessages(TAG_RESP_TIMEOUT);
        if (waitDialog != null) {
            waitDialog.cancel();
        }
    }

    private void initView() {
        deviceInfo = (DeviceInfo) getIntent().getSerializableExtra("device");
        // With no device the activity finishes before any view is found, so onCreate skips
        // initEvent in that case.
        if (deviceInfo == null) {
            App.showToast(getString(R.string.toast_deviceinfo_null));
            finish();
            return;
        }
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvConfirm = (TextView) findViewById(R.id.tv_confirm);
        btnBack = (Button) findViewById(R.id.btn_back);
        etName =  findViewById(R.id.et_name);
        etUid = (TextView) findViewById(R.id.et_uid);
        tvTitle.setText(R.string.modify_name);
        tvConfirm.setText(R.string.alert_modify_success);
        savedName = deviceInfo.getName();
        etName.setText(deviceInfo.getName());
        etName.setSelection(deviceInfo.getName().length());
        etUid.setText(deviceInfo.getUid());
        tvShowLimit = (TextView) findViewById(R.id.tv_show_limit);
        tvShowLimit.setText(getString(R.string.user_name_length_error));
        // A long press copies the UID as plain text to the clipboard. Returning false leaves the
        // long click unconsumed.
        etUid.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //获取剪贴板管理器：
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    // 创建普通字符型ClipData
                    ClipData mClipData =
                            ClipData.newPlainText(null, etUid.getText().toString());
                    // 将ClipData内容放到系统剪贴板里。
                    cm.setPrimaryClip(mClipData);
                    App.showToast(getString(R.string.label_copy_to_clip) + ":" + etUid.getText().toString());
                }
                return false;
            }
        });
    }

    private void showWaitDialog() {
        // The loading layout is set after show() because an AlertDialog installs its own content
        // when first shown, which would replace a view set earlier.
        waitDialog = new AlertDialog.Builder(this, R.style.MyDialog).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        View loadingView = inflater.inflate(R.layout.layout_loading, null);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
        waitDialog.setContentView(loadingView);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_confirm:
                // An unchanged name sends nothing, and an empty one only shows a toast. savedName
                // is never updated, so later checks still compare against the original name.
                if (!etName.getText().toString().equals(savedName)) {
                    if (TextUtils.isEmpty(etName.getText().toString())) {
                        App.showToast(getString(R.string.device_name_is_not_null));
                        return;
                    }
                    String name = etName.getText().toString();
                    deviceInfo.setName(name);
                    initTimeout();
                    ApiManager.getInstance().updateDevice(LoginActivity.getLoginToken(), deviceInfo);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_name);
        // On Android 13 and later the receiver is registered as not exported, so other apps'
        // broadcasts cannot reach it. Registration happens even when initView then finishes, and
        // onDestroy always unregisters it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, getFilter());
        }
        initView();
        if (deviceInfo != null) {
            initEvent();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        cancelTimeout();
        super.onDestroy();
        isDestroy=true;
        unregisterReceiver(mReceiver);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager mInputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE); //隐藏软键盘  隐藏输入法
        // Only touches no view consumed reach Activity.onTouchEvent, so a press on empty space
        // hides the soft keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                mInputMethodManager.hideSoftInputFromWindow(ModifyNameActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

}
