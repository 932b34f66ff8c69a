/*
 * Application subclass that, on creation, registers a broadcast receiver and then, in initSdks,
 * stores itself in a static instance and starts native and third-party libraries. It keeps a
 * static in-memory device list with lookups by uid, and a stack of live activities maintained
 * through lifecycle callbacks. It persists the signed-in user and per-device settings in the
 * private "config" preferences. The user is cached in memory and loaded lazily from those
 * preferences. The logout paths clear the preferences, the cache and several messaging singletons
 * before opening the login screen. Static helpers such as showToast and getTokens dereference
 * instance, so they need initSdks to have run.
 */
package com.dralebex.dralebex;

import app.api.ApiManager;
import app.api.PushNotifier;
import app.api.PushReceiver;
import app.api.ServerConfig;

import app.cloud.MessageCache;

import app.media.Logger;
import app.media.PushTokenManager;

import app.message.MessageManager;

import app.model.DeviceInfo;
import app.model.UserAccount;

import app.push.PushManager;

import message.date.MessageDateManager;

import model.PushInfo;

import base.BaseApplication;
import base.ContextHelper;

import io.reactivex.functions.Consumer;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dralebex.dralebex.room.serverinface.ServerInterfaceDB;
import com.dralebex.dralebex.view.LoginActivity;
import com.renvovio.Lancensapp.JNIInterface;
import com.renvovio.libpush.api.IVIEWSPUSH;
import com.renvovio.libpush.api.SSLPushService;
import com.sinaapp.bashell.VoAACEncoder;
import com.tencent.bugly.crashreport.CrashReport;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class App extends BaseApplication {
    /**
     * Shared encoder, created and initialized in initSdks; null before that.
     */
    public static VoAACEncoder aacEncoder;

    /**
     * Assigned at the start of initSdks; static helpers that read it before then throw
     * NullPointerException.
     */
    public static App instance = null;
    private static String TAG = "App >>>>";

    /**
     * Shared static list that findDevice, isDeviceConnected, getDeviceIndex and getDisplayName
     * scan by index, matching on uid with equals; clearSession empties it.
     */
    public static List<DeviceInfo> deviceList = new ArrayList();
    /**
     * Filled lazily by getUserAccount, replaced by setUser and set to null by clearSession.
     */
    private UserAccount cachedUser;
    /**
     * Assigned in initSdks; every method that reads or writes user or device settings depends on
     * that having run.
     */
    private SharedPreferences prefs;

    /**
     * Activities are pushed when created and removed when destroyed; remove deletes the first
     * equal entry, so the size reflects activities not yet destroyed.
     */
    private final Stack<Activity> activityStack = new Stack<>();
    /**
     * These key fields hold the same strings that loadUser, saveUser and clearSession write
     * inline; changing a field here does not change those methods.
     */
    private final String userIdKey = "user_id";
    private final String userNameKey = "user_name";
    private final String userRealmKey = "user_realm";
    private final String userEmailKey = "user_email";
    private final String userPhoneKey = "user_phone";
    private final String tradeStateKey = "trade_state";
    private final String userExpireTimeKey = "user_expire_time";

    /**
     * Registered with PushManager in initSdks; a registration result enqueues 1 on success or 4 on
     * failure, and each received message is passed on with instance as the context.
     */
    private PushManager.PushListener pushListener = new PushManager.PushListener() {
        @Override
        public void onRegistered(String token, boolean success) {
            if (success) {
                PushTokenManager.getInstance().enqueue(1);
            } else {
                PushTokenManager.getInstance().enqueue(4);
            }
        }

        @Override
        public void onMessageReceived(PushInfo pushInfo) {
            PushNotifier.onPushReceived(App.instance, pushInfo, 1);
        }
    };

    /**
     * Linear search that returns the first entry whose uid equals id, or null when none matches.
     */
    public static DeviceInfo findDevice(String id) {
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).getUid().equals(id)) {
                return deviceList.get(i);
            }
        }
        return null;
    }

    /**
     * Uses the same uid test as findDevice, so it returns true whenever a matching entry is in
     * deviceList.
     */
    public static boolean isDeviceConnected(String id) {
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).getUid().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the position of the first match, or -1, for callers that need to replace or remove
     * the entry.
     */
    public static int getDeviceIndex(String id) {
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).getUid().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches both the user-info response action and system locale changes, so one PushReceiver
     * instance handles both.
     */
    private IntentFilter createUserInfoFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralebex.dralebex.api.ACTION_GET_USER_INFO_RESPONSE");
        filter.addAction("android.intent.action.LOCALE_CHANGED");
        return filter;
    }

    public static App getInstance() {
        return instance;
    }

    // Returns the stored access token and refresh key.
    public static String[] getTokens() {
        // Both elements default to "" when nothing is stored; mode 0 opens the same private
        // "config" file that initSdks uses.
        String[] res = new String[2];
        SharedPreferences sp = getInstance().getSharedPreferences("config", 0);
        res[0] = sp.getString(LoginActivity.HTTP_ACCESS_TOKEN, "");
        res[1] = sp.getString(LoginActivity.HTTP_TOKEN_REFRESH_KEY, "");
        return res;
    }

    public static String getDisplayName(String deviceKey) {
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).getUid().equals(deviceKey)) {
                return deviceList.get(i).getName();
            }
        }
        // Falls back to the key itself, so an unknown "abc" displays as "abc".
        return deviceKey;
    }

    private UserAccount loadUser() {
        long userId = this.prefs.getLong("user_id", -1L);
        String userName = this.prefs.getString("user_name", "");
        String realm = this.prefs.getString("user_realm", "");
        String email = this.prefs.getString("user_email", "");
        String phone = this.prefs.getString("user_phone", "");
        int tradeState = this.prefs.getInt("trade_state", 0);
        long expireTime = this.prefs.getLong("user_expire_time", 0L);
        // A user_id of -1, the default and also the value clearSession writes, means no user is
        // stored and makes this return null.
        if (userId != -1) {
            return new UserAccount(userId, userName, realm, email, phone, 0, tradeState, expireTime);
        }
        return null;
    }

    private void initSdks() {
        // instance is set first so that listeners and static helpers reading App.instance during
        // later setup calls find it.
        instance = this;
        PushManager.setListener(this.pushListener);
        this.prefs = getSharedPreferences("config", 0);
        JNIInterface.initMoreDecode(1);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        VoAACEncoder voAACEncoder = new VoAACEncoder();
        aacEncoder = voAACEncoder;
        voAACEncoder.InitAAC(16000, 32000, (short) 1, (short) 1);
        ServerConfig.initServer(this);
        // The handler does nothing, so any error RxJava sends to its global handler is discarded.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable error) {
            }
        });
        ServerConfig.count = -1;
        ApiManager.getInstance().loadCountryRegion();
        // Tracks activities for the stack above; only the create and destroy callbacks have any
        // effect.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                App.this.activityStack.push(activity);
                Logger.logInfo(App.TAG, "名称添加：" + activity.getClass().getSimpleName() + "   " + App.this.activityStack.size());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                App.this.activityStack.remove(activity);
                Logger.logInfo(App.TAG, "名称移除----：" + activity.getClass().getSimpleName() + "   " + App.this.activityStack.size());
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        });
    }

    private void saveUser(UserAccount acc) {
        // A null account is ignored; apply writes in the background, while cachedUser is already
        // updated by setUser.
        if (acc == null) {
            return;
        }
        SharedPreferences.Editor ed = this.prefs.edit();
        ed.putLong("user_id", acc.getUserId());
        ed.putString("user_name", acc.getNickname());
        ed.putString("user_realm", acc.getEmail());
        ed.putString("user_email", acc.getAvatarUrl());
        ed.putString("user_phone", acc.getPhone());
        ed.putInt("trade_state", acc.getLevel());
        ed.putLong("user_expire_time", acc.getExpireTime());
        ed.apply();
    }

    public static void showToast(String msg) {
        // Needs instance to be set, and must run on a thread with a Looper as Toast requires;
        // gravity 17 is Gravity.CENTER and duration 0 is Toast.LENGTH_SHORT.
        View view = ((LayoutInflater) instance.getSystemService("layout_inflater")).inflate(R.layout.switch_show_view, null);
        ((TextView) view.findViewById(R.id.message)).setText(msg);
        Toast toast = new Toast(instance);
        toast.setGravity(17, 0, 0);
        toast.setDuration(0);
        toast.setView(view);
        toast.show();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext so the base context already exists when the helper is
        // installed.
        ContextHelper.install(this);
    }

    public void clearSession() {
        deviceList.clear();
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(LoginActivity.NICK_NAME, "");
        editor.putString(LoginActivity.WX_OPEN_ID, "");
        editor.putString(LoginActivity.WX_TOKEN, "");
        editor.putString(LoginActivity.HTTP_ACCESS_TOKEN, "");
        editor.putString(LoginActivity.HTTP_TOKEN_REFRESH_KEY, "");
        editor.putLong(LoginActivity.HTTP_TOKEN_TIME, 0L);
        editor.putLong(LoginActivity.HTTP_TOKEN_ID, 0L);
        // Writing -1 makes loadUser return null, so the trade_state and user_expire_time values
        // left in storage are never read back.
        editor.putLong("user_id", -1L);
        editor.putString("user_name", "");
        editor.putString("user_realm", "");
        editor.putString("user_email", "");
        editor.putString("user_phone", "");
        editor.apply();
        this.cachedUser = null;
    }

    public String getVersion(String id) {
        // Per-device key, for example "cam1" reads "cam1_version"; returns "" when nothing was
        // saved by saveVersion.
        return this.prefs.getString(id + "_version", "");
    }

    // Falls back to "<administrator>-<index>" when nothing is stored.
    public String getLockUserId(String id, int sdcardId) {
        // For id "dev1" and sdcardId 2 the key is "dev1_lock_user_id_2", the same key
        // saveLockUserId writes.
        return this.prefs.getString(id + "_lock" + ("_user_id" + ("_" + sdcardId)), getString(R.string.administrator) + "-" + sdcardId);
    }

    public UserAccount getUserAccount() {
        // When no user is stored, loadUser returns null, so the preferences are read again on each
        // call until setUser or a stored user exists.
        if (this.cachedUser == null) {
            this.cachedUser = loadUser();
        }
        return this.cachedUser;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 33 the receiver flag can be passed. This runs before
        // initSdks, so instance is still null here.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(new PushReceiver(), createUserInfoFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(new PushReceiver(), createUserInfoFilter());
        }
        // Runs after receiver registration; until it returns, instance and prefs are still null.
        initSdks();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public void saveLockUserId(String id, int sdcardId, String userName) {
        SharedPreferences.Editor editor = this.prefs.edit();
        // Uses the same id + "_lock_user_id_" + sdcardId key that getLockUserId reads.
        editor.putString(id + "_lock" + ("_user_id" + ("_" + sdcardId)), userName);
        editor.apply();
    }

    public void saveRecordMode(String id, byte status) {
        SharedPreferences.Editor editor = this.prefs.edit();
        // The byte is widened to int and stored under id + "_record_mode"; no method in this class
        // reads it back.
        editor.putInt(id + "_record_mode", status);
        editor.apply();
    }

    public void saveVersion(String id, String version) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(id + "_version", version);
        editor.apply();
    }

    public void setUser(UserAccount acc) {
        if (acc == null) {
            return;
        }
        // The cache is updated before the write, so getUserAccount returns the new account even
        // before apply finishes.
        this.cachedUser = acc;
        saveUser(acc);
    }

    // Only acts when an access token is stored; then clears the session and opens the login screen.
    public void forceLogout() {
        // The push connection is closed even when the method returns early because no token is
        // stored.
        IVIEWSPUSH.close();
        if (TextUtils.isEmpty(getTokens()[0])) {
            return;
        }
        clearSession();
        showToast(getString(R.string.authentication_verification_failed));
        Intent loginIntent = new Intent(instance, (Class<?>) LoginActivity.class);
        // 268435456 is FLAG_ACTIVITY_NEW_TASK, which starting an activity from the application
        // context needs; together with CLEAR_TASK it leaves the login screen as the only activity
        // in its task.
        loginIntent.addFlags(268435456);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        MessageDateManager.release();
        ServerInterfaceDB.closeInstance();
        MessageCache.clear();
        MessageDateManager.release();
        MessageManager.clearInstance();
        PushTokenManager.getInstance().reset();
        SSLPushService.stop(this);
        NotificationManager manager = (NotificationManager) getSystemService("notification");
        // getSystemService can return null, so cancelAll is called only when the manager exists.
        if (manager != null) {
            manager.cancelAll();
        }
        instance.startActivity(loginIntent);
        // Reset after the login screen is launched, together with the other per-session state
        // cleared above.
        PushNotifier.requestCode = 0;
    }

    public void logoutFromActivity(Activity activity, String reason) {
        // Unlike forceLogout, this runs whether or not a token is stored; it launches login from
        // the given activity and then finishes that activity.
        clearSession();
        if (!TextUtils.isEmpty(reason)) {
            showToast(reason);
        }
        Intent loginIntent = new Intent(activity, (Class<?>) LoginActivity.class);
        // setFlags replaces all flags with FLAG_ACTIVITY_NEW_TASK alone, so other activities in
        // the task are not cleared here.
        loginIntent.setFlags(268435456);
        MessageDateManager.release();
        MessageManager.clearInstance();
        PushTokenManager.getInstance().reset();
        SSLPushService.stop(this);
        ((NotificationManager) getSystemService("notification")).cancelAll();
        activity.startActivity(loginIntent);
        activity.finish();
    }
}
