/*
 * Drives the app's Bluetooth Wi-Fi setup screens end to end under Robolectric against BleCamera, a
 * simulated camera on the shadow Bluetooth stack, and checks what reaches the camera, the
 * VendorServer and the screens. Each test signs in, builds a BleCamera with the networks it
 * accepts, then builds each screen from the intent the previous one started, polling with
 * idleUntil, which runs the main looper and moves its clock. The camera reads frames the app
 * writes to its write characteristic and answers through its notify characteristic. After a
 * credentials frame whose password matches one of its networks, it posts an online report to the
 * server. The BleManager singleton, App.deviceList and the server from StandIns.server() outlive a
 * single screen, so setUp releases BleManager before each test. A camera must be built before the
 * app connects to its address, and advertise reaches only scans already running.
 */
package com.dralebex.dralebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dralebex.dralebex.bleconfig.BleConfigActivity;
import com.dralebex.dralebex.bleconfig.BleConfigFirstActivity;
import com.dralebex.dralebex.bleconfig.BleNearbyActivity;
import com.dralebex.dralebex.bleconfig.BleManager;
import com.dralebex.dralebex.bleconfig.BleScanResult;
import com.dralebex.dralebex.bleconfig.DeviceAutoSearchActivity;
import com.dralebex.dralebex.fragment.DeviceFragment;
import com.dralebex.dralebex.view.IntroductionActivity;
import com.dralebex.dralebex.view.LoginActivity;
import com.dralebex.dralebex.view.SelectDeviceTypeActivity;
import com.dralebex.dralebex.view.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.model.DeviceInfo;
import vendor.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class BleConfigTest {
    /**
     * Server the camera reports to and that tests seed with accounts and devices; taken anew in
     * setUp.
     */
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIns.server();
        Application app = RuntimeEnvironment.getApplication();
        // BleManager is a singleton; a fresh one is built on this test's Bluetooth adapter.
        BleManager.getInstance().release();
        // Grants the location and Bluetooth scan and connect permissions before any screen is
        // built, so the screens' permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        // Location mode is set to high accuracy so that checks for location services being on
        // pass.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Enabled before any test builds a camera or a screen, since both go through this adapter.
        adapter().enable();
    }

    @Test
    public void addsTheCameraFoundByBleSearch() throws Exception {
        signIn("ble");
        // Built before any screen, so its connection interceptor is in place when the app connects
        // to this address.
        BleCamera camera = new BleCamera(newUid(), "CAM-7A21", "00:11:22:33:44:55", server);
        // Insertion order matters: the Wi-Fi list reply names HomeNet first, as network 1 with
        // signal -50, and Neighbour second, with -60.
        camera.networks.put("HomeNet", "homepass1");
        camera.networks.put("Neighbour", "other");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the startup work the main screen posted before its fragment's add button is
        // clicked.
        ShadowLooper.idleMainLooper();
        deviceFragment(main).getView().findViewById(R.id.btn_add).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceAutoSearchActivity.class.getName(), search.getComponent().getClassName());

        DeviceAutoSearchActivity auto = Robolectric.buildActivity(DeviceAutoSearchActivity.class, search).setup().get();
        // Advertised only after the search screen is set up, because advertise reaches only the
        // scans running at that moment.
        camera.advertise();
        Intent[] next = new Intent[1];
        // next[0] keeps the intent the lambda polled, because each getNextStartedActivity call
        // removes that intent from the list.
        assertTrue(idleUntil(() -> (next[0] = shadowOf(auto).getNextStartedActivity()) != null, 15000));
        assertEquals(BleConfigActivity.class.getName(), next[0].getComponent().getClassName());

        BleConfigActivity config = Robolectric.buildActivity(BleConfigActivity.class, next[0]).setup().get();
        EditText ssid = config.findViewById(R.id.et_ssid);
        // The SSID field fills in only after the camera's Wi-Fi list reply arrives, so the test
        // polls rather than reading it once.
        assertTrue(idleUntil(() -> "HomeNet".equals(ssid.getText().toString()), 5000));
        ((EditText) config.findViewById(R.id.et_password)).setText("homepass1");
        config.findViewById(R.id.btn_pair).performClick();

        // the add-device reply's help page opens on top of the main screen (listed newest first)
        Intent[] help = new Intent[1];
        // The limit is generous: between the click and the next screen, the camera alone waits 1.5
        // s of looper time before reporting online.
        assertTrue(idleUntil(() -> (help[0] = shadowOf(config).getNextStartedActivity()) != null, 40000));
        assertEquals(IntroductionActivity.class.getName(), help[0].getComponent().getClassName());
        // The help page URL is built from the host given in the dralebex.host system property.
        assertEquals(System.getProperty("dralebex.host") + "/help/index.html", help[0].getStringExtra("url"));
        next[0] = shadowOf(config).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The camera recorded the credentials it parsed from the app's frame, which shows they
        // crossed the BLE link.
        assertEquals("HomeNet", camera.ssid);
        assertEquals("homepass1", camera.password);

        Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        // The main screen built from the setup screen's intent must end up with the new uid in
        // App.deviceList.
        assertTrue(idleUntil(() -> hasDevice(camera.uid), 5000));
    }

    @Test
    public void searchScreenOffersTheManualTypeChoice() {
        DeviceAutoSearchActivity auto = Robolectric.buildActivity(DeviceAutoSearchActivity.class).setup().get();
        auto.findViewById(R.id.pipple_title_text).performClick();
        Intent manual = shadowOf(auto).getNextStartedActivity();
        assertEquals(SelectDeviceTypeActivity.class.getName(), manual.getComponent().getClassName());
    }

    @Test
    public void redoesTheWifiOfAnExistingCamera() throws Exception {
        long me = signIn("bleagain");
        BleCamera camera = new BleCamera(newUid(), "CAM-0B02", "00:11:22:33:44:66", server);
        // Binds the camera to this user under the name Porch and marks it online, so it is in the
        // device list before it is reconfigured.
        server.addDevice(me, camera.uid, "Porch", 4);
        server.deviceOnline(camera.uid, "21");
        camera.networks.put("NewRouter", "newpass22");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(idleUntil(() -> hasDevice(camera.uid), 5000));
        // Position 0 is the only device this user has.
        Intent settings = new Intent(main, SettingActivity.class).putExtra("position", 0);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        setting.findViewById(R.id.ltConfig).performClick();
        Intent first = shadowOf(setting).getNextStartedActivity();
        assertEquals(BleConfigFirstActivity.class.getName(), first.getComponent().getClassName());

        BleConfigFirstActivity step1 = Robolectric.buildActivity(BleConfigFirstActivity.class, first).setup().get();
        step1.findViewById(R.id.btn_first_ble_config_next).performClick();
        // Advertised after the Next click and before the nearby screen is built, so only a scan
        // already running at that point hears it.
        camera.advertise();
        Intent nearby = shadowOf(step1).getNextStartedActivity();
        assertEquals(BleNearbyActivity.class.getName(), nearby.getComponent().getClassName());

        BleNearbyActivity step2 = Robolectric.buildActivity(BleNearbyActivity.class, nearby).setup().get();
        ListView list = step2.findViewById(R.id.lv_ap);
        // Clicks the first row with a view taken from the adapter, as a real tap would supply it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(step2).getNextStartedActivity()) != null, 5000));

        BleConfigActivity config = Robolectric.buildActivity(BleConfigActivity.class, next[0]).setup().get();
        // The device-name field's hint carries the existing name from the server.
        assertEquals("Porch", ((EditText) config.findViewById(R.id.et_dev_name)).getHint().toString());
        EditText ssid = config.findViewById(R.id.et_ssid);
        assertTrue(idleUntil(() -> "NewRouter".equals(ssid.getText().toString()), 5000));
        ((EditText) config.findViewById(R.id.et_password)).setText("newpass22");
        config.findViewById(R.id.btn_pair).performClick();

        assertTrue(idleUntil(() -> (next[0] = shadowOf(config).getNextStartedActivity()) != null, 40000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // dialogText reads whichever dialog was shown last, so this checks that the final dialog
        // shows the success text.
        assertEquals(config.getString(R.string.配网成功_开始录像), dialogText(R.id.loadingInfoTextView));
        assertEquals("NewRouter", camera.ssid);
        assertEquals("newpass22", camera.password);
        // A fresh settings screen for the same position must show the SSID the camera reported
        // with its online record.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        TextView wifi = again.findViewById(R.id.tvWiFiSsid);
        assertTrue(idleUntil(() -> "NewRouter".equals(wifi.getText().toString()), 5000));
    }

    /**
     * Reads a TextView from the most recently shown dialog, so a check must follow the dialog it
     * targets with no newer dialog in between.
     */
    private static String dialogText(int id) {
        TextView text = ShadowDialog.getLatestDialog().findViewById(id);
        return text.getText().toString();
    }

    @Test
    public void pairingChecksTheWifiInput() throws Exception {
        // No sign-in is needed, since every case here must stop before a credentials frame reaches
        // the camera.
        BleCamera camera = new BleCamera(newUid(), "CAM-11C3", "00:11:22:33:44:77", server);
        BleConfigActivity config = connectedConfig(camera).get();
        EditText ssid = config.findViewById(R.id.et_ssid);
        EditText password = config.findViewById(R.id.et_password);

        ssid.setText("");
        config.findViewById(R.id.btn_pair).performClick();
        assertEquals(config.getString(R.string.请输入WiFi名称), DeviceSteps.lastToast());

        ssid.setText("HomeNet");
        // 17 characters, one more than the 16-character limit the toast names.
        password.setText("seventeen-chars!!");
        config.findViewById(R.id.btn_pair).performClick();
        assertEquals(String.format(config.getString(R.string.密码最长提示), 16), DeviceSteps.lastToast());

        password.setText("");
        config.findViewById(R.id.btn_pair).performClick();
        assertEquals(config.getString(R.string.WiFi密码尚未填写), dialogText(R.id.tvTitle));
        // Idles about 600 ms of clock in six 100 ms steps to let any stray write arrive;
        // camera.ssid staying null shows that none did.
        idleUntil(() -> false, 500);
        assertEquals(null, camera.ssid);
    }

    @Test
    public void cameraThatNeverComesOnlineIsNotAdded() throws Exception {
        signIn("bleoff");
        BleCamera camera = new BleCamera(newUid(), "CAM-22D4", "00:11:22:33:44:88", server);
        // The camera knows HomeNet only with homepass1, so join gets wrongpass and schedules no
        // online report.
        camera.networks.put("HomeNet", "homepass1");
        ActivityController<BleConfigActivity> screen = connectedConfig(camera);
        BleConfigActivity config = screen.get();
        ((EditText) config.findViewById(R.id.et_ssid)).setText("HomeNet");
        ((EditText) config.findViewById(R.id.et_password)).setText("wrongpass");
        config.findViewById(R.id.btn_pair).performClick();

        // No online record ever appears, so the clock may run ahead of real time here.
        for (long t = 0; t < 31000; t += 100) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // The wrong password still reached the camera, so the failure comes from the missing
        // online report, not from the BLE link.
        assertEquals("wrongpass", camera.password);
        assertEquals(config.getString(R.string.当前设备尚未配网), dialogText(R.id.tvTitle));
        // No further screen was started after the failed pairing.
        assertTrue(shadowOf(config).getNextStartedActivity() == null);
        // Closing the screen stops its countdown thread, which would otherwise outlive the test.
        screen.pause().stop().destroy();
    }

    @Test
    public void cameraBoundToAnotherAccountIsRefused() throws Exception {
        long other = signIn("bleowner");
        BleCamera camera = new BleCamera(newUid(), "CAM-33E5", "00:11:22:33:44:99", server);
        // Binds the camera to the first account before the second one signs in, so the server
        // holds it for another user.
        server.addDevice(other, camera.uid, "Theirs", 4);
        camera.networks.put("HomeNet", "homepass1");
        signIn("blethief");
        BleConfigActivity config = connectedConfig(camera).get();
        ((EditText) config.findViewById(R.id.et_ssid)).setText("HomeNet");
        ((EditText) config.findViewById(R.id.et_password)).setText("homepass1");
        config.findViewById(R.id.btn_pair).performClick();

        // Checks that tv_content exists as well, because dialogText would otherwise read from a
        // dialog that lacks that view.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_content) != null, 30000));
        assertEquals(config.getString(R.string.配网失败_设备已被绑定), dialogText(R.id.tv_content));
    }

    /** BleConfigActivity opened on a BLE link to camera, as the search screens leave it. */
    private static ActivityController<BleConfigActivity> connectedConfig(BleCamera camera) throws Exception {
        // Connects through the BleManager singleton directly, without the search screens; the
        // address is the one whose device carries the camera's interceptor.
        BleManager.getInstance().connect(new BleScanResult("CAM", camera.device.getAddress(), -55));
        // Polled with idleUntil because the camera reports the link from a task posted on the main
        // looper.
        assertTrue(idleUntil(() -> BleManager.getInstance().isConnected(), 3000));
        // The screen is built with no intent, only after the link is up.
        return Robolectric.buildActivity(BleConfigActivity.class).setup();
    }

    /** A new signed-in user; the app reads the session afresh, as after a login. */
    static long signIn(String name) throws Exception {
        // Appending nanoTime gives each call a new user name, so tests do not reuse an existing
        // account.
        long id = StandIns.signIn(name + System.nanoTime(), "secret123");
        LoginActivity.getLoginResponseVo();
        return id;
    }

    private static boolean hasDevice(String uid) {
        for (DeviceInfo device : App.deviceList) {
            if (uid.equals(device.getUid())) return true;
        }
        return false;
    }

    static DeviceFragment deviceFragment(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DeviceFragment) return (DeviceFragment) fragment;
        }
        throw new AssertionError("no DeviceFragment");
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    static String newUid() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ0123456789";
        StringBuilder uid = new StringBuilder("BLE");
        Random random = new Random();
        while (uid.length() < 20) uid.append(chars.charAt(random.nextInt(chars.length())));
        return uid.toString();
    }

    /**
     * Runs the main looper and moves its clock 100 ms at a time until done holds or limitMs of
     * clock time have passed. The clock moves no faster than real time: BleConfigActivity compares
     * System.currentTimeMillis (real under Robolectric) with the server's times, while its timers
     * run on the looper's clock.
     */
    static boolean idleUntil(BooleanSupplier done, long limitMs) throws InterruptedException {
        // With limitMs 5000 the loop checks at clock 0, 100 and so on up to 5000 ms, 51 checks in
        // all, then checks once more after the last advance.
        for (long t = 0; t <= limitMs; t += 100) {
            // Runs the tasks already due before checking, so work posted during the previous step
            // is seen.
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return true;
            // Sleeping in real time keeps System.currentTimeMillis in step with the clock that the
            // next line advances.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return done.getAsBoolean();
    }

    /**
     * The camera's BLE side (notes/hosts.md 6): advertises under its name, serves GATT service fff0
     * (write fff1, notify fff4 with CCCD 2902) on Robolectric's Bluetooth shadows, answers the Wi-Fi
     * list request (0xAA) and the credentials (0xA2 fixed frame, 0x02 TLV) with its uid, and, when
     * the credentials fit one of its networks, reports itself online to the server 1.5 s later.
     */
    static final class BleCamera extends BluetoothGattCallback {
        static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
        static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
        static final UUID NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
        static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

        final String uid;
        /**
         * The networks the camera accepts, mapped from SSID to password; LinkedHashMap keeps the
         * order in which the Wi-Fi list reply names them.
         */
        final Map<String, String> networks = new LinkedHashMap<>();
        /**
         * Last credentials parsed from the app, null until a credentials frame arrives; volatile
         * so that the test thread sees values written in GATT callbacks.
         */
        volatile String ssid;
        volatile String password;
        private final BluetoothDevice device;
        private final VendorServer server;
        /**
         * All delayed work is posted here, so it runs only when the test idles the main looper.
         */
        private final Handler main = new Handler(Looper.getMainLooper());
        /**
         * The app's own callback, captured in accept; each event reaches the camera first and is
         * forwarded to it.
         */
        private BluetoothGattCallback app;
        private BluetoothGatt gatt;
        private BluetoothGattCharacteristic notify;

        BleCamera(String uid, String name, String address, VendorServer server) {
            this.uid = uid;
            this.server = server;
            device = adapter().getRemoteDevice(address);
            shadowOf(device).setName(name);
            // Any connectGatt to this device is handed to accept, which sets up the service.
            shadowOf(device).setGattConnectionInterceptor(this::accept);
        }

        /** One advertisement, heard by every scan running now. */
        void advertise() {
            BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
            // No scan record, RSSI -55 and timestamp 0; callback type 1 is
            // ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
            ScanResult result = new ScanResult(device, null, -55, 0);
            // If no scan is running, the list is empty and the advertisement reaches no one.
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                callback.onScanResult(1, result);
            }
        }

        /** A phone connects: the service goes up, and the link is reported once connectGatt returned. */
        private void accept(BluetoothGatt connection) {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            notify = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            // The CCCD is writable so the app can turn on notifications for the notify
            // characteristic.
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(write);
            service.addCharacteristic(notify);
            ShadowBluetoothGatt shadow = shadowOf(connection);
            shadow.addDiscoverableService(service);
            // Puts the camera in place of the connection's callback so it sees the writes, and
            // keeps the app's callback to forward to.
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            gatt = connection;
            main.post(() -> shadow.notifyConnection(device.getAddress()));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A real stack reports discovery later, not from inside discoverServices().
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The app hears its write completed before any reply, which receive delivers
            // synchronously; the value is cloned so a later write cannot change the frame being
            // parsed.
            app.onCharacteristicWrite(g, c, status);
            if (WRITE.equals(c.getUuid())) receive(c.getValue().clone());
        }

        private void receive(byte[] f) {
            int n = f.length;
            // Accepts only frames of at least 10 bytes that start with AB CD and end with 0A 0D;
            // anything else is dropped without a reply.
            if (n < 10 || (f[0] & 0xFF) != 0xAB || (f[1] & 0xFF) != 0xCD || f[n - 2] != 0x0A || f[n - 1] != 0x0D) return;
            // Bytes 3 and 4 hold the little-endian length, which must equal the frame length minus
            // 7; a 10-byte frame carries 3.
            if ((f[3] & 0xFF) + (f[4] & 0xFF) * 256 != n - 7) return;
            int sum = 0;
            // The checksum is the sum of bytes 2 through n-5, stored low byte at n-4 and high byte
            // at n-3; a sum of 300 is stored as 44, then 1.
            for (int i = 2; i < n - 4; i++) sum += f[i] & 0xFF;
            if ((f[n - 4] & 0xFF) != sum % 256 || (f[n - 3] & 0xFF) != sum / 256) return;
            // Byte 5 selects the command, and an unknown command gets no reply.
            switch (f[5] & 0xFF) {
                case 0xAA:
                    int index = 0;
                    for (String name : networks.keySet()) {
                        // One 56-byte reply goes out per network, so an empty map sends no frame
                        // at all.
                        byte[] item = new byte[56];
                        item[6] = (byte) networks.size();
                        // Byte 6 is the total count and byte 7 the 1-based index, so with two
                        // networks the second frame carries 2 and 2.
                        item[7] = (byte) ++index;
                        byte[] text = name.getBytes(StandardCharsets.UTF_8);
                        // Names longer than 32 UTF-8 bytes are cut to 32, filling bytes 8 to 39.
                        System.arraycopy(text, 0, item, 8, Math.min(text.length, 32));
                        // The signal falls by 10 per position: -50 for the first network and -60
                        // for the second.
                        item[48] = (byte) (-40 - 10 * index);
                        send(item, 0xAA);
                    }
                    break;
                case 0xA2:
                    // The fixed frame holds the SSID in bytes 6 to 37 and the password in bytes 39
                    // to 54, each cut at its first zero byte.
                    ssid = text(f, 6, 32);
                    password = text(f, 39, 16);
                    byte[] fixed = new byte[31];
                    // The reply puts the 20-character ASCII uid in bytes 6 to 25 of a 31-byte
                    // frame.
                    System.arraycopy(uid.getBytes(StandardCharsets.US_ASCII), 0, fixed, 6, 20);
                    send(fixed, 0xA2);
                    // join runs after the reply is sent, so the app has the uid before any online
                    // report is scheduled.
                    join();
                    break;
                case 0x02:
                    // The password starts empty, so a TLV frame without a password entry is
                    // checked against an empty password.
                    password = "";
                    // Each entry is a length byte covering tag and value, then the tag, then the
                    // value; for 8, 1 and HomeNet the value is 7 bytes and the next entry starts 9
                    // bytes later. The walk stops at a zero length byte, at the checksum or after
                    // tag 5.
                    for (int i = 6; i < n - 4 && f[i] > 0; i += (f[i] & 0xFF) + 1) {
                        int tag = f[i + 1];
                        if (tag == 1) ssid = text(f, i + 2, (f[i] & 0xFF) - 1);
                        if (tag == 2) password = text(f, i + 2, (f[i] & 0xFF) - 1);
                        if (tag == 5) break;
                    }
                    byte[] tlv = new byte[31];
                    // Unlike the fixed reply, the TLV reply carries the uid in bytes 7 to 26.
                    System.arraycopy(uid.getBytes(StandardCharsets.US_ASCII), 0, tlv, 7, 20);
                    send(tlv, 0x02);
                    join();
                    break;
            }
        }

        /** Joining the network takes the camera 1.5 s; then it reports online ("21") on that network. */
        private void join() {
            // Online is reported only when the SSID is known and its password matches exactly; a
            // null SSID finds no entry.
            String wanted = networks.get(ssid);
            if (wanted != null && wanted.equals(password)) {
                // Delayed on the main looper, so the report appears only after the test has moved
                // the clock 1.5 s.
                main.postDelayed(() -> server.deviceOnline(uid, "21", ssid), 1500);
            }
        }

        /**
         * Wraps the payload the caller placed from byte 6 on with the header, the length n-7 (49
         * for a 56-byte frame), the command, the checksum and the trailer, then hands it to the
         * app's callback synchronously as a notification.
         */
        private void send(byte[] f, int command) {
            int n = f.length;
            f[0] = (byte) 0xAB;
            f[1] = (byte) 0xCD;
            f[2] = 0x01;
            f[3] = (byte) ((n - 7) % 256);
            f[4] = (byte) ((n - 7) / 256);
            f[5] = (byte) command;
            int sum = 0;
            for (int i = 2; i < n - 4; i++) sum += f[i] & 0xFF;
            f[n - 4] = (byte) (sum % 256);
            f[n - 3] = (byte) (sum / 256);
            f[n - 2] = 0x0A;
            f[n - 1] = 0x0D;
            notify.setValue(f);
            app.onCharacteristicChanged(gatt, notify);
        }

        /**
         * copyOfRange pads with zeros past the end of f, so a field that runs beyond the frame
         * still decodes; the string ends at the first zero byte.
         */
        private static String text(byte[] f, int from, int length) {
            byte[] field = Arrays.copyOfRange(f, from, from + length);
            int end = 0;
            while (end < field.length && field[end] != 0) end++;
            return new String(field, 0, end, StandardCharsets.UTF_8);
        }
    }
}
