/*
 * Shows a dialog-styled screen with the content of the PushInfo passed as the "pushInfo" extra,
 * and closes at once if that extra is missing. Confirm opens FriendsActivity with its
 * dataHasChanged flag set and broadcasts ACTION_DIALOG_ACCEPT. Cancel, or a touch outside the
 * window, just closes. Every user-driven close sets isUserCacnel first, so onPause can tell it
 * apart from the screen being covered or left; in that second case onPause broadcasts
 * ACTION_DIALOG_ACCEPT and finishes anyway. Focus changes recolor the two buttons.
 */
package com.dralebex.dralebex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.TextView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

import model.PushInfo;

import rx.RxViews;

public class FriendsDialogActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {
    private PushInfo info;
    /**
     * Set to true before each finish the user causes, so onPause does not send the accept
     * broadcast a second time or for a cancel.
     */
    private boolean isUserCacnel = false;
    private Button btnCancel;
    private Button btnConfirm;
    private TextView tvDialogContent;
    public static final String ACTION_DIALOG_ACCEPT = "com.dralebex.dralebex.api.ACTION_DIALOG_ACCEPT";

    @SuppressLint("CheckResult")
    private void initView() {

        tvDialogContent = findViewById(R.id.tvDialogContent);
        btnCancel = findViewById(R.id.btnCancel);
        btnConfirm = findViewById(R.id.btnConfirm);
        tvDialogContent.setText(info.getContent());
        // Both button clicks go through onClick, so the click streams and any direct call share
        // one switch.
        RxViews.clicks(btnCancel).subscribe((obj) -> {
            onClick(btnCancel);
        });

        RxViews.clicks(btnConfirm).subscribe((obj) -> {
            onClick(btnConfirm);
        });

        btnCancel.setOnFocusChangeListener(this);
        btnConfirm.setOnFocusChangeListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or non-PushInfo extra leaves info null; the return after finish is needed
        // because initView reads info.getContent().
        info = (PushInfo) getIntent().getSerializableExtra("pushInfo");
        if (info == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_inform_dialog);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCancel:
                isUserCacnel = true;
                finish();
                break;

            case R.id.btnConfirm:
                Intent intent = new Intent(this, FriendsActivity.class);
                // The static flag is set before the activity starts, so FriendsActivity sees it on
                // creation.
                FriendsActivity.dataHasChanged = true;
                startActivity(intent);
                // The broadcast goes through the application context, so it does not depend on
                // this activity still being alive.
                App.getInstance().sendBroadcast(new Intent(ACTION_DIALOG_ACCEPT));
                isUserCacnel = true;
                finish();
                break;
        }
    }


    // True when the touch lies outside the dialog window, allowing for the touch slop.
    private boolean isOutOfBounds(Activity context, MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        final View decorView = context.getWindow().getDecorView();
        // Event coordinates are relative to the window, so anything negative or past the decor
        // view's size lies outside. With a slop of 8 and a width of 600, x = -9 counts as outside,
        // while x = -5 and x = 605 count as inside.
        return (x < -slop) || (y < -slop)
                || (x > (decorView.getWidth() + slop))
                || (y > (decorView.getHeight() + slop));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is checked, so the dialog closes when the outside touch starts, not
        // when it ends.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isOutOfBounds(this, event)) {
            isUserCacnel = true;
            finish();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View view, boolean isFocus) {
        if (isFocus) {
            ((Button) view).setTextColor(getResources().getColor(R.color.green));
        } else {
            ((Button) view).setTextColor(getResources().getColor(R.color.money_gray));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reached when the screen loses the foreground without a button press or an outside tap;
        // this path treats that as accepting.
        if (!isUserCacnel) {
            App.getInstance().sendBroadcast(new Intent(ACTION_DIALOG_ACCEPT));
            finish();
        }
    }
}
