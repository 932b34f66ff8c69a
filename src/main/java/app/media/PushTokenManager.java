package app.media;

import android.text.TextUtils;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.view.LoginActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvovio.libpush.api.SSLPushService;

import app.api.ApiManager;
import app.api.ServerConfig;
import app.push.PushManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import o4.A_2;
import o4.B_2;
import o4.C_2;
import o4.D_2;
import o4.x_2;
import o4.z_2;
import u4.h_2;

/**
 * Reports push tokens to two server endpoints. Each endpoint is resent only when its language or
 * tokens changed since its last success.
 */
public class PushTokenManager {
    private static volatile PushTokenManager instance;

    // 状态记录
    private String osToken = "";
    private String pushToken = "";
    private String language = "";
    private String messageOsToken = "";
    private String messagePushToken = "";
    private String messageLanguage = "";

    // 请求队列
    private final Stack<Integer> pendingRequests = new Stack<>();
    private boolean syncRunning = false;

    private PushTokenManager() {
    }

    /**
     * Double-checked locking; instance is volatile so other threads see a fully built object.
     */
    public static PushTokenManager getInstance() {
        if (instance == null) {
            synchronized (PushTokenManager.class) {
                if (instance == null) {
                    instance = new PushTokenManager();
                }
            }
        }
        return instance;
    }

    /**
     * Each call builds a new client with 30-second timeouts that offers only HTTP/1.1.
     */
    public static z_2 createHttpClient() {
        z_2.a_2 builder = new z_2.a_2();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.c(30L, unit);
        builder.K(30L, unit);
        builder.I(30L, unit);
        builder.J(false);
        builder.H(Collections.singletonList(A_2.HTTP_1_1));
        return builder.b();
    }

    private void startSyncThread() {
        // Only one sync thread is started while syncRunning is set, and reset clears the flag too.
        if (syncRunning) return;

        syncRunning = true;

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Queued ids are never read; only whether the queue is empty matters.
                while (!pendingRequests.isEmpty()) {
                    //获取手机信息
                    final Locale locale = Locale.getDefault();
                    // A tag such as "en-US" is used only for change detection, while the request
                    // sends the app language instead.
                    final String language = locale.getLanguage() + "-" + locale.getCountry();
                    final String pushToken = SSLPushService.getToken();
                    final String osToken = PushManager.getToken(App.getInstance());
                    final String token = LoginActivity.getLoginToken();

                    // Without a login token nothing can be sent, so all pending requests are
                    // dropped.
                    if (TextUtils.isEmpty(token)) {
                        pendingRequests.clear();
                        break;
                    } else if (TextUtils.isEmpty(pushToken)) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    String appLanguage = AppUtils.getAppLanguage(App.getInstance());
                    String os = AppUtils.getDeviceBrand();

                    // Honor devices are reported as Huawei too, so "HONOR" becomes "HUAWEI_NEW".
                    boolean isHuawei = "HUAWEI".equalsIgnoreCase(os) || "HONOR".equalsIgnoreCase(os);
                    if (isHuawei) {
                        os = "HUAWEI_NEW";
                    }

                    String pushPlatform = PushManager.getVendor();
                    if ("HUAWEI".equalsIgnoreCase(pushPlatform) || "HONOR".equalsIgnoreCase(pushPlatform)) {
                        pushPlatform = "HUAWEI_NEW";
                    }

                    Map<String, Object> map = new HashMap<>();
                    map.put("push_token", pushToken);
                    map.put("push_platform", pushPlatform);
                    map.put("language", appLanguage);
                    map.put("os_token", osToken);
                    map.put("os", os);
                    map.put("os_push_version", 1);
                    map.put("bundleid", "com.camsc.camsc");
                    map.put("phone_model", AppUtils.getPhoneModel(App.getInstance()));
                    String json = new Gson().toJson(map);

                    C_2 body = C_2.create(x_2.g("application/json"), json);
                    z_2 httpClient = createHttpClient();
                    // Both endpoints reuse this builder and body, and only the URL set below
                    // differs.
                    B_2.a_2 requestBuilder = new B_2.a_2()
                            .a("Accept", "application/json")
                            .a("Content-Type", "application/json")
                            .a("Connection", "close")
                            .a("bundleid", "com.camsc.camsc")
                            .a("Token", token)
                            .f(body);

                    boolean success = true;

                    // 上报 token
                    if (!PushTokenManager.this.language.equals(language) || !PushTokenManager.this.osToken.equals(osToken) || !PushTokenManager.this.pushToken.equals(pushToken)) {
                        B_2 request = requestBuilder.i(ServerConfig.getCurrentServer().getApiUrl() + "v1/api/user/token").b();
                        try {
                            D_2 response = httpClient.a(request).execute();

                            // When d0() is false, the message decides the outcome. An invalid
                            // login token ends the sync, and anything else keeps the queue for a
                            // retry.
                            if (!response.d0()) {
                                JsonObject jsonObject = new Gson().fromJson(((h_2) response.b()).string(), JsonObject.class);
                                if (ApiManager.isInvalidToken(jsonObject.get("message").getAsString())) {
                                    pendingRequests.clear();
                                    break;
                                }
                                success = false;
                            } else {
                                PushTokenManager.this.language = language;
                                PushTokenManager.this.osToken = osToken;
                                PushTokenManager.this.pushToken = pushToken;
                            }
                        } catch (IOException e) {
                            if (e instanceof SSLPeerUnverifiedException) {

                            }
                            // Network errors drop the whole queue instead of retrying, and a later
                            // enqueue starts over.
                            pendingRequests.clear();
                            break;
                        }
                    }

                    // 上报消息 token
                    if (!PushTokenManager.this.messageLanguage.equals(language) || !PushTokenManager.this.messageOsToken.equals(osToken) || !PushTokenManager.this.messagePushToken.equals(pushToken)) {
                        B_2 request = requestBuilder.i(ServerConfig.getCurrentServer().getApiUrl() + "v1/api/user/message/token").b();
                        try {
                            D_2 response = httpClient.a(request).execute();
                            if (!response.d0()) {
                                JsonObject jsonObject = new Gson().fromJson(((h_2) response.b()).string(), JsonObject.class);
                                if (ApiManager.isInvalidToken(jsonObject.get("message").getAsString())) {
                                    pendingRequests.clear();
                                    break;
                                }
                                success = false;
                            } else {
                                PushTokenManager.this.messageLanguage = language;
                                PushTokenManager.this.messageOsToken = osToken;
                                PushTokenManager.this.messagePushToken = pushToken;
                            }
                        } catch (IOException e) {
                            if (e instanceof SSLPeerUnverifiedException) {

                            }
                            pendingRequests.clear();
                            break;
                        }
                    }

                    if (success) {
                        // One successful pass answers every queued request, so the rest are
                        // discarded too.
                        pendingRequests.pop();
                        pendingRequests.clear();
                    }

                    // 若上传失败则继续尝试调用，直到队列清空
                    if (!pendingRequests.isEmpty()) {
                        // 等待一段时间再尝试下一个上传
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
                syncRunning = false;
            }
        }).start();
    }

    public void enqueue(int requestId) {
        pendingRequests.add(requestId);
        startSyncThread();
    }

    // 重置
    public void reset() {
        // Clearing the cached values makes the next sync resend to both endpoints.
        pendingRequests.clear();
        osToken = "";
        pushToken = "";
        language = "";
        messageOsToken = "";
        messagePushToken = "";
        messageLanguage = "";
        syncRunning = false;
    }
}
