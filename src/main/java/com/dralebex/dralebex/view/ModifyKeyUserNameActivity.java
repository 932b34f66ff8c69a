/*
 * Lets the user edit the value of a PreferenceItem received as the "LockUserVo" extra. initView
 * fills the field from the item, or finishes when the extra is missing. On completion, onClick
 * writes a non-empty entry back with setValue, returns RESULT_OK without a data intent, and
 * closes.
 */
package com.dralebex.dralebex.view;

import app.model.PreferenceItem;

import rx.RxViews;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

/**
 * 修改通用名字
 */
public class ModifyKeyUserNameActivity extends BaseActivity implements View.OnClickListener {
    private Button btnBack;
    private TextView tvTitle;
    private EditText etName;
    private Button btnComplete;
    private PreferenceItem userVo;

    @SuppressLint("CheckResult")
    private void initEvent() {
        RxViews.clicks(btnBack).subscribe(this::onClick);
        RxViews.clicks(btnComplete).subscribe(this::onClick);
    }

    private void initView() {
        userVo = (PreferenceItem) getIntent().getSerializableExtra("LockUserVo");
        btnBack = (Button) findViewById(R.id.btn_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        etName =  findViewById(R.id.et_user_name);
        btnComplete = (Button) findViewById(R.id.btn_complete);
        tvTitle.setText(R.string.function_name);
        // Without an item there is nothing to edit. onCreate still calls initEvent after finish(),
        // but every view it uses has already been found.
        if (userVo != null) {
            etName.setText(userVo.getValue());
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_complete:
                String name = etName.getText().toString();
                // An empty entry only shows a toast and keeps the screen open; nothing is written.
                if (TextUtils.isEmpty(name)) {
                    App.showToast(getString(R.string.key_user_name_empty_error));
                    return;
                }
                userVo.setValue(name);
                // Only the result code goes back; the caller receives no intent data.
                setResult(RESULT_OK);
                App.showToast(getString(R.string.alert_save_success));
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_key_user_name);
        initView();
        initEvent();
    }
}
