/*
 * Provisions a device's Wi-Fi over a BLE link held by the shared BleManager and then registers the
 * device with the server. It asks the device for the networks it can see, sends the chosen SSID
 * and password, and, once the device replies with an identifier, polls the server until the device
 * is online and then adds it to the logged-in account. Each step runs through the main-thread
 * handler: BLE callbacks, server broadcasts, a Timer tick and delayed messages all post TAG_ codes
 * to it. The step field (1 list, 2 configuring, 3 checking online) decides how a TAG_TIMEOUT is
 * reported, and uid, filled from the device reply, is shared by the online check, the bind request
 * and the finish-on-disconnect checks. Passwords are stored per SSID in the "WiFi" preferences and
 * refilled whenever an SSID is chosen.
 */
package com.dralebex.dralebex.bleconfig;

import app.api.ApiManager;

import io.reactivex.functions.Consumer;

import online.OnlineInfo;
import net.WiFiAdmin;

import rx.RxViews;

import app.media.AppUtils;
import app.media.Logger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.MainActivity;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.fragment.DeviceFragment;
import com.dralebex.dralebex.view.IntroductionActivity;
import com.dralebex.dralebex.view.LoginActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for clicks on the pair and reset buttons, checks on cb_wifi, item picks in the device's
 * Wi-Fi list and the dismissal of that list dialog.
 */
public class BleConfigActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {
   private String TAG = "BleConfigActivity>>";
   /**
    * Static, so a value set before the activity starts, or left by an earlier instance, becomes
    * the name field's hint; initView fills in a default string only when it is empty.
    */
   public static String deviceName = "";

   /**
    * Message.what codes for the handler. They must stay distinct, because removeMessages and
    * hasMessages look messages up by this code alone.
    */
   private final int TAG_TIMEOUT = -1;
   private final int TAG_GET_WIFI = 1;
   private final int TAG_CONFIG_WIFI = 2;
   private final int TAG_CONFIG_SUCCESS = 3;
   private final int TAG_BIND_DEVICE_RESP = 4;
   private final int TAG_UPDATE_TIME = 5;
   private final int TAG_REGET_WIFI = 6;
   private final int TAG_RECONFIG_WIFI = 7;
   private final int TAG_DELAY_FINISH = 8;//延时结束
   private final int TAG_BIND_DEVICE = 9;//绑定设备
   private final int TAG_DELAY_CHECK_DEVICE_ONLINE = 10;//延时查询设备上下线
   private final int TAG_GET_LAST_ONLINE_TIME_OUT = 11;//查询设备是否上下线 超时
   private final int TAG_OVERTIME_CONFIG_WIFI = 12;//配网超时
   //当前步骤
   private int step = 0;
   //1、配网超时 60秒
   private final int configTimeoutMs = 60 * 1000;
   /**
    * 10 s deadline for the list step and 20 s for binding; the 60 s config deadline matches the
    * 60-second countdown that showDialogWithStep starts for step 2.
    */
   private final int getWifiTimeoutMs = 10 * 1000;
   private final int bindDeviceTimeoutMs = 20 * 1000;

