/*
 * Static push helpers: a token cached in memory and backed by the "config" preferences, a
 * manufacturer-to-vendor mapping, parsing of a push payload into PushInfo, and starting
 * SSLPushService. A PushListener can be stored through setListener for other code to call, and
 * nothing here invokes it. All state is static, so it is shared across the process.
 */
package app.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.renvovio.libpush.api.SSLPushService;

import model.PushInfo;
import device.DeviceInfo;

import org.json.JSONObject;

public class PushManager {
    /**
     * The literal string "null" marks an unknown token, matching the default used when reading
     * preferences.
     */
    private static String token="null";
    /**
     * Returns the cached token unless it is empty or "null"; otherwise it reloads from
     * preferences, which also updates the cache.
     */
    public static String getToken(Context context) {
        if (!TextUtils.isEmpty(token) && !"null".equals(token)) {
            return token;
        }
        return readTokenFromPrefs(context);
    }

    private static   String TAG = "PushManger>>";

    /**
     * =================
     * 设置监听接口
     * =================
     */
    public interface PushListener {
        void onRegistered(String token,boolean isNewToken);
        void onMessageReceived(PushInfo pushInfo);
    }

    public static PushListener listener;
    public static void setListener(PushListener targetListener)
    {
        listener = targetListener;
    }

/**
 * ==============Token
 */

    private static String readTokenFromPrefs(Context context) {
        // With a null context the cache is left as it is and returned.
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
            token = sp.getString("os_token", "null");
        }
        return token;
    }


    private static String vendor= "null";
    public static String getVendor() {
        String manufacturer = DeviceInfo.getManufacturer();
        // Matches the manufacturer name ignoring case. Two names share one label, and any
        // manufacturer not matched falls back to FCM. The static field is overwritten on every
        // call.
        if(manufacturer.equalsIgnoreCase("Xiaomi")|| manufacturer.equalsIgnoreCase("Redmi")){
            vendor = "XIAOMI";
        }
        else if(manufacturer.equalsIgnoreCase("Meizu")){
            vendor = "MEIZU";
        }
        else if(manufacturer.equalsIgnoreCase("Oppo")) {
            vendor = "OPPO";
        }
        else if(manufacturer.equalsIgnoreCase("Vivo")){
            vendor = "VIVO";
        }
        else {
            vendor = "FCM";
        }
        return  vendor;
    }


    //======================================
    // 检查通知点击时，是否需要做相应的处理
    // ======================================
    public static boolean checkNotificationClick(Activity activity) {
        String vendor = getVendor();
        Log.d(TAG, "checkNotificationClick: "+vendor);
        // Only logs the vendor; the result is false for every vendor.
        return false;
    }


    /**
     * 解析消息
     */
    public static PushInfo parsePushInfo(String content){

        PushInfo pushInfo= null;

        try {
            JSONObject json = new JSONObject(content);

            String uid = json.getString("uid");
            String device = json.getString("device");
            String type = json.getString("type");
            String action = json.getString("action");
            // The aps value is read as a string and parsed again as a nested JSON object, which
            // supplies alert, sound, message and name.
            String aps = json.getString("aps");
            JSONObject jsonaps = new JSONObject(aps);
            String alert = jsonaps.getString("alert");
            String sound = jsonaps.getString("sound");
            String guid = json.getString("guid");
            String other = json.getString("other");
            String msg = jsonaps.getString("message");
            String name = jsonaps.getString("name");
            String info = "";
            // info is optional and stays empty when absent. Every other key is required, and a
            // missing key or malformed JSON is logged and yields null.
            try{
                info = json.getString("info");
            }catch (Exception ex){
            }
            pushInfo = new PushInfo(uid,device,type,action,alert,sound,guid,other,msg,name,info);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "parsePushInfo: error "  );
        }

        return pushInfo;
    }

    /**
     * =================
     * 启动PushService
     * =================
     */
    private static void startPushService(Context context)
    {

        if (needsForegroundService()) {
            context.startForegroundService(new Intent(context, SSLPushService.class));
        } else {
            context.startService(new Intent(context, SSLPushService.class));
        }
    }

    public static void startPush(Context context)
    {
        startPushService(context);
    }

    /**
     * 是否需要使用前台服务
     */
    public static boolean needsForegroundService() {
        int currentApiVersion = Build.VERSION.SDK_INT;
        // True for API levels 26 through 33 inclusive. For example, level 25 or 34 uses
        // startService, while level 30 uses startForegroundService.
        return currentApiVersion >= 26 && currentApiVersion <= 33;
    }



}
