package base;

import android.content.Context;
import android.util.Log;

/**
 * Installs the app's secondary dex files. A VM with multidex support (ART, API 21 and up, the
 * lowest this app runs on) loads them itself, so there is nothing left to install there.
 */
public final class ContextHelper {
    private static final String TAG = "ContextHelper";

    private ContextHelper() {
    }

    public static void install(Context context) {
        if (isVmMultidexCapable(System.getProperty("java.vm.version"))) {
            Log.i(TAG, "VM has multidex support, nothing to install");
            return;
        }
        Log.w(TAG, "VM without multidex support, secondary dex files of " + context.getPackageName() + " are not loaded");
    }

    /** ART reports VM version 2.1.0 and up. */
    private static boolean isVmMultidexCapable(String version) {
        if (version == null) {
            return false;
        }
        String[] parts = version.split("\\.");
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1].replaceAll("\\D.*", "")) : 0;
            return major > 2 || (major == 2 && minor >= 1);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
