/*
 * Lets the user pick a country dialing code from a list loaded from the server. getData asks
 * ApiManager for the codes in the device locale, and the list comes back as a broadcast. The
 * receiver replaces the shared phoneCode list, tells the adapter to redraw and stops the refresh
 * spinner. Tapping a row broadcasts the chosen dial code and finishes the screen. Pull-to-refresh
 * repeats the same request.
 */
package com.dralebex.dralebex.view;

import app.api.ApiManager;

import app.model.CountryCode;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.RxViews;

import io.reactivex.functions.Consumer;

public class PhoneCodeActivity extends BaseActivity implements View.OnClickListener {

    private Button btnBack;
    private TextView tvTitle;

    private RecyclerView rv;
    private SwipeRefreshLayout srl;

    /**
     * Shared by the receiver, which replaces its contents, and the adapter, which reads it for
     * every count and bind.
     */
    private List<CountryCode> phoneCode = new ArrayList<>();

    private PhoneCodeAdapter phoneCodeAdapter;

    /**
     * 选择区号后发送的广播
     */
    public static final String ACTION_REGISTER_PHONE_CODE_BACK = "com.dralebex.dralebex.api.ACTION_REGISTER_PHONE_CODE_BACK";

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra("message");
            // A null action returns before the spinner is stopped.
            if (action == null) {
                return;
            }

            if ("com.dralebex.dralebex.api.ACTION_COUNTRY_PHONE_CODE_RESPONSE".equals(action)) {
                if ("success".equals(message)) {
                    List<CountryCode> countryTable = (List<CountryCode>) intent.getSerializableExtra("PhoneCodeInfo");
                    // A successful reply with no table leaves the current list unchanged.
                    if (countryTable != null) {
                        phoneCode.clear();
                        phoneCode.addAll(countryTable);
                        phoneCodeAdapter.notifyDataSetChanged();
                    }
                } else if (message.equals("error")) {
                    App.showToast(getString(R.string.network_error));
                }
            }
            // Runs for the filtered action whatever the message was, ending the refresh started by
            // getData.
            srl.setRefreshing(false);
        }
    };

    /**
     * 过滤
     *
     * @return 意图过滤器
     */
    private IntentFilter getFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_COUNTRY_PHONE_CODE_RESPONSE");
        return intentFilter;
    }

    /**
     * 获取数据
     */
    private void getData() {
        srl.setRefreshing(true);
        Locale locale = Locale.getDefault(); // 获取当前系统的区域设置
        ApiManager.getInstance().getCountryPhoneCodes(locale.getLanguage() + "_" + locale.getCountry());
    }


    /**
     * 初始化 View
     */
    @SuppressLint("CheckResult")
    private void initView() {
        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_page_title);
        tvTitle.setText(getString(R.string.national_area_code));

        rv = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(layoutManager);
        // The 1 is the vertical orientation constant, matching the linear layout manager's
        // default.
        rv.addItemDecoration(new DividerItemDecoration(this, 1));
        this.phoneCodeAdapter = new PhoneCodeAdapter();
        rv.setAdapter(phoneCodeAdapter);
        RxViews.clicks(btnBack).subscribe(this::onClick);

        srl = findViewById(R.id.swipe_refresh);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the receiver before getData, since the response broadcast needs a registered
        // receiver to be handled.
        setContentView(R.layout.activity_forgetphone);
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(this.receiver, getFilter(), RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.receiver, getFilter());
        }
        initView();
        getData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that onCreate registered.
        this.unregisterReceiver(this.receiver);
    }


    private class PhoneCodeAdapter extends RecyclerView.Adapter<PhoneCodeAdapter.PhoneCodeViewHolder> {

        @SuppressLint("CheckResult")
        @Override
        public void onBindViewHolder(final PhoneCodeViewHolder holder, final int position) {
            // String concatenation turns any name value, even null, into text.
            holder.tvName.setText("" + phoneCode.get(position).getName());
            holder.tvDialCode.setText("+" + phoneCode.get(position).getDialCode());
            RxViews.clicks(holder.itemView).subscribe(new Consumer<View>() {
                @Override
                public void accept(View v) {
                    // The position is read again at click time rather than taken from the bound
                    // position, because the list may have changed since the bind. NO_POSITION
                    // means the holder is no longer tied to a row.
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Intent intent = new Intent(ACTION_REGISTER_PHONE_CODE_BACK);
                    intent.putExtra("phone_code", phoneCode.get(holder.getAdapterPosition()).getDialCode());
                    // Sent through the application instance, and this screen then closes without
                    // waiting for any reply.
                    App.getInstance().sendBroadcast(intent);
                    finish();
                }
            });

        }

        @Override
        public PhoneCodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_item_phonecode, parent, false);
            return new PhoneCodeViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return phoneCode.size();
        }

        /**
         * 将xml中控件于java控件相关联
         */
        class PhoneCodeViewHolder extends RecyclerView.ViewHolder {

            /**
             * This field shadows ViewHolder's own itemView; both refer to the same row view.
             */
            private View itemView;
            private TextView tvName;
            private TextView tvDialCode;

            public PhoneCodeViewHolder(View v) {
                super(v);
                itemView = v;
                tvName = (TextView) v.findViewById(R.id.tv_area_name);
                tvDialCode = (TextView) v.findViewById(R.id.tv_dialing_prefix);
            }

        }
    }
}
