/*
 * Gathers stateless static helpers: unit and screen queries on display metrics, window setup, and
 * day arithmetic in the default time zone. It also decodes, rotates, scales and saves bitmaps,
 * deletes, copies and reads files recursively, shares a file through a FileProvider, and provides
 * network, URL and text formatting helpers. The date helpers build a fresh SimpleDateFormat or
 * Calendar on every call, because neither class is thread-safe to share. They agree on the
 * yyyy-MM-dd day format, and dayStart and dayEnd return microseconds, not milliseconds.
 */
package app.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.api.ServerConfig;
import app.api.ServerRegion;

/** Screen, date, bitmap, file and text helpers. */
public final class AppUtils {
    /**
     * Day pattern shared by formatDay, parseDay and compareDay. isToday compares two strings
     * formatted with it, so changing the pattern changes what counts as the same day.
     */
    private static final String DAY_FORMAT = "yyyy-MM-dd";

    private AppUtils() {
    }


    /**
     * applyDimension returns a float that the cast truncates toward zero. For example, 1.5 dp at
     * density 3.0 is 4.5 and becomes 4 px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /** {width, height} of the whole display, in pixels. */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes the area under the status and navigation bars, so the size can
        // exceed what getScreenWidth and getScreenHeight report.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the framework's status_bar_height dimension by name. getIdentifier returns 0
        // when that name does not exist, and the method then returns 0 px.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Display rotation in degrees. */
    public static int getRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public static boolean isLandscape() {
        return Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isLandscapeMode(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * screenLayout packs several fields, so the size bits are masked out first. The size constants
     * are ordered, so both large and xlarge count as a tablet.
     */
    public static boolean isTablet() {
        return (Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Highest screen brightness the system setting takes. */
    public static int getMaxBrightness() {
        Resources system = Resources.getSystem();
        int id = system.getIdentifier("config_screenBrightnessSettingMaximum", "integer", "android");
        // Falls back to 255 when the framework integer cannot be found by name.
        return id > 0 ? system.getInteger(id) : 255;
    }

    /** Content is laid out under a transparent status bar; the caller moves its toolbar below the bar. */
    public static void initWindow(Activity activity) {
        Window window = activity.getWindow();
        // Translucent status must be cleared and system-bar backgrounds enabled; otherwise
        // setStatusBarColor below has no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /** The soft keyboard stays hidden when a screen opens, unless the manifest says otherwise. */
    public static void setupActivity(Activity activity) {
        Window window = activity.getWindow();
        int mode = window.getAttributes().softInputMode;
        // Only the state bits are tested and replaced. The adjust bits of softInputMode are kept,
        // so a resize or pan setting survives.
        if ((mode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE) == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
            window.setSoftInputMode((mode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }


    public static String formatDay(Date date) {
        return new SimpleDateFormat(DAY_FORMAT, Locale.getDefault()).format(date);
    }

    public static Date parseDay(String day) {
        try {
            // A string that does not parse yields the current date and time instead of null or an
            // exception.
            return new SimpleDateFormat(DAY_FORMAT, Locale.getDefault()).parse(day);
        } catch (ParseException e) {
            return new Date();
        }
    }

    /**
     * Truncates to local midnight in the default time zone. The other day helpers add days from
     * this point, so their results fall on the start of a day.
     */
    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** Start of the day, in microseconds. */
    public static long dayStart(Date date) {
        // Multiplies milliseconds by 1000 to get microseconds. For example, a midnight at
        // 1,000,000 ms becomes 1,000,000,000.
        return startOfDay(date).getTimeInMillis() * 1000;
    }

    /** Last microsecond of the day. */
    public static long dayEnd(Date date) {
        Calendar calendar = startOfDay(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        // Returns the next midnight minus one microsecond. dayStart to dayEnd is then an inclusive
        // range covering the whole day, and it does not touch the next day's start.
        return calendar.getTimeInMillis() * 1000 - 1;
    }

    public static Date nextDay(Date date) {
        Calendar calendar = startOfDay(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public static Date previousDay(Date date) {
        Calendar calendar = startOfDay(date);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }

    public static boolean isToday(Date date) {
        return formatDay(date).equals(formatDay(new Date()));
    }

    /** Days from first to second, by calendar day. */
    public static int compareDay(Date first, Date second) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DAY_FORMAT, Locale.getDefault());
        // Each date is formatted and parsed back to drop its time of day, so only the calendar day
        // counts.
        long from = format.parse(format.format(first)).getTime();
        long to = format.parse(format.format(second)).getTime();
        // Rounds rather than truncates because a day across a daylight-saving change lasts 23 or
        // 25 hours. For example, 23 h / 24 h = 0.96, which rounds to 1. A negative result means
        // second is earlier.
        return (int) Math.round((to - from) / (24.0 * 3600 * 1000));
    }


    public static Bitmap decodeBitmap(byte[] data, int length, BitmapFactory.Options options, int rotation) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);
        return bitmap == null ? null : rotate(bitmap, rotation);
    }

    public static Bitmap decodeJpeg(byte[] data, BitmapFactory.Options options, int rotation) {
        return decodeBitmap(data, data.length, options, rotation);
    }

    private static Bitmap rotate(Bitmap bitmap, int rotation) {
        // Any multiple of 360, including 0 and -360, returns the same bitmap object without
        // copying it.
        if (rotation % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // Creates a new bitmap with the rotation applied and filtering on; the input bitmap is not
        // recycled here. For 90 or 270 degrees the width and height swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Length and first and last bytes of a frame that did not decode. */
    public static String describeJpeg(byte[] frame) {
        int n = frame.length;
        // Shows up to the first four and the last two bytes, clamped for short frames. A 1-byte
        // frame shows that byte as both head and tail, and an empty frame shows an empty head and
        // tail.
        return "jpeg " + n + " bytes, head " + toHexString(Arrays.copyOf(frame, Math.min(4, n)))
                + " tail " + toHexString(Arrays.copyOfRange(frame, Math.max(0, n - 2), n));
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // A BitmapDrawable's own bitmap object is returned as is, so the caller shares it with
            // the drawable.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without a size, such as a plain color, report an intrinsic size of -1, and
        // createBitmap rejects sizes below 1. Both dimensions are therefore clamped to 1.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** Scales to fit inside width x height, keeping the aspect ratio. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        // The smaller ratio wins so the result fits both bounds. For example, 400x200 into 100x100
        // gives min(0.25, 0.5) = 0.25 and a 100x50 bitmap.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)), true);
    }

    /** Writes the bitmap as PNG (or JPEG for a .jpg name) to dir/name and returns the path. */
    public static String saveBitmap(Bitmap bitmap, String dir, String name) throws IOException {
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only a .jpg ending, in any case, selects JPEG. Every other name, .jpeg included, is
            // written as PNG, for which the quality of 100 is ignored.
            boolean jpeg = name.toLowerCase(Locale.ROOT).endsWith(".jpg");
            bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        try {
            saveBitmap(bitmap, file.getParent(), file.getName());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** As saveBitmap; null when it could not be written. */
    public static String saveBitmapToPath(Bitmap bitmap, String dir, String name) {
        try {
            return saveBitmap(bitmap, dir, name);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Writes a JPEG frame to dir, named by the time when name is empty; null when it could not be written. */
    public static String saveFrame(byte[] frame, String dir, String name) {
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // Without a name, the file is named by the current milliseconds plus .jpg. A given name is
        // used as is and may replace an existing file.
        File file = new File(folder, name == null || name.isEmpty() ? System.currentTimeMillis() + ".jpg" : name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(frame);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /** Deletes a file, or a folder with everything in it. */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles returns null for a plain file, so the recursion stops there. Folders are
        // emptied depth first because delete fails on a non-empty folder.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /** Copies src to dst, then deletes src when deleteSource is set; nothing is deleted when the copy failed. */
    public static void copyFile(String src, String dst, boolean deleteSource) {
        try (InputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Returning here skips the delete, so the source survives a failed copy, though dst
            // may be left partly written.
            return;
        }
        if (deleteSource) {
            new File(src).delete();
        }
    }

    /** Whole file as text; empty when it cannot be read. */
    public static String readFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public static String decodeBase64(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            // Bad padding or bad characters throw IllegalArgumentException, which, like the
            // checked encoding exception, ends in an empty string.
            return new String(Base64.decode(text, Base64.DEFAULT), "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return "";
        }
    }

    /** Opens the share sheet for one file through the app's FileProvider. */
    public static void shareFile(Context context, String title, String subject, String text, String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        // The authority is the package name plus .selector.provider. getUriForFile throws
        // IllegalArgumentException when no provider with that authority covers the file's folder.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".selector.provider", file);
        String extension = FileUtils.getFileExtension(file.getName()).toLowerCase(Locale.ROOT);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("png".equals(extension) || "jpg".equals(extension) ? "image/*"
                : "mp4".equals(extension) ? "video/*" : "wav".equals(extension) ? "audio/*" : "*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, title);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context, such as an Application or a
            // Service, requires FLAG_ACTIVITY_NEW_TASK.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }


    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static InputStream openUrlStream(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both the connect and the read time out after 10 s with a SocketTimeoutException. The
        // caller owns the returned stream and has to close it.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection.getInputStream();
    }

    /** A value of the url's query, e.g. "Expires" of a signed picture address; null when absent. */
    public static String getHeaderValue(String url, String name) {
        // Reads the url's query string, not HTTP headers. getQueryParameter returns the first
        // decoded value, or null.
        return Uri.parse(url).getQueryParameter(name);
    }

    /** Address of a path on the current server. */
    public static String buildUrl(String path) {
        String base = new ServerRegion(ServerConfig.getCurrentServerId()).getApiUrl();
        // Drops one of two joining slashes. For example, a base ending in / with the path /v1/list
        // gives base + v1/list. When neither side has a slash, they are joined without one.
        if (base.endsWith("/") && path.startsWith("/")) {
            return base + path.substring(1);
        }
        return base + path;
    }

    /** Transfer rate, e.g. "12.3KB". */
    public static String formatFlow(long bytes) {
        // Thresholds are powers of 1024: 1536 gives 1.5KB and 3,145,728 gives 3.0MB. Locale.US
        // keeps the decimal point a dot.
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", bytes / 1024f);
        }
        return String.format(Locale.US, "%.1fMB", bytes / 1024f / 1024f);
    }


    public static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(data.length * 3);
        for (byte b : data) {
            // Masking with 0xFF prints negative bytes as unsigned, so (byte) -1 prints FF. trim
            // then drops the final separator space.
            builder.append(String.format("%02X ", b & 0xFF));
        }
        return builder.toString().trim();
    }

    public static byte toDeviceByte(int id) {
        // Keeps only the low 8 bits, so 300 becomes 44 and 255 becomes -1.
        return (byte) id;
    }

    public static String getSign(String text) {
        return DigestUtils.sha1Hex(text);
    }

    /** An e-mail address. */
    public static boolean isValid(String account) {
        return account != null && Patterns.EMAIL_ADDRESS.matcher(account).matches();
    }

    /** The text without emoji and other characters outside the Basic Multilingual Plane or symbols. */
    public static String sanitize(String text) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            int type = Character.getType(codePoint);
            // Drops code points above U+FFFF (most emoji), OTHER_SYMBOL characters such as U+2600,
            // lone surrogates and private-use characters. Letters, digits and punctuation pass
            // through.
            if (!Character.isSupplementaryCodePoint(codePoint) && type != Character.OTHER_SYMBOL
                    && type != Character.SURROGATE && type != Character.PRIVATE_USE) {
                builder.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }
        return builder.toString();
    }


    /** Language of the phone, e.g. "en". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** Language the app shows, e.g. "en-US". */
    public static String getAppLanguage(Context context) {
        // Reads the deprecated single locale field of the configuration. A locale without a
        // country gives a result such as "en-".
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getPhoneModel(Context context) {
        return Build.MODEL;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
