/*
 * Wraps the app's HTTP backend for accounts, friends, devices, device sharing, audio recordings
 * and orders behind one lazily created singleton. Request methods mostly build a header map with
 * one of the private builders, add a JSON, map or multipart body, and pass both to the Retrofit
 * service from ApiClient. Results come back in two styles. Enqueue-based calls send an in-app
 * broadcast Intent with a fixed action and usually a "message" extra. RxJava-based calls work on
 * the io scheduler and deliver to a ResultCallback, a ValueCallback2 or a caller's Observer on the
 * main thread. Errors are reduced to the server's "message" text or the literal "error", and
 * several endpoints also carry an apikey and a SHA-1 hex sign over concatenated values.
 */
package app.api;

import com.dralebex.dralebex.R;

import app.model.ApiMessage;
import app.model.ApiStatus;
import app.model.CountryCode;
import app.model.CycleRange;
import app.model.Credentials;
import app.media.DigestUtils;
import app.model.DeviceInfo;
import app.model.DeviceItem;
import app.model.DeviceShare;
import app.model.DeviceSubscription;
import app.model.EventRecord;
import app.model.PayOrder;
import app.model.RecordingEntry;
import app.model.RegisterParams;
import app.model.ScheduleList;
import app.model.ShareDeviceVo;
import app.model.UserAccount;
import app.model.UserLoginResponseVo;

import app.media.AppUtils;
import app.media.DateUtils;
import app.media.Logger;

import app.message.EventInfo;

import message.date.MessageDate;

