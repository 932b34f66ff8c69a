/*
 * Runs at most one background worker that uploads the device's push tokens and language to two
 * server endpoints while request ids are queued. enqueue pushes an id and starts the worker. Each
 * pass reads the current values and skips an endpoint whose last successfully uploaded values
 * match them. A pass with no failed response empties the queue. A non-2xx response without an
 * invalid-token message keeps the queue and retries after two seconds. A missing login token, an
 * invalid-token message or any IOException clears the queue and ends the worker. reset empties the
 * queue and the cached values, so the next pass uploads to both endpoints again.
 */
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

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.RealResponseBody;

public class PushTokenManager {
    private static volatile PushTokenManager instance;

    // 状态记录
    private String osToken = "";
    /**
     * These three fields hold the values last accepted by the token endpoint. They are compared
     * with fresh values on each pass.
     */
    private String pushToken = "";
    private String language = "";
    private String messageOsToken = "";
    /**
     * These three fields hold the values last accepted by the message-token endpoint, kept apart
     * so that each endpoint is retried on its own.
     */
    private String messagePushToken = "";
    private String messageLanguage = "";

    // 请求队列
    private final Stack<Integer> pendingRequests = new Stack<>();
    /**
     * Read and written only while holding this instance's monitor, in startSyncThread and in the
     * worker's final block.
     */
    private boolean syncRunning = false;

    private PushTokenManager() {
    }

