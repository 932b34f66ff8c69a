/*
 * First step of deleting an account: it shows a warning naming the user and offers a phone route
 * and an email route. Each route opens DeleteAccount2Activity with a matching "type" extra. A
 * route row is dimmed and disabled when the account lacks its value, and the screen closes when
 * the account is missing or has neither value.
 */
package com.dralebex.dralebex.view;

import app.model.UserAccount;

import rx.RxViews;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

public class DeleteAccountActivity extends BaseActivity implements View.OnClickListener {

    private Button btnBack;
    private TextView tvTitle;
    private LinearLayout ltPhone;
    private LinearLayout ltEmail;
    private UserAccount userInfo;
    private TextView tvInfo;

    private void enAbleClick(View view, boolean isCanClick) {
        // Uses setEnabled, so a disabled row does not react to taps, and the dimmed alpha shows
        // that state.
        view.setEnabled(isCanClick);
        if (isCanClick) {
            view.setAlpha(1f);
        } else {
            view.setAlpha(0.5f);
        }
    }


    @SuppressLint("CheckResult")
    private void initView() {
        btnBack = findViewById(R.id.back_button);
        tvTitle = findViewById(R.id.tv_title);
        tvInfo = findViewById(R.id.tv_info);
        ltPhone = findViewById(R.id.lt_phone);
        ltEmail = findViewById(R.id.lt_email);

        RxViews.clicks(btnBack).subscribe(this::onClick);
        RxViews.clicks(ltPhone).subscribe(this::onClick);
        RxViews.clicks(ltEmail).subscribe(this::onClick);

        // This check runs after the click streams are set up; if it fails, the screen finishes
        // with the title and warning unset.
        userInfo = App.getInstance().getUserAccount();
        if (userInfo == null || (TextUtils.isEmpty(userInfo.getPhone()) && TextUtils.isEmpty(userInfo.getAvatarUrl()))) {
            finish();
            return;
        }
        tvTitle.setText(R.string.delete_account);
        if (TextUtils.isEmpty(userInfo.getPhone())) {
            enAbleClick(ltPhone, false);
        } else {
            enAbleClick(ltPhone, true);
        }
        if (TextUtils.isEmpty(userInfo.getAvatarUrl())) {
            enAbleClick(ltEmail, false);
        } else {
            enAbleClick(ltEmail, true);
        }
        // The nickname is placed into the warning template, and its first occurrence in the result
        // is colored. For example, "Ann" in "Delete Ann?" starts at index 7, so the span covers
        // indices 7 to 10, with the end exclusive.
        String str = String.format(getString(R.string.delete_account_warning), userInfo.getNickname());
        SpannableStringBuilder style = new SpannableStringBuilder(str);
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_highlight)),
                str.indexOf(userInfo.getNickname()),
                str.indexOf(userInfo.getNickname()) + userInfo.getNickname().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvInfo.setText(style);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.lt_phone:
                // Both routes open the same screen; only the "type" extra, "phone" or "email",
                // tells it which account value to use.
                Intent phone = new Intent(this,DeleteAccount2Activity.class);
                phone.putExtra("type","phone");
                startActivity(phone);
                break;
            case R.id.lt_email:
                Intent email = new Intent(this,DeleteAccount2Activity.class);
                email.putExtra("type","email");
                startActivity(email);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);
        initView();
    }
}
