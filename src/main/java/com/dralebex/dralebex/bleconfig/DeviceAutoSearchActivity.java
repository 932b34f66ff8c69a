/*
 * Runs a timed Bluetooth LE search for a device to configure and hands a connected device to
 * BleConfigActivity. onCreate calls handlerNext, which checks location permission, the location
 * service, Bluetooth permissions and the Bluetooth switch in turn. Only then does
 * startCountdownSearch start the scan and a timer of the same length. The listener, attached only
 * between onResume and onPause, collects devices by label into scanBleList, and the timer checks
 * that list every five seconds. A successful configuration result is passed back to this
 * activity's caller, and the activity then finishes.
 */
package com.dralebex.dralebex.bleconfig;

import app.media.Logger;
import app.ui.binding.CirclePippleBinding;
import com.lxj.xpopup.XPopup;
import rx.RxViews;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.dialog.xpopup.CustomBottomListPopup;
import com.dralebex.dralebex.view.SelectDeviceTypeActivity;

import java.util.ArrayList;
import java.util.List;

public class DeviceAutoSearchActivity extends BaseActivity implements View.OnClickListener,
                                                                     CustomBottomListPopup.ItemClickListener {
    private static final String TAG = DeviceAutoSearchActivity.class.getSimpleName() + ">>>";
    /**
     * This code serves both as the request code for both permission requests and as the request
     * code for BleConfigActivity. onActivityResult treats any code other than REQUEST_OPEN_BLE
     * that returns RESULT_OK as a finished configuration.
     */
    public static final int REQUEST_CODE_CONFIG_WIFI = 0;
    /**
     * Passed to requestEnableBluetooth; when it comes back with RESULT_OK, onActivityResult starts
     * the search.
     */
    private final int REQUEST_OPEN_BLE = 10;
    /**
     * 180000 ms is 180 s. It is used both as the scan duration handed to the manager and as the
     * countdown length, so the two end together.
     */
    public static final long BLE_SEARCH_COUNTDOWN = 180000;
    public static final int BLE_GOTO_BL_LIMIT = 1;
    private CirclePippleBinding binding;
    private CountDownTimer timer;
    private BleManager manager;
    private CustomBottomListPopup customBottomListPopup;
    /**
     * Holds distinct devices (by label) for the current search. It is cleared in onCreate, when
     * the action button restarts the search, and when the timer finishes. The popup is given this
     * same list object.
     */
    private List<BleScanResult> scanBleList = new ArrayList<>();
    /**
     * Attached in onResume and removed in onPause and onDestroy, then set to null in onDestroy.
     */
    private BleManager.BleListener bleListener = new BleManager.BleListener() {
        @Override
        public void onScanStopped() {
            Logger.logInfo(TAG, "onStopScan");
        }

        @Override
        public void onDeviceFound(BleScanResult bleScanResult) {
            Logger.logInfo(TAG, "onScanBle:" + bleScanResult.getLabel());
            handlerDeviceScanned(bleScanResult);
        }

        @Override
        public void onConnected() {
            if (manager != null) {
                // Only connect state 1 moves on to configuration; any other state reported here is
                // ignored.
                if (manager.getConnectState() == 1) {
                    cancelTimeout();
                    goToBleConfig();
                }
            }
        }

        @Override
        public void onScanStarted() {

        }

        @Override
        public void onConnectFailed() {
            // onScanStopped here only logs. The title is re-enabled so the user can pick a device
            // type manually.
            cancelTimeout();
            onScanStopped();
            App.showToast(getString(R.string.ble_connect_error));
            steAutoTextClick(true, false);
        }
    };

    /**
     * Requests only the Bluetooth permissions still missing, under REQUEST_CODE_CONFIG_WIFI. It
     * returns false once a request is issued, and the answer arrives in
     * onRequestPermissionsResult. handlerNext calls it only on API 31 and above.
     */
    public static boolean checkBlePermission(Activity activity) {
        boolean hasPermission = true;
        List<String> missing = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(activity,
                               Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.BLUETOOTH_CONNECT);
            hasPermission = false;
        }

        if (ContextCompat.checkSelfPermission(activity,
                               Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.BLUETOOTH_SCAN);
            hasPermission = false;
        }

        if (!hasPermission) {
            ActivityCompat.requestPermissions(activity,
                                     missing.toArray(new String[missing.size()]),
                                     REQUEST_CODE_CONFIG_WIFI
            );
        }

        return hasPermission;
    }

    // 每 5 秒检查一次，已扫描到设备则停止搜索并连接或列出设备
    private void checkCondition(int seconds) {
        // The value is the whole seconds remaining on the countdown. For example, 175000 to 175999
        // ms left gives 175, and 175 % 5 == 0 triggers a check.
        if (seconds % 5 == 0) {
            if (!scanBleList.isEmpty()) {
                gotoConnectOrBlList();
            }
        }

    }

    /**
     * Requests whichever of fine and coarse location is missing. A false return means the flow
     * continues in onRequestPermissionsResult.
     */
    private boolean checkPermission() {
        boolean result = true;
        List<String> missing = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this,
                               Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
            result = false;
        }
        if (ContextCompat.checkSelfPermission(this,
                               Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            result = false;
        }
        if (!result) {
            ActivityCompat.requestPermissions(this,
                                     missing.toArray(new String[missing.size()]),
                                     REQUEST_CODE_CONFIG_WIFI
            );
        }
        return result;
    }

    /**
     * The boolean from manager.connect is only logged. The outcome reaches this activity through
     * the listener's onConnected or onConnectFailed.
     */
    private void connect(BleScanResult bleScanResult) {
        if (manager != null) {
            showWaitDialog(getString(R.string.ble_connect_progress));
            boolean bleConnect = manager.connect(bleScanResult);
            Logger.logInfo(TAG, "bleConnect:" + bleConnect);
        }
    }

    /**
     * Any earlier timer is cancelled first, so restarting the search never leaves two timers
     * ticking.
     */
    private void countdown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new CountDownTimer(BLE_SEARCH_COUNTDOWN, 1000) {
            @Override
            public void onTick(long l) {
                int seconds = (int) (l / 1000);
                checkCondition(seconds);
            }

            @Override
            public void onFinish() {
                // When the time runs out with nothing picked up by checkCondition, scanning stops
                // and the title shows the timeout state with the subtitle visible. The list is
                // emptied for the next search.
                manager.stopScan();
                steAutoTextClick(true, true);
                scanBleList.clear();
            }
        };
        timer.start();
    }

    private void goToBleConfig() {

        Intent intent = new Intent(this, BleConfigActivity.class);
        // The device name is set through a static field on BleConfigActivity before the launch.
        // The result comes back in onActivityResult under REQUEST_CODE_CONFIG_WIFI.
        BleConfigActivity.deviceName = getString(R.string.mification_unknown);
        startActivityForResult(intent, REQUEST_CODE_CONFIG_WIFI);
        steAutoTextClick(true, false);
    }

    /**
     * Scan and timer are stopped before acting on the list. With one device, the texts are hidden
     * and it is connected at once. With more than one, the title is re-enabled and the user picks
     * from a list. An empty list only stops the search.
     */
    private void gotoConnectOrBlList() {
        stopCountdownSearch();
        if (scanBleList.size() == 1) {
            binding.titleText.setVisibility(View.GONE);
            binding.subtitleText.setVisibility(View.GONE);
            connect(scanBleList.get(0));
        } else if (scanBleList.size() > 1) {
            steAutoTextClick(true, false);
            showDeviceListDialog();
        }
    }

    private void gotoLocationSettings() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If starting the location settings screen throws, the general settings screen is opened
        // instead; that second call is not caught.
        try {
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            Logger.logDebug(TAG, "gotoLocationSettings: ");
            intent.setAction(Settings.ACTION_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * Devices are matched by getLabel, so a repeat with the same label is dropped, and both
     * branches add a new label the same way.
     */
    private void handlerDeviceScanned(BleScanResult ble) {
        if (!scanBleList.isEmpty()) {
            for (BleScanResult bleScanResult : scanBleList) {
                if (bleScanResult.getLabel().equals(ble.getLabel())) {
                    return;
                }
            }
            scanBleList.add(ble);
        } else {
            scanBleList.add(ble);
        }

    }

    /**
     * Checks run in a fixed order: location permission, location service, Bluetooth permissions on
     * API 31 and above, Bluetooth switched on, then the search. A failed step shows a dialog or
     * issues a request and stops there. Permission and Bluetooth-enable answers re-enter through
     * onRequestPermissionsResult or onActivityResult. After the location dialog, only the action
     * button starts a search.
     */
    private void handlerNext() {
        if (checkPermission()) {
            if (!isLocationEnabled()) {
                showLocationDialog();
            } else {
                // API 31 is Android 12, where BLUETOOTH_SCAN and BLUETOOTH_CONNECT became runtime
                // permissions.
                if (Build.VERSION.SDK_INT >= 31) {
                    if (!checkBlePermission(this)) {
                        return;
                    }
                }

                if (manager != null) {
                    if (!manager.isBluetoothEnabled()) {
                        manager.requestEnableBluetooth(this, REQUEST_OPEN_BLE);
                        return;
                    }
                }
                startCountdownSearch();
            }
        }
    }

    @SuppressLint("CheckResult")
    private void initEvent() {
        RxViews.clicks(binding.actionButton).subscribe(this::onClick);
        RxViews.clicks(binding.header.backButton).subscribe(this::onClick);
        RxViews.clicks(binding.titleText).subscribe(this::onClick);
        // Starts in the searching state with the title disabled, because onCreate goes straight on
        // to handlerNext.
        steAutoTextClick(false, false);
    }

    private void initView() {
        binding.header.title.setText(getString(R.string.setting_distribution_network));
        binding.pippleLineView.startRipple();
    }

    private void showDeviceListDialog() {
        // The popup shows scanBleList itself, and item taps come back through onItemClick.
        customBottomListPopup = new CustomBottomListPopup(this, scanBleList);
        customBottomListPopup.setListener(this);
        new XPopup.Builder(this).dismissOnTouchOutside(Boolean.TRUE)
        .destroyOnDismiss(true).enableDrag(false).asCustom(customBottomListPopup).show();
    }

    private void showLocationDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.location_off)
                .setMessage(R.string.message_dialog_open_location_service)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.top_size, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        gotoLocationSettings();
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Scan and countdown start together with the same duration.
     */
    private void startCountdownSearch() {
        startScan();
        countdown();
    }

    private void startScan() {
        Logger.logInfo(TAG, "startScan" + manager);
        if (manager != null) {
            manager.startScanFor(BLE_SEARCH_COUNTDOWN);
        }
    }

    /**
     * With click true, the ripple stops, the title shows the auto-search text and is enabled, and
     * the timer is cancelled. With click false, the title shows the close text and is disabled,
     * the ripple restarts and the subtitle is hidden. The work is posted with runOnUiThread so the
     * method can be called from any thread.
     */
    private void steAutoTextClick(final boolean click, final boolean isTimeout) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (click) {
                    binding.pippleLineView.stopRipple();
                    binding.titleText.setText(R.string.setting_auto_search);
                    binding.titleText.setTextColor(
                            ContextCompat.getColor(DeviceAutoSearchActivity.this,
                                                  R.color.color_197AE4));
                    binding.titleText.setVisibility(View.VISIBLE);
                    binding.subtitleText.setVisibility(View.VISIBLE);
                    // This overrides the line above: the subtitle stays visible only after a
                    // timeout.
                    if (isTimeout) {
                        binding.subtitleText.setVisibility(View.VISIBLE);
                    } else {
                        binding.subtitleText.setVisibility(View.GONE);
                    }
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                } else {
                    binding.titleText.setText(R.string.close);
                    binding.titleText.setTextColor(
                            ContextCompat.getColor(DeviceAutoSearchActivity.this,
                                                  R.color.color_FF2A30));
                    binding.pippleLineView.startRipple();
                    binding.subtitleText.setVisibility(View.GONE);
                }
                // The title is clickable only in the idle state, so onClick handles it only after
                // a search has ended or failed.
                binding.titleText.setEnabled(click);
            }
        });
    }

    /**
     * Stops the ripple, the scan and the timer, but leaves scanBleList and the title as they are.
     */
    private void stopCountdownSearch() {
        binding.pippleLineView.stopRipple();
        if (manager != null) {
            manager.stopScan();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public boolean isLocationEnabled() {
        int locationMode;

        //位置信息设置，判断用户是否已经打开位置信息
        try {
            // Throws SettingNotFoundException when the setting is absent, which returns false.
            locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            LocationManager lm = (LocationManager) getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            // The result of getLastKnownLocation is discarded; the call is made only when fine
            // location has been granted.
            if (ContextCompat.checkSelfPermission(this,
                                   Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
                //已授予精确定位权限时，读取一次最近的网络位置
                lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }


        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        // Values above 1 (battery saving and high accuracy) count as enabled. Off (0) and
        // device-only (1) do not.
        return (locationMode > 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from the Bluetooth-enable request starts the search directly, without going
        // back through handlerNext.
        if (requestCode == REQUEST_OPEN_BLE) {
            if (resultCode == RESULT_OK) {
                startCountdownSearch();
            }
        } else if (resultCode == RESULT_OK) {
            // The configuration result and its data are passed straight on to this activity's
            // caller.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // The title is enabled only in the idle state. Tapping it stops any search and opens
        // manual device-type selection.
        if (view.getId() == R.id.pipple_title_text) {
            stopCountdownSearch();
            startActivity(new Intent(this, SelectDeviceTypeActivity.class));
            steAutoTextClick(true, false);
        } else if (view.getId() == R.id.button_back) {
            finish();
        } else if (view.getId() == R.id.pipple_action_button) {
            // The action button restarts the search with an empty list and skips handlerNext's
            // permission and Bluetooth checks.
            steAutoTextClick(false, false);
            scanBleList.clear();
            startCountdownSearch();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = CirclePippleBinding.inflate(getLayoutInflater());
        setContentView(binding.getRootView());
        // The manager comes from getInstance, and its listener is added later in onResume. A scan
        // started by handlerNext here reports to this activity only after that.
        manager = BleManager.getInstance();
        initView();
        initEvent();
        scanBleList.clear();
        handlerNext();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener, stops the scan, disconnects, then releases the manager.
        if (manager != null) {
            manager.removeListener(bleListener);
            manager.stopScan();
            manager.disconnect();
            manager.release();
        }
        bleListener = null;
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    @Override
    public void onItemClick(BleScanResult bleScanResult) {
        Logger.logInfo(TAG, "选择：" + bleScanResult.toString());
        // A device picked from the popup goes through the same connect path as the single-device
        // case.
        connect(bleScanResult);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (manager != null) {
            // While paused, this activity gets no scan or connection callbacks.
            manager.removeListener(bleListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the current fine-location permission instead of grantResults, so it handles the
        // location and BLE requests alike. If fine location is granted and no Bluetooth permission
        // was just denied, handlerNext runs again and asks for whatever is still missing.
        boolean bleDenied = false;
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if ((Manifest.permission.BLUETOOTH_SCAN.equals(permissions[i])
                 || Manifest.permission.BLUETOOTH_CONNECT.equals(permissions[i]))
                && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                bleDenied = true;
            }
        }
        if (ContextCompat.checkSelfPermission(this,
                               Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
            // Without fine location, the activity shows a toast, stops the ripple and makes no
            // retry; the action button is then the way to search again.
            App.showToast(getString(R.string.message_location_denied));
            binding.pippleLineView.stopRipple();
        } else if (bleDenied) {
            binding.pippleLineView.stopRipple();
        } else {
            handlerNext();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        cancelTimeout();
        if (manager != null) {
            // The listener is re-attached on every resume, which pairs with its removal in
            // onPause.
            manager.addListener(bleListener);
        }
    }
}
