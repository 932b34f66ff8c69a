/*
 * Reports whether writing to shared storage is allowed: always true on Android 13 (TIRAMISU) and
 * later, and otherwise only when WRITE_EXTERNAL_STORAGE has been granted.
 */
package app.media;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * 权限检测工具类
 */

public class PermissionChecker {

    /**
     * 是否有存储权限
     */
    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
