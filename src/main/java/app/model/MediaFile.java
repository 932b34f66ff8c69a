/*
 * Wraps one media file on disk. The constructor reads the playback length through MediaPlayer,
 * stores RecordingFile.parseCompactTimestamp of the path in durationSec for .wav files, and then
 * looks for a partial-download .cache file. create() builds an instance only when the file exists,
 * has an accepted extension and matches one of two naming patterns. Download tracking works by
 * feeding setTotalSize and setCachedSize, which getProgress divides. resolveLocalFile, which
 * getProgress and refreshCachedSize both call, can rewrite path to an existing .mkv, .mov or .avi
 * sibling of a missing .mp4. Static helpers build timestamped file names and format durations.
 */
package app.model;

import android.media.MediaPlayer;
import android.text.TextUtils;

import app.media.DateUtils;
import app.media.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaFile implements Serializable {
    private long cachedSize = 0;
    /**
     * Stays empty until refreshCachedSize maps a video path to its .cache sibling.
     */
    private String cachePath = "";
    /**
     * Length in milliseconds. It is -1 when the file is neither audio nor video, or when
     * MediaPlayer throws IOException while opening it.
     */
    private long durationMs;
    private long durationSec = 0;
    private String label = "";
    private String path;
    private String tag = "MediaVo>>";
    /**
     * Starts at Integer.MAX_VALUE, so getProgress stays close to zero until setTotalSize supplies
     * the real length. For example, 1048576 cached bytes over this default gives about 0.0005.
     */
    private long totalSize = Integer.MAX_VALUE;

    public MediaFile(String mediaPath) {
        this.path = mediaPath;
        // readDuration decides through isVideo and isAudio, which read this.path, so path has to
        // be assigned first.
        this.durationMs = readDuration(this.path);
        if (this.path.endsWith(".wav")) {
            this.durationSec = RecordingFile.parseCompactTimestamp(this.path);
        }
        // This call also runs resolveLocalFile, which may replace path with an existing .mkv, .mov
        // or .avi variant.
        refreshCachedSize();
    }

    public static MediaFile create(String mediaPath) {
        if (TextUtils.isEmpty(mediaPath)) {
            return null;
        }
        File mediaFile = new File(mediaPath);
        if (!mediaFile.exists() || !mediaFile.isFile()) {
            return null;
        }
        String fileName = mediaFile.getName();
        // wav recordings use a compact timestamp, other media a dashed one
        boolean isLegacyFormat = fileName.endsWith(".wav") ? fileName.matches("^[A-Za-z0-9]{20}_[0-9]{4}[0-9]{2}[0-9]{2}[0-9]{2}[0-9]{2}[0-9]{2}.[A-Za-z0-9]{3,5}$") : fileName.matches("^[A-Za-z0-9]{20}_[0-9]{4}-[0-9]{2}-[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}.[A-Za-z0-9]{3,5}$");
        // Both patterns need 20 letters or digits, an underscore, a date and time, and an
        // extension of 3 to 5 characters. For .wav the date and time are 14 digits in a row. Other
        // files use yyyy-MM-dd_HH_mm_ss. If either the name or the extension check fails, the
        // result is null.
        if (isLegacyFormat && isMediaFile(mediaFile)) {
            return new MediaFile(mediaPath);
        }
        return null;
    }

    public static String getStorageDir() {
        return FileUtils.getAlbumDirPath();
    }

    public static String buildTimestampedName(String prefix, String extension) {
        // Formats the current time in the default locale as prefix_yyyy-MM-dd_HH_mm_ss plus the
        // extension. This is the dashed shape create() accepts for non-wav files when the prefix
        // is 20 letters or digits.
        return prefix + "_" + new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(new Date()) + extension;
    }

    private static String extractDate(String iotTime) {
        Matcher dateMatcher = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}").matcher(iotTime);
        // Returns the first yyyy-MM-dd match. When nothing matches, the whole input comes back
        // unchanged.
        while (dateMatcher.find()) {
            return dateMatcher.group();
        }
        return iotTime;
    }

    public static String formatDuration(long durationMs) {
        // -1 is the failure value from readDuration, and it is shown as an empty string.
        if (durationMs == -1) {
            return "";
        }
        long durationSeconds = durationMs / 1000;
        StringBuilder builder = new StringBuilder();
        Formatter formatter = new Formatter(builder, Locale.getDefault());
        long seconds = durationSeconds % 60;
        long minutes = (durationSeconds / 60) % 60;
        // Example: 3725000 ms is 3725 s, which gives 1 hour, 2 minutes and 5 seconds, printed as
        // "1:02:05". 65000 ms has no hours and prints as "01:05".
        long hours = durationSeconds / 3600;
        builder.setLength(0);

        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private long readDuration(String filePath) {
        if (!isVideo() && !isAudio()) {
            return -1L;
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            long duration = mediaPlayer.getDuration();
            return duration;
        } catch (IOException unused) {
            return -1L;
        } finally {
            // The player is released on both the success path and the IOException path, so each
            // probe frees its native resources.
            mediaPlayer.release();
        }
    }

    private static String extractTime(String iotTime) {
        Matcher timeMatcher = Pattern.compile("[0-9]{2}:[0-9]{2}:[0-9]{2}").matcher(iotTime);
        // Like extractDate, this returns the first HH:mm:ss match, or the whole input when nothing
        // matches.
        while (timeMatcher.find()) {
            return timeMatcher.group();
        }
        return iotTime;
    }

    public static boolean isMediaFile(File file) {
        if (file == null) {
            return false;
        }
        String name = file.getName();
        // The suffix test is case-sensitive. Only .mp4 and .png also match in upper case.
        return name.endsWith(".mp4") || name.endsWith(".MP4") || name.endsWith(".png") || name.endsWith(".PNG") || name.endsWith(".mkv") || name.endsWith(".mov") || name.endsWith(".avi") || name.endsWith(".wav");
    }

    public static String buildDurationName(String prefix, long durationMs, String extension) {
        String dateText = DateUtils.formatFileStamp(durationMs);
        // Colons and spaces anywhere in the joined name become underscores.
        return new String(prefix + dateText + extension).replaceAll(":", "_").replaceAll(" ", "_");
    }

    public static String buildNameWithDateAndTime(String prefix, String iotTime, String extension) {
        String dateText = extractDate(iotTime);
        // The date is taken from iotTime itself, but the time is taken from
        // DateUtils.toLocalDateTime(iotTime). Either part falls back to its whole input when its
        // pattern does not match.
        String timeText = extractTime(DateUtils.toLocalDateTime(iotTime));
        return new String(prefix + "_" + dateText + "_" + timeText + extension).replaceAll(":", "_").replaceAll(" ", "_");
    }

    public String getCachePath() {
        return this.cachePath;
    }

    public String getTimeText() {
        // Only audio files with a positive durationSec get text. The value is multiplied by 1000
        // as seconds and formatted as a clock time in the default time zone.
        if (!isAudio() || this.durationSec <= 0) {
            return "";
        }
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(this.durationSec * 1000));
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public long getDurationMs() {
        return this.durationMs;
    }

    public String getPath() {
        return this.path;
    }

    public float getProgress() {
        // A file that exists at path, or at a renamed variant, counts as complete. Example: 512
        // cached bytes of 1024 total gives 0.5. A cache larger than the total is capped at 1.0,
        // and a total of 0 gives 0.
        if (resolveLocalFile()) {
            return 1.0f;
        }
        long currentTotalSize = this.totalSize;
        if (currentTotalSize == 0) {
            return 0.0f;
        }
        float downloadProgress = ((float) this.cachedSize) / ((float) currentTotalSize);
        return downloadProgress > 1.0f ? 1.0f : downloadProgress;
    }

    public long getCachedSize() {
        return this.cachedSize;
    }

    public boolean refreshCachedSize() {
        // Skips the cache lookup when the media file itself exists, and returns false in that
        // case. Otherwise it derives the .cache name from the video extension and records that
        // file's length. For any other extension, cachePath keeps its previous value.
        if (resolveLocalFile()) {
            return false;
        }
        String currentPath = this.path;
        if (currentPath != null) {
            if (currentPath.endsWith(".mp4")) {
                // The regex is anchored at the end, so only the final extension changes. For
                // example, /d/a.mp4 becomes /d/a.cache.
                this.cachePath = this.path.replaceAll("\\.mp4$", ".cache");
            } else if (this.path.endsWith(".mkv")) {
                this.cachePath = this.path.replaceAll("\\.mkv$", ".cache");
            } else if (this.path.endsWith(".mov")) {
                this.cachePath = this.path.replaceAll("\\.mov$", ".cache");
            } else if (this.path.endsWith(".avi")) {
                this.cachePath = this.path.replaceAll("\\.avi$", ".cache");
            }
            File cacheFile = new File(this.cachePath);
            if (cacheFile.exists() && cacheFile.isFile()) {
                this.cachedSize = cacheFile.length();
                return true;
            }
        }
        return false;
    }

    public boolean isAudio() {
        String currentPath = this.path;
        return currentPath.endsWith(".aac") || currentPath.endsWith(".wav");
    }

    public boolean resolveLocalFile() {
        // Checks path first, then the .mkv, .mov and .avi variants in that order; the first one
        // that exists becomes the new path. String.replace swaps every ".mp4" occurrence, so a
        // path without .mp4 is simply rechecked unchanged. Example: if /d/a.mp4 is missing and
        // /d/a.mov exists, path becomes /d/a.mov.
        File mp4File = new File(this.path);
        if (mp4File.exists() && mp4File.isFile()) {
            return true;
        }
        File mkvFile = new File(this.path.replace(".mp4", ".mkv"));
        if (mkvFile.exists() && mkvFile.isFile()) {
            this.path = this.path.replace(".mp4", ".mkv");
            return true;
        }
        File movFile = new File(this.path.replace(".mp4", ".mov"));
        if (movFile.exists() && movFile.isFile()) {
            this.path = this.path.replace(".mp4", ".mov");
            return true;
        }
        File aviFile = new File(this.path.replace(".mp4", ".avi"));
        if (!aviFile.exists() || !aviFile.isFile()) {
            return false;
        }
        this.path = this.path.replace(".mp4", ".avi");
        return true;
    }

    public boolean isVideo() {
        String currentPath = this.path;
        return currentPath.endsWith(".mp4") || currentPath.endsWith(".mkv") || currentPath.endsWith(".mov") || currentPath.endsWith(".avi");
    }

    public boolean isWav() {
        return this.path.endsWith(".wav");
    }

    public void setTotalSize(long totalSize) {
        // Supplied by callers that track a download. getProgress divides cachedSize by this value.
        this.totalSize = totalSize;
    }

    public void setCachedSize(long cachedSize) {
        this.cachedSize = cachedSize;
    }
}
