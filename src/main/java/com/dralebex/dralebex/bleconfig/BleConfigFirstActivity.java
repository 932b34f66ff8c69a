/*
 * First screen of the Bluetooth setup flow: the Next button runs a chain of checks before a scan
 * starts. The chain covers location permissions, the system location service, Bluetooth
 * permissions on API 31 and later, and whether Bluetooth is on. A scan runs under a cancelable
 * wait dialog, and the first device reported stops it and opens BleNearbyActivity with that
 * result. An OK result from that screen is passed back to this activity's caller. The shared
 * BleManager delivers events only while this activity is resumed, and it is stopped, disconnected
 * and released when the activity is destroyed.
 */
package com.dralebex.dralebex.bleconfig;

import app.media.Logger;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

import java.util.ArrayList;

public class BleConfigFirstActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static and public, so every instance and other classes share one value. initView overwrites
     * it from the EXTRA_TYPE extra, which leaves it null when the extra is absent.
     */
    public static String DEVICE_TYPE="4";
    private String TAG = "BleConfigFirstActivity>>";
    /**
     * onActivityResult treats any request code other than REQUEST_OPEN_BLE as a result from the
     * nearby list, so this value is not compared directly.
     */
    private final int REQUEST_CODE_BLE_LIST = 1;
    private final int REQUEST_OPEN_BLE = 10;
    private Button btnBack;
    private Button btnNext;
    private BleManager manager;


    private BleManager.BleListener bleListener = new BleManager.BleListener() {
        @Override
        public void onConnected() {

        }

        @Override
        public void onDeviceFound(BleScanResult result) {
            // Any single found device ends the scan and moves on, so this screen never collects
            // more than the first result.
            handlerDeviceScaned(result);
        }

        @Override
        public void onScanStarted() {

        }

        @Override
        public void onScanStopped() {
            // Fires whenever the manager reports the scan stopped, and each time it closes the
            // wait dialog and shows the no-device text dialog.
            handlerNoBleDeviceScaned();
        }

        @Override
        public void onConnectFailed() {

        }
    };

    private void handlerDeviceScaned(BleScanResult result) {
        // cancelTimeout cancels the cancelable scan dialog, which also runs doOnDialogCancel and
        // its stopScan. The explicit stopScan that follows repeats that.
        cancelTimeout();
        if (manager != null){
            manager.stopScan();
        }
        Intent intent = new Intent(this, BleNearbyActivity.class);
        // BleNearbyActivity reads this back with getSerializableExtra and shows it as the first
        // row of its list.
        intent.putExtra("EXTRA_DEVICE", result);
        startActivityForResult(intent, REQUEST_CODE_BLE_LIST);
    }

    private void handlerNoBleDeviceScaned() {
        cancelTimeout();
        showTextViewDialog(getString(R.string.ble_scan_no_device));
    }

    @Override
    public void doOnDialogCancel() {
        super.doOnDialogCancel();
        if(manager!=null){
            manager.stopScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the enable-Bluetooth request starts the scan only if the user agreed. A
        // refusal leaves the screen waiting for another tap on Next.
        if(requestCode==REQUEST_OPEN_BLE){
            if(resultCode==Activity.RESULT_OK){
                startScan();
            }
        }else {
            if (resultCode == Activity.RESULT_OK) {
                // The intent from BleNearbyActivity is forwarded unchanged, so the caller of this
                // activity receives the final result of the whole flow.
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    public void initView() {
        DEVICE_TYPE= getIntent().getStringExtra("EXTRA_TYPE");
        TextView tvName = (TextView) findViewById(R.id.tv_title_name);
        btnNext = (Button) findViewById(R.id.btn_first_ble_config_next);
        btnBack = (Button) findViewById(R.id.btn_back);
        tvName.setText(R.string.title_ble_config);
    }

    private void initEvent() {
        btnBack.setOnClickListener(this);
        btnNext.setOnClickListener(this);
    }

    /**
     * Returns true only for location modes above sensors-only, so device-only (GPS) mode counts as
     * off. For example, LOCATION_MODE_HIGH_ACCURACY passes, while LOCATION_MODE_SENSORS_ONLY and
     * OFF return false, as does a missing setting.
     */
    public boolean isLocationEnabled() {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
               locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return locationMode > Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_first_ble_config_next:
                handlerNext();
                break;
            case R.id.btn_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Each gate either fixes nothing and returns, or triggers a system request, and none of them
     * resumes the flow when it completes. After granting a permission the user must tap Next
     * again. The one exception is the enable-Bluetooth request, which is continued from
     * onActivityResult.
     */
    private void handlerNext() {
        if (checkPermission()) {
            if (!isLocationEnabled()) {
                showLocationDialog();
            }else {
                if (Build.VERSION.SDK_INT>=31){
                    if(!checkBlePermission(this)){
                        return;
                    }
                }

                // With a null manager this falls through to startScan, which then shows the wait
                // dialog without scanning.
                if(manager!=null&&!manager.isBluetoothEnabled()){
                    manager.requestEnableBluetooth(this,REQUEST_OPEN_BLE);
                } else {
                    startScan();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermission() {
        boolean enable = true;
        ArrayList<String> permissionStringArrayList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            enable = false;
            permissionStringArrayList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            enable = false;
            permissionStringArrayList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!enable) {
            ActivityCompat.requestPermissions(
                    this,
                    permissionStringArrayList.toArray(new String[permissionStringArrayList.size()]), 0);
        }
        return enable;
    }

    /**
     * Not cancelable, so the user must choose a button. Yes opens the location settings screen,
     * and neither button retries the scan.
     */
    private void showLocationDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.App_location_permission_title)
                .setMessage(R.string.App_location_permission_location_service_off)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        gotoLocationSettings();
                        dialogInterface.cancel();
                    }
                }).setCancelable(false).show();
    }

    /**
     * Falls back to the general settings screen when the location settings screen cannot be
     * started.
     */
    private void gotoLocationSettings() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        } catch (Exception ex) {
            Logger.logDebug(TAG, "gotoLocationSettings: ");
            intent.setAction(Settings.ACTION_SETTINGS);
            startActivity(intent);
        }
    }

    private void startScan() {

        // The dialog is shown before the scan starts, so that cancelTimeout in the found or
        // stopped callbacks has a dialog to close.
        showCancelableWaitDialog(getString(R.string.ble_scan_wait));
        if(manager!=null) {
            manager.startScanLimited(1);
        }

    }

    @TargetApi(Build.VERSION_CODES.S)
    public static boolean checkBlePermission(Activity context){
        boolean hasPermission=true;
        ArrayList<String> permissionStringList = new ArrayList<>();
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
            permissionStringList.add(Manifest.permission.BLUETOOTH_CONNECT);
            hasPermission=false;
        }
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED){
            permissionStringList.add(Manifest.permission.BLUETOOTH_SCAN);
            hasPermission=false;
        }
        if(!hasPermission){
            ActivityCompat.requestPermissions(
                    context,
                    permissionStringList.toArray(new String[permissionStringList.size()]), 0);
        }
        return hasPermission;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_ble_connect_first);
        manager = BleManager.getInstance();
        initView();
        initEvent();
    }

    /**
     * The listener is registered only while resumed. Events that arrive while BleNearbyActivity is
     * on top reach that screen's listener instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(manager!=null){
            manager.addListener(bleListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(manager!=null){
            manager.removeListener(bleListener);
        }
    }

    /**
     * Releases the shared manager from getInstance after removing the listener and stopping any
     * scan or connection, then drops the listener reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(manager!=null){
            manager.removeListener(bleListener);
            manager.stopScan();
            manager.disconnect();
            manager.release();
        }

        bleListener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            App.showToast(getString(R.string.App_location_permission_prompt));
        }
    }
}
