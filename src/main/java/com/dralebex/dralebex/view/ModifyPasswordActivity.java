/*
 * Lets the signed-in user change their password. The three fields are checked locally, and a
 * request is then sent through ApiManager with the login token. The result comes back later as a
 * broadcast, which this activity's receiver handles. Each request shows a modal wait dialog and
 * arms a delayed handler message. Either the response broadcast or that message reaches
 * cancelTimeout, which drops the pending message and closes the dialog. The receiver is registered
 * in onCreate and unregistered in onDestroy.
 */
package com.dralebex.dralebex.view;

import app.api.ApiManager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

import rx.RxViews;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener{

    private TextView tvModify,tvTitle;
    private Button btnBack,btnClear,btnAgainClear;
    private EditText etOldpsd,etNewpsd,etNewpsdConfirm;


    /**
     * Modal loading dialog. A new instance is built for each request, and cancelTimeout closes
     * whichever one is current.
     */
    private AlertDialog waitDialog;
    /**
     * Guards onDestroy so the receiver is unregistered at most once.
     */
    private boolean isDestroy = false;


    /**
     * Message code for the response timeout. It is the only what value posted to handler.
     */
    private final int TAG_RESP_TIMEOUT = -1;
    /**
     * Delay in milliseconds (30 s) after which the wait dialog is closed if no response broadcast
     * has arrived.
     */
    private int timeoutMs = 30000;
    /**
     * Bound to the looper of the thread that constructs the activity, so the timeout callback runs
     * on that thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // When the timeout fires, the dialog is only closed and no toast is shown. A response
            // that arrives later is still handled by the receiver.
            if (msg.what == TAG_RESP_TIMEOUT) {
                cancelTimeout();
            }
            return false;
        }
    });

    /**
     * Shared by the timeout path, the response path and onDestroy. Removing the pending message
     * keeps an old timeout from later closing the dialog of a newer request.
     */
    private void cancelTimeout() {
        handler.removeMessages(TAG_RESP_TIMEOUT);
        // Null before the first request, because no dialog has been built yet.
        if (waitDialog!=null)
            waitDialog.cancel();
    }

    /**
     * Click processing
     * @param view View
     */
    @Override
    public void onClick(View view) {
        // Reached through the RxViews click streams set up in initEvent. tv_modify starts
        // validation and sending, and each clear button empties one field.
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_modify:
                doNext();
                break;
            case R.id.btn_clear:
                etNewpsd.setText("");
                break;
            case R.id.btn_again_clear:
                etNewpsdConfirm.setText("");
                break;
        }
    }

    /**
     * Processing password switching and modification
     */
    private void doNext() {
        // The values are trimmed, so leading and trailing spaces neither count toward the length
        // check nor get sent.
        String oldPsd = etOldpsd.getText().toString().trim();
        String newpsd = etNewpsd.getText().toString().trim();
        String newpsdConfirm = etNewpsdConfirm.getText().toString().trim();

        // Checks run in order and stop at the first failure, showing one toast and marking that
        // field focusable.
        if (oldPsd.equals("")) {
            App.showToast(getString(R.string.pwd_hint));
            etOldpsd.setFocusable(true);
            return;
        } else if (newpsd.equals("")) {
            App.showToast(getString(R.string.password_hint));
            etNewpsd.setFocusable(true);
            return;
        } else if (newpsd.length() < 8 || newpsd.length() > 16) {
            App.showToast(getString(R.string.pwd_length_error));
            etNewpsd.setFocusable(true);
            return;
        } else if(newpsdConfirm.equals("")){
            App.showToast(getString(R.string.confirm_password_hint));
            etNewpsdConfirm.setFocusable(true);
            return;
        }
        else if (!newpsd.equals(newpsdConfirm)) {
            App.showToast(getString(R.string.pwd_unequ_hint));
            etNewpsdConfirm.setFocusable(true);
            return;
        } else {
            // Only reached when every check above has passed.
            requestModifyPassword(oldPsd,newpsd);

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 33 on, the receiver is registered with RECEIVER_NOT_EXPORTED, so only
        // broadcasts from within the app reach it. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, getFilter());
        }


        setContentView(R.layout.activity_modify_password);
        initView();
        initEvent();

    }

    @Override
    protected void onDestroy() {
        // Closes the dialog and drops any pending timeout before the activity is torn down.
        cancelTimeout();
        super.onDestroy();
        if (!isDestroy)
            unregisterReceiver(receiver);
        isDestroy = true;
    }

    /**
     * Initialize view
     */
    private void initView(){
        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        tvModify = findViewById(R.id.tv_modify);
        tvTitle.setText(R.string.modify_password);
        tvModify.setText(getString(R.string.next));

        etOldpsd = findViewById(R.id.et_oldpsd);
        etNewpsd = findViewById(R.id.et_newpsd);
        // Uses the default typeface with masked text for the new-password field; the confirm field
        // gets the same two settings below.
        etNewpsd.setTypeface(Typeface.DEFAULT);
        etNewpsd.setTransformationMethod(new PasswordTransformationMethod());
        etNewpsdConfirm = findViewById(R.id.et_newpsd_confirm);
        etNewpsdConfirm.setTypeface(Typeface.DEFAULT);
        etNewpsdConfirm.setTransformationMethod(new PasswordTransformationMethod());

        btnClear = findViewById(R.id.btn_clear);
        btnAgainClear = findViewById(R.id.btn_again_clear);
    }

    @SuppressLint("CheckResult")
    private void initEvent() {


        // Every click source feeds into onClick, which dispatches on the view id.
        RxViews.clicks(tvModify).subscribe(this::onClick);
        RxViews.clicks(btnBack).subscribe(this::onClick);
        RxViews.clicks(btnAgainClear).subscribe(this::onClick);
        RxViews.clicks(btnClear).subscribe(this::onClick);

        // Shows the clear button for the confirm field only while that field holds text.
        etNewpsdConfirm.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals("")) {
                    btnAgainClear.setVisibility(View.VISIBLE);

                } else {
                    btnAgainClear.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Same rule for the new-password field and its clear button.
        etNewpsd.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals("")) {
                    btnClear.setVisibility(View.VISIBLE);
                } else {
                    btnClear.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Password modification request
     * @param old Old Password
     * @param password New Password
     */
    private void requestModifyPassword(String old,String password) {
        // The dialog and timeout are set up before the call because the result does not come back
        // here; it arrives through the broadcast receiver.
        initTimeout();
        ApiManager.getInstance().modifyPassword(LoginActivity.getLoginToken(),old,password);
    }

    private void initTimeout() {
        showWaitDialog();
        handler.sendEmptyMessageDelayed(TAG_RESP_TIMEOUT, timeoutMs);
    }

    /**
     * Acts only on ACTION_MODIFY_PASSWORD_RESPONSE, whose "message" extra carries the server
     * result.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extra = intent.getStringExtra("message");

            if ("com.dralebex.dralebex.api.ACTION_MODIFY_PASSWORD_RESPONSE".equals(action)){

                // Any response stops the timeout and closes the wait dialog before the result is
                // shown.
                cancelTimeout();


                // Only the exact string "success" closes the screen. Any other message becomes a
                // localized toast and leaves the form open for another try.
                if ("success".equals(extra)){
                    //Password modification successful, back to the previous page
                    App.showToast(getString(R.string.password_modify_success));
                    finish();
                }else {
                  //Password Modify Failure
                    App.showToast(messageToWord(extra));
                }




            }
        }
    };

    /**
     * Maps a server error message to a localized text.
     * @param msg Server message
     * @return Localized error text
     */
private String messageToWord(String msg){
        String error;
        // Both old-password messages map to one text, and every other message, known or not, gives
        // the generic device error; for example "oldpassword length(8-16)" yields
        // oldPassword_error.
        switch (msg) {
        case "oldpassword error":
        case "oldpassword length(8-16)":
            error = getString(R.string.oldPassword_error);
            break;
        default:

             error = getString(R.string.device_error);
            break;
        }
        return error;
        }

    private void showWaitDialog() {
        // Builds a fresh dialog each time and stores it in waitDialog for cancelTimeout to close.
        waitDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert).create();
        View  view= LayoutInflater.from(this).inflate(R.layout.view_dialog_loading, null);
        waitDialog.setCanceledOnTouchOutside(false);

        // show() comes before setContentView so the loading layout replaces the content the alert
        // installs when first shown.
        waitDialog.show();
        //Disable key response
        waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Consuming BACK keeps the dialog up until a response or the timeout. Other keys
                // return false and are handled normally.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        waitDialog.setContentView(view);
    }

    /**
     * Monitor touch outside the keyboard to close the keyboard
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The activity's onTouchEvent only receives touches no view consumed, such as taps on
        // blank areas.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

        // On ACTION_DOWN, hides the keyboard from the focused view's window when such a view and
        // window exist.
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
     * Holds the one action that the receiver checks for.
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralebex.dralebex.api.ACTION_MODIFY_PASSWORD_RESPONSE");
        return filter;
    }


}
