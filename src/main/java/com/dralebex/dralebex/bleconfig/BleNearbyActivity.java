/*
 * Lists nearby Bluetooth devices, starting with the one passed in by BleConfigFirstActivity, and
 * lets swipe-to-refresh clear the list and scan again. Tapping a row stops the scan, drops any
 * existing connection and connects under a non-cancelable wait dialog. When the manager reports a
 * connection with state 1, BleConfigActivity is opened. An OK result from it finishes this screen
 * with OK, while a cancel result triggers a fresh scan. Scan and connection events reach this
 * screen only between onResume and onPause.
 */
package com.dralebex.dralebex.bleconfig;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

import java.util.ArrayList;

public class BleNearbyActivity extends BaseActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Backs DeviceAdapter directly. Results are appended without any duplicate check, so a device
     * reported twice appears as two rows.
     */
    private final ArrayList<BleScanResult> devs = new ArrayList<>();
    private String TAG = "BleNearbyActivity>>";
    private final int REQUEST_CODE_CONFIG_WIFI = 0;
    private ListView lvAp;
    private SwipeRefreshLayout srlAp;
    private BleManager manager;
    private DeviceAdapter adapter;
    private BleManager.BleListener bleListener = new BleManager.BleListener() {
        @Override
        public void onConnected() {
            if(manager!=null){
                // Only state 1 leads on to configuration, the same value onItemClick checks before
                // disconnecting. Other states leave the connect dialog open.
                if (manager.getConnectState() == 1) {
                    cancelTimeout();
                    goToBleConfig();
                }
            }

        }

        @Override
        public void onDeviceFound(BleScanResult result) {
            addData(result);
            // The first result of a refresh stops the swipe spinner, even though the scan may
            // still be running.
            srlAp.setRefreshing(false);
        }

        @Override
        public void onScanStarted() {

        }

        @Override
        public void onScanStopped() {
            srlAp.setRefreshing(false);
        }

        @Override
        public void onConnectFailed() {
            // The connect dialog from showWaitDialog blocks the back key, so this callback or
            // onConnected is what closes it.
            cancelTimeout();
            App.showToast(getString(R.string.ble_error));

        }
    };

    private void goToBleConfig() {
        Intent it = new Intent(this, BleConfigActivity.class);
        startActivityForResult(it, REQUEST_CODE_CONFIG_WIFI);
    }

    /**
     * The adapter must already exist, which is why onCreate runs initView before initData.
     */
    private void addData(BleScanResult result) {
        devs.add(result);
        adapter.notifyDataSetChanged();
    }

    private class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return devs.size();
        }

        @Override
        public Object getItem(int position) {
            return devs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through a ViewHolder kept in the view's tag. A recycled row reuses its
         * saved views instead of looking them up again.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            View rowView = convertView;
            if (rowView == null) {
                rowView = LayoutInflater.from(BleNearbyActivity.this).inflate(R.layout.wifi_ap_item, null);
                holder.titleView = (TextView) rowView.findViewById(R.id.text);
                holder.iconView = (ImageView) rowView.findViewById(R.id.ap_wifi_icon);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            BleScanResult scanResult = devs.get(position);
            holder.titleView.setText(scanResult.getLabel());
            int iconLevel = BleManager.getIconLevel(scanResult.getType());

            // getIconLevel results of 4, 3 and 2 pick matching icons, and any other value,
            // including 0 or 5, falls back to the level-1 icon.
            if(iconLevel == 4){
                holder.iconView.setImageResource(R.mipmap.ic_wifi_level_4);
            }else if(iconLevel == 3){
                holder.iconView.setImageResource(R.mipmap.ic_wifi_level_3);
            }else if (iconLevel == 2){
                holder.iconView.setImageResource(R.mipmap.ic_wifi_level_2);
            }else {
                holder.iconView.setImageResource(R.mipmap.ic_wifi_level_1);
            }

            return rowView;
        }

        private class ViewHolder {
            private TextView titleView;
            private ImageView iconView;
        }
    }

    private void connect(BleScanResult result) {
        showWaitDialog(getString(R.string.connect_hint));
        if(manager!=null){
            manager.connect(result);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // RESULT_OK ends this screen so the OK travels back through BleConfigFirstActivity.
        // RESULT_CANCELED clears the list and scans again.
        if (requestCode == REQUEST_CODE_CONFIG_WIFI) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                refresh();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        manager.stopScan();
        // The bounds check guards against a tap on a row that a refresh has just removed from
        // devs.
        if (position < devs.size()) {
            // An existing connection is dropped first, so connecting to another row does not leave
            // two connections open.
            if (manager.getConnectState() == 1) {
                manager.disconnect();
            }
            connect(devs.get(position));
        }
    }

    private void initData() {
        // The device found by the first screen becomes the initial row before any scan runs here.
        BleScanResult result = (BleScanResult) getIntent().getSerializableExtra("EXTRA_DEVICE");
        addData(result);
    }

    private void initEvent() {
        srlAp.setOnRefreshListener(this);
        lvAp.setOnItemClickListener(this);
    }

    private void initView() {
        TextView tvName = (TextView) findViewById(R.id.tv_title_name);
        srlAp = (SwipeRefreshLayout) findViewById(R.id.srl_ap);
        lvAp = (ListView) findViewById(R.id.lv_ap);
        tvName.setText(R.string.title_ble_config);
        adapter=new DeviceAdapter();
        lvAp.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_ble_scan);
        manager= BleManager.getInstance();
        initView();
        initEvent();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(manager!=null) {
            manager.stopScan();
            manager.removeListener(bleListener);
        }
        // After super.onDestroy has already dismissed and cleared the wait dialog, cancelTimeout
        // finds nothing showing and does nothing.
        bleListener=null;
        cancelTimeout();
    }

    @Override
    public void onBack(View view) {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(manager!=null){
            manager.removeListener(bleListener);
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registering on every resume means events resume after returning from
        // BleConfigActivity or any other screen.
        if(manager!=null){
            manager.addListener(bleListener);
        }
    }

    private void refresh() {
        // Clearing first means the list then shows only results of the new scan, and the device
        // handed over by the first screen is dropped.
        devs.clear();
        adapter.notifyDataSetChanged();
        startScan();
    }

    private void startScan() {
        if(manager!=null) {
            manager.startScan();
        }
    }
}
