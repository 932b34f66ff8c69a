/*
 * Hosts the forgot-password flow as a tab bar over a pager, with the email reset form as the only
 * page added. Reset results arrive as broadcasts handled by receiver. It shows a toast for the
 * message, finishes the activity on success, and then notifies a page fragment through
 * RegisterFinishListener. registerType and fragments are parallel lists, with tab titles and pages
 * matched by index. A touch that no view consumes hides the soft keyboard.
 */
package com.dralebex.dralebex.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.fragment.EmailForgetFragment;
import com.dralebex.dralebex.widget.NoScrollViewPager;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import rx.RxViews;

public class NewForgetActivity extends BaseActivity implements View.OnClickListener {

    private Button btnBack;
    private TextView tvTitle;

    private TabLayout tlType;
    private NoScrollViewPager vp;
    private List<String> registerType = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_forgot_password);
        // API level 33 added the export flag, and RECEIVER_NOT_EXPORTED restricts delivery to this
        // app's broadcasts.
        if(Build.VERSION.SDK_INT>=33){
            registerReceiver(receiver, getFilter(),Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(receiver, getFilter());
        }
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
    }

    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralebex.dralebex.api.ACTION_EMAIL_MODIFY_PASSWORD_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_PHONE_RESET_PASSWORD_RESPONSE");
        return filter;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A String switch on a null action would throw NullPointerException, so null actions
            // are dropped here.
            if (action == null) {
                return;
            }
            String message = intent.getStringExtra("message");
            // Selects the fragment to notify: 0 for the email response, 1 for the phone response.
            int index = 0;
            switch (action) {
                case "com.dralebex.dralebex.api.ACTION_PHONE_RESET_PASSWORD_RESPONSE":
                    index = 1;
                    break;
                case "com.dralebex.dralebex.api.ACTION_EMAIL_MODIFY_PASSWORD_RESPONSE":
                    showMsg(message);
                    break;
            }
            if (action.equals("com.dralebex.dralebex.api.ACTION_PHONE_RESET_PASSWORD_RESPONSE")) {
                // The phone response shows its message here, after the switch has set its index.
                showMsg(message);
            }

            // The fragment at that index must implement RegisterFinishListener, or the cast throws
            // ClassCastException.
            NewRegisterActivity.RegisterFinishListener listener = (NewRegisterActivity.RegisterFinishListener) fragments.get(index);
            listener.onRegisterFinish();
        }
    };

    private void showMsg(String message) {
        // Compares with "success".equals, so a missing message extra falls through to the
        // request_failed toast.
        if ("success".equals(message)) {
            App.showToast(getString(R.string.reset_password_success));
            // Finishes the activity only on success. Error toasts leave the form open for a retry.
            finish();
        } else if ("code error".equals(message)) {
            App.showToast(getString(R.string.verification_code_error));
        } else {
            App.showToast(getString(R.string.request_failed));
        }
    }

    private void initData() {
        // Tab titles and fragments are added in matching order.
        registerType.add(getString(R.string.email));
        for (int i = 0; i < registerType.size(); i++) {
            tlType.addTab(tlType.newTab().setText(registerType.get(i)));
        }
        fragments.add(new EmailForgetFragment());
        // setupWithViewPager removes the manually added tabs and rebuilds them from the adapter.
        vp.setAdapter(new FragmentsPagerAdapter(getSupportFragmentManager()));
        tlType.setupWithViewPager(vp);

        // The adapter does not override getPageTitle, so the rebuilt tabs have no text, and the
        // titles are set again here.
        for (int i = 0; i < registerType.size(); i++) {
            tlType.getTabAt(i).setText(registerType.get(i));
        }
    }


    @SuppressLint("CheckResult")
    private void initView() {
        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        // Caps the title width at 15 ems.
        tvTitle.setMaxEms(15);
        tlType = findViewById(R.id.tl_type);
        vp = findViewById(R.id.vp);
        tvTitle.setText(getString(R.string.forget_password));
        RxViews.clicks(btnBack).subscribe(this::onClick);
    }

    /**
     * Public with a View parameter, which is the signature a layout onClick attribute requires.
     */
    public void onBack(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    private class FragmentsPagerAdapter extends FragmentPagerAdapter {

        public FragmentsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }

    //点击空白处隐藏软键盘
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent only receives touches that no view consumed. On ACTION_DOWN with a
        // focused view, that view's window token is used to hide the keyboard, and the event still
        // goes to super.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (event.getAction() == MotionEvent.ACTION_DOWN && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

}