   private SharedPreferences sharedPreferences;
   /**
    * Networks seen by the phone itself; they are used only to warn when the entered SSID is a 5
    * GHz network.
    */
   private ArrayList<WiFiAdmin.WiFiModel> wiFiModels = new ArrayList<>();
   private WiFiAdmin wiFiAdmin;
   private TextView tvPsdLength, tvTitle;
   private EditText etDevName, etSSid, etPwd;
   private Button btnNext;
   private CheckBox cbWifi;
   private AlertDialog wifiDialog;
   //wifi列表
   private WiFiAdapter wiFiAdapter;
   /**
    * Networks reported by the device over BLE. onReceiveWiFi keeps them unique by name, they back
    * WiFiAdapter, and each new list request clears them.
    */
   private ArrayList<BleStatusPacket> wifis = new ArrayList<>();
   private Timer timer;
   /**
    * Seconds left on the config countdown: set to 60, lowered once per tick and never below 0.
    */
   private int time;
   /**
    * Set in onDestroy; after that the handler ignores any message, and it keeps the receiver from
    * being unregistered twice.
    */
   private boolean isDestroy = false;
   /**
    * Blocks a second addDevice call while one is pending. It is cleared when a response arrives or
    * when the server asks to try again.
    */
   private boolean isBinding = false;
   /**
    * Taken from each add-device response; on success, a non-empty value is opened in
    * IntroductionActivity after MainActivity.
    */
   private String introduction;
   /**
    * Bound to the main looper so that the Timer thread and other callbacks can post here and have
    * their UI work run on the main thread.
    */
   private Handler handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
         super.handleMessage(msg);
         // Messages that are still queued or posted late after destruction are dropped here, so
         // they don't touch views or dialogs that are gone.
         if (isDestroy) return;
         switch (msg.what) {
            case TAG_TIMEOUT:
               Log.d(TAG, "handleMessage: TAG_TIMEOUT   " + step);
               // How a timeout is reported depends on step at the moment it fires; the countdown
               // timer is stopped afterwards in every case.
               handlerTimeoutByStep();
               cancelTimer();
               break;
            case TAG_GET_WIFI:
               requestWiFiList(true);
               break;
            case TAG_REGET_WIFI:
               requestWiFiList(true);
               break;
            case TAG_CONFIG_SUCCESS://WiFi配置成功
               // Step 3 shares the failure branch of step 2 in handlerTimeoutByStep. The 60 s
               // timeout armed when configuration began still runs, and bindDevice later replaces
               // it with the 20 s bind deadline.
               step = 3;
               checkDeviceOnline();
               break;
            case TAG_RECONFIG_WIFI:
               String ssid = etSSid.getText().toString();
               String password = etPwd.getText().toString();
               // Passes isReconfig true so this resend cannot schedule yet another one.
               requestConfigWifi(ssid, password, true);
               break;

            case TAG_BIND_DEVICE_RESP:

               Log.d(TAG, "onReceive: TAG_BIND_DEVICE_RESP");
               isBinding = false;
               // The response ends the 20 s bind deadline, so it must not fire later and show a
               // failure over the result.
               removeMessages(TAG_TIMEOUT);
               cancelTimeout();
               String resp = (String) msg.obj;
               String result = getString(R.string.配网成功);
               Message message = Message.obtain();
               message.what = TAG_DELAY_FINISH;
               // arg1 is 1 only on the success branch and -1 otherwise.
               message.arg1 = -1;

               //绑定结果首先判断是否成功，
               if ("success".equals(resp) || resp.equals("added to myself")) {//配网成功
                  // Reached for "success" or "added to myself"; the isSettingIn flag in the
                  // PageDataConfig preferences selects the alternate success string.
                  result = getString(R.string.配网成功);
                  if (getSharedPreferences("PageDataConfig", MODE_PRIVATE).getBoolean("isSettingIn", false)) {
                     result = getString(R.string.配网成功_开始录像);
                  }
                  message.arg1 = 1;
               } else if ("added to others".equals(resp)) {//被他人绑定
                  result = getString(R.string.配网失败_设备已被绑定);
               } else if ("invalid token".equals(resp)) {//token失效
                  result = getString(R.string.token_invalid);
               } else if ("add limited".equals(resp)) {//限制添加
                  result = getString(R.string.the_account_is_restricted_from_setting_up_network);
               } else {//失败
                  result = getString(R.string.配网失败_设备未联网);
               }
               // The outcome is read back from the chosen string, so any response not matched
               // above, including unknown ones, goes to the failure dialog. Success shows a
               // non-cancelable tip and closes the screen 2 s later through TAG_DELAY_FINISH.
               if (!result.equals(getString(R.string.配网成功)) && !result.equals(getString(R.string.配网成功_开始录像))) {
                  showAddFailedDialog(result); //配网失败
               } else {
                  DeviceFragment.isModify = true;//配网成功更新设备列表
                  showConfigTipDialog(result, false);
                  sendMessageDelayed(message, 2 * 1000);
               }
               break;
            case TAG_UPDATE_TIME://更新时间
               // Example: time is set to 60, the first tick after 1 s shows 59, and once it
               // reaches 0 further ticks keep showing 0.
               if (time > 0) {
                  time--;
               }
               String timeStr = String.format(getString(R.string.secondss), time);
               changeDialogContent(timeStr);
               break;
            case TAG_DELAY_FINISH:
               cancelTipDialog();
               setResult(RESULT_OK);
               // MainActivity is started first, so the optional introduction page opens on top of
               // it.
               startActivity(new Intent(BleConfigActivity.this, MainActivity.class));
               if (!TextUtils.isEmpty(introduction)) {
                  startActivity(new Intent(BleConfigActivity.this, IntroductionActivity.class).putExtra("url", introduction));
               }
               finish();
               break;
            case TAG_BIND_DEVICE:
               String devName = etDevName.getText().toString().trim();
               // An empty name falls back to the hint, which initView set from a String, so the
               // cast holds.
               if (TextUtils.isEmpty(devName)) devName = (String) etDevName.getHint();
               // The retry after "try again" calls the one-argument bindDevice directly. It does
               // not stop BLE config, rearm the 20 s deadline or change the dialog text, because
               // the first attempt already did so.
               bindDevice(devName);
               break;
            case TAG_DELAY_CHECK_DEVICE_ONLINE:
               checkDeviceOnline();
               break;
            case TAG_GET_LAST_ONLINE_TIME_OUT:
               // No reply showed the device online within 30 s of the first check, so the user is
               // offered the phone's Wi-Fi settings. Polling goes on after each reply until the
               // step timeout stops it.
               showConfirmNetDialog();
               break;
            case TAG_OVERTIME_CONFIG_WIFI:
               ssid = etSSid.getText().toString();
               password = etPwd.getText().toString();
               // After the 5 s wait, the last argument bypasses the receiveWifiOver check, so the
               // config is sent even if the list is still incomplete. isReconfig is false, so one
               // resend may still follow.
               requestConfigWifi(ssid, password, false, true);
               break;
         }
      }
   };
   /**
    * True when no list request is outstanding. A config request made while it is false is held
    * back until the last frame arrives or the 5 s fallback fires.
    */
   private boolean receiveWifiOver = true;
   private BleManager manager;

   /**
    * Registered in onCreate and removed in both finish and onDestroy.
    */
   private BleManager.BleListener bleListener = new BleManager.BleListenerAdapter() {
      @Override
      public void onConnected() {

      }

      @Override
      public void onConnectFailed() {
         // Closes the screen only if no uid has been received yet. Once the device has answered,
         // the remaining steps go through the server, so losing BLE is ignored.
         if (manager != null && manager.getConnectState() != 1 && TextUtils.isEmpty(uid)) {
            finish();
         }
      }

      @Override
      public void onDataFrame(int index, int total, BleStatusPacket model) {
         // Every frame adds one network; the list is complete when index reaches total.
         onReceiveWiFi(model);
         if (index >= total) {//完成
            receiveWifiOver = true;
            // Step 2 here means requestConfigWifi already showed the config dialog but held the
            // send back because the list was incomplete. Sending now finds receiveWifiOver true,
            // which also cancels the pending 5 s fallback.
            if (step == 2) {//继续配置配网
               String ssid = etSSid.getText().toString();
               String pwd = etPwd.getText().toString();
               requestConfigWifi(ssid, pwd, false);
            } else {
               // Otherwise this was a plain list request, so its 10 s timeout is no longer needed.
               removeTimeout();
            }
         }
      }

      @Override
      public void onModeChanged(int inputLength, int totalLength) {
         // Refreshes the counter because the limit from getPasswordSizeLength may have changed.
         // This count is in characters, while the text watcher counts UTF-8 bytes.
         int length = etPwd.getText().toString().length();
         tvPsdLength.setText(String.format(Locale.getDefault(), "%d/%d", length, getPasswordSizeLength()));
         if (length > getPasswordSizeLength()) {
            // Uses the refresh colour when the password is over the limit and grey otherwise, as
            // the text watcher does.
            tvPsdLength.setTextColor(getResources().getColor(R.color.refresh));
         } else {
            tvPsdLength.setTextColor(Color.parseColor("#7c7c7c"));
         }
      }

      @Override
      public void onScanStarted() {

      }

      @Override
      public void onDeviceFound(BleScanResult result) {

      }

      @Override
      public void onScanStopped() {

      }

      @Override
      public void onResponse(BleRecord record) {
         // The device's reply to the config request; its text carries the uid.
         handlerConfigResp(record);
      }

      @Override
      public void onFrameError() {
         // The device answered (with a malformed reply), so the pending resend is dropped.
         handler.removeMessages(TAG_RECONFIG_WIFI);
      }
   };

   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (manager != null) {
         manager.removeListener(bleListener);
         manager.disconnect();
      }
      if (!isDestroy) unregisterReceiver(receiver);
      isDestroy = true;
      cancelTimer();
      handler.removeCallbacksAndMessages(null);
      if (wifiDialog != null) wifiDialog.dismiss();
      wifiDialog = null;
      if (tipDialog != null) tipDialog.dismiss();
      tipDialog = null;
      if (configDialog != null) configDialog.dismiss();
      configDialog = null;
   }

   @Override
   public void finish() {
      // Any path that finishes the screen drops the listener and the BLE link right away, without
      // waiting for onDestroy, which does the same again.
      super.finish();
      if (manager != null) {
         manager.removeListener(bleListener);
         manager.disconnect();
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_ble_config2);
      // requestWiFiList at the end of onCreate closes the screen if this shared manager is not
      // connected and no uid is known.
      manager = BleManager.getInstance();
      manager.addListener(bleListener);
      isDestroy = false;
      // From Android 13 the export flag can be passed; RECEIVER_NOT_EXPORTED keeps other apps from
      // delivering these actions.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         registerReceiver(receiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
      } else {
         registerReceiver(receiver, getFilter());
      }

      initView();
      initEvent();
      // The first list request shows no wait dialog and arms no timeout.
      requestWiFiList(false);
   }

   /**
    * Covers the two server replies this screen waits for: the add-device result and the
    * last-online-time query.
    */
   private IntentFilter getFilter() {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.dralebex.dralebex.api.ACTION_ADD_DEVICE_RESPONSE");
      filter.addAction("com.dralebex.dralebex.api.ACTION_GET_DEVICE_LAST_ONLINE_TIME_RESPONSE");
      return filter;
   }

   private BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         //设备添加绑定
         String action = intent.getAction();
         if (action == null) return;
         Message msg = Message.obtain();
         if (action.equals("com.dralebex.dralebex.api.ACTION_GET_DEVICE_LAST_ONLINE_TIME_RESPONSE")) {
            String type = intent.getStringExtra("message");
            // Any message other than "success" repeats the query 2 s later. The 30 s prompt
            // deadline keeps running meanwhile.
            if (!"success".equals(type)) {
               handler.sendEmptyMessageDelayed(TAG_DELAY_CHECK_DEVICE_ONLINE, 2 * 1000);
               return;
            }
            OnlineInfo onlineInfo = (OnlineInfo) intent.getSerializableExtra("OnlineVo");
            // A success reply without OnlineInfo schedules nothing, so polling stops here and only
            // the 30 s prompt and the step timeout remain.
            if (onlineInfo != null) {
               // Seconds, to match configtime.
               long sysNowTimer = System.currentTimeMillis() / 1000;
               Logger.logInfo(TAG, "onReceive系统时间:----配网时间 " + configtime + "     系统当前时间" + sysNowTimer + "    时间差" + (sysNowTimer - configtime));
               Logger.logInfo(TAG, "onReceive服务器时间:----设备上线时间 " + onlineInfo.getDeviceOnlineTime() + "     服务器当前时间" + onlineInfo.getServerTime() + "    时间差:" + (onlineInfo.getServerTime() - onlineInfo.getDeviceOnlineTime()));
               Logger.logInfo(TAG, "判定结果: " + (Math.abs(sysNowTimer - configtime) > Math.abs(onlineInfo.getServerTime() - onlineInfo.getDeviceOnlineTime())));
               // Compares time elapsed since the config was sent, by the phone clock, with how
               // long the device has been online, by the server clock, so the two clocks are never
               // compared directly. Example: config sent 40 s ago and device online for 10 s gives
               // 40 > 10, so it came up after this config and is bound. Online for 100 s means an
               // earlier session, so the query runs again.
               if (Math.abs(sysNowTimer - configtime) > Math.abs(onlineInfo.getServerTime() - onlineInfo.getDeviceOnlineTime())) {//配网时间小于设备上线时间
                  // The device came online after this config, so the 30 s "not configured" prompt is no longer needed.
                  handler.removeMessages(TAG_GET_LAST_ONLINE_TIME_OUT);
                  if (configDialog != null && configDialog.isShowing()) configDialog.dismiss();
                  // bindDevice stops BLE config and replaces the step timeout with the 20 s bind
                  // deadline.
                  bindDevice();
               } else {
                  //再次查询
                  handler.sendEmptyMessageDelayed(TAG_DELAY_CHECK_DEVICE_ONLINE, 2 * 1000);
               }
            }
         } else if (action.equals("com.dralebex.dralebex.api.ACTION_ADD_DEVICE_RESPONSE")) {//设备添加
            // introduction is overwritten by every add-device response, failures included, but it
            // is read only on the success path.
            String result = intent.getStringExtra("message");
            introduction = intent.getStringExtra("introduction");
            // isBinding is cleared first, otherwise the retry 1 s later would be blocked by its
            // own guard.
            if ("try again".equals(result)) {//需要重试
               isBinding = false;
               handler.sendEmptyMessageDelayed(TAG_BIND_DEVICE, 1000);
            } else {
               msg.what = TAG_BIND_DEVICE_RESP;
               msg.obj = result;
               handler.sendMessage(msg);
            }
         }
      }
   };

   private void bindDevice() {
      // Ends the BLE config and the 60 s countdown. The pending TAG_TIMEOUT is swapped for a 20 s
      // bind deadline, which step 3 reports as a failure.
      requestStopConfig();
      cancelTimer();
      handler.removeMessages(TAG_TIMEOUT);
      handler.sendEmptyMessageDelayed(TAG_TIMEOUT, bindDeviceTimeoutMs); //超时
      changeDialogContent(getString(R.string.正在绑定设备));
      String devName = etDevName.getText().toString().trim();
      if (TextUtils.isEmpty(devName)) devName = (String) etDevName.getHint();
      bindDevice(devName);
   }

   private void bindDevice(String name) {
      // Repeated online replies or retries cannot start a second request while one is pending.
      if (isBinding) return;
      isBinding = true;
      // Truncated to 32 characters, the same limit the name field enforces; a 40-character name
      // keeps its first 32.
      if (name.length() > 32) {
         name = name.substring(0, 32);
      }
      ApiManager.getInstance().addDevice(LoginActivity.getLoginToken(), uid, name, BleConfigFirstActivity.DEVICE_TYPE, "", 2);
   }

   private void handlerConfigResp(BleRecord record) {
      // A non-empty uid moves on to the online check. An empty one fires the timeout at once,
      // which is reported as a config failure under step 2.
      uid = record.getText();
      Logger.logInfo(TAG, "handlerConfigResp: " + (int) record.getCode() + ">>" + uid);
      if (!TextUtils.isEmpty(uid)) {
         handler.sendEmptyMessage(TAG_CONFIG_SUCCESS);
      } else {
         handler.removeMessages(TAG_TIMEOUT);
         handler.sendEmptyMessage(TAG_TIMEOUT);
      }
   }

   private void initView() {
      // The phone's own scan list, used only for the 5 GHz check in onClick.
      wiFiAdmin = new WiFiAdmin(this);
      wiFiModels = wiFiAdmin.getWiFiModels(this);
      sharedPreferences = getSharedPreferences("WiFi", Context.MODE_PRIVATE);
      tvTitle = findViewById(R.id.tv_title);
      tvPsdLength = findViewById(R.id.txt_length);
      btnNext = findViewById(R.id.btn_pair);
      etDevName = findViewById(R.id.et_dev_name);
      etSSid = findViewById(R.id.et_ssid);
      etPwd = findViewById(R.id.et_password);
      cbWifi = findViewById(R.id.cb_wifi);
      tvTitle.setText(R.string.智能配网);
      wiFiAdapter = new WiFiAdapter();
      // Prefills the network the phone is on, together with any password stored for it.
      String ssid = WiFiAdmin.getCurrentSsid(this);
      etPwd.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
         }

         @Override
         public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Counts UTF-8 bytes, as checkPassword does: "abcd" counts 4, and a character that
            // takes three bytes adds 3.
            int length = etPwd.getText().toString().getBytes(StandardCharsets.UTF_8).length;
            tvPsdLength.setText(String.format(Locale.getDefault(), "%d/%d", length, getPasswordSizeLength()));
            if (length > getPasswordSizeLength()) {
               tvPsdLength.setTextColor(getResources().getColor(R.color.refresh));
            } else {
               tvPsdLength.setTextColor(Color.parseColor("#7c7c7c"));
            }
         }

         @Override
         public void afterTextChanged(Editable editable) {

         }
      });
      if (!TextUtils.isEmpty(ssid)) {
         etSSid.setText(ssid);
         etPwd.setText(getLocalPasswordBySSid(ssid));
      }
      if (TextUtils.isEmpty(deviceName)) {
         deviceName = getString(R.string.摄像机);
      }
      etDevName.setHint(deviceName);
      etDevName.addTextChangedListener(new TextWatcher() {
         // start and addCount record where and how much was typed, so afterTextChanged can cut
         // only the newly added characters.
         int start = 0;
         int addCount = 0;
         int beforeLen;
         String tmp;

         @Override
         public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            beforeLen = charSequence.length();
         }

         @Override
         public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            start = i;
            addCount = i2;
            tmp = charSequence.toString();
            // If sanitize changes the text, the cleaned text is written back and the cursor is
            // placed at the edit position.
            String s = AppUtils.sanitize(tmp);
            if (!tmp.equals(s)) {
               App.showToast(getString(R.string.wifi_name_not_contain_spaces));
               etDevName.setText(s);
               etDevName.setSelection(start);
            }
         }

         @Override
         public void afterTextChanged(Editable editable) {
            int afterLen = editable.length();
            int add = afterLen - beforeLen;
            // Trims only when the name exceeds 32 and grew. Example: 30 characters with 5 pasted
            // at position 10 gives add 5 and delLen min(3,5)=3, so positions 12 to 15 (the last
            // three pasted) are removed, leaving 32 with the cursor at 12.
            if (afterLen > 32 && add > 0) {
               App.showToast(String.format(getString(R.string.设备名称最长), 32));
               int delLen = Math.min(editable.length() - 32, add);
               int end = start + addCount;
               int delStart = start + addCount - delLen;
               if (delStart <= end && delStart >= 0) {
                  editable = editable.delete(delStart, end);
               }
               String text = editable.toString();
               // setText runs this watcher again, but the new length is 32, so it does not trim a
               // second time.
               etDevName.setText(text);
               etDevName.setSelection(delStart);
            }
         }
      });
   }

   /**
    * Type "15" allows 32 bytes, other types use the manager's limit, and 16 applies only while no
    * manager is set.
    */
   private int getPasswordSizeLength() {
      if (BleConfigFirstActivity.DEVICE_TYPE.equals("15")) {
         return 32;
      } else if (manager != null) {
         return manager.getMaxPasswordLength();
      } else {
         return 16;
      }
   }

   private void initEvent() {
      btnNext.setOnClickListener(this);
      cbWifi.setOnCheckedChangeListener(this);
      etSSid.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            // Only hardware Enter events are handled; IME actions that come with a null event
            // return false and keep their default handling.
            if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {//按下的如果是回车键 跳转输入密码
               etPwd.requestFocus();
               etPwd.setSelection(etPwd.getText().toString().length());
               return true;
            }
            return false;
         }
      });
      etPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {//按下的如果是回车键  隐藏键盘
               InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
               return true;
            }
            return false;
         }
      });
   }

   @Override
   public void onClick(View view) {
      switch (view.getId()) {
         case R.id.btn_pair://开始配网
            String ssid = etSSid.getText().toString();
            // The SSID must be non-empty and at most 32 characters before the 5 GHz check and
            // password check run.
            if ("".equals(ssid)) {
               App.showToast(getString(R.string.请输入WiFi名称));
            } else if (ssid.length() > 32) {
               App.showToast(String.format(getString(R.string.乐意最长), 32));
            } else {
               boolean is5G = false;
               // The entered SSID is looked up in the phone's scan list, not the device's. A 5 GHz
               // match shows a warning, from which the user can still continue to checkPassword.
               for (int i = 0; i < wiFiModels.size(); i++) {
                  if (ssid.equals(wiFiModels.get(i).ssid) && wiFiModels.get(i).is5G()) {
                     is5G = true;
                     break;
                  }
               }
               if (is5G) {
                  show5GNetCheckDialog();//5g网络提示
               } else {
                  checkPassword();
               }
            }
            break;
         case R.id.btn_reset_wifi://wifi列表重置
            requestWiFiList(true);
            // Requests the list now and again after 1 s. onReceiveWiFi cancels the second request
            // as soon as any network arrives, so it only goes out if nothing came.
            handler.sendEmptyMessageDelayed(TAG_REGET_WIFI, 1000);
            break;
      }
   }

   private void checkPassword() {
      String pwd = etPwd.getText().toString();
      // An empty password needs confirmation; a non-empty one must fit the byte limit.
      if ("".equals(pwd)) {
         showConfirmDialog();//弹出密码确认框
      } else if (pwd.getBytes(StandardCharsets.UTF_8).length > getPasswordSizeLength()) {
         App.showToast(String.format(getString(R.string.密码最长提示), getPasswordSizeLength()));
      } else {
         handlerNext();
      }
   }

   private void handlerNext() {
      String ssid = etSSid.getText().toString();
      String pwd = etPwd.getText().toString();
      if (TextUtils.isEmpty(ssid)) {
         App.showToast(getString(R.string.wifi_name_is_blank));
      } else {
         // The old uid is cleared so a stale id is never bound, and losing BLE before the new
         // reply closes the screen.
         uid = "";
         requestConfigWifi(ssid, pwd, false);
      }
   }

   @Override
   public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
      if (compoundButton.getId() == R.id.cb_wifi) {//WiFi列表选择
         if (b) {
            showWiFiListDialog();
            // Loads the list only when it is empty: a request after 500 ms and a re-request after
            // 1.5 s, which the first received network cancels.
            if (wifis != null && wifis.size() == 0) {//加载列表
               handler.sendEmptyMessageDelayed(TAG_GET_WIFI, 500);
               handler.sendEmptyMessageDelayed(TAG_REGET_WIFI, 1500);//超时重置
            }
         }
      }
   }

   @Override
   public void onDismiss(DialogInterface dialogInterface) {
      // Unchecking lets the next tap on the box open the list again.
      cbWifi.setChecked(false);
   }

   @Override
   public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
      if (adapterView.getId() == R.id.lv_wifi_list) {
         // Picking a network closes the list and fills in its name with any stored password.
         if (wifiDialog != null) wifiDialog.cancel();
         String ssid = wifis.get(i).getDeviceName();
         etSSid.setText(ssid);
         String pwd = getLocalPasswordBySSid(ssid);
         etPwd.setText(pwd);
      }
   }

   private class WiFiAdapter extends BaseAdapter {

      @Override
      public int getCount() {
         return wifis.size();
      }

      @Override
      public Object getItem(int i) {
         return wifis.get(i);
      }

      @Override
      public long getItemId(int i) {
         return i;
      }

      @Override
      public View getView(int i, View convertView, ViewGroup viewGroup) {
         // A row view is reused when one is passed in, with its holder kept in the view's tag.
         ViewHolder holder = new ViewHolder();
         if (convertView == null) {
            convertView = LayoutInflater.from(BleConfigActivity.this).inflate(R.layout.item_wifi, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
            holder.signalIcon = (ImageView) convertView.findViewById(R.id.btn_wifi_signal);
            convertView.setTag(holder);
         } else {
            holder = (ViewHolder) convertView.getTag();
         }
         BleStatusPacket info = wifis.get(i);
         holder.nameText.setText(info.getDeviceName());
         holder.signalIcon.setImageResource(getSignalIconRes(info.getFlag()));
         return convertView;
      }

      private class ViewHolder {
         private TextView nameText;
         private ImageView signalIcon;
      }

      /**
       * Maps the flag byte to one of four icons. Example: -50 is below -45 but at least -65,
       * giving n_wifi3.
       */
      private int getSignalIconRes(byte level) {
         if (level >= -45) {
            return R.drawable.n_wifi4;
         } else if (level >= -65) {
            return R.drawable.n_wifi3;
         } else if (level >= -85) {
            return R.drawable.n_wifi2;
         } else {
            return R.drawable.n_wifi1;
         }
      }
   }

   private void requestStopConfig() {
      // Without a connection there is no config to stop, so nothing is sent.
      if (manager != null && manager.isConnected()) manager.stopConfig();
   }

   private void requestWiFiList(boolean showDialog) {
      // Clears the list and marks it incomplete until onDataFrame reports the last item.
      if (manager != null && manager.isConnected()) {
         wifis.clear();
         receiveWifiOver = false;
         manager.requestWifiList();
         if (showDialog) showDialogWithStep(1);
      } else if (TextUtils.isEmpty(uid)) {
         finish();
      }
   }

   private void requestConfigWifi(String ssid, String password, boolean isReconfig) {
      requestConfigWifi(ssid, password, isReconfig, false);
   }

   /**
    * is30SecTimeOut forces the send even while the list is incomplete; isReconfig suppresses the
    * single delayed resend.
    */
   private void requestConfigWifi(String ssid, String password, boolean isReconfig, boolean is30SecTimeOut) {
      if (manager != null && manager.isConnected()) {
         // The dialog, countdown and 60 s timeout start only once per step 2, so deferred sends
         // and resends do not restart them.
         if (step != 2) showDialogWithStep(2);
         // While the device is still sending the list, the config waits: the last frame or a 5 s
         // fallback sends it later.
         if (!receiveWifiOver && !is30SecTimeOut) {
            handler.sendEmptyMessageDelayed(TAG_OVERTIME_CONFIG_WIFI, 5 * 1000);
            return;
         } else {
            handler.removeMessages(TAG_OVERTIME_CONFIG_WIFI);
         }

         // Stored before sending, so the password is kept even if configuration fails.
         saveWiFiPwd(ssid, password);
         //记录配网开始的时间
         configtime = System.currentTimeMillis() / 1000;
         // The last argument is true only for device type "15", the same type that gets the
         // 32-byte password limit.
         manager.configWifi(ssid, password, BleConfigFirstActivity.DEVICE_TYPE.equals("15"));
         // If the first write was not confirmed, it is resent once after 1 s. isReconfig true
         // stops a chain of resends, and onFrameError cancels the pending resend.
         if (!isReconfig && !manager.isConfigSent()) {
            handler.sendEmptyMessageDelayed(TAG_RECONFIG_WIFI, 1000);
         }
      } else if (TextUtils.isEmpty(uid)) {
         finish();
      }
   }

   /**
    * OK closes the screen with RESULT_OK even though binding failed.
    */
   private void showAddFailedDialog(String result) {
      final AlertDialog dialog = new AlertDialog.Builder(this, R.style.transparentDialog).create();
      View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_failed, null);
      TextView tvMsg = (TextView) view.findViewById(R.id.tv_content);
      tvMsg.setText(result);
      Button btnOk = (Button) view.findViewById(R.id.buttonOK);
      btnOk.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            dialog.dismiss();
            setResult(RESULT_OK);
            finish();
         }
      });
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();
      if (null != dialog.getWindow()) {
         dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
      }
      // The content view is set after show(), so the layout the dialog builds on show doesn't
      // replace it.
      dialog.setContentView(view);
   }


   @SuppressLint("CheckResult")
   private void showConfirmDialog() {
      final AlertDialog dialog = new AlertDialog.Builder(this, R.style.transparentDialog).create();
      View view = LayoutInflater.from(this).inflate(R.layout.dialog_tip, null);
      Button btnOk = (Button) view.findViewById(R.id.buttonOK);
      Button btnCancel = (Button) view.findViewById(R.id.buttonCancel);
      TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
      btnCancel.setText(R.string.取消);
      btnOk.setText(R.string.使用密码);
      tvTitle.setText(R.string.WiFi密码尚未填写);
      btnCancel.setTag(dialog);
      btnCancel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            AlertDialog dialog = (AlertDialog) view.getTag();
            dialog.cancel();
         }
      });
      // Continues with the empty password, then closes the prompt.
      RxViews.clicks(btnOk).subscribe(view1 -> {
         handlerNext();
         dialog.cancel();
      });

      dialog.show();
      if (null != dialog.getWindow()) {
         dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
      }
      dialog.setContentView(view);
   }

   /**
    * The cancel button is labelled to continue and goes on to checkPassword; the OK button opens
    * the device's network list so another network can be picked.
    */
   private void show5GNetCheckDialog() {
      final AlertDialog dialog = new AlertDialog.Builder(this, R.style.transparentDialog).create();
      View view = LayoutInflater.from(this).inflate(R.layout.dialog_tip, null);
      Button btnOk = (Button) view.findViewById(R.id.buttonOK);
      Button btnCancel = (Button) view.findViewById(R.id.buttonCancel);
      btnCancel.setText(R.string.确认继续);
      btnOk.setText(R.string.去连接);
      ((TextView) view.findViewById(R.id.tvTitle)).setText(R.string.不支持5g网络);
      btnCancel.setTag(dialog);
      btnCancel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            AlertDialog dialog = (AlertDialog) view.getTag();
            dialog.cancel();
            checkPassword();
         }
      });
      btnOk.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            dialog.cancel();
            showWiFiListDialog();
         }
      });
      dialog.show();
      if (null != dialog.getWindow()) {
         dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
      }
      dialog.setContentView(view);
   }

   /**
    * A cancelled Timer cannot schedule again, so the field is nulled and step 2 creates a new one.
    */
   private void cancelTimer() {
      if (timer != null) {
         timer.cancel();
         timer = null;
      }
   }

   private void removeTimeout() {
      handler.removeMessages(TAG_TIMEOUT);
      cancelTimeout();
   }

   /**
    * Step 1 warns only when nothing arrived, so a partial list is kept silently. Steps 2 and 3
    * stop online polling and show a cancelable failure tip that returns to MainActivity. Step 0
    * does nothing.
    */
   private void handlerTimeoutByStep() {
      cancelTimeout();
      String string = "";
      switch (step) {
         case 1://请求wifi列表超时
            if (wifis == null || wifis.size() == 0) {//没有数据
               string = getString(R.string.获取WiFi列表超时);
               App.showToast(string);
            }
            break;
         case 3:
         case 2:
            string = getString(R.string.配网失败_设备未联网);
            handler.removeMessages(TAG_GET_LAST_ONLINE_TIME_OUT);
            handler.removeMessages(TAG_DELAY_CHECK_DEVICE_ONLINE);
            showConfigTipDialog(string, true);//配网失败
            break;
      }
   }

   private String getLocalPasswordBySSid(String ssid) {
      // Passwords are keyed by the SSID itself; an unknown SSID yields "".
      return sharedPreferences.getString(ssid, "");
   }

   private void saveWiFiPwd(String ssid, String pwd) {
      // An empty password is not stored, so connecting to an open network leaves any earlier entry
      // for that SSID in place.
      if (sharedPreferences != null && !TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(pwd)) {
         SharedPreferences.Editor editor = sharedPreferences.edit();//开启编辑器
         editor.putString(ssid, pwd);//存储键值对
         // Besides the per-SSID entry, the last used pair is also kept under fixed keys.
         editor.putString("wifi_ssid", ssid);//存储键值对
         editor.putString("wifi_password", pwd);//存储键值对
         // commit writes synchronously and returns whether the write succeeded; the result is only
         // logged.
         boolean b = editor.commit();//提交数据
         Logger.logInfo(TAG, "saveWiFiPwd: " + b);
      }
   }

   private void onReceiveWiFi(BleStatusPacket model) {
      if (model != null) {
         // Any arriving network cancels the pending re-request.
         handler.removeMessages(TAG_REGET_WIFI);
         boolean find = false;
         for (int i = 0; i < wifis.size(); i++) {
            // Names are unique, so the first entry seen for a name is kept and later frames for it
            // are ignored.
            if (wifis.get(i).getDeviceName().equals(model.getDeviceName())) {
               find = true;
               break;
            }
         }
         if (!find) {//列表中未找到此wifi
            wifis.add(model);
            if (wiFiAdapter != null) wiFiAdapter.notifyDataSetChanged();
            // If no SSID has been entered, the first listed network and its stored password are
            // filled in.
            if (TextUtils.isEmpty(etSSid.getText().toString())) {
               String name = wifis.get(0).getDeviceName();
               etSSid.setText(name);
               String pwd = getLocalPasswordBySSid(name);
               etPwd.setText(pwd);
            }
         }
      }
   }


   /**
    * Seconds since the epoch, set on each config send and compared in the receiver with the
    * device's online duration.
    */
   private long configtime = 0;//配网的时间

   /***
    * 查询设备最近上线时间，判断设备是否已上线
    * 30秒内未确认上线则弹出配网提示框
    */
   private void checkDeviceOnline() {
      // The 30 s deadline is armed once per check chain. The 2 s re-queries do not push it back,
      // and a reply showing the device online since this config removes it.
      if (!handler.hasMessages(TAG_GET_LAST_ONLINE_TIME_OUT)) {
         handler.sendEmptyMessageDelayed(TAG_GET_LAST_ONLINE_TIME_OUT, 30 * 1000);
      }
      // The reply comes back through the receiver's last-online-time branch, which either binds or
      // schedules this method again 2 s later.
      ApiManager.getInstance().getDeviceLastOnlineTime(uid, "21");
   }

   /**
    * Empty until the device replies to the config; cleared again before each new config.
    */
   private String uid = "";

   private   AlertDialog configDialog;//配网提示框

   @SuppressLint("CheckResult")
   private void showConfirmNetDialog() {
      // Repeated 30 s deadlines never stack a second prompt while one is showing.
      if (configDialog != null && configDialog.isShowing()) return;
      configDialog = new AlertDialog.Builder(this, R.style.transparentDialog).create();
      View view = LayoutInflater.from(this).inflate(R.layout.dialog_tip, null);
      Button btnOk = (Button) view.findViewById(R.id.buttonOK);
      Button btnCancel = (Button) view.findViewById(R.id.buttonCancel);
      TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
      btnCancel.setText(R.string.取消);
      btnOk.setText(R.string.去连接);
      tvTitle.setText(R.string.当前设备尚未配网);
      btnCancel.setTag(configDialog);
      btnCancel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            AlertDialog dialog = (AlertDialog) view.getTag();
            dialog.cancel();
         }
      });
      // OK opens the system Wi-Fi settings and closes the prompt, while polling continues in the
      // background.
      RxViews.clicks(btnOk).subscribe(new Consumer<View>() {
         @Override
         public void accept(View view) {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
            configDialog.cancel();
         }
      });
      // A dialog is not shown once the screen is finishing.
      if (!BleConfigActivity.this.isFinishing()) configDialog.show();
      if (null != configDialog.getWindow()) {
         configDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
      }
      configDialog.setContentView(view);
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
         if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
         }
      }
      return super.onTouchEvent(event);
   }

   private AlertDialog tipDialog;//配网提示框

   /**
    * The parameter shadows the field and is copied into it. Any step other than 1 or 2 gets a 1 s
    * timeout. Each call replaces the pending TAG_TIMEOUT; for step 2 that is a 60 s deadline with
    * a 60-second countdown ticking every second.
    */
   private void showDialogWithStep(int step) {
      String msg = "";
      int timeout = 1000;
      this.step = step;
      switch (step) {
         case 1://获取wifi列表
            msg = getString(R.string.加载WiFi请稍等);
            timeout = getWifiTimeoutMs;
            break;
         case 2://配网
            msg = getString(R.string.正在配网中);
            cancelTimer();
            time = 60;
            timer = new Timer();
            timer.schedule(new TimeTickTask(), 1000, 1000);
            timeout = configTimeoutMs;
            break;
      }
      showNewWaitDialog(msg);
      handler.removeMessages(TAG_TIMEOUT);
      handler.sendEmptyMessageDelayed(TAG_TIMEOUT, timeout); //超时
   }

   /**
    * Creates a new dialog on each call, pinned to the bottom at full width and half the screen
    * height; dismissing it unchecks cbWifi.
    */
   private void showWiFiListDialog() {
      View view = LayoutInflater.from(this).inflate(R.layout.dialog_wifi_list3, null);
      wifiDialog = new AlertDialog.Builder(this).create();
      ListView lvList = (ListView) view.findViewById(R.id.lv_wifi_list);
      Button btnReset = (Button) view.findViewById(R.id.btn_reset_wifi);
      btnReset.setOnClickListener(this);
      lvList.setAdapter(wiFiAdapter);
      lvList.setOnItemClickListener(this);
      wifiDialog.setOnDismissListener(this);
      wifiDialog.show();
      Window window = wifiDialog.getWindow();
      if (window == null) return;
      window.setGravity(Gravity.BOTTOM); //可以指定弹出的位置
      WindowManager.LayoutParams params = window.getAttributes();
      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);
      params.width = dm.widthPixels;
      params.height = dm.heightPixels / 2;
      window.setAttributes(params);
      window.setWindowAnimations(R.style.AnimBottom);
      wifiDialog.setContentView(view);
   }

   /**
    * Any exception from cancel is logged and swallowed, so the finish sequence still runs.
    */
   private void cancelTipDialog() {
      if (tipDialog != null) {
         try {
            tipDialog.cancel();
         } catch (Exception e) {
            Logger.logDebug(TAG, "cancelTipDialog: " + e);
         }

      }
   }

   private class TimeTickTask extends TimerTask {
      @Override
      public void run() {
         // Runs on the Timer's thread and only posts to the main-thread handler, which changes the
         // text.
         if (handler != null) handler.sendEmptyMessage(TAG_UPDATE_TIME);
      }
   }

   /**
    * One flag drives the cancel result, cancelability and tap-outside behaviour together: failures
    * pass true, success passes false.
    */
   public void showConfigTipDialog(String message, boolean needResult) {
      showConfigTipDialog(message, needResult, needResult, needResult);
   }

   public void showConfigTipDialog(String message, boolean setResult, boolean setResultFailed, boolean canceledOnTouchOutside) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.transparentDialog);
      tipDialog = builder.create();
      View view = LayoutInflater.from(this).inflate(R.layout.dialog_config_tip, null);
      ((TextView) view.findViewById(R.id.loadingInfoTextView)).setText(message);
      // When not cancelable, as on success, the dialog stays up until TAG_DELAY_FINISH closes it.
      // When setResult is true, cancelling returns to MainActivity with RESULT_CANCELED.
      tipDialog.setCancelable(setResultFailed);
      if (setResult) {
         tipDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
               setResult(RESULT_CANCELED);
               startActivity(new Intent(BleConfigActivity.this, MainActivity.class));
               finish();
            }
         });
      }
      tipDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
      tipDialog.show();
      tipDialog.setContentView(view);
   }
}