    /**
     * Double-checked locking depends on instance being volatile, so no thread sees a partly built
     * object.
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
     * A new client is built on every pass. With retryOnConnectionFailure off, a failed connection
     * surfaces as an IOException, and the worker treats that as the end of the sync.
     */
    public static OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(30L, unit);
        builder.writeTimeout(30L, unit);
        builder.readTimeout(30L, unit);
        builder.retryOnConnectionFailure(false);
        builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        return builder.build();
    }

    /**
     * synchronized makes the check and set of syncRunning atomic, so concurrent enqueue calls
     * start one thread.
     */
    private synchronized void startSyncThread() {
        // Only one sync thread is started while syncRunning is set.
        if (syncRunning) return;

        syncRunning = true;

        new Thread(new Runnable() {
            @Override
            public void run() {

                // The queue is shared with enqueue and reset on other threads, so it is checked
                // again on each pass. Stack is a Vector, so each single call on it is
                // synchronized.
                while (!pendingRequests.isEmpty()) {
                    //获取手机信息
                    final Locale locale = Locale.getDefault();
                    // Builds a tag such as "en-US", which serves only as the change check against
                    // the cached language. The request body carries appLanguage instead.
                    final String language = locale.getLanguage() + "-" + locale.getCountry();
                    final String pushToken = SSLPushService.getToken();
                    final String osToken = PushManager.getToken(App.getInstance());
                    final String token = LoginActivity.getLoginToken();

                    // With no login token, every queued id is dropped. A later enqueue starts a
                    // new worker.
                    if (TextUtils.isEmpty(token)) {
                        pendingRequests.clear();
                        break;
                    } else if (TextUtils.isEmpty(pushToken)) {
                        // The queue is kept while the push token is empty, so the loop polls once
                        // a second until a token appears or reset empties the queue.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    String appLanguage = AppUtils.getAppLanguage(App.getInstance());
                    String os = AppUtils.getDeviceBrand();

                    // Two brand names, matched without regard to case, are reported as one os
                    // value. pushPlatform below is mapped the same way.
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

                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
                    OkHttpClient httpClient = createHttpClient();
                    // One builder serves both endpoints. Each request sets its own url before
                    // build, and both carry the same headers and body.
                    Request.Builder requestBuilder = new Request.Builder()
                            .addHeader("Accept", "application/json")
                            .addHeader("Content-Type", "application/json")
                            .addHeader("Connection", "close")
                            .addHeader("bundleid", "com.camsc.camsc")
                            .addHeader("Token", token)
                            .post(body);

                    // Stays true unless an attempted upload gets a non-2xx response. Endpoints
                    // skipped as unchanged leave it as it is.
                    boolean success = true;

                    // 上报 token
                    if (!PushTokenManager.this.language.equals(language) || !PushTokenManager.this.osToken.equals(osToken) || !PushTokenManager.this.pushToken.equals(pushToken)) {
                        Request request = requestBuilder.url(ServerConfig.getCurrentServer().getApiUrl() + "v1/api/user/token").build();
                        try (Response response = httpClient.newCall(request).execute()) {

                            // When isSuccessful() is false, the message decides the outcome. An
                            // invalid login token ends the sync, and anything else keeps the queue
                            // for a retry.
                            if (!response.isSuccessful()) {
                                // Reading the message consumes the response body. An IOException
                                // while reading is caught below and ends the sync.
                                String message = readErrorMessage(response);
                                if (message != null && ApiManager.isInvalidToken(message)) {
                                    pendingRequests.clear();
                                    break;
                                }
                                success = false;
                            } else {
                                // The cache is updated only after a 2xx, so a failed upload is
                                // sent again on the next pass.
                                PushTokenManager.this.language = language;
                                PushTokenManager.this.osToken = osToken;
                                PushTokenManager.this.pushToken = pushToken;
                            }
                        } catch (IOException e) {
                            if (e instanceof SSLPeerUnverifiedException) {

                            }
                            // Any I/O failure drops all queued ids and leaves the loop, and
                            // syncRunning is then cleared below.
                            pendingRequests.clear();
                            break;
                        }
                    }

                    // 上报消息 token
                    if (!PushTokenManager.this.messageLanguage.equals(language) || !PushTokenManager.this.messageOsToken.equals(osToken) || !PushTokenManager.this.messagePushToken.equals(pushToken)) {
                        // Follows the same flow as the token upload above, but against the
                        // message-token endpoint and its own cache.
                        Request request = requestBuilder.url(ServerConfig.getCurrentServer().getApiUrl() + "v1/api/user/message/token").build();
                        try (Response response = httpClient.newCall(request).execute()) {
                            if (!response.isSuccessful()) {
                                String message = readErrorMessage(response);
                                if (message != null && ApiManager.isInvalidToken(message)) {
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

                    // One pass that has no failed response settles every queued id, because it
                    // uploads the current state rather than anything tied to an id. For example, a
                    // queue of [1, 2, 3] becomes empty.
                    if (success && !pendingRequests.isEmpty()) {
                        pendingRequests.pop();
                        pendingRequests.clear();
                    }

                    // 若上传失败则继续尝试调用，直到队列清空
                    if (!pendingRequests.isEmpty()) {
                        // 等待一段时间再尝试下一个上传
                        try {
                            // Two seconds pass before the next attempt, and that attempt reads all
                            // device values again.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
                // An id can be queued after the loop's last empty check but while syncRunning is
                // still true. Checking the queue again under the lock starts a new worker for that
                // late id.
                synchronized (PushTokenManager.this) {
                    syncRunning = false;
                    if (!pendingRequests.isEmpty()) {
                        startSyncThread();
                    }
                }
            }
        }).start();
    }

    /**
     * Returns the JSON "message" string of the error body. Malformed JSON, a missing field or a
     * value that isn't a string raises a RuntimeException, and the method then returns null.
     */
    private static String readErrorMessage(Response response) throws IOException {
        String body = ((RealResponseBody) response.body()).string();
        try {
            JsonObject jsonObject = new Gson().fromJson(body, JsonObject.class);
            return jsonObject.get("message").getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * If a worker is already running, startSyncThread returns at once and the new id joins the
     * loop's queue.
     */
    public void enqueue(int requestId) {
        pendingRequests.add(requestId);
        startSyncThread();
    }

    // 重置
    public void reset() {
        // A running worker isn't stopped, but the empty queue ends its loop after the current
        // pass. Clearing the caches makes the next pass upload to both endpoints.
        pendingRequests.clear();
        osToken = "";
        pushToken = "";
        language = "";
        messageOsToken = "";
        messagePushToken = "";
        messageLanguage = "";
    }
}
