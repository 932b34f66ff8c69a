/*
 * Hosts the registration screen: a tab strip bound to a swipe-disabled pager of registration
 * fragments, plus a receiver for registration replies. onCreate registers the receiver before
 * building the views, and onDestroy unregisters it. A reply broadcast picks a fragment index from
 * its action and shows a toast chosen from the reply's "message" extra. It then tells that
 * fragment the reply was handled. On "success" the activity also returns RESULT_OK with the "user"
 * extra to its caller and closes. A touch outside an input hides the soft keyboard.
 */
package com.dralebex.dralebex.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.fragment.EmailRegisterFragment;
import com.dralebex.dralebex.widget.NoScrollViewPager;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import rx.RxViews;

public class NewRegisterActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTitle;
    private Button btnBack;
    private TabLayout tlType;
    private NoScrollViewPager vp;
    /**
     * Tab labels. Index i here must match the fragment at index i in fragments, since initData
     * labels tab i from this list.
     */
    private List<String> registerType = new ArrayList<>();
    /**
     * Pager pages. Their indexes are the ones the receiver passes to
     * handlerPhoneEmailRegisterResp, so each entry it reaches must implement
     * RegisterFinishListener or the cast there throws.
     */
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * Implemented by a page fragment so it is told that a reply for its request has been handled,
     * whatever the outcome.
     */
    public interface RegisterFinishListener {
        void onRegisterFinish();
    }

    /**
     * Both actions must match the strings compared in onReceive exactly, or replies are filtered
     * out or fall through without effect.
     */
    private IntentFilter getFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_EMAIl_REGISTER_RESPONSE");
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_PHONE_REGISTER_RESPONSE");
        return intentFilter;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Intents without an action are ignored.
            if (action == null) return;

            // the second argument is the index of the fragment to notify
            if (action.equals("com.dralebex.dralebex.api.ACTION_EMAIl_REGISTER_RESPONSE")) {
                handlerPhoneEmailRegisterResp(intent, 0);
            } else if (action.equals("com.dralebex.dralebex.api.ACTION_PHONE_REGISTER_RESPONSE")) {
                handlerPhoneEmailRegisterResp(intent, 1);
            }
        }
    };

    /**
     * Maps the reply status to a toast. A null "message" returns early, so the fragment is not
     * notified in that case. Unknown statuses fall to the default hint, and "being used" shares
     * the phone-in-use text with "phone exist".
     */
    private void handlerPhoneEmailRegisterResp(Intent intent, int type) {
        String status = intent.getStringExtra("message");
        String account = intent.getStringExtra("user");
        if (status == null) return;
        switch (status) {
            case "success":
                App.showToast(getString(R.string.need_activation));
                // The registered account goes back to the caller under "user"; it is null if the
                // reply carried none.
                Intent intent2 = new Intent();
                intent2.putExtra("user", account);
                setResult(RESULT_OK, intent2);
                finish();
                break;
            case "error":
                App.showToast(getString(R.string.the_server_is_busy));
                break;
            case "phone exist":
            case "being used":
                App.showToast(getString(R.string.the_phone_number_has_been_used));
                break;
            case "code error":
            case "not applying":
                App.showToast(getString(R.string.phone_register_code_error));
                break;
            default:
                App.showToast(getString(R.string.please_check_phone_and_code));
                break;
        }
        ((RegisterFinishListener)fragments.get(type)).onRegisterFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_register);
        // RECEIVER_NOT_EXPORTED means only this app can deliver these replies; the matching
        // unregisterReceiver is in onDestroy.
        registerReceiver(receiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        // initView must run before initData, which uses tlType and vp.
        initView();
        initData();
    }

    private void initData() {
        registerType.add(getString(R.string.email_register));
        for (int i = 0; i < registerType.size(); i++) {
            tlType.addTab(tlType.newTab().setText(registerType.get(i)));
        }

        fragments.add(new EmailRegisterFragment());

        // The adapter reads the fragments list live, so the list must be filled before this line.
        vp.setAdapter(new RegisterPagerAdapter(getSupportFragmentManager()));
        tlType.setupWithViewPager(vp);
        // setupWithViewPager rebuilds the tabs from the adapter, which supplies no page titles, so
        // the labels are set again here.
        for (int i = 0; i < registerType.size(); i++) {
            tlType.getTabAt(i).setText(registerType.get(i));
        }
    }

    @SuppressLint("CheckResult")
    private void initView() {
        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        tlType = findViewById(R.id.tl_type);
        vp = findViewById(R.id.vp);
        tvTitle.setText(getString(R.string.register));
        // Back button clicks are routed to onClick.
        RxViews.clicks(btnBack).subscribe(this::onClick);
    }


    private class RegisterPagerAdapter extends FragmentPagerAdapter {
        public RegisterPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    /**
     * Has the public void (View) signature a layout android:onClick attribute needs, and simply
     * closes the screen.
     */
    public void onBack(View view){
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            if(getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }
}
