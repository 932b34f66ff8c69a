/*
 * Turns the shared email account layout into a password reset form: it hides the agreement row,
 * relabels the submit button and asks for a new password. Taps on the code button, the submit
 * button and the password visibility row all arrive in onClick, which picks its branch by view id.
 * A code request goes to ApiManager, and the result comes back as a broadcast that the receiver
 * turns into a toast, re-enabling the code button as it does so. Submit starts BaseFragment's
 * dataCheck, and the doAfterDataChecked override sends the reset request. The receiver is
 * registered in onCreateView and unregistered in onDestroy, so the two must stay paired.
 */
package com.dralebex.dralebex.fragment;

import app.api.ApiManager;

import app.model.RegisterParams;

import app.media.AppUtils;

import rx.RxViews;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class EmailForgetFragment extends BaseFragment implements View.OnClickListener {

    private EditText etAccount;
    private EditText etPassword;
    private EditText etCode;
    private Button btnCaptcha;
    private LinearLayout llProtocol;
    private LinearLayout llViewPassword;
    private ImageView ivViewPassword;
    private Button btnRegister;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_email_account, container, false);


        // From API 33 the receiver is registered as not exported, so only broadcasts sent from
        // inside the app reach it; the flag constant is not available on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, getFilter());
        }

        // initView must run first because initEvents and initData use the views it stores in the
        // fields.
        initView(view);
        initEvents();
        initData();
        return view;
    }


    private void initData() {

        // The layout is shared with registration, so the agreement row is hidden and the submit
        // button gets the reset label.
        llProtocol.setVisibility(View.GONE);

        btnRegister.setText(getString(R.string.reset_password));

    }

    @SuppressLint("CheckResult")
    private void initEvents() {

        // Each click stream is forwarded to onClick; the subscriptions are not kept, which is why
        // the CheckResult lint warning is suppressed.
        RxViews.clicks(btnCaptcha).subscribe(this::onClick);
        RxViews.clicks(btnRegister).subscribe(this::onClick);
        RxViews.clicks(llViewPassword).subscribe(this::onClick);

        etAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = s.toString();
                // The account field is only recoloured on each edit, valid colour or error colour;
                // nothing is blocked here.
                if (AppUtils.isValid(value)) {
                    etAccount.setTextColor(getContext().getResources().getColor(R.color.text_valid));
                } else {
                    etAccount.setTextColor(getContext().getResources().getColor(R.color.text_error));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etPassword.setHint(R.string.new_password_hint);
    }

    /**
     * True while the password is shown as plain text; each tap on the visibility row flips it.
     */
    private boolean isViewPsd = false;


    private void initView(View view) {

        ivViewPassword = view.findViewById(R.id.iv_view_password);

        llViewPassword = view.findViewById(R.id.ll_view_password);

        etAccount = view.findViewById(R.id.et_account);

        etPassword = view.findViewById(R.id.et_password);
        etPassword.setTypeface(Typeface.DEFAULT);
        // The password starts masked; onClick swaps the transformation when the visibility row is
        // tapped.
        etPassword.setTransformationMethod(new PasswordTransformationMethod());

        etCode = view.findViewById(R.id.et_code);
        btnCaptcha = view.findViewById(R.id.btn_captcha);
        llProtocol = view.findViewById(R.id.ll_protocol);
        btnRegister = view.findViewById(R.id.btn_register);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_captcha) {
            // The code button is disabled before the request so repeated taps send nothing more;
            // it is enabled again by handlerRequestCode on bad input or by the receiver once a
            // response arrives.
            btnCaptcha.setClickable(false);
            handlerRequestCode();
        } else if (id == R.id.btn_register) {

            dataCheck(etAccount, etPassword, etCode, BaseFragment.TYPE_EMAIL_REGISTER);

        } else if (id == R.id.ll_view_password) {
            isViewPsd = !isViewPsd;
            if (isViewPsd) {
                ivViewPassword.setBackgroundResource(R.mipmap.icon);
                etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                // After the transformation is swapped, the cursor is put back at the end of the
                // password.
                etPassword.setSelection(etPassword.getText().toString().length());
            } else {
                ivViewPassword.setBackgroundResource(R.mipmap.icon1);
                etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                etPassword.setSelection(etPassword.getText().toString().length());
            }
        }
    }


    @Override
    public void doAfterDataChecked(final String account, final String code, final String password) {
        // With a valid account the submit button is disabled and the reset call runs 3000 ms
        // later; otherwise only the email error toast is shown.
        if (AppUtils.isValid(account)) {
            buttonSet(false, btnRegister);
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer's own background thread, not the main thread; the
                    // timer cancels itself after this single run.
                    ApiManager.getInstance().modifyPasswordByEmail(account, password, code);
                    timer.cancel();
                }
            }, 3000L);
        } else {
            App.showToast(getString(R.string.email_error)
            );
        }
    }


    private IntentFilter getFilter() {
        IntentFilter intentFilter = new IntentFilter();
        // The same action string is compared again in onReceive.
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_GET_EMAIL_CODE_RESPONSE");
        return intentFilter;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            // The code button is enabled again for any response, success or failure.
            btnCaptcha.setClickable(true);
            String message = intent.getStringExtra("message");
            if ("com.dralebex.dralebex.api.ACTION_GET_EMAIL_CODE_RESPONSE".equals(action)) {
                // "success" starts the countdown on the code button; the two known error messages
                // get their own toasts, and any other message gets the generic failure toast,
                // including a missing extra, where message is null.
                if ("success".equals(message)) {
                    startTimer(btnCaptcha);
                    App.showToast(   getString(R.string.code_sent)
                    );
                } else if ("unbound mail".equals(message)) {
                    App.showToast(getString(R.string.email_not_bound));
                } else if ("email error".equals(message)) {
                    App.showToast(getString(R.string.email_error));
                } else {
                    App.showToast(getString(R.string.code_send_failed));
                }
            }
        }

    };


    private void handlerRequestCode() {
        String account = etAccount.getText().toString().trim();

        // An empty account after trimming stops here and re-enables the button, since no request
        // and so no broadcast will follow.
        if (account.isEmpty()) {
            App.showToast(  getString(R.string.email_empty));
            btnCaptcha.setClickable(true);
            return;
        }

        if (RegisterParams.isEmailValid(account)) {
            Locale locale = Locale.getDefault();
            // The locale tag is language and country joined by "_", for example "en_US", or "en_"
            // when the locale has no country.
            ApiManager.getInstance().requestEmailCode(account, locale.getLanguage() + "_" + locale.getCountry());
        } else {
            btnCaptcha.setClickable(true);
            App.showToast(getString(R.string.email_error)
            );
        }

    }


    @Override
    public void onRegisterFinish() {
        super.onRegisterFinish();
        Log.d("EFF", "onRegisterFinish: ");
        // Re-enables the submit button that doAfterDataChecked disabled.
        buttonSet(true, btnRegister);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
        // cancelTimer also stops any countdown still running on the code button.
        cancelTimer();
    }
}