import online.OnlineInfo;
import app.cloud.CloudAudioItem;
import response.ApiEnvelope;
import response.AudioEvent;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.fragment.DeviceFragment;
import com.dralebex.dralebex.model.RepayVo;
import com.dralebex.dralebex.view.LoginActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tencent.bugly.crashreport.CrashReport;
import com.trello.rxlifecycle3.LifecycleTransformer;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class ApiManager {
    /**
     * The single shared instance, created on the first getInstance call and then kept. The class
     * holds no other instance state, so each method works only from its arguments, the static
     * login getters of LoginActivity and other static helpers.
     */
    private static ApiManager instance;

    /**
     * Sends a result Intent to receivers inside this app only. Setting the package on the Intent
     * limits delivery to this application's own package, so other installed apps with a matching
     * action filter do not get it. Most enqueue-based methods end in this call, either directly or
     * through putErrorMessage, with one Intent per finished request.
     */
    private void broadcast(Intent intent) {
        intent.setPackage(App.getInstance().getPackageName());
        App.getInstance().sendBroadcast(intent);
    }

    /**
     * Builds the headers used by most endpoints: a JSON content type, Connection close and, when
     * token is neither null nor empty, a Token header. Login, registration and code requests pass
     * "" and so go out without a Token header. Each call returns a fresh HashMap, so a caller can
     * change entries through putHeader without affecting any other request.
     */
    private Map<String, String> authHeaders(String token) {
        Map<String, String> headers = new HashMap<>();
        // Each builder sets baseUrl to "formal". getServerNotification and reportStatus replace it
        // with "live" through putHeader, because a HashMap put on an existing key overwrites the
        // old value.
        headers.put("baseUrl", "formal");
        headers.put("Accept", "Accept text/html,application/xhtml+apk_file,application/apk_file,application/json;q=0.9,*/*;q=0.8");
        headers.put("Content-Type", "application/json");
        headers.put("Connection", "close");
        if (!TextUtils.isEmpty(token)) headers.put("Token", token);
        return headers;
    }

    /**
     * Same shape as authHeaders, except that Accept asks only for application/json. The Token rule
     * is the same: null or "" leaves the header out.
     */
    private Map<String, String> jsonHeaders(String token) {
        Map<String, String> headers = new HashMap<>();
        headers.put("baseUrl", "formal");
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Connection", "close");
        if (!TextUtils.isEmpty(token)) headers.put("Token", token);
        return headers;
    }

    /**
     * Leaves out Content-Type, unlike the other builders. getUserInfo, its only user in this
     * class, sends no request body.
     */
    private Map<String, String> tokenHeaders(String token) {
        Map<String, String> headers = new HashMap<>();
        headers.put("baseUrl", "formal");
        headers.put("Accept", "application/json");
        headers.put("Connection", "close");
        if (!TextUtils.isEmpty(token)) headers.put("Token", token);
        return headers;
    }

    /**
     * Content-Type has to name the boundary of the exact body being sent, so the MultipartBody is
     * built first and then passed in here. A header copied from a different MultipartBody would
     * name a boundary that never appears in the payload, and the parts could not be split apart.
     */
    private Map<String, String> multipartHeaders(String token, MultipartBody body) {
        Map<String, String> headers = new HashMap<>();
        headers.put("baseUrl", "formal");
        headers.put("Accept", "Accept text/html,application/xhtml+xml,application/xml,application/json;q=0.9,*/*;q=0.8");
        headers.put("Content-Type", "multipart/form-data; boundary=" + body.boundary());
        headers.put("Connection", "close");
        if (!TextUtils.isEmpty(token)) headers.put("Token", token);
        return headers;
    }

    /**
     * Returns the same map it changed, so the call can wrap a builder inline, as in
     * putHeader(authHeaders(""), "baseUrl", "live").
     */
    private Map<String, String> putHeader(Map<String, String> headers, String key, String value) {
        headers.put(key, value);
        return headers;
    }

    /**
     * Shared Rx plumbing for endpoints that return an ApiMessage to a caller who wants one string.
     * A null source returns at once without subscribing, so the callback is never called. The
     * transformer is optional and is applied after subscribeOn. The observer passes
     * apiMessage.getMessage() on success, "error" for a null item, and the parseError text on
     * failure.
     */
    private void subscribeWithCallback(final Observable<ApiMessage> source,
                                       LifecycleTransformer<ApiMessage> transformer,
                                       final ValueCallback2<String> callback) {
        if (source == null) return;
        // The network call runs on the io scheduler. The observeOn below moves every callback to
        // the Android main thread.
        Observable<ApiMessage> obs = source.subscribeOn(Schedulers.io());
        // compose is skipped when the transformer is null. queryCloudStorage and getCloudAudioList
        // call compose without this check, so they need a transformer.
        if (transformer != null) obs = obs.compose(transformer);
        obs.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiMessage>() {
                    // The Disposable is dropped. Only the transformer, when one is given, can end
                    // this subscription early.
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(ApiMessage apiMessage) {
                        // Success and failure share one string channel. A server message that
                        // reads "error" looks the same to the caller as a local failure.
                        if (callback != null) {
                            if (apiMessage != null) {
                                callback.onResult(apiMessage.getMessage());
                            } else {
                                callback.onResult("error");
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only the exact text "invalid token" ends the session here, and then the
                        // callback is not called at all. The text "no token", which isInvalidToken
                        // also accepts, reaches the callback like any other error.
                        String error = parseError(e);
                        if ("invalid token".equals(error)) {
                            App.getInstance().forceLogout();
                        } else if (callback != null) {
                            callback.onResult(error);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Static check for the two server texts "invalid token" and "no token". Null or "" gives false
     * before any comparison is made.
     */
    public static boolean isInvalidToken(String signal) {
        if (TextUtils.isEmpty(signal)) return false;
        return "invalid token".equals(signal) || "no token".equals(signal);
    }

    /**
     * Fills the "message" extra from an error body and then broadcasts, whatever the outcome. The
     * body is parsed as a JSON object and its "message" string is taken. A null body, invalid
     * JSON, or a missing or non-string message all give "error". Example: a body
     * {"message":"invalid token"} gives message "invalid token", while the onFailure paths pass
     * null and give "error".
     */
    private void putErrorMessage(Intent intent, ResponseBody errorBody) {
        if (errorBody != null) {
            try {
                // ResponseBody.string() consumes the stream, so the body can be read only once. A
                // caller must not read it before passing it here.
                JsonObject json = new Gson().fromJson(errorBody.string(), JsonObject.class);
                String msg = json.get("message").getAsString();
                intent.putExtra("message", msg);
            } catch (Exception e) {
                intent.putExtra("message", "error");
                e.printStackTrace();
            }
        } else {
            intent.putExtra("message", "error");
        }
        // The broadcast sits outside the try, so receivers hear back even when parsing fails.
        broadcast(intent);
    }

    /**
     * Lazy singleton. The method is synchronized, so two threads making the first call at the same
     * time cannot create two instances. Every later call returns the same object.
     */
    public static synchronized ApiManager getInstance() {
        if (instance == null) {
            instance = new ApiManager();
        }
        return instance;
    }

    /**
     * Fetches the dates that have messages and sends them to the callback sorted oldest first,
     * using the phone's time zone. The sort runs inside map on the io thread, so the main thread
     * gets an ordered list. A null or empty result is reported as onError("error"), not as an
     * empty success.
     */
    public void getMessageDateList(final ResultCallback<List<MessageDate>, String> callback) {
        Map<String, Object> body = new HashMap<>();
        // Both forms of the current offset come from DateUtils: the text form under time_zone and
        // the minute count under time_zone_offset.
        body.put("time_zone", DateUtils.getTimeZoneOffsetString());
        body.put("time_zone_offset", DateUtils.getTimeZoneOffsetMinutes());
        ApiClient.getInstance().getApiService()
                .getWeekDateList(authHeaders(LoginActivity.getLoginToken()), body)
                .map(new Function<List<MessageDate>, List<MessageDate>>() {
                    @Override
                    public List<MessageDate> apply(final List<MessageDate> messageDates) {
                        // Sorts the server's list in place. Each pair is parsed with the
                        // "yyyy-MM-dd" pattern and compared with Date.compareTo, so earlier days
                        // come first.
                        Collections.sort(messageDates, new Comparator<MessageDate>() {
                            @Override
                            public int compare(MessageDate o1, MessageDate o2) {
                                // A new SimpleDateFormat is created for each comparison, so no
                                // formatter instance is shared between calls.
                                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                try {
                                    Date d1 = dateFormat.parse(o1.getDate());
                                    Date d2 = dateFormat.parse(o2.getDate());
                                    return d1.compareTo(d2);
                                } catch (Exception e) {
                                    if (messageDates.size() > 0 && (messageDates.get(0).getDate() == null || messageDates.get(0).getDate().equals("null"))) {
                                        throw new NullPointerException("日期为空");
                                    }
                                    return -1;
                                }
                            }
                        });
                        return messageDates;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<MessageDate>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<MessageDate> messageDates) {
                        if (callback != null) {
                            if (messageDates != null && messageDates.size() > 0) {
                                callback.onSuccess(messageDates);
                            } else {
                                callback.onError("error");
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // parseError reads only HttpException bodies. A network failure, or the
                        // NullPointerException from the sort, gives "error".
                        String error = parseError(e);
                        if ("invalid token".equals(error)) {
                            App.getInstance().forceLogout();
                        } else if (callback != null) {
                            callback.onError(error);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Asks the server to email a registration code. No Token header is sent, because the header
     * map is built from "". On success the broadcast's "message" holds the server text; otherwise
     * it holds the text from putErrorMessage.
     */
    public void requestEmailRegisterCode(String language, String email, String type) {
        ApiClient.getInstance().getApiService().getEmailRegisterCode(authHeaders(""), language, email, type)
                .enqueue(new Callback<JsonObject>() {
                    // Retrofit calls onFailure for transport errors and for exceptions while
                    // building the request or reading the response. None of these carry an error
                    // body, so null is passed and the broadcast says "error".
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_EMAIL_REGISTER_CODE_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_EMAIL_REGISTER_CODE_RESPONSE");
                        // isSuccessful means an HTTP status from 200 to 299. Any other status
                        // takes the error-body path, so the server's own error text reaches the
                        // receiver.
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Asks for an email verification code. The JSON body holds the email, the app name from
     * R.string.app_name, and the mode argument under "language". If a put throws, the error is
     * logged and the partly filled object is still sent.
     */
    public void requestEmailCode(String email, String mode) {
        JSONObject json = new JSONObject();
        String appname;
        try {
            appname = App.getInstance().getString(R.string.app_name);
            json.put("email", email);
            json.put("appname", appname);
            json.put("language", mode);
        } catch (JSONException e) {
            Log.e("WXDoorbellAPI", "getCodeByEmailOrPhone: JSONException");
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService().getEmailCode(jsonHeaders(""),
                RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_EMAIL_CODE_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_EMAIL_CODE_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Searches users by the data argument and broadcasts the results as an ArrayList of
     * UserAccount under "UserVo". Each element is read for suid, friendname, phone, mail, realm
     * and avatar with no fallback. An empty array broadcasts "success" with an empty list.
     */
    public void searchUser(final String token, String data) {
        ApiClient.getInstance().getApiService().searchUser(jsonHeaders(token), data)
                .enqueue(new Callback<JsonArray>() {
                    @Override
                    public void onFailure(Call<JsonArray> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_SEARCH_USER_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_SEARCH_USER_RESPONSE");
                        if (response.isSuccessful()) {
                            JsonArray jsonArray = response.body();
                            List<UserAccount> userAccounts = new ArrayList<>();
                            for (JsonElement element : jsonArray) {
                                JsonObject json = element.getAsJsonObject();
                                long suid = json.get("suid").getAsLong();
                                String friendName = json.get("friendname").getAsString();
                                String phone = json.get("phone").getAsString();
                                String email = json.get("mail").getAsString();
                                String realName = json.get("realm").getAsString();
                                String avatar = json.get("avatar").getAsString();
                                // The avatar string is stored through setToken. The fixed values
                                // 1, 0, 0 fill the remaining constructor slots; getUserInfo builds
                                // the same type with 0 and the real trade fields.
                                UserAccount account = new UserAccount(suid, friendName, realName,
                                        email, phone, 1, 0, 0);
                                account.setToken(avatar);
                                userAccounts.add(account);
                            }

                            intent.putExtra("message", "success");
                            // The cast to Serializable holds because the list is an ArrayList.
                            // This lets the whole list travel in a single extra.
                            intent.putExtra("UserVo", (Serializable) userAccounts);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Sets ServerConfig.count from the country the server reports: 1 when it equals
     * ServerConfig.usaRegion, 2 when it equals ServerConfig.euRegion, and 0 otherwise, compared
     * ignoring case. This request passes no header map, and nothing is broadcast. A failed or
     * unsuccessful call leaves count as it was.
     */
    public void loadCountryRegion() {
        ApiClient.getInstance().getApiService().getArea("area").enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    // getJsonString turns a missing or non-string "country" into "", so the read
                    // itself cannot throw.
                    String country = getJsonString(response.body(), "country");
                    ServerConfig.count = ServerConfig.usaRegion.equalsIgnoreCase(country) ? 1 : ServerConfig.euRegion.equalsIgnoreCase(country) ? 2 : 0;
                }
            }
        });
    }

    /**
     * Fetches a page of audio records between startTime and endTime. page is sent as 0 and
     * pageNumber goes under page_number. The service returns a Retrofit Response wrapper, so HTTP
     * error statuses arrive in onNext just like successes. The callback has to check isSuccessful
     * itself, and onError sees only transport or conversion failures.
     */
    public void getAudioRecords(long startTime, long endTime, int pageNumber, final ResultCallback<Response<List<EventInfo>>, String> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("start_time", startTime);
        body.put("end_time", endTime);
        body.put("page", 0);
        body.put("page_number", pageNumber);
        ApiClient.getInstance().getApiService()
                .getAudioRecords(authHeaders(LoginActivity.getLoginToken()), body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<List<EventInfo>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Response<List<EventInfo>> listResponse) {
                        if (callback != null) callback.onSuccess(listResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        String error = parseError(e);
                        if ("invalid token".equals(error)) {
                            App.getInstance().forceLogout();
                        } else if (callback != null) {
                            callback.onError(error);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Sends recording settings for device uuid as a JSON body with the login token. The outcome is
     * broadcast with the server message or the error text.
     */
    public void setAudioInfo(String uuid, int standbyMode, int timeMode, int mode, int level) {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            json.put("record_mode", standbyMode);
            json.put("record_time", timeMode);
            json.put("standby_mode", level);
            json.put("record_sensitivity", mode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService().setAudioInfo(authHeaders(LoginActivity.getLoginToken()),
                RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_SET_ADUIO_INFO");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_SET_ADUIO_INFO");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Requests the captcha used to delete the account. areaCode is sent as a decimal string, so 44
     * becomes "44". The language comes from AppUtils.getLanguage, not from a parameter.
     */
    public void requestDeleteAccountCaptcha(String appname, int areaCode, String mode, String userData) {
        JSONObject json = new JSONObject();
        try {
            json.put("appname", appname);
            json.put("language", AppUtils.getLanguage());
            json.put("area_code", String.valueOf(areaCode));
            json.put("mode", mode);
            json.put("userData", userData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService()
                .getDeleteAccountCaptcha(authHeaders(LoginActivity.getLoginToken()),
                        RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_DELETE_ACCOUNT_CAPTCHA");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_DELETE_ACCOUNT_CAPTCHA");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Adds a member record and reports through subscribeWithCallback with no lifecycle
     * transformer. Nothing outside can dispose the request, so it runs to the end even if the
     * caller is gone.
     */
    public void addMember(String uid, int status, String remarkName, String remarks,
                          final ValueCallback2<String> callback) {
        Map<String, Object> data = new HashMap<>();
        data.put("uid", uid);
        data.put("event_user_id", remarkName);
        data.put("member_type", status);
        data.put("remarks", remarks);
        subscribeWithCallback(ApiClient.getInstance().getApiService()
                .addMember(authHeaders(LoginActivity.getLoginToken()), data), null, callback);
    }

    /**
     * Fetches a device's cloud audio files and broadcasts them under "CloudFileList" together with
     * message "success". The body is JSON with the device uuid, the paging values and the time
     * range.
     */
    public void getDeviceAudioList(String uuid, int standbyMode, int timeMode, long startTime, long endTime) {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            json.put("page_number", standbyMode);
            json.put("page", timeMode);
            json.put("start_time", startTime);
            json.put("end_time", endTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService()
                .getDeviceAudioList(authHeaders(LoginActivity.getLoginToken()),
                        RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonArray>() {
                    @Override
                    public void onFailure(Call<JsonArray> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_DEVICE_ADUIO_LIST");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_DEVICE_ADUIO_LIST");
                        if (response.isSuccessful()) {
                            Gson gson = new Gson();
                            // The anonymous TypeToken subclass captures List<CloudAudioItem> as a
                            // runtime Type. Gson uses that Type to build CloudAudioItem elements
                            // rather than generic maps.
                            List<CloudAudioItem> cloudFileList = gson.fromJson(gson.toJson(response.body()),
                                    new TypeToken<List<CloudAudioItem>>() {
                                    }.getType());
                            intent.putExtra("CloudFileList", (Serializable) cloudFileList);
                            intent.putExtra("message", "success");
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Switches push for one shared device. push is sent under "status", and shareId goes to the
     * service method as a separate argument.
     */
    public void setSharePush(String token, String shareId, int push) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", push);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService().setSharePush(authHeaders(token), shareId, RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_SET_SHARE_DEVICE_PUSH_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_SET_SHARE_DEVICE_PUSH_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Fetches owned and shared devices in one request and broadcasts them as one mixed list under
     * "DeviceVo".
     */
    public void getAllDeviceList(String token) {
        ApiClient.getInstance().getApiService().getAllDeviceList(authHeaders(token))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_ALL_DEVICE_LIST_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_ALL_DEVICE_LIST_RESPONSE");
                        if (response.isSuccessful()) {
                            // Owned devices come from mainList and shared ones from shareList.
                            // They are joined in that order.
                            List<DeviceInfo> mainList = DeviceInfo.fromJsonArray(response.body().getAsJsonArray("mainList"));
                            List<DeviceShare> shareList = DeviceShare.parseList(response.body().getAsJsonArray("shareList"));
                            List<Object> allList = new ArrayList<>();
                            allList.addAll(mainList);
                            allList.addAll(shareList);
                            intent.putExtra("message", "success");
                            intent.putExtra("DeviceVo", (Serializable) allList);
                            // Receivers use myDeviceNum to split the mixed list. Example: 3 owned
                            // and 2 shared devices give a list of 5 with myDeviceNum 3, so indices
                            // 0 to 2 are DeviceInfo and 3 to 4 are DeviceShare.
                            intent.putExtra("myDeviceNum", mainList.size());
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    public void setTimezone(String token, String uid, int timeZone, int synchro) {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("time_zone", synchro);
            json.put("synchro", timeZone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService().setTimezone(authHeaders(token), RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_SET_TIMEZONE_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_SET_TIMEZONE_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Fetches recording permission periods for uuid and userId. Only the first CycleRange in the
     * returned array is broadcast, under "AduioPerInfo".
     */
    public void getDeviceAudioPerInfo(String uuid, String userId) {
        ApiClient.getInstance().getApiService()
                .getDeviceAudioPerInfo(authHeaders(LoginActivity.getLoginToken()), uuid, userId)
                .enqueue(new Callback<JsonArray>() {
                    @Override
                    public void onFailure(Call<JsonArray> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_DEVICE_ADUIO_PER_INFO");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_DEVICE_ADUIO_PER_INFO");
                        if (response.isSuccessful()) {
                            Gson gson = new Gson();
                            List<CycleRange> pers = gson.fromJson(gson.toJson(response.body()),
                                    new TypeToken<List<CycleRange>>() {
                                    }.getType());
                            CycleRange per = pers.get(0);
                            intent.putExtra("AduioPerInfo", (Serializable) per);
                            intent.putExtra("message", "success");
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Creates a share group from group. The puts send getName under duid and getDeviceId under
     * group_name, so those accessors must hold those values. DeviceFragment.isModify is set only
     * when the server answers with a 2xx status.
     */
    public void shareDeviceToFriends(String username, final DeviceSubscription group) {
        JSONObject json = new JSONObject();
        try {
            json.put("duid", group.getName());
            // The list's toString text is parsed back into a JSONArray. For a list of longs such
            // as [5, 7], that text is already a valid JSON array.
            json.put("suids", new JSONArray(group.getUserIds().toString()));
            json.put("group_name", group.getDeviceId());
            json.put("starttime", group.getStartTime());
            json.put("endtime", group.getEndTime());
            json.put("per", new JSONArray(group.getFeatures().toString()));
            json.put("status", group.getLevel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService()
                .shareDeviceToFriends(jsonHeaders(username), RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_SHARE_DEVICE_TO_FRIENDS_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_SHARE_DEVICE_TO_FRIENDS_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            DeviceFragment.isModify = true;
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });

    }

    /**
     * Parses one DeviceInfo per array element for the user with suid. Fields read outside a try
     * are required. img, record_mode, record_time, record_sensitivity and standby_mode each have
     * their own try, so a missing key (JsonObject.get returns null) or a JSON null leaves only
     * that field at its default.
     */
    public void getDeviceInfo(String token, long suid) {
        ApiClient.getInstance().getApiService().getDeviceInfo(authHeaders(token), suid).enqueue(new Callback<JsonArray>() {
            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_DEVICE_INFO_RESPONSE");
                putErrorMessage(intent, null);
            }

            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_DEVICE_INFO_RESPONSE");
                if (response.isSuccessful()) {
                    List<DeviceInfo> deviceVos = new ArrayList<>();
                    JsonArray jsonArray = response.body();
                    for (JsonElement element : jsonArray) {
                        JsonObject object = element.getAsJsonObject();
                        long id = object.get("id").getAsLong();
                        String uid = object.get("uid").getAsString();
                        String name = object.get("name").getAsString();
                        int push = object.get("push").getAsInt();
                        int isPush = object.get("ispush").getAsInt();
                        String img = null;
                        try {
                            img = object.get("img").getAsString();
                        } catch (Exception ignore) {
                        }
                        String wifi = object.get("wifi").getAsString();
                        int synchro = object.get("synchro").getAsInt();
                        int timeZone = object.get("time_zone").getAsInt();
                        String device = object.get("device").getAsString();
                        String product = object.get("product").getAsString();
                        int configureMode = object.get("configure_mode").getAsInt();
                        // -1000 marks a record field the server did not send, and -1 does the same
                        // for standby_mode. A reader of DeviceInfo cannot tell these apart from a
                        // real -1000 or -1.
                        int recordMode = -1000;
                        try {
                            recordMode = object.get("record_mode").getAsInt();
                        } catch (Exception ignore) {
                        }
                        int recordTime = -1000;
                        try {
                            recordTime = object.get("record_time").getAsInt();
                        } catch (Exception ignore) {
                        }
                        int recordSensitivity = -1000;
                        try {
                            recordSensitivity = object.get("record_sensitivity").getAsInt();
                        } catch (Exception ignore) {
                        }

                        int standbyMode = -1;
                        try {
                            standbyMode = object.get("standby_mode").getAsInt();
                        } catch (Exception ignore) {
                        }

                        // This constructor takes product and configureMode. getDeviceList uses a
                        // different one that takes total and the realm value.
                        DeviceInfo deviceVo = new DeviceInfo(id, uid, name, push, isPush, img,
                                wifi, synchro, timeZone, device, product, configureMode);
                        deviceVo.setRecordMode(recordMode);
                        deviceVo.setRecordTime(recordTime);
                        deviceVo.setStandbyMode(standbyMode);
                        deviceVo.setRecordSensitivity(recordSensitivity);
                        deviceVos.add(deviceVo);
                    }
                    intent.putExtra("message", "success");
                    intent.putExtra("DeviceInfo", (Serializable) deviceVos);
                    broadcast(intent);
                } else {
                    putErrorMessage(intent, response.errorBody());
                }
            }
        });
    }

    /**
     * Transfers a call from device duid to the friend suid. suid is sent both as "suid" and as
     * "suids", and status is fixed at 1.
     */
    public void transferCallToFriend(String token, String duid, long suid, String info) {
        JSONObject json = new JSONObject();
        try {
            json.put("duid", duid);
            json.put("suid", suid);
            json.put("suids", suid);
            json.put("status", 1);
            json.put("info", info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService().transferCallToFriend(jsonHeaders(token),
                RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_TRANSFER_CALL_TO_FRIEND_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_TRANSFER_CALL_TO_FRIEND_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Reads a device's last online record without a Token header. model and uuid go to the service
     * as arguments, and only the first array element is used.
     */
    public void getDeviceLastOnlineTime(String model, String uuid) {
        ApiClient.getInstance().getApiService().getDeviceLastOnlineTime(jsonHeaders(""), model, uuid)
                .enqueue(new Callback<JsonArray>() {
                    @Override
                    public void onFailure(Call<JsonArray> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_DEVICE_LAST_ONLINE_TIME_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_DEVICE_LAST_ONLINE_TIME_RESPONSE");
                        if (response.isSuccessful()) {
                            JsonArray jsonArray = response.body();
                            JsonObject jsonObject = jsonArray.get(0).getAsJsonObject();
                            long onlineId = jsonObject.get("online_id").getAsLong();
                            String uuid = jsonObject.get("uuid").getAsString();
                            long onlineTime = jsonObject.get("online_time").getAsLong();
                            String type = jsonObject.get("online_type").getAsString();
                            String actualTime = jsonObject.get("actual_time").getAsString();
                            long serverTime = jsonObject.get("server_time").getAsLong();
                            OnlineInfo onlineInfo = new OnlineInfo(onlineId, uuid, onlineTime,
                                    type, actualTime, serverTime);
                            intent.putExtra("OnlineVo", onlineInfo);
                            intent.putExtra("message", "success");
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Sends only name, push and ispush, with the device id passed separately. Other DeviceInfo
     * fields changed on the phone are not saved by this call.
     */
    public void updateDevice(String token, DeviceInfo vo) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", vo.getName());
            json.put("push", vo.getPush());
            json.put("ispush", vo.getIspush());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService()
                .updateDevice(authHeaders(token), vo.getId(), RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_UPDATE_DEVICE_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_UPDATE_DEVICE_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Like getDeviceInfo, but each element must also carry total and rssi, and the optional fields
     * include battery, online_type and realm. The defaults are -1 for battery, online_type and
     * standby_mode, "" for realm, null for img, and -1000 for the three record fields.
     */
    public void getDeviceList(String token) {
        ApiClient.getInstance().getApiService().getDeviceList(authHeaders(token)).enqueue(new Callback<JsonArray>() {
            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_DEVICE_LIST_RESPONSE");
                putErrorMessage(intent, null);
            }

            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_DEVICE_LIST_RESPONSE");
                if (response.isSuccessful()) {
                    List<DeviceInfo> deviceVos = new ArrayList<>();
                    JsonArray jsonArray = response.body();
                    for (JsonElement element : jsonArray) {
                        JsonObject object = element.getAsJsonObject();
                        long id = object.get("id").getAsLong();
                        String uid = object.get("uid").getAsString();
                        String name = object.get("name").getAsString();
                        int push = object.get("push").getAsInt();
                        int ispush = object.get("ispush").getAsInt();
                        String img = null;
                        try {
                            img = object.get("img").getAsString();
                        } catch (Exception ignore) {
                        }
                        String wifi = object.get("wifi").getAsString();
                        int synchro = object.get("synchro").getAsInt();
                        int timeZone = object.get("time_zone").getAsInt();
                        String device = object.get("device").getAsString();
                        int total = object.get("total").getAsInt();
                        int configureMode = object.get("configure_mode").getAsInt();
                        int power = -1;
                        try {
                            power = object.get("battery").getAsInt();
                        } catch (Exception ignore) {
                        }
                        int type = -1;
                        try {
                            type = object.get("online_type").getAsInt();
                        } catch (Exception ignore) {
                        }
                        String level = "";
                        try {
                            level = object.get("realm").getAsString();
                        } catch (Exception ignore) {
                        }

                        int recordMode = -1000;
                        try {
                            recordMode = object.get("record_mode").getAsInt();
                        } catch (Exception ignore) {
                        }

                        int recordTime = -1000;
                        try {
                            recordTime = object.get("record_time").getAsInt();
                        } catch (Exception ignore) {
                        }

                        int recordSensitivity = -1000;
                        try {
                            recordSensitivity = object.get("record_sensitivity").getAsInt();
                        } catch (Exception ignore) {
                        }
                        // Here the catch assigns -1, which gives the same standby default as
                        // getDeviceInfo.
                        int standbyMode;
                        try {
                            standbyMode = object.get("standby_mode").getAsInt();
                        } catch (Exception ignore) {
                            standbyMode = -1;
                        }
                        int rssi = object.get("rssi").getAsInt();

                        // The realm value goes into the constructor slot that getDeviceInfo fills
                        // with product and configureMode. configureMode is set afterwards through
                        // its setter.
                        DeviceInfo deviceVo = new DeviceInfo(id, uid, name, push, ispush, img,
                                wifi, synchro, timeZone, device, total, level);
                        deviceVo.setBattery(power);
                        deviceVo.setOnlineType(type);
                        deviceVo.setStandbyMode(standbyMode);
                        deviceVo.setRssi(rssi);
                        deviceVo.setConfigureMode(configureMode);
                        deviceVo.setRecordMode(recordMode);
                        deviceVo.setRecordTime(recordTime);
                        deviceVo.setRecordSensitivity(recordSensitivity);

                        deviceVos.add(deviceVo);
                    }
                    intent.putExtra("message", "success");
                    intent.putExtra("DeviceInfo", (Serializable) deviceVos);
                    broadcast(intent);
                } else {
                    putErrorMessage(intent, response.errorBody());
                }
            }
        });
    }

    /**
     * The token is sent both as the Token header and as a "token" form part. If no file exists at
     * path, only the token part is added.
     */
    public void updateUserAvatar(String token, String path) {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        File image = new File(path);
        if (image.exists()) {
            builder.addFormDataPart("faces", image.getName(), RequestBody.create(MediaType.parse("image/*"), image));
        }
        builder.addFormDataPart("token", token);
        // The body is built before the headers because multipartHeaders copies its boundary.
        MultipartBody requestBody = builder.build();
        ApiClient.getInstance().getApiService()
                .updateUserAvatar(multipartHeaders(token, requestBody), requestBody)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_UPDATE_USERAVATAR_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_UPDATE_USERAVATAR_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Fetches the token for device id. The caller's time value is echoed into the success
     * broadcast, so a receiver can match this answer to the request that produced it.
     */
    public void getDeviceToken(String token, long id, final long time) {
        ApiClient.getInstance().getApiService()
                .getDeviceToken(authHeaders(token), id).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_DEVICE_TOKEN_RESPONSE");
                putErrorMessage(intent, null);
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_DEVICE_TOKEN_RESPONSE");
                if (response.isSuccessful()) {
                    intent.putExtra("time", time);
                    String key = response.body().get("token").getAsString();
                    intent.putExtra("message", "success");
                    intent.putExtra("token", key);
                    broadcast(intent);
                } else {
                    putErrorMessage(intent, response.errorBody());
                }
            }
        });
    }

    public void userNameLogin(String username, String password) {
        JSONObject json = new JSONObject();
        String apikey = "YOUR_API_KEY";
        String secret = "YOUR_API_SECRET";
        // The Unix time is in whole seconds: 1234567 ms becomes 1234. The same value goes into the
        // sign text and the "time" field. The sign text is username, apikey, password, secret and
        // time joined with no separators. Only username, time, apikey and sign are sent, so the
        // password goes only into the hash.
        long time = System.currentTimeMillis() / 1000;
        String needSha1
                = username + apikey
                + password + secret + time;
        try {
            json.put("username", username);
            json.put("time", time);
            json.put("apikey", apikey);
            // The whole signed text is lowercased before DigestUtils.sha1Hex runs, password and username
            // included. "Pass" and "pass" therefore produce the same sign.
            json.put("sign", DigestUtils.sha1Hex(needSha1.toLowerCase()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService()
                .userNameLogin(authHeaders(""),
                        RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_USER_NAME_LOGIN_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_USER_NAME_LOGIN_RESPONSE");
                        if (response.isSuccessful()) {
                            // The four fields are required and are read under these exact keys,
                            // including "reflash_key". They fill UserLoginResponseVo in the order
                            // id, token, key, time.
                            String refKey = response.body().get("reflash_key").getAsString();
                            long userId = response.body().get("id").getAsLong();
                            String token = response.body().get("token").getAsString();
                            long newTime = response.body().get("time").getAsLong();
                            UserLoginResponseVo userLoginResponseVo =
                                    new UserLoginResponseVo(userId, token, refKey, newTime);
                            intent.putExtra("message", "success");
                            intent.putExtra("UserLoginResponseVo", userLoginResponseVo);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * 获取错误信息
     */
    public String parseError(Throwable e) {
        // Only an HttpException carries a response to read, and its error body goes to
        // parseErrorBody. Timeouts, lost connections, conversion errors and exceptions thrown
        // inside Rx operators all give "error".
        if (e instanceof HttpException) {
            ResponseBody errorBody = ((HttpException) e).response().errorBody();
            return parseErrorBody(errorBody);
        }
        return "error";
    }

    /**
     * Same extraction as putErrorMessage, but it returns the text instead of broadcasting.
     * Example: {"message":"no token"} gives "no token". A body that is not a JSON object, or that
     * has no string message, gives "error". Reading consumes the body.
     */
    public String parseErrorBody(ResponseBody errorBody) {
        if (errorBody != null) {
            try {
                JsonObject json = new Gson().fromJson(errorBody.string(), JsonObject.class);
                return json.get("message").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        } else {
            return "error";
        }
    }

    /**
     * Lists the friends a device is shared with, one EventRecord per element under "ShareFriend".
     * The setters do not follow the JSON key names: avatar goes through setAlias, mail through
     * setExtraInfo and phone through setRemark.
     */
    public void getFriendsByUid(String token, String uid) {
        ApiClient.getInstance().getApiService().getFriendsByUid(jsonHeaders(token), uid)
                .enqueue(new Callback<JsonArray>() {
                    @Override
                    public void onFailure(Call<JsonArray> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_FRIENDS_BY_UID_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_FRIENDS_BY_UID_RESPONSE");
                        if (response.isSuccessful()) {
                            List<EventRecord> friendList = new ArrayList<>();
                            JsonArray jsonArray = response.body();
                            for (JsonElement element : jsonArray) {
                                JsonObject object = element.getAsJsonObject();
                                long suid = object.get("suid").getAsLong();
                                String friendName = object.get("friendname").getAsString();
                                String realName = object.get("realm").getAsString();
                                String groupName = object.get("group_name").getAsString();
                                String phone = object.get("phone").getAsString();
                                String email = object.get("mail").getAsString();
                                String avatar = object.get("avatar").getAsString();
                                long startTime = object.get("starttime").getAsLong();
                                long endTime = object.get("endtime").getAsLong();

                                EventRecord groupVo = new EventRecord(suid, friendName, realName,
                                        groupName, startTime, endTime);
                                groupVo.setAlias(avatar);
                                groupVo.setExtraInfo(email);
                                groupVo.setRemark(phone);
                                friendList.add(groupVo);
                            }
                            intent.putExtra("message", "success");
                            intent.putExtra("ShareFriend", (Serializable) friendList);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Rx form of getLiveToken that gives the parsed Credentials straight to the caller's observer
     * on the main thread. No error mapping or forced logout happens here, so the observer handles
     * an HttpException itself, for example by calling parseError.
     */
    public void subscribeLiveToken(String suid, Observer<Credentials> observer) {
        ApiClient.getInstance().getApiService()
                .getLiveTokenInfo(authHeaders(LoginActivity.getLoginToken()), suid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Fetches live-stream credentials for uid and broadcasts them under "LiveTokenVo" together
     * with the server message.
     */
    public void getLiveToken(String token, String uid) {
        ApiClient.getInstance().getApiService().getLiveToken(jsonHeaders(token), uid)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_LIVE_TOKEN_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_LIVE_TOKEN_RESPONSE");
                        if (response.isSuccessful()) {
                            Credentials credential = new Credentials();
                            JsonObject object = response.body();
                            String message = object.get("message").getAsString();
                            // The credential fields are filled only when message is "success". Any
                            // other message still broadcasts, with an empty Credentials object, so
                            // receivers must check "message" first.
                            if ("success".equals(message)) {
                                String asc = object.get("asc").getAsString();
                                String liveToken = object.get("token").getAsString();
                                String duid = object.get("device").getAsString();
                                credential.setSortOrder(asc);
                                credential.setToken(liveToken);
                                credential.setDeviceId(duid);
                                // per is read only when asc is "other". For "self" or any other
                                // value, the permission stays unset.
                                if (!"self".equals(asc)) {
                                    if ("other".equals(asc)) {
                                        String per = object.get("per").getAsString();
                                        credential.setPermission(per);
                                    }
                                }
                            }
                            intent.putExtra("message", message);
                            intent.putExtra("LiveTokenVo", credential);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Same request shape, sort, empty-list rule and logout handling as getMessageDateList, against
     * the getDateList endpoint.
     */
    public void getDateList(final ResultCallback<List<MessageDate>, String> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("time_zone", DateUtils.getTimeZoneOffsetString());
        body.put("time_zone_offset", DateUtils.getTimeZoneOffsetMinutes());

        ApiClient.getInstance().getApiService()
                .getDateList(authHeaders(LoginActivity.getLoginToken()), body)
                .map(new Function<List<MessageDate>, List<MessageDate>>() {
                    @Override
                    public List<MessageDate> apply(final List<MessageDate> messageDates) {
                        Collections.sort(messageDates, new Comparator<MessageDate>() {
                            @Override
                            public int compare(MessageDate o1, MessageDate o2) {
                                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                try {
                                    Date d1 = dateFormat.parse(o1.getDate());
                                    Date d2 = dateFormat.parse(o2.getDate());
                                    return d1.compareTo(d2);
                                } catch (Exception e) {
                                    if (messageDates.size() > 0 && (messageDates.get(0).getDate() == null || messageDates.get(0).getDate().equals("null"))) {
                                        throw new NullPointerException("日期为空");
                                    }
                                    return -1;
                                }
                            }
                        });
                        return messageDates;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<MessageDate>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<MessageDate> messageDates) {
                        if (callback != null) {
                            if (messageDates != null && messageDates.size() > 0) {
                                callback.onSuccess(messageDates);
                            } else {
                                callback.onError("error");
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        String error = parseError(e);
                        if ("invalid token".equals(error)) {
                            App.getInstance().forceLogout();
                        } else if (callback != null) {
                            callback.onError(error);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * The device id is sent under the key "username". The caller's observer gets the raw list of
     * maps on the main thread, with no error mapping or forced logout added.
     */
    public void subscribeAliasMap(String deviceId, Observer<List<Map<String, String>>> observer) {
        Map<String, String> body = new HashMap<>();
        body.put("username", deviceId);
        ApiClient.getInstance().getApiService()
                .getAliasMap(authHeaders(LoginActivity.getLoginToken()), body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * username is used only as the Token header, and the device id goes in the body. Each outcome
     * broadcasts an "alias" and never a "message". The alias is the server's first alias when one
     * is present, otherwise deviceId itself.
     */
    public void getAliasByUsername(String username, final String deviceId) {
        JSONObject json = new JSONObject();
        try {
            json.put("username", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService().getAliasByUsername(jsonHeaders(username),
                RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonArray>() {
                    @Override
                    public void onFailure(Call<JsonArray> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_ALIAS_BY_USERNAME_RESPONSE");
                        intent.putExtra("alias", deviceId);
                        broadcast(intent);
                    }

                    @Override
                    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_ALIAS_BY_USERNAME_RESPONSE");
                        if (response.isSuccessful()) {
                            JsonArray jsonArray = response.body();
                            try {
                                // Example: an empty array makes get(0) throw, the catch puts
                                // deviceId, and the receiver shows the id as the name.
                                String alias = jsonArray.get(0).getAsJsonObject().get("alias").getAsString();
                                intent.putExtra("alias", alias);
                            } catch (Exception e) {
                                intent.putExtra("alias", deviceId);
                            }
                        } else {
                            intent.putExtra("alias", deviceId);
                        }
                        broadcast(intent);
                    }
                });
    }

    public void getOrderList() {
        Map<String, Object> body = new HashMap<>();
        String apikey = "YOUR_API_KEY";
        String secret = "YOUR_API_SECRET";
        String username = LoginActivity.getLoginToken();
        long userId = LoginActivity.getLoginId();
        // The sign text is the login token, apikey, user id and secret, with no time and no
        // lowercasing. For user id 42 it reads token + apikey + "42" + secret. The sign is
        // therefore the same on each call within a session, and cancelOrder, queryRepay and
        // deleteAccountNoPhoneAndEmail build the same text.
        String needSha1 = username + apikey + userId + secret;
        String sign = DigestUtils.sha1Hex(needSha1);
        body.put("apikey", apikey);
        body.put("sign", sign);
        body.put("language", AppUtils.getLanguage());
        ApiClient.getInstance().getApiService().getOrderList(
                authHeaders(LoginActivity.getLoginToken()), body)
                .enqueue(new Callback<JsonArray>() {
                    @Override
                    public void onFailure(Call<JsonArray> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_ORDEL_LIST");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_ORDEL_LIST");
                        if (response.isSuccessful()) {
                            Gson gson = new Gson();
                            List<PayOrder> orders = gson.fromJson(gson.toJson(response.body()),
                                    new TypeToken<List<PayOrder>>() {
                                    }.getType());
                            intent.putExtra("OrderVos", (Serializable) orders);
                            intent.putExtra("message", "success");
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * RecordingEntry gets 2 as its last constructor argument here, 1 in getSelfFriendsList, and 0
     * in getBothFriendsList and getFriendsFilterByUid. All these lists are broadcast under
     * "FriendVo", each with its own action.
     */
    public void getOtherFriendsList(String token) {
        ApiClient.getInstance().getApiService().getOtherFriendsList(jsonHeaders(token)).enqueue(
                new Callback<JsonArray>() {
                    @Override
                    public void onFailure(Call<JsonArray> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_OTHER_FRIENDS_LIST_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_OTHER_FRIENDS_LIST_RESPONSE");
                        if (response.isSuccessful()) {
                            List<RecordingEntry> tempList = new ArrayList<>();
                            JsonArray jsonArray = response.body();
                            for (JsonElement element : jsonArray) {
                                JsonObject object = element.getAsJsonObject();
                                long id = object.get("id").getAsLong();
                                long uid = object.get("uid").getAsLong();
                                long suid = object.get("suid").getAsLong();
                                String friendName = object.get("friendname").getAsString();
                                int status = object.get("status").getAsInt();

                                String phone = object.get("phone").getAsString();
                                String email = object.get("mail").getAsString();
                                String headUrl = object.get("avatar").getAsString();

                                RecordingEntry vo = new RecordingEntry(id, uid, suid,
                                        friendName, status, 2);
                                // email goes into the title, phone into the thumbnail and the
                                // avatar into the key.
                                vo.setTitle(email);
                                vo.setThumbnail(phone);
                                vo.setKey(headUrl);
                                tempList.add(vo);
                            }
                            intent.putExtra("message", "success");
                            intent.putExtra("FriendVo", (Serializable) tempList);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Fetches the country calling codes for languageTag without a Token header. Each element needs
     * area_name, area_code and global_id. CountryCode is built in the order global_id, area_name,
     * area_code.
     */
    public void getCountryPhoneCodes(String languageTag) {
        ApiClient.getInstance().getApiService().getCountryPhoneCodes(authHeaders(""), languageTag)
                .enqueue(new Callback<JsonArray>() {
                    @Override
                    public void onFailure(Call<JsonArray> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_COUNTRY_PHONE_CODE_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_COUNTRY_PHONE_CODE_RESPONSE");
                        if (response.isSuccessful()) {
                            List<CountryCode> infos = new ArrayList<>();
                            JsonArray jsonArray = response.body();
                            for (JsonElement obj : jsonArray) {
                                JsonObject item = obj.getAsJsonObject();
                                String areaName = item.get("area_name").getAsString();
                                int areaCode = item.get("area_code").getAsInt();
                                int globalId = item.get("global_id").getAsInt();
                                CountryCode countryCode = new CountryCode(globalId, areaName, areaCode);
                                infos.add(countryCode);
                            }
                            intent.putExtra("message", "success");
                            intent.putExtra("PhoneCodeInfo", (Serializable) infos);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Registers a new device. push and synchro are fixed at 1, and time_zone is the phone's
     * current offset in minutes. Unlike the other calls, a failure is also reported to
     * CrashReport, and a transport failure broadcasts "try again" instead of "error".
     */
    public void addDevice(String username, String uuid, String name,
                          String device, String product, int configureMode) {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uuid);
            json.put("name", name);
            json.put("push", 1);
            json.put("device", device);
            json.put("product", product);
            json.put("configure_mode", configureMode);
            json.put("time_zone", DateUtils.getTimeZoneOffsetMinutes());
            json.put("synchro", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService()
                .addDevice(authHeaders(username), RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_ADD_DEVICE_RESPONSE");
                        intent.putExtra("message", "try again");
                        broadcast(intent);
                        try {
                            // This reporting runs after the broadcast has been sent, and it has
                            // its own try, so a failure inside CrashReport cannot reach the
                            // caller.
                            CrashReport.putUserData(App.getInstance().getApplicationContext(), "addDeviceonFailure", "onFailure");
                            CrashReport.postCatchedException(t);
                        } catch (Exception e1) {
                        }
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_ADD_DEVICE_RESPONSE");

                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();

                            String introduction;
                            try {
                                // introduction is optional: a missing key or a non-string value
                                // gives "", which is still put into the broadcast.
                                introduction = response.body().get("introduction").getAsString();
                            } catch (Exception e) {
                                introduction = "";
                                e.printStackTrace();
                            }
                            intent.putExtra("introduction", introduction);
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            // The error text is read once and used both for the message and for
                            // the crash report data. Any exception while reading or parsing gives "error".
                            ResponseBody errorBody = response.errorBody();
                            if (errorBody != null) {
                                try {
                                    String errorStr = errorBody.string();
                                    JsonObject json = new Gson().fromJson(errorStr, JsonObject.class);

                                    String message = json.get("message").getAsString();

                                    intent.putExtra("message", message);
                                    // The inner try keeps a CrashReport failure from reaching the
                                    // outer catch, which would replace the server message with
                                    // "error".
                                    try {
                                        CrashReport.putUserData(App.getInstance().getApplicationContext(), "addDeviceErrorbody", errorStr);
                                        CrashReport.postCatchedException(new Throwable("添加设备失败信息捕获"));
                                    } catch (Exception e) {
                                    }
                                } catch (Exception e) {
                                    intent.putExtra("message", "error");
                                    e.printStackTrace();
                                }
                            } else {
                                intent.putExtra("message", "error");
                            }
                            broadcast(intent);
                        }
                    }
                });
    }

    /**
     * Lists this user's own friends as RecordingEntry objects with last argument 1, and fills
     * title, thumbnail and key the same way as getOtherFriendsList.
     */
    public void getSelfFriendsList(String token) {
        ApiClient.getInstance().getApiService().getSelfFriendsList(jsonHeaders(token)).enqueue(new Callback<JsonArray>() {
            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_SELF_FRIENDS_LIST_RESPONSE");
                putErrorMessage(intent, null);
            }

            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_SELF_FRIENDS_LIST_RESPONSE");
                if (response.isSuccessful()) {
                    List<RecordingEntry> tempList = new ArrayList<>();
                    JsonArray jsonArray = response.body();
                    for (JsonElement element : jsonArray) {
                        JsonObject object = element.getAsJsonObject();
                        long id = object.get("id").getAsLong();
                        long uid = object.get("uid").getAsLong();
                        long suid = object.get("suid").getAsLong();
                        String friendName = object.get("friendname").getAsString();
                        int status = object.get("status").getAsInt();

                        String phone = object.get("phone").getAsString();
                        String email = object.get("mail").getAsString();
                        String headUrl = object.get("avatar").getAsString();

                        RecordingEntry vo = new RecordingEntry(id, uid, suid,
                                friendName, status, 1);
                        vo.setTitle(email);
                        vo.setThumbnail(phone);
                        vo.setKey(headUrl);
                        tempList.add(vo);
                    }
                    intent.putExtra("message", "success");
                    intent.putExtra("FriendVo", (Serializable) tempList);
                    broadcast(intent);
                } else {
                    putErrorMessage(intent, response.errorBody());
                }
            }
        });
    }

    /**
     * Sends a friend request from uid to suid with status fixed at 1. username is used only as the
     * Token header.
     */
    public void addFriend(String username, long uid, long suid) {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("suid", suid);
            json.put("status", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService().addFriend(jsonHeaders(username),
                RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_ADD_FRIEND_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_ADD_FRIEND_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Fetches server notices for the current locale and broadcasts them as one string under
     * "content". All failure paths send "" instead of an error message.
     */
    public void getServerNotification() {
        Locale locale = Locale.getDefault();
        // The language is the language code, an underscore and the country code, such as "en_US".
        // A locale with no country gives "en_".
        String language = locale.getLanguage() + "_" + locale.getCountry();
        ApiClient.getInstance().getApiService()
                .getServerNotification(putHeader(authHeaders(""), "baseUrl", "live"), language)
                .enqueue(new Callback<JsonArray>() {
                    @Override
                    public void onFailure(Call<JsonArray> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_SERVER_NOTIFICATION_RESPONSE");
                        intent.putExtra("content", "");
                        broadcast(intent);
                    }

                    @Override
                    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_SERVER_NOTIFICATION_RESPONSE");
                        if (response.isSuccessful()) {
                            JsonArray jsonArray = response.body();
                            if (jsonArray != null && jsonArray.size() > 0) {
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < response.body().size(); i++) {
                                    JsonObject item = response.body().get(i).getAsJsonObject();
                                    String text = item.get("content").getAsString();
                                    // Notices are joined with four spaces between them: contents
                                    // "A", "B" and "C" give "A    B    C".
                                    if (i == 0) {
                                        sb.append(text);
                                    } else {
                                        sb.append("    " + text);
                                    }
                                }
                                intent.putExtra("content", sb.toString());
                            } else {
                                intent.putExtra("content", "");
                            }
                        } else {
                            intent.putExtra("content", "");
                        }
                        broadcast(intent);
                    }
                });
    }

    /**
     * Accepts a friend request. The caller's uid is sent as "suid", and this user's own id comes
     * from LoginActivity.getLoginResponseVo, which must already be set by a login.
     */
    public void agreeAddFriend(String username, long uid) {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", LoginActivity.getLoginResponseVo().getUserId());
            json.put("suid", uid);
            json.put("status", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService().agreeAddFriend(jsonHeaders(username),
                RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_AGREE_ADD_FRIEND_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_AGREE_ADD_FRIEND_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Like getBothFriendsList, but avatar, phone and mail are optional here. Each missing one
     * prints its stack trace and becomes "", while id, uid, suid, friendname, realm and status
     * remain required.
     */
    public void getFriendsFilterByUid(String token, String uid) {
        ApiClient.getInstance().getApiService().getFriendsFilterByUid(jsonHeaders(token), uid)
                .enqueue(new Callback<JsonArray>() {
                    @Override
                    public void onFailure(Call<JsonArray> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_FRIENDS_FILTER_UID_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_FRIENDS_FILTER_UID_RESPONSE");
                        if (response.isSuccessful()) {
                            List<RecordingEntry> friendList = new ArrayList<>();
                            JsonArray jsonArray = response.body();
                            for (JsonElement element : jsonArray) {
                                JsonObject object = element.getAsJsonObject();
                                long id = object.get("id").getAsLong();
                                long uid = object.get("uid").getAsLong();
                                long suid = object.get("suid").getAsLong();
                                String friendName = object.get("friendname").getAsString();
                                String realm = object.get("realm").getAsString();
                                String img;
                                try {
                                    img = object.get("avatar").getAsString();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    img = "";
                                }

                                String phone;
                                try {
                                    phone = object.get("phone").getAsString();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    phone = "";
                                }

                                String email;
                                try {
                                    email = object.get("mail").getAsString();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    email = "";
                                }
                                int status = object.get("status").getAsInt();
                                RecordingEntry vo = new RecordingEntry(id, uid, suid,
                                        friendName, realm, status, 0);
                                vo.setKey(img);
                                vo.setTitle(email);
                                vo.setThumbnail(phone);
                                friendList.add(vo);
                            }
                            intent.putExtra("message", "success");
                            intent.putExtra("FriendVo", (Serializable) friendList);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    public void transferAuthority(String oldUuid, String newUuid,
                                 LifecycleTransformer<ApiMessage> transformer,
                                 ValueCallback2<String> callback) {
        String apikey = "YOUR_API_KEY";
        String secret = "YOUR_API_SECRET";
        String username = LoginActivity.getLoginToken();
        long userId = LoginActivity.getLoginId();
        long time = System.currentTimeMillis() / 1000;
        // The sign text is the login token, apikey, user id, secret and the Unix time in seconds.
        // The same time value is put into the body.
        String needSha1 = username + apikey + userId + secret + time;
        Map<String, Object> body = new HashMap<>();
        body.put("apikey", apikey);
        body.put("time", time);
        body.put("uuid", oldUuid);
        body.put("change_uuid", newUuid);
        body.put("sign", DigestUtils.sha1Hex(needSha1));
        subscribeWithCallback(ApiClient.getInstance().getApiService()
                .changeDeviceUuid(authHeaders(LoginActivity.getLoginToken()), body), transformer, callback);
    }

    /**
     * Rebuilds one share group from the rows the server returns for groupId, with one
     * ShareDeviceVo per row. User ids and devices are appended for each row, while name, start
     * time and end time are overwritten, so the last row's values remain.
     */
    public void getShareGroupInfo(String token, String groupId) {
        ApiClient.getInstance().getApiService().getShareGroupInfo(jsonHeaders(token), groupId)
                .enqueue(new Callback<JsonArray>() {
                    @Override
                    public void onFailure(Call<JsonArray> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_SHARE_GROUP_INFO_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_SHARE_GROUP_INFO_RESPONSE");
                        if (response.isSuccessful()) {
                            DeviceSubscription group = new DeviceSubscription();
                            group.setDeviceId(groupId);
                            JsonArray jsonArray = response.body();
                            for (JsonElement element : jsonArray) {
                                JsonObject object = element.getAsJsonObject();

                                long suid = object.get("suid").getAsLong();
                                String friendName = object.get("friendname").getAsString();
                                String model = object.get("device").getAsString();
                                String realm = object.get("realm").getAsString();
                                String duid = object.get("duid").getAsString();
                                long startTime = object.get("starttime").getAsLong();
                                long endTime = object.get("endtime").getAsLong();
                                String per = object.get("per").getAsString();

                                // per arrives as text without brackets, so it is wrapped in
                                // brackets before parsing. Example: "x","y" becomes ["x","y"],
                                // which parses into two strings. Text that fails to parse leaves
                                // pers empty.
                                StringBuilder perSb = new StringBuilder();
                                perSb.append("[");
                                perSb.append(per);
                                perSb.append("]");
                                List<String> pers = new ArrayList<>();
                                try {
                                    JSONArray array = new JSONArray(perSb.toString());
                                    for (int i = 0; i < array.length(); i++) {
                                        String value = (String) array.get(i);
                                        pers.add(value);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                ShareDeviceVo vo = new ShareDeviceVo(model, suid, friendName, realm, duid, startTime, endTime, pers);
                                group.getUserIds().add(suid);
                                group.getDevices().add(vo);
                                group.setName(duid);
                                group.setStartTime(startTime);
                                group.setEndTime(endTime);
                            }

                            // userIds and devices grow together, one entry per row. When there is
                            // at least one row, the group's features are copied from the first
                            // device's permissions.
                            if (group.getUserIds().size() > 0) {
                                group.getFeatures().addAll(group.getDevices().get(0).getPermissions());
                            }

                            intent.putExtra("ShareGroupVo", group);
                            intent.putExtra("message", "success");
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Cancels order out_trade_no. The sign is built the same way as in getOrderList, with no time.
     */
    public void cancelOrder(String out_trade_no) {
        JSONObject json = new JSONObject();
        String apikey = "YOUR_API_KEY";
        String secret = "YOUR_API_SECRET";
        String username = LoginActivity.getLoginToken();
        long userId = LoginActivity.getLoginId();
        String needSha1 = username + apikey + userId + secret;
        String sign = DigestUtils.sha1Hex(needSha1);
        try {
            json.put("apikey", apikey);
            json.put("sign", sign);
            json.put("out_trade_no", out_trade_no);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService().cancelOrder(authHeaders(LoginActivity.getLoginToken()),
                RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_CANCEL_ORDER");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_CANCEL_ORDER");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Lists share groups. Only group_name is read from each element, and it becomes a
     * DeviceSubscription through its single-argument constructor.
     */
    public void getShareGroupList(String token) {
        ApiClient.getInstance().getApiService().getShareGroupList(jsonHeaders(token)).enqueue(new Callback<JsonArray>() {
            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_SHARE_GROUP_LIST_RESPONSE");
                putErrorMessage(intent, null);
            }

            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_SHARE_GROUP_LIST_RESPONSE");
                if (response.isSuccessful()) {
                    JsonArray jsonArray = response.body();
                    List<DeviceSubscription> shareVos = new ArrayList<>();
                    for (JsonElement element : jsonArray) {
                        JsonObject object = element.getAsJsonObject();
                        String group_name = object.get("group_name").getAsString();

                        DeviceSubscription shareVo = new DeviceSubscription(group_name);
                        shareVos.add(shareVo);
                    }
                    intent.putExtra("ShareVo", (Serializable) shareVos);
                    intent.putExtra("message", "success");
                    broadcast(intent);
                } else {
                    putErrorMessage(intent, response.errorBody());
                }
            }
        });
    }

    /**
     * 获取data对象里面的字符串
     */
    public String getJsonString(JsonObject jsonObject, String name) {
        return getJsonStringOrDefault(jsonObject, name, "");
    }

    /**
     * Deletes the account with the captcha sent by requestDeleteAccountCaptcha. userData is sent
     * again together with the code under "userDataCode".
     */
    public void deleteAccountByCaptcha(String userData, String captcha) {
        JSONObject json = new JSONObject();
        try {
            json.put("userData", userData);
            json.put("userDataCode", captcha);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService()
                .deleteAccountByCaptcha(authHeaders(LoginActivity.getLoginToken()),
                        RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_DELETE_ACCOUNT_BY_CAPTCHA");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_DELETE_ACCOUNT_BY_CAPTCHA");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * 如果转换失败，那么返回defaultValue
     */
    public String getJsonStringOrDefault(JsonObject jsonObject, String name, String defaultValue) {
        String value;
        try {
            value = jsonObject.get(name).getAsString();
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }

    public void deleteAccountNoPhoneAndEmail() {
        JSONObject json = new JSONObject();
        try {
            String apikey = "YOUR_API_KEY";
            String secret = "YOUR_API_SECRET";
            String username = LoginActivity.getLoginToken();
            long userId = LoginActivity.getLoginId();
            String needSha1 = username + apikey + userId + secret;
            // The input matches getOrderList, but the sign comes from AppUtils.getSign instead of
            // DigestUtils.sha1Hex. Changing one of those two does not change the other.
            String sign = AppUtils.getSign(needSha1);
            // The body holds only apikey and sign, and the Token header comes from authHeaders.
            json.put("apikey", apikey);
            json.put("sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService()
                .deleteAccountNoPhoneAndEmail(authHeaders(LoginActivity.getLoginToken()),
                        RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_DELETE_ACCOUNT_NO_PHONE_AND_EMAIL");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_DELETE_ACCOUNT_NO_PHONE_AND_EMAIL");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Fetches the current user's profile with tokenHeaders, since no body is sent. Only the first
     * element is used, and status is taken from the "number" field.
     */
    public void getUserInfo(String token) {
        ApiClient.getInstance().getApiService().getUserInfo(tokenHeaders(token)).enqueue(new Callback<JsonArray>() {
            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_USER_INFO_RESPONSE");
                putErrorMessage(intent, null);
            }

            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_USER_INFO_RESPONSE");
                if (response.isSuccessful()) {
                    // All parsing sits in one try. On a 2xx response errorBody() is null, so any
                    // parse failure broadcasts message "error" through putErrorMessage.
                    try {
                        JsonArray jsonArray = response.body();
                        JsonObject object = jsonArray.get(0).getAsJsonObject();
                        long id = object.get("id").getAsLong();
                        String username = object.get("username").getAsString();
                        String realm = object.get("realm").getAsString();
                        String email = object.get("email").getAsString();
                        String phone = object.get("phone").getAsString();
                        int status = object.get("number").getAsInt();
                        String avatar = object.get("avatar").getAsString();

                        int tradeState = object.get("trade_state").getAsInt();
                        long userExpireTime = object.get("user_expire_time").getAsLong();

                        UserAccount account = new UserAccount(id, username, realm, email, phone, 0, tradeState, userExpireTime);
                        account.setStatus(status);
                        // As in searchUser, the avatar string is stored through setToken.
                        account.setToken(avatar);

                        intent.putExtra("UserVo", account);
                        intent.putExtra("message", "success");
                        broadcast(intent);
                    } catch (Exception e) {
                        putErrorMessage(intent, response.errorBody());
                    }
                } else {
                    putErrorMessage(intent, response.errorBody());
                }
            }
        });
    }

    /**
     * Removes a mutual friend by suid. A 2xx answer also sets DeviceFragment.isModify.
     */
    public void deleteBothFriend(String token, long suid) {
        ApiClient.getInstance().getApiService().deleteBothFriend(jsonHeaders(token), suid)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_DELETE_BOTH_FRIEND_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_DELETE_BOTH_FRIEND_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            DeviceFragment.isModify = true;
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Queries cloud-storage status for device uid of the given model. The sign covers the login
     * token, apikey, uid, model, secret and time. transformer must not be null, because compose
     * calls apply on it.
     */
    public void queryCloudStorage(String uid, String model,
                                LifecycleTransformer<ApiStatus> transformer,
                                final ResultCallback<ApiStatus, String> callback) {
        String apikey = "YOUR_API_KEY";
        String secret = "YOUR_API_SECRET";
        String username = LoginActivity.getLoginToken();
        // Here time is a String of Unix seconds, so the body carries it as text rather than as a
        // number.
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String needSha1 = username + apikey + uid + model + secret + time;
        String sign = DigestUtils.sha1Hex(needSha1);

        Map<String, Object> body = new HashMap<>();
        body.put("apikey", apikey);
        body.put("model", model);
        body.put("uuid", uid);
        body.put("time", time);
        body.put("sign", sign);

        ApiClient.getInstance().getApiService()
                .getDeviceStatus(authHeaders(LoginActivity.getLoginToken()), body)
                .compose(transformer)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiStatus>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(ApiStatus apiStatus) {
                        if (callback != null) callback.onSuccess(apiStatus);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Unlike the other Rx calls, "invalid token" is not treated specially
                        // here; it goes to onError like any other text.
                        if (callback != null) {
                            callback.onError(parseError(e));
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Deletes a single recording by wrapping its id in a one-element list. The broadcast then
     * comes from deleteAudioList with that list under "ids".
     */
    public void deleteAudio(long id) {
        List<Long> longs = new ArrayList<>();
        longs.add(id);
        deleteAudioList(longs);
    }

    public void getUserRecordingPer(String uid, String model) {
        JSONObject json = new JSONObject();
        String apikey = "YOUR_API_KEY";
        String secret = "YOUR_API_SECRET";
        String username = LoginActivity.getLoginToken();
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        // Same order as queryCloudStorage: login token, apikey, uuid, model, secret, then time. The
        // same time String is put into the body.
        String needSha1 = username + apikey + uid + model + secret
                + time;
        String sign = DigestUtils.sha1Hex(needSha1);
        try {
            json.put("apikey", apikey);
            json.put("time", time);
            json.put("model", model);
            json.put("uuid", uid);
            json.put("sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService()
                .getUserRecordingPer(authHeaders(LoginActivity.getLoginToken()),
                        RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_USER_RECORDING_PER");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_USER_RECORDING_PER");
                        // status is optional and becomes 0 when it is missing or not an int.
                        // message remains required.
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            int status;
                            try {
                                status = response.body().get("status").getAsInt();
                            } catch (Exception e) {
                                status = 0;
                            }
                            intent.putExtra("message", message);
                            intent.putExtra("status", status);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Deletes recordings by id. JSONArray(Collection) copies each Long, so ids 3 and 8 give the
     * body {"ids":[3,8]}.
     */
    public void deleteAudioList(final List<Long> ids) {
        JSONObject json = new JSONObject();
        try {
            json.put("ids", new JSONArray(ids));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService().deleteAudioList(authHeaders(LoginActivity.getLoginToken()),
                RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_DEL_DEVICE_ADUIO");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_DEL_DEVICE_ADUIO");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            // The requested ids are echoed into the success broadcast, so a
                            // receiver can remove exactly those entries.
                            intent.putExtra("ids", (Serializable) ids);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Builds the device list for cloud audio plans. Opened items come first, then not-opened ones
     * whose uuid is new. A not-opened item whose uuid matches an opened one only renames that
     * entry. The result is then reordered, and transformer must not be null.
     */
    public void getCloudAudioList(int type,
                                LifecycleTransformer<List<DeviceItem>> transformer,
                                final ResultCallback<List<DeviceItem>, String> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("model", type);
        ApiClient.getInstance().getApiService()
                .getScheduleList(authHeaders(LoginActivity.getLoginToken()), body)
                .map(new Function<ApiEnvelope<ScheduleList>, List<DeviceItem>>() {
                    @Override
                    public List<DeviceItem> apply(ApiEnvelope<ScheduleList> apiEnvelope) {

                        List<DeviceItem> deviceVoList = new ArrayList<>();
                        List<ScheduleList.OpenedItem> openedVoList = apiEnvelope.getData().getOpened();
                        for (int i = 0; i < openedVoList.size(); i++) {
                            deviceVoList.add(new DeviceItem(openedVoList.get(i)));
                        }

                        List<ScheduleList.PendingItem> notOpendVoList = apiEnvelope.getData().getNotOpened();
                        for (int i = 0; i < notOpendVoList.size(); i++) {
                            boolean isSame = false;
                            for (int j = 0; j < deviceVoList.size(); j++) {
                                // Matching is by uuid with equals, so a null uuid on a not-opened
                                // item would throw here.
                                if (notOpendVoList.get(i).getUuid().equals(deviceVoList.get(j).getUuid())) {
                                    deviceVoList.get(j).setName(notOpendVoList.get(i).getName());
                                    isSame = true;
                                    break;
                                }
                            }

                            if (!isSame) {
                                deviceVoList.add(new DeviceItem(notOpendVoList.get(i)));
                            }
                        }
                        // Move entries whose name differs from their uuid to the front, stopping at the first inactive one
                        if (deviceVoList.size() > 1) {
                            // dex is the next front slot. Example: active A (name equals uuid),
                            // active B (name differs), inactive C. At i=0 there is no swap; at i=1
                            // B swaps with slot 0, giving B, A, C; at i=2 the loop stops at C.
                            int dex = 0;
                            for (int i = 0; i < deviceVoList.size(); i++) {
                                DeviceItem vo = deviceVoList.get(i);
                                if (!vo.isActive()) {
                                    break;
                                }
                                if (!vo.getUuid().equals(vo.getName())) {
                                    Collections.swap(deviceVoList, dex, i);
                                    dex++;
                                }
                            }
                        }
                        return deviceVoList;
                    }
                })
                .compose(transformer)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<DeviceItem>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<DeviceItem> list) {
                        if (callback != null) {
                            callback.onSuccess(list);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The stack trace is printed before the error is mapped; the rest matches
                        // the other Rx observers.
                        e.printStackTrace();
                        String error = parseError(e);
                        if ("invalid token".equals(error)) {
                            App.getInstance().forceLogout();
                        } else if (callback != null) {
                            callback.onError(error);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Deletes one device id by wrapping it in a list for deleteDeviceIds. The result reaches
     * callback through subscribeWithCallback.
     */
    public void deleteDeviceId(long oldDeviceId,
                               final ValueCallback2<String> callback) {
        List<Long> longs = new ArrayList<>();
        longs.add(oldDeviceId);
        deleteDeviceIds(longs, callback);
    }

    /**
     * Signs in with a Google account's id, email, display name and picture, without a Token
     * header. A successful answer yields the same UserLoginResponseVo broadcast as userNameLogin.
     */
    public void googleLogin(String id, String email, String picture, String display_name) {
        // org.json's put with a null value removes the key, so a null picture becomes "" to keep
        // "picture" in the body.
        if (picture == null) picture = "";
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("email", email);
            json.put("name", display_name);
            json.put("picture", picture);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService()
                .googleLogin(jsonHeaders(""), RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GOOGLE_LOGIN_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GOOGLE_LOGIN_RESPONSE");
                        if (response.isSuccessful()) {
                            long userId = response.body().get("id").getAsLong();
                            String token = response.body().get("token").getAsString();
                            String refKey = response.body().get("reflash_key").getAsString();
                            long newTime = response.body().get("time").getAsLong();
                            UserLoginResponseVo userLoginResponseVo =
                                    new UserLoginResponseVo(userId, token, refKey, newTime);
                            intent.putExtra("message", "success");
                            intent.putExtra("UserLoginResponseVo", userLoginResponseVo);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Deletes device ids in one request. The ids are sent as a JSON array under "ids", and the
     * outcome goes to callback as one string.
     */
    public void deleteDeviceIds(List<Long> ids,
                                final ValueCallback2<String> callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("ids", new JSONArray(ids));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        subscribeWithCallback(ApiClient.getInstance().getApiService()
                        .deleteDeviceIds(authHeaders(LoginActivity.getLoginToken()),
                                RequestBody.create(MediaType.parse("application/json"), json.toString())),
                null, callback);
    }

    /**
     * Deletes device id, with the id passed to the service, and broadcasts the server message or
     * error text.
     */
    public void deleteDevice(String token, long id) {
        ApiClient.getInstance().getApiService().deleteDevice(authHeaders(token), id).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_DELETE_DEVICE_RESPONSE");
                putErrorMessage(intent, null);
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_DELETE_DEVICE_RESPONSE");
                if (response.isSuccessful()) {
                    String message = response.body().get("message").getAsString();
                    intent.putExtra("message", message);
                    broadcast(intent);
                } else {
                    putErrorMessage(intent, response.errorBody());
                }
            }
        });
    }

    /**
     * Logs out by sending username and token both in the body and as the Token header.
     */
    public void logout(String username, String token) {
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("token", token);
        } catch (JSONException e) {
            Logger.logDebug("WXDoorbellAPI", "logout: JSONException");
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService().logout(jsonHeaders(token),
                RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_LOGOUT_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_LOGOUT_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            // parseErrorBody gives the same text that putErrorMessage would, but
                            // the broadcast is sent directly here.
                            intent.putExtra("message", parseErrorBody(response.errorBody()));
                            broadcast(intent);
                        }
                    }
                });
    }

    /**
     * Fetches user info by id. Only the ApiMessage text reaches callback, through
     * subscribeWithCallback with no transformer.
     */
    public void getUserInfoById(long id,
                                final ValueCallback2<String> callback) {
        subscribeWithCallback(ApiClient.getInstance().getApiService()
                .getUserInfoById(authHeaders(LoginActivity.getLoginToken()), id), null, callback);
    }

    /**
     * Changes the password. username is used only as the Token header, and both passwords go in
     * plain JSON fields.
     */
    public void modifyPassword(String username, String oldPwd, String newPwd) {
        JSONObject json = new JSONObject();
        try {
            json.put("password", newPwd);
            json.put("oldpassword", oldPwd);
        } catch (JSONException e) {
            Logger.logDebug("WXDoorbellAPI", "modifyPassword: JSONException");
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService().modifyPassword(jsonHeaders(username),
                RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_MODIFY_PASSWORD_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_MODIFY_PASSWORD_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    public void deleteOrder(String outTradeNo,
                                 LifecycleTransformer<ApiMessage> transformer,
                                 ValueCallback2<String> callback) {
        String apikey = "YOUR_API_KEY";
        String secret = "YOUR_API_SECRET";
        String username = LoginActivity.getLoginToken();
        // The sign text is the login token, apikey, outTradeNo and secret. It uses the order
        // number instead of the user id and has no time.
        String needSha1 = username + apikey + outTradeNo + secret;
        String sign = DigestUtils.sha1Hex(needSha1);
        Map<String, Object> body = new HashMap<>();
        body.put("apikey", apikey);
        body.put("out_trade_no", outTradeNo);
        body.put("sign", sign);
        subscribeWithCallback(ApiClient.getInstance().getApiService()
                .queryOrderStatus(authHeaders(LoginActivity.getLoginToken()), body), transformer, callback);
    }

    /**
     * Resets a password with an emailed code. No Token header is sent, since the user is not
     * logged in.
     */
    public void modifyPasswordByEmail(String email, String code, String pwd) {
        JSONObject json = new JSONObject();
        try {
            json.put("password", pwd);
            json.put("code", code);
            json.put("email", email);
        } catch (JSONException e) {
            Logger.logDebug("WXDoorbellAPI", "modifyPasswordByEmail: JSONException");
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService().modifyPasswordByEmail(jsonHeaders(""),
                RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_EMAIL_MODIFY_PASSWORD_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_EMAIL_MODIFY_PASSWORD_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Removes a friend who added this user, by suid. username is used only as the Token header.
     */
    public void deleteOtherFriend(String username, long suid) {
        ApiClient.getInstance().getApiService().deleteOtherFriend(jsonHeaders(username), suid)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_DELETE_OTHER_FRIEND_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_DELETE_OTHER_FRIEND_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Replaces share group prevName with group's values. The lists go straight into
     * JSONArray(Collection), and DeviceFragment.isModify is set only on a 2xx answer.
     */
    public void modifyShareGroup(String token, final String prevName, final DeviceSubscription group) {
        JSONObject json = new JSONObject();
        try {
            // The same pairing as shareDeviceToFriends: getDeviceId goes under group_name and
            // getName under duid.
            json.put("group_name", group.getDeviceId());
            json.put("duid", group.getName());
            json.put("suids", new JSONArray(group.getUserIds()));
            json.put("starttime", group.getStartTime());
            json.put("endtime", group.getEndTime());
            json.put("per", new JSONArray(group.getFeatures()));
            json.put("startus", group.getLevel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService()
                .modifyShareGroup(jsonHeaders(token), prevName,
                        RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_MODIFY_SHARE_GROUP_INFO_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_MODIFY_SHARE_GROUP_INFO_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            DeviceFragment.isModify = true;
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Removes a friend this user added, by suid. username is used only as the Token header.
     */
    public void deleteSelfFriend(String username, long suid) {
        ApiClient.getInstance().getApiService().deleteSelfFriend(jsonHeaders(username), suid)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_DELETE_SELF_FRIEND_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_DELETE_SELF_FRIEND_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Reports the device state to the "live" base with this user's id from
     * LoginActivity.getLoginResponseVo. Both callbacks are empty, so neither a result nor a
     * failure is broadcast.
     */
    public void reportStatus(String token, String model, int state) {
        Logger.logInfo("WXDoorbellAPI", "状态 " + state);
        JSONObject json = new JSONObject();
        try {
            json.put("uid", model);
            json.put("status", state);
            json.put("app", "Android");
            json.put("user_id", LoginActivity.getLoginResponseVo().getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService().reportStatus(putHeader(authHeaders(token), "baseUrl", "live"),
                RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    }
                });
    }

    /**
     * Deletes share group groupId. DeviceFragment.isModify is set only on a 2xx answer.
     */
    public void deleteShareGroup(String token, String groupId) {
        ApiClient.getInstance().getApiService().deleteShareGroup(jsonHeaders(token), groupId)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_DELETE_SHARE_GROUP_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_DELETE_SHARE_GROUP_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            DeviceFragment.isModify = true;
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Registers with email, password, apikey and code from params, without a Token header.
     */
    public void registerByEmail(RegisterParams params) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", params.getEmail());
            json.put("password", params.getPassword());
            json.put("apikey", params.getApiKey());
            json.put("code", params.getCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService().registerByEmail(authHeaders(""),
                RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_EMAIl_REGISTER_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_EMAIl_REGISTER_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            // The email is echoed under "user", so the receiver can go on to log
                            // in without keeping its own copy.
                            intent.putExtra("user", params.getEmail());
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Renames friend suid. The new name is sent under "realm", and suid goes to the service
     * separately.
     */
    public void renameFriendNickname(String token, String alias, long suid) {
        JSONObject json = new JSONObject();
        try {
            json.put("realm", alias);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService().renameFriendNickname(jsonHeaders(token), suid,
                RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_RENAME_FRIENDS_NICKNAME_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_RENAME_FRIENDS_NICKNAME_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Leaves the shared device uuid. DeviceFragment.isModify is set only on a 2xx answer.
     */
    public void exitShareDevice(String token, String uuid) {
        ApiClient.getInstance().getApiService().exitShareDevice(jsonHeaders(token), uuid)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_EXIT_SHARE_DEVICE_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_EXIT_SHARE_DEVICE_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            DeviceFragment.isModify = true;
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Sets this user's own name for shared device uuid, sent under "remarkname".
     */
    public void renameShareDevice(String token, String uuid, String remarkName) {
        JSONObject json = new JSONObject();
        try {
            json.put("remarkname", remarkName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService()
                .renameShareDevice(jsonHeaders(token), uuid,
                        RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_RENAME_SHARE_DEVICE_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_RENAME_SHARE_DEVICE_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Renames share group prevName to newName. Only the new name goes in the body.
     */
    public void renameShareGroup(String token, String prevName, String newName) {
        JSONObject json = new JSONObject();
        try {
            json.put("group_name", newName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService()
                .renameShareGroup(jsonHeaders(token), prevName,
                        RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_RENAME_SHARE_GROUP_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_RENAME_SHARE_GROUP_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Lists friends who added each other. Every field is required, and entries use last
     * constructor argument 0.
     */
    public void getBothFriendsList(String token) {
        ApiClient.getInstance().getApiService().getBothFriendsList(jsonHeaders(token)).enqueue(new Callback<JsonArray>() {
            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_BOTH_FRIENDS_LIST_RESPONSE");
                putErrorMessage(intent, null);
            }

            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_GET_BOTH_FRIENDS_LIST_RESPONSE");
                if (response.isSuccessful()) {
                    List<RecordingEntry> tempList = new ArrayList<>();
                    JsonArray jsonArray = response.body();
                    for (JsonElement element : jsonArray) {
                        JsonObject object = element.getAsJsonObject();
                        long id = object.get("id").getAsLong();
                        long uid = object.get("uid").getAsLong();
                        long suid = object.get("suid").getAsLong();
                        String friendName = object.get("friendname").getAsString();
                        String realm = object.get("realm").getAsString();
                        int status = object.get("status").getAsInt();

                        String phone = object.get("phone").getAsString();
                        String email = object.get("mail").getAsString();
                        String headUrl = object.get("avatar").getAsString();

                        RecordingEntry vo = new RecordingEntry(id, uid, suid,
                                friendName, realm, status, 0);
                        vo.setTitle(email);
                        vo.setThumbnail(phone);
                        vo.setKey(headUrl);
                        tempList.add(vo);
                    }
                    intent.putExtra("message", "success");
                    intent.putExtra("FriendVo", (Serializable) tempList);
                    broadcast(intent);
                } else {
                    putErrorMessage(intent, response.errorBody());
                }
            }
        });
    }

    /**
     * Changes the username. The new value goes in the body and the session token in the Token
     * header.
     */
    public void setUsername(String token, String username) {
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().getApiService()
                .setUsername(jsonHeaders(token), RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_SET_USERNAME_RESPONSE");
                        putErrorMessage(intent, null);
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Intent intent = new Intent("com.dralebex.dralebex.api.ACTION_SET_USERNAME_RESPONSE");
                        if (response.isSuccessful()) {
                            String message = response.body().get("message").getAsString();
                            intent.putExtra("message", message);
                            broadcast(intent);
                        } else {
                            putErrorMessage(intent, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Fetches a page of order records. page is fixed at 0. As in getAudioRecords, the Response
     * wrapper sends non-2xx statuses to onSuccess, so the callback checks isSuccessful.
     */
    public void getOrderRecords(long startTime, long endTime, int pageNumber,
                                final ResultCallback<Response<ApiEnvelope<AudioEvent>>, String> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("start_time", startTime);
        body.put("end_time", endTime);
        body.put("page", 0);
        body.put("page_number", pageNumber);
        ApiClient.getInstance().getApiService()
                .getOrderRecords(authHeaders(LoginActivity.getLoginToken()), body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<ApiEnvelope<AudioEvent>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Response<ApiEnvelope<AudioEvent>> apiEnvelopeResponse) {
                        if (callback != null) callback.onSuccess(apiEnvelopeResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        String error = parseError(e);
                        if ("invalid token".equals(error)) {
                            App.getInstance().forceLogout();
                        } else if (callback != null) {
                            callback.onError(error);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Queries repayment data for prepayId and out_trade_no with the same token, apikey, user id
     * and secret sign as getOrderList. A null item goes to onError("error").
     */
    public void queryRepay(String prepayId, String out_trade_no, final ResultCallback<RepayVo, String> callback) {
        Map<String, Object> map = new HashMap<>();
        String apikey = "YOUR_API_KEY";
        String secret = "YOUR_API_SECRET";
        String username = LoginActivity.getLoginToken();
        long userId = LoginActivity.getLoginId();
        String needSha1 = username + apikey + userId + secret;
        String sign = DigestUtils.sha1Hex(needSha1);
        map.put("apikey", apikey);
        map.put("sign", sign);
        map.put("prepay_id", prepayId);
        map.put("out_trade_no", out_trade_no);
        ApiClient.getInstance().getApiService().queryRepay(authHeaders(LoginActivity.getLoginToken()), map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<RepayVo>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(RepayVo repayVo) {
                        System.out.println("123木头人：" + (repayVo != null) + "    " + (callback != null) + "    " + RepayVo.class.getName());
                        if (callback != null) {
                            if (repayVo != null) {
                                callback.onSuccess(repayVo);
                            } else {
                                callback.onError("error");
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        String error = parseError(e);
                        if ("invalid token".equals(error)) {
                            App.getInstance().forceLogout();
                        } else if (callback != null) {
                            callback.onError(error);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Two-channel callback. In this class exactly one method runs per request, on the observe
     * scheduler, except where "invalid token" ends the session and neither is called.
     * queryCloudStorage always reaches one of them.
     */
    public interface ResultCallback<S, E> {
        /**
         * Gets the parsed result. For the Response-typed calls it gets the raw response, which may
         * carry a non-2xx status.
         */
        void onSuccess(S s);

        /**
         * Gets the server's message text, or "error" when nothing readable came back.
         */
        void onError(E e);
    }

    /**
     * Single-channel callback used through subscribeWithCallback. Success gives the server message
     * and failure gives the parseError text, so the caller can tell them apart only by the string.
     * It is not called after "invalid token".
     */
    public interface ValueCallback2<S> {
        void onResult(S s);
    }
}
