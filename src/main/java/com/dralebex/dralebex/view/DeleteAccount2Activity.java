/*
 * Second step of deleting an account: it shows the bound phone or the value used for the email
 * route, asks the server for a verification code, and, once the user confirms in a dialog, asks
 * the server to delete the account with the typed code. Server replies arrive as broadcasts
 * handled by the receiver. That receiver either starts the 60-second resend countdown or, on a
 * successful deletion, starts CacheCleaner. When the cleaner finishes, the handler removes the
 * stored account and saved login, clears the session and opens LoginActivity in a fresh task. The
 * receiver is registered in onCreate, before the user can trigger any request, and onDestroy
 * unregisters it and drops pending handler messages.
 */
package com.dralebex.dralebex.view;

import app.api.ApiManager;
import app.download.CacheCleaner;
import app.model.UserAccount;
import app.storage.UserAccountStore;

import rx.RxViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

public class DeleteAccount2Activity extends BaseActivity implements View.OnClickListener {

    private Button btnBack;
    private TextView tvTitle;
    private EditText etCode;
    private Button btNext;
    private TextView tvPhoneArea;
    private LinearLayout llPhoneArea;
    private UserAccount userInfo;
    private TextView tvBindingInfo;
    private TextView tvGetCode;
    //倒计时循环时间
    private final int totalTime=60;
    //最大剩余时间
    private int limitTime=totalTime;
    private TextView tvInfo;
    //倒计时
    private final int TAG_COUNTDOWN = 0x01;
    /**
     * Posted from the CacheCleaner callback, so the account cleanup and the move to login run
     * through the handler.
     */
    private final int TAG_DELETE_CACHE_OVER = 0x02;
    /**
     * Taken from the "type" extra; "email" selects the email route, and any other value or null
     * selects the phone route.
     */
    private String type;

    /**
     * Account value sent with both API requests, chosen in initData according to type.
     */
    private String userData;

    /**
     * Country calling code sent with the captcha request; it stays 86 until a phone-code broadcast
     * replaces it.
     */
    private int selectCode = 86;

    /**
     * Wait dialog shown while the delete request runs; each showWaitDialog call replaces it.
     */
    public AlertDialog waitDialog;
    private TextView tvContent;

    /**
     * Created while the activity is constructed, so its messages are handled on the main thread
     * and both cases can update views.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TAG_COUNTDOWN:
                    // Each tick lowers the count and reposts itself a second later. With totalTime
                    // 60, the label runs from 59s down to 1s, and the tick that reaches 0
                    // re-enables the button and restores its label instead of reposting.
                    limitTime--;
                    if (limitTime > 0) {
                        tvGetCode.setText(limitTime + "s");
                        handler.sendEmptyMessageDelayed(TAG_COUNTDOWN, 1000);
                    } else {
                        enAbleClick(tvGetCode, true);
                        tvGetCode.setText(R.string.get_code);
                    }
                    break;
                case TAG_DELETE_CACHE_OVER:
                    // Cleanup after the caches are cleared: drop the stored account saved under
                    // the user name, blank the saved credentials, then clear the app session.
                    UserAccountStore userAccountStore = new UserAccountStore(DeleteAccount2Activity.this);
                    SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
                    userAccountStore.remove(sp.getString(LoginActivity.USER_COUNT, ""));
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("user_count", "");
                    editor.putString("user_password", "");
                    editor.apply();
                    App.getInstance().clearSession();
                    cancelWaitDialog();
                    App.showToast(getString(R.string.account_deleted));
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    // These flags clear the existing task, so no screen of the deleted account
                    // stays on the back stack behind login.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    break;
            }
            // Returning false lets the Handler's own handleMessage run too, which does nothing for
            // a plain Handler.
            return false;
        }
    });
    /**
     * Handles the three actions listed in getFilter; for the two server replies, only the exact
     * "message" text "success" counts as success.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dralebex.dralebex.api.ACTION_REGISTER_PHONE_CODE_BACK".equals(action)) {
                // A missing extra yields -1, and in that case the shown prefix is not updated.
                selectCode = intent.getIntExtra("phone_code", -1);
                if (selectCode != -1) {
                    tvPhoneArea.setText("+" + selectCode);
                }
            } else if ("com.dralebex.dralebex.api.ACTION_GET_DELETE_ACCOUNT_CAPTCHA".equals(action)){
                String message = intent.getStringExtra("message");
                if ("success".equals(message)){
                    //发送验证码成功
                    App.showToast(getString(R.string.code_sent_success));
                    //开启倒计时
                    enAbleClick(tvGetCode, false);
                    // The countdown starts only after the server confirms; getCode has already
                    // disabled the button and reset limitTime.
                    tvGetCode.setText(limitTime + "s");
                    handler.sendEmptyMessageDelayed(TAG_COUNTDOWN, 1000);
                } else {
                    // On failure the button is re-enabled at once, so the user can ask again
                    // without waiting.
                    enAbleClick(tvGetCode, true);
                    App.showToast(getString(R.string.code_send_failure));
                }
            } else if ("com.dralebex.dralebex.api.ACTION_DELETE_ACCOUNT_BY_CAPTCHA".equals(action)) {
                String message = intent.getStringExtra("message");
                if ("success".equals(message)){
                    // The wait dialog stays up while local caches are cleared; the
                    // TAG_DELETE_CACHE_OVER step closes it.
                    deleteCache();
                } else {
                    cancelWaitDialog();
                    // These two server texts mean the typed code was rejected; any other failure
                    // text gets the generic error.
                    if ("code error".equals(message) || "userDataCode length error".equals(message)){
                        App.showToast(getString(R.string.code_wrong));
                    }else{
                        App.showToast(getString(R.string.request_failed_generic));
                    }
                }
            }
        }
    };

    /**
     * 开启删除缓存的任务
     */
    private void deleteCache(){
        // Posting to the handler moves the cleanup onto the main thread, whichever thread
        // onFinished is called on.
        new CacheCleaner(DeleteAccount2Activity.this, true, -1, new CacheCleaner.CleanCallback() {
            @Override
            public void onFinished() {
                handler.sendEmptyMessage(TAG_DELETE_CACHE_OVER);
            }
        }).start();
    }


