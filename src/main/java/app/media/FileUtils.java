/*
 * Builds paths to this app's media, cache and share folders on Android external storage, checks
 * free space there, and opens a file in another app. Most paths come from getExternalDirPath,
 * which resolves a subfolder of the app-specific external files directory. openFile wraps the file
 * in a FileProvider content URI and starts an ACTION_VIEW intent for it.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class FileUtils {
    /**
     * Relative subfolder names for getExternalDirPath; File.separator nests each one under a
     * hidden .Cache folder.
     */
    public static final String IMAGE_CACHE_DIR = ".Cache" + File.separator + "Image";
    public static final String HEAD_CACHE_DIR = ".Cache" + File.separator + "Head";
    public static final String JPEG_CACHE_DIR = ".Cache" + File.separator + "jpeg2mp4";

    public static boolean hasFreeSpace(int mb) {
        // The cast comes before the multiplication so the byte count stays in long range; for
        // example, 4096 MB gives 4294967296 instead of overflowing int.
        long freeAllowed = (long) mb * 1024 * 1024;
        // getExternalFilesDir returns null when shared storage is unavailable, and then no space
        // is reported as free.
        if(App.getInstance().getExternalFilesDir(null) == null) {
            return false;
        } else {
            return App.getInstance().getExternalFilesDir(null).getFreeSpace() >= freeAllowed;
        }
    }

    public static String getAlbumDirPath() {
        return FileUtils.getExternalDirPath("Album") + File.separator;
    }

    public static String getPicturesDirPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator;
    }

    /**
     * 获取媒体文件目录列表
     *
     * @return 媒体文件目录列表
     */
    public static File[] getMediaDirs() {
        // Album and Wav each appear twice: once in the app-specific external files folder, and
        // once in a folder named after the app_name string directly under the external storage
        // root.
        return new File[]{
                new File(getExternalDirPath("Album") + File.separator),
                new File(getExternalStorageRoot(App.getInstance()) + "Album" + File.separator),
                new File(getExternalDirPath("Wav") + File.separator),
                new File(getExternalStorageRoot(App.getInstance()) + "Wav" + File.separator)
        };
    }

    public static String getExternalDirPath(String dirName) {
        return App.getInstance().getExternalFilesDir(dirName).getAbsolutePath();
    }

    /**
     * 获取扩展名
     */
    public static String getFileExtension(String fileName) {
        // Uses the last dot, so "clip.tar.gz" gives "gz", "video.MP4" keeps its case as "MP4", and
        // a name without a dot gives an empty string.
        if(fileName.lastIndexOf(".") == -1) {
            return "";
        } else {
            return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
        }
    }

    /**
     * Ends with a separator so callers can append a folder name directly.
     */
    private static String getExternalStorageRoot(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + context.getString(R.string.app_name) + File.separator;
    }

    public static String getImageCacheDirPath() {
        // Resolves under HEAD_CACHE_DIR and adds a trailing separator.
        return getExternalDirPath(HEAD_CACHE_DIR) + File.separator;
    }

    public static String getJpegCacheDirPath() {
        // Unlike the other path getters, this one adds no trailing separator.
        return getExternalDirPath(JPEG_CACHE_DIR);
    }

    public static String getLiveImageDirPath() {
        return getExternalDirPath("LiveImg") + File.separator;
    }

    public static String getShareDirPath() {
        return getExternalDirPath("Share") + File.separator;
    }

    public static String getWavDirPath() {
        return getExternalDirPath("Wav") + File.separator;
    }

    /**
     * 打开文件
     *
     * @param context
     * @param file    要打开的文件
     * @return 文件是否可打开
     */
    public static boolean openFile(Context context, File file) {
        // Lowercased because MimeTypeMap lookups match lowercase extensions; an unknown extension
        // yields null.
        String extension = getFileExtension(file.getName()).toLowerCase(Locale.getDefault());
        Intent intent = new Intent();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        intent.setAction(Intent.ACTION_VIEW);
        // Lets the receiving app read the content URI without holding storage permission itself.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority is the package name plus ".selector.provider". FileProvider throws
        // IllegalArgumentException when the file lies outside the provider's configured paths, and
        // that exception propagates to the caller.
        Uri contentUri = FileProvider.getUriForFile(context.getApplicationContext(), context.getApplicationContext().getPackageName() + ".selector.provider", file);
        intent.setDataAndType(contentUri, mimeType);
        if (mimeType != null) {
            intent.setDataAndType(contentUri, mimeType);
        } else {
            // A wildcard type lets any viewer be offered when the extension is not recognized.
            intent.setDataAndType(contentUri, "*/*");
        }
        // Checking for a matching activity first means the user sees a toast instead of the app
        // hitting ActivityNotFoundException.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
        if (resInfoList.isEmpty()) {
            Toast.makeText(
                    context, App.getInstance().getString(R.string.unknown_type_desc), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
