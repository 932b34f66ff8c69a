package device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Identity of this phone as the push server sees it.
 */
public class DeviceInfo {

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getType() {
        return Build.MODEL;
    }

    // The platform's id for this app on this phone.
    public static String getImei(long userId, Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // The phone's id joined with the user id, so each user on the phone is told apart.
    public static String getImsi(long userId, Context context) {
        return getImei(userId, context) + userId;
    }
}