    @SuppressLint("CheckResult")
    private void initView() {
        btnBack = findViewById(R.id.back_button);
        tvTitle = findViewById(R.id.tv_title);
        btNext = findViewById(R.id.bt_next);
        tvBindingInfo = findViewById(R.id.tv_binding_info);
        etCode = findViewById(R.id.et_code);
        tvGetCode = findViewById(R.id.tv_get_code);
        tvInfo = findViewById(R.id.tv_info);
        tvPhoneArea = findViewById(R.id.tv_phone_area);
        llPhoneArea = findViewById(R.id.ll_phone_area);
        tvTitle.setText(R.string.delete_account);
        // Each clickable view is routed to the shared onClick switch through RxViews click
        // streams, and the returned subscriptions are not kept.
        RxViews.clicks(btnBack).subscribe(this::onClick);
        RxViews.clicks(btNext).subscribe(this::onClick);
        RxViews.clicks(tvGetCode).subscribe(this::onClick);
        RxViews.clicks(llPhoneArea).subscribe(this::onClick);
        etCode.setText("");
        // Next starts dimmed and unclickable; the watcher below enables it whenever the field
        // holds at least one character, with no check of length or content.
        enAbleClick(btNext, false);
        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0){
                    enAbleClick(btNext, true);
                } else {
                    enAbleClick(btNext, false);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * 输入框的状态改变为可点击或不可点击，加透明效果
     *
     * @param view
     * @param isCanClick
     */
    private void enAbleClick(View view, boolean isCanClick) {
        // Only clickability changes here; the alpha of 0.5 is the only visual cue that the view is
        // off.
        view.setClickable(isCanClick);
        //加个透明
        if (isCanClick) {
            view.setAlpha(1f);
        } else {
            view.setAlpha(0.5f);
        }
    }

    public static void hideSoftInput(Context context, View v) {
        // Flag 0 hides the keyboard unconditionally; v only supplies the window token.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * 弹窗确认删除账号
     * */
    @SuppressLint("CheckResult")
    private void showDeleteMediaDialog(){
        // The dialog is stored as the tag of both buttons so that each listener can dismiss it.
        AlertDialog progressDialog = new AlertDialog
                .Builder(this, R.style.DialogAlert)
                .create();
        View viewInflate = LayoutInflater.from(this).inflate(R.layout.dialog_delete_account, null);
        Button cancelBtn = (Button) viewInflate.findViewById(R.id.btn_cancel);
        Button confirmBtn = (Button) viewInflate.findViewById(R.id.btn_confirm);
        cancelBtn.setTag(progressDialog);
        confirmBtn.setTag(progressDialog);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof AlertDialog) {
                    ((AlertDialog) v.getTag()).dismiss();
                }
            }
        });
        // Confirm closes this dialog, shows the non-cancelable wait dialog, then sends the delete
        // request; the receiver closes the wait dialog when the reply arrives.
        RxViews.clicks(confirmBtn).subscribe(o -> {
            //确认删除按钮事件
            if (confirmBtn.getTag() instanceof AlertDialog) {
                ((AlertDialog) confirmBtn.getTag()).dismiss();
            }
            //显示转圈圈弹窗
            showWaitDialog("");
            deleteAccount();
        });
        progressDialog.show();
        // Content is set after show, because showing an AlertDialog built without a view installs
        // its default layout, which would replace a view set earlier.
        progressDialog.setContentView(viewInflate);
    }

    /**
     * 开启删除账号的接口
    * */
    private void deleteAccount(){
        // Sends the account value from initData and the code exactly as typed; the result comes
        // back as ACTION_DELETE_ACCOUNT_BY_CAPTCHA.
        ApiManager.getInstance().deleteAccountByCaptcha(userData, etCode.getText().toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.bt_next:
                // Hides the keyboard before the confirmation dialog opens.
                hideSoftInput(this, etCode);
                showDeleteMediaDialog();
                break;
            case R.id.ll_phone_area:
                // A chosen code reaches this screen only through the
                // ACTION_REGISTER_PHONE_CODE_BACK broadcast, not as an activity result.
                startActivity(new Intent(this, PhoneCodeActivity.class));
                break;
            case R.id.tv_get_code:
                getCode();
                break;
        }
    }

    /**
     * 获取验证码
     * */
    private void getCode() {
        // The countdown value is reset and the button disabled before the request goes out; the
        // countdown itself starts only on the success broadcast.
        limitTime = totalTime;
        enAbleClick(tvGetCode, false);
        ApiManager.getInstance().requestDeleteAccountCaptcha(App.getInstance().getString(R.string.app_name),
                selectCode, type, userData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account_code);
        // From Android 13 on, the receiver is registered as not exported, so other apps cannot
        // send to it; older versions take no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            registerReceiver(receiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(receiver, getFilter());
        }
        // initView runs first because initData writes into the views that initView looks up.
        initView();
        initData();
    }

    private IntentFilter getFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_REGISTER_PHONE_CODE_BACK");
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_GET_DELETE_ACCOUNT_CAPTCHA");
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_DELETE_ACCOUNT_BY_CAPTCHA");
        return intentFilter;
    }

    private void initData() {
        userInfo = App.getInstance().getUserAccount();
        // Closes the screen when there is no account, or when both the phone and the getAvatarUrl
        // value are empty.
        if (userInfo == null || (TextUtils.isEmpty(userInfo.getPhone()) && TextUtils.isEmpty(userInfo.getAvatarUrl()))) {
            finish();
            return;
        }
        type = getIntent().getStringExtra("type");
        // The email route takes userData and the shown text from getAvatarUrl and hides the
        // calling-code picker. The phone route sends the raw phone number but shows the masked
        // one.
        if ("email".equals(type)){
            userData = userInfo.getAvatarUrl();
            tvBindingInfo.setText(userInfo.getAvatarUrl());
            llPhoneArea.setVisibility(View.GONE);
            etCode.setHint(R.string.code_hint);
            tvInfo.setText(R.string.code_sent_phone);
        } else {
            userData = userInfo.getPhone();
            llPhoneArea.setVisibility(View.VISIBLE);
            tvInfo.setText(R.string.code_sent_email);
            tvBindingInfo.setText(userInfo.getMaskedPhone());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver from onCreate; removing all messages stops the countdown and
        // also drops a cleanup step that is still pending.
        unregisterReceiver(receiver);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        InputMethodManager systemService = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any touch-down that reaches the activity, one no child view consumed, hides the keyboard
        // of the focused view.
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            //隐藏键盘
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null){
                systemService.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
            }
        }
        return super.onTouchEvent(event);
    }

    public void showWaitDialog(String message){
        // A dialog still showing is dismissed before a new one is built, so waitDialog holds only
        // the latest.
        if (waitDialog != null && waitDialog.isShowing()){
            waitDialog.dismiss();
        }
        AlertDialog builder = new AlertDialog
                .Builder(this, R.style.DialogAlert)
                .create();
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_account_wait, null);
        tvContent = inflate.findViewById(R.id.tv_content);

        // The text view is made visible only for a non-empty message; the confirm flow passes an
        // empty string.
        if (!TextUtils.isEmpty(message)){
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(message);
        }
        waitDialog = builder;
        // Not cancelable, so the user cannot dismiss it; only cancelWaitDialog, a later
        // showWaitDialog or onDestroy close it.
        waitDialog.setCancelable(false);
        waitDialog.show();
        waitDialog.setContentView(inflate);

    }

    private void cancelWaitDialog(){
        if (waitDialog != null){
            waitDialog.dismiss();
        }
    }
}
