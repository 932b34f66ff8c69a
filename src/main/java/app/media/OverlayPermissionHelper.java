package app.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/** The permission to draw over other apps, used for incoming-call screens. */
public final class OverlayPermissionHelper {
    private static final int REQUEST_CODE = 1001;
    private static Activity requester;

    private OverlayPermissionHelper() {
    }

    public static boolean hasPermission(Activity activity) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
    }

    /** Opens the system page where the user grants the permission to this app. */
    public static void requestPermission(Activity activity) {
        requester = activity;
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** Lets go of the activity that asked last. */
    public static void cleanup() {
        requester = null;
    }
}
