/*
 * Lists two device kinds in a RecyclerView and starts BleConfigFirstActivity for the one tapped.
 * onCreate must run initView before getData, because getData fills distributionVos and notifies
 * the adapter created there. A tap passes a type string in EXTRA_TYPE and sets the static
 * BleConfigActivity.deviceName before launching for a result. When that screen returns RESULT_OK,
 * this one passes RESULT_OK to its own caller and finishes.
 */
package com.dralebex.dralebex.view;

import app.model.StatusInfo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.bleconfig.BleConfigActivity;
import com.dralebex.dralebex.bleconfig.BleConfigFirstActivity;

import java.util.ArrayList;
import java.util.List;

import rx.RxViews;
import io.reactivex.functions.Consumer;

public class SelectDeviceTypeActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView rv;
    private Button btnBack;
    private TextView tvTitle;
    /**
     * Backing list for the adapter; each entry pairs a display name with a mipmap resource used as
     * its icon.
     */
    private List<StatusInfo> distributionVos = new ArrayList<>();
    /**
     * Intent extra key under which onItemClick passes the device type string.
     */
    public static final String EXTRA_TYPE = "EXTRA_TYPE";
    private DeviceTypeAdapter adapter;
    /**
     * Request code used by onItemClick and matched in onActivityResult.
     */
    private final int REQUEST_CODE_CONFIG_WIFI = 0;

    private void getData() {
        // Cleared first so repeated calls do not add duplicate entries.
        distributionVos.clear();
        distributionVos.add(new StatusInfo(getString(R.string.device_type_motion_camera), R.mipmap.ydxj_3));
        distributionVos.add(new StatusInfo(getString(R.string.device_type_security_camera), R.mipmap.fq));
        adapter.notifyDataSetChanged();
    }

    @SuppressLint("CheckResult")
    private void initEvent() {
        RxViews.clicks(btnBack).subscribe(this::onClick);
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        btnBack = (Button) findViewById(R.id.btn_back);
        adapter = new DeviceTypeAdapter();
        tvTitle.setText(R.string.activity_title_select_device);
        rv = (RecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the configuration flow closes this screen; any other
        // result returns the user to the list.
        if (requestCode == REQUEST_CODE_CONFIG_WIFI && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_device_type_activity);
        initView();
        initEvent();
        getData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Position 0 sends type "4" and position 1 sends "15", each with its matching name in
     * BleConfigActivity.deviceName. Any other position, including -1, starts nothing.
     */
    public void onItemClick(int position) {
        Intent intent = new Intent();
        switch (position) {
            case 0:
                intent.setClass(this, BleConfigFirstActivity.class);
                intent.putExtra(EXTRA_TYPE, "4");
                BleConfigActivity.deviceName = getString(R.string.device_type_motion_camera);
                startActivityForResult(intent, REQUEST_CODE_CONFIG_WIFI);
                break;
            case 1:
                intent.setClass(this, BleConfigFirstActivity.class);
                intent.putExtra(EXTRA_TYPE, "15");
                BleConfigActivity.deviceName = getString(R.string.device_type_security_camera);
                startActivityForResult(intent, REQUEST_CODE_CONFIG_WIFI);
                break;
        }
    }

    private class DeviceTypeAdapter extends RecyclerView.Adapter<DeviceTypeAdapter.DeviceViewHolder> {

        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_type_item_layout, parent, false);
            return new DeviceViewHolder(view);
        }

        @SuppressLint("CheckResult")
        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
            holder.getNameView().setText(distributionVos.get(position).getMessage());
            // Glide loads the entry's getCode() value, which getData sets up with a mipmap id,
            // into the icon view.
            Glide.with(SelectDeviceTypeActivity.this).load(distributionVos.get(position).getCode()).into(holder.getIconView());
            RxViews.clicks(holder.getRootView()).subscribe(new Consumer<View>() {
                @Override
                public void accept(View view) {
                    // The position is read at click time rather than at bind time, so it follows
                    // later list changes. getAdapterPosition returns -1 for a detached holder, and
                    // onItemClick ignores that value.
                    onItemClick(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return distributionVos.size();
        }

        /**
         * Holds the root, name and icon views of one device_type_item_layout row so binding avoids
         * repeated lookups.
         */
        public class DeviceViewHolder extends RecyclerView.ViewHolder {

            private View rootView;
            private TextView nameView;
            private ImageView iconView;

            public DeviceViewHolder(View itemView) {
                super(itemView);
                this.rootView = itemView;
                nameView = itemView.findViewById(R.id.tv_name);
                iconView = itemView.findViewById(R.id.iv_icon);
            }

            public View getRootView() {
                return rootView;
            }

            public TextView getNameView() {
                return nameView;
            }

            public ImageView getIconView() {
                return iconView;
            }
        }
    }
}
