/*
 * Lets the user set a new user name. The field enables the confirm button only for 8–32 characters
 * that differ from the current nickname. A tap then checks that only letters, digits and
 * underscores are used, and a confirmation dialog sends the request through ApiManager. The result
 * arrives as a broadcast, and the receiver shows a toast for it. On success it returns the new
 * name to the caller as RESULT_OK with an "account" extra. After any response it re-enables the
 * button that handlerNext disabled. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.dralebex.dralebex.view;

import app.api.ApiManager;

import app.model.UserAccount;

import app.media.Logger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.RxViews;

public class ModifyUserNameActivity extends BaseActivity implements View.OnClickListener {
    private Button btnBack;
    private TextView tvTitle, tvConfirm;
    private EditText etAccount;
    /**
     * Current account from App, read once in initView. Its nickname is the field's hint and the
     * value a new name must differ from.
     */
    private UserAccount vo;
    /**
     * Name sent in the latest request, kept so the success path returns exactly what was
     * submitted.
     */
    private String account;
    private final static String TAG = "ModifyUserName>>";

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extra = intent.getStringExtra("message");
            Logger.logInfo(TAG, "" + extra);
            // A broadcast without an action only makes the button clickable again.
            if (null == action) {
                tvConfirm.setClickable(true);
                return;
            }

            if ("com.dralebex.dralebex.api.ACTION_SET_USERNAME_RESPONSE".equals(action)) {
                // "upper limit" and "invalid token" close the screen without setting a result.
                // "error", "username exist" and any unknown value keep it open for another try.
                if ("success".equals(extra)) {
                    App.showToast(getString(R.string.set_user_name_success));
                    Intent intent1 = new Intent();
                    intent1.putExtra("account", account);
                    ModifyUserNameActivity.this.setResult(RESULT_OK, intent1);
                    finish();
                }else if("error".equals(extra)){
                    App.showToast(getString(R.string.set_user_name_failed));
                }
                else if("username exist".equals(extra)) {
                    App.showToast(getString(R.string.username_exist));
                }
                else if("upper limit".equals(extra)) {
                    App.showToast(getString(R.string.set_user_name_failed));
                    finish();
                }
                else if("invalid token".equals(extra)) {
                    App.showToast(getString(R.string.invalid_token));
                    finish();
                }
                else {
                    App.showToast(getString(R.string.set_user_name_failed));

                }
            }
            // Runs for every broadcast with an action, so the button blocked by handlerNext is
            // clickable again after any response.
            tvConfirm.setClickable(true);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_user_name);
        // From API 33 on, the receiver is registered as not exported, so only in-app broadcasts
        // arrive. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, getFilter());
        }
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @SuppressLint("CheckResult")
    private void initView() {
        // Without an account, the views are never looked up and no listeners are attached.
        vo = App.getInstance().getUserAccount();
        if (vo == null)
            return;


        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        tvConfirm = findViewById(R.id.tv_modify);
        etAccount = findViewById(R.id.et_account);
        tvTitle.setText(R.string.update_user_name);
        tvConfirm.setText(R.string.finish);

        RxViews.clicks(btnBack).subscribe(this::onClick);
        RxViews.clicks(tvConfirm).subscribe(this::onClick);

        etAccount.setHint(vo.getNickname());
        // Starts disabled because the field starts empty.
        setConfirmClick(false);
        etAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Confirm only for 8-32 characters that differ from the current name
                if (charSequence.length() < 8 || charSequence.length() > 32
                        || charSequence.toString().equals(vo.getNickname())){
                    setConfirmClick(false);
                }else{
                    setConfirmClick(true);

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    /**
     * Changes colour and clickability together, so the disabled look always matches ignored taps.
     */
    private void setConfirmClick(boolean b){
        if (b){
            tvConfirm.setTextColor(getResources().getColor(R.color.color_30b676));
            tvConfirm.setClickable(true);

        }else{
            tvConfirm.setTextColor(getResources().getColor(R.color.color_d0e7ff));
            tvConfirm.setClickable(false);
        }
    }

    @Override
    public void onClick(View v) {
        // tv_modify only validates and opens the confirmation dialog; the request is sent from
        // that dialog's confirm button.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_modify:
                String accountText = etAccount.getText().toString();
                // stringFilter deletes unsupported characters, so any difference means at least
                // one was present. For example "user-name1" becomes "username1" and triggers the
                // toast.
                if (!accountText.equals(stringFilter(accountText))){
                    App.showToast(getString(R.string.support_character));
                    return;
                }
                showConfirmDialog();
                break;
        }
    }

    private void handlerNext() {
        // Blocks further taps until the receiver re-enables the button.
        tvConfirm.setClickable(false);
        account = etAccount.getText().toString();
        ApiManager.getInstance().setUsername(LoginActivity.getLoginToken(), account);
    }

    @SuppressLint("CheckResult")
    private void showConfirmDialog() {
        // A new dialog is built per tap. Cancel only closes it, while confirm closes it and then
        // calls handlerNext.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog).create();
        View s = LayoutInflater.from(this).inflate(R.layout.dialog_textview_update, null);
        TextView tvTrue = s.findViewById(R.id.btn_true);
        Button tvFalse = s.findViewById(R.id.btn_false);
        TextView tvHint = s.findViewById(R.id.tv_update_content);
        tvFalse.setText(R.string.cancel);
        tvTrue.setText(R.string.confirm);
        tvHint.setText(R.string.confirm_modify_nickname_hint);
        tvFalse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        RxViews.clicks(tvTrue).subscribe(o -> {
            dialog.cancel();
            handlerNext();
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            // Clears FLAG_ALT_FOCUSABLE_IM on the shown dialog's window, so the window's
            // focusability toward the input method follows its normal focus flags.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        // Set after show() so this layout replaces the content the alert installs when first
        // shown.
        dialog.setContentView(s);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only touches that no view consumed reach here. On ACTION_DOWN the keyboard is hidden
        // from the focused window.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {      //Click blank and keyboard does not pop up
            if (this.getCurrentFocus() != null) {
                if (this.getCurrentFocus().getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Filter unsupported characters
     * @param str String
     * @return Returns the string that only retains the supported characters
     */
    public String stringFilter(String str) {
        // Matches any single character outside ASCII letters, digits and underscore. The pattern
        // is compiled on each call, and "Ab_9é" returns "Ab_9".
        String regEx = "[^0-9A-Za-z_]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("");
    }


    /**
     * Holds the one action the receiver checks for.
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralebex.dralebex.api.ACTION_SET_USERNAME_RESPONSE");
        return filter;
    }
}
