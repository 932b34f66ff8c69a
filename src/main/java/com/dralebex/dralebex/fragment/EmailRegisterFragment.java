/*
 * Email registration form on the shared email account layout: the submit button is enabled only
 * while the agreement box is checked, and the account field is kept to at most 40 characters. Taps
 * on the code button, submit button and password visibility row go through onClick, which picks
 * its branch by view id. A code request goes to ApiManager, and the response broadcast is handed
 * to BaseFragment's handlerAccountCodeResp. Submit goes through dataCheck, and the
 * doAfterDataChecked override builds RegisterParams and sends the registration; onRegisterFinish
 * enables the button again. The receiver registered in onCreateView must stay paired with the
 * unregister call in onDestroy.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

import java.util.Locale;

public class EmailRegisterFragment extends BaseFragment implements View.OnClickListener {

    private EditText etAccount;
    private EditText etPassword;
    private EditText etCode;
    private Button btnCaptcha;
    private CheckBox cbAgreement;
    private TextView tvAgreement;
    private LinearLayout llViewPassword;
    private ImageView ivViewPassword;
    private Button btnRegister;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_email_account, container, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is not exported, so only broadcasts sent from inside the
            // app reach it.
            getActivity().registerReceiver(receiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, getFilter());
        }

        initView(view);
        initEvents();
        initData();

        return view;
    }

    private void initData() {
        // The submit button starts in the checkbox's state, and the listener below keeps it
        // matching from then on.
        buttonSet(cbAgreement.isChecked(), btnRegister);
    }

    @SuppressLint("CheckResult")
    private void initEvents() {
        RxViews.clicks(btnCaptcha).subscribe(this::onClick);
        RxViews.clicks(btnRegister).subscribe(this::onClick);
        RxViews.clicks(llViewPassword).subscribe(this::onClick);

        cbAgreement.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.getId() == R.id.cb_agreement) {
                    buttonSet(isChecked, btnRegister);
                }

            }
        });

        etAccount.addTextChangedListener(new TextWatcher() {
            // These fields carry the length before the edit, and the start and size of the
            // inserted text, from the earlier callbacks to afterTextChanged.
            int beforeLength;
            int changeStart = 0;
            int changeCount = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeStart = start;
                changeCount = count;
                String value = s.toString();
                if (AppUtils.isValid(value)) {
                    etAccount.setTextColor(getContext().getResources().getColor(R.color.text_valid));
                } else {
                    etAccount.setTextColor(getContext().getResources().getColor(R.color.text_error));
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

                int afterLength = s.length();

                // Cut the excess characters out of the just-inserted text
                int index = (afterLength - beforeLength);
                // The trim only runs when the text grew and now exceeds 40; the toast reports the
                // limit of 40 with the password_too_long string.
                if (afterLength > 40 && index > 0) {
                    App.showToast(String.format(getString(R.string.password_too_long), 40));
                    // Only the overflow is cut from the end of the inserted run. Example: 38
                    // characters, 5 pasted at start 38, gives afterLength 43, index 5, selectIndex
                    // (5 - min(3, 5)) + 38 = 40 and selectEnd 43, so characters 40 to 42 are
                    // removed.
                    int selectIndex = (changeCount - Math.min(afterLength - 40, index)) + changeStart;
                    int selectEnd = changeCount + changeStart;

                    Editable newS = s;
                    // The range check keeps delete from being called with a negative or reversed
                    // range.
                    if (selectIndex <= selectEnd && selectIndex >= 0) {
                        newS = s.delete(selectIndex, selectEnd);
                    }
                    // Any watcher call set off by the delete or by setText sees no growth, so
                    // index is not positive and nothing more is cut; the cursor lands where the
                    // cut began.
                    etAccount.setText(newS.toString());
                    etAccount.setSelection(selectIndex);
                }
            }
        });

    }

    private boolean isViewPsd = false;


    private void initView(View view) {

        ivViewPassword = view.findViewById(R.id.iv_view_password);

        llViewPassword = view.findViewById(R.id.ll_view_password);

        etAccount = view.findViewById(R.id.et_account);

        etPassword = view.findViewById(R.id.et_password);
        etPassword.setTypeface(Typeface.DEFAULT);
        etPassword.setTransformationMethod(new PasswordTransformationMethod());

        etCode = view.findViewById(R.id.et_code);
        btnCaptcha = view.findViewById(R.id.btn_captcha);
        cbAgreement = view.findViewById(R.id.cb_agreement);
        btnRegister = view.findViewById(R.id.btn_register);
        tvAgreement = view.findViewById(R.id.tv_agreement);

        // The agreement text is formatted with the app name and then given spans; the transparent
        // highlight hides the tap flash, and LinkMovementMethod lets the spans react to taps.
        tvAgreement.setText(getSpannableStringBuilder(String.format(getString(R.string.agreement_text), getString(R.string.app_name))));
        tvAgreement.setHighlightColor(Color.parseColor("#00FFFFFF"));
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_captcha) {
            // The code button stays disabled until bad input or the response broadcast handled by
            // handlerAccountCodeResp.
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
    public void doAfterDataChecked(String account, String password, String code) {

        // The button is disabled and the params are stored in the inherited registerVo field
        // before the registration call; an invalid email only gives a toast.
        if (RegisterParams.isEmailValid(account)) {
            buttonSet(false, btnRegister);
            registerVo = new RegisterParams(account, password, code, 2);
            ApiManager.getInstance().registerByEmail(registerVo);
        } else {
            App.showToast(getString(R.string.email_error));
        }
    }


    private IntentFilter getFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_EMAIL_REGISTER_CODE_RESPONSE");
        return intentFilter;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null)
                return;
            // The whole response, including showing messages and re-enabling the code button, is
            // left to handlerAccountCodeResp.
            if ("com.dralebex.dralebex.api.ACTION_EMAIL_REGISTER_CODE_RESPONSE".equals(action)) {
                handlerAccountCodeResp(intent, btnCaptcha, TYPE_EMAIL_REGISTER);
            }
        }

    };


    private void handlerRequestCode() {
        String account = etAccount.getText().toString().trim();

        // An empty account returns early and re-enables the button, since no request and so no
        // broadcast will follow.
        if (account.isEmpty()) {
            App.showToast(getString(R.string.register_success));
            btnCaptcha.setClickable(true);
            return;
        }

        if (RegisterParams.isEmailValid(account)) {
            Locale locale = Locale.getDefault();
            boolean isChinese = locale.getLanguage().equals(Locale.CHINESE.getLanguage());
            // The request carries the app name and the locale tag made of language and country
            // joined by "_", for example "en_US".
            ApiManager.getInstance().requestEmailRegisterCode(account, getString(R.string.app_name), locale.getLanguage() + "_" + locale.getCountry());
        } else {
            btnCaptcha.setClickable(true);
            App.showToast(getString(R.string.email_error));
        }

    }

    @Override
    public void onRegisterFinish() {
        super.onRegisterFinish();
        Log.d("ERF", "onRegisterFinish: ");
        // Re-enables the submit button that doAfterDataChecked disabled.
        buttonSet(true, btnRegister);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver from onCreateView and stops any running code countdown.
        getActivity().unregisterReceiver(receiver);
        cancelTimer();
    }
}
