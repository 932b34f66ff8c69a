/*
 * Holds one cloud recording's metadata, filled from JSON through the Gson SerializedName keys and
 * also used as the row object by CloudFileDaoImpl. getLocalPath builds where the downloaded copy
 * is expected on disk, and getVerifiedLoadState uses that path to check a stored load state
 * against the file system. loadState and progress have no database columns, so they live only in
 * memory or in JSON.
 */
package app.cloud;

import android.text.TextUtils;

import app.media.FileUtils;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.Locale;

public class CloudFile {

    @SerializedName("cloud_files_id")
    private long cloudFilesId;

    @SerializedName("uuid")
    private String uuid;

    @SerializedName("file_name")
    private String fileName;

    @SerializedName("duration")
    private int duration;

    @SerializedName("file_size")
    private int fileSize;

    @SerializedName("time_stamp")
    private int timeStamp;

    @SerializedName("url")
    private String url;

    @SerializedName("exp_time")
    private int expTime;

    @SerializedName("user_id")
    private long userId;

    @SerializedName("server_id")
    private int serverId;

    @SerializedName("db_data_mark")
    private int dbDataMark;

    /**
     * Not written by the DAO's insert or update, so objects read back from the database carry the
     * default 0 here.
     */
    @SerializedName("loadState")
    private int loadState = 0;

    /**
     * Turned into a fraction by getProgressFraction; like loadState, it is not a database column
     * and reads back as 0.
     */
    @SerializedName("progress")
    private int progress = 0; // 0 to 100

    public CloudFile() {}

    public String getUuid() {
        return uuid;
    }

    public long getCloudFilesId() {
        return cloudFilesId;
    }

    public int getDbDataMark() {
        return dbDataMark;
    }

    /**
     * No separator is added after the directory, so the file lands inside it only when
     * getWavDirPath() ends with one. The uuid and name are joined by an underscore: uuid "a1" and
     * name "x.wav" give <dir>a1_x.wav. A null uuid or name is formatted as the text null.
     */
    public String getLocalPath() {
        return String.format(Locale.getDefault(),"%s%s_%s",
                FileUtils.getWavDirPath(), uuid, getFileName());
    }

    public float getProgressFraction() {
        // The float cast comes before the division; integer division would turn 45 into 0 instead
        // of 0.45.
        return ((float) progress / 100);
    }

    public int getDuration() {
        return duration;
    }

    public int getExpTime() {
        return expTime;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    // A state of 2 falls back to 0 when the local file is gone
    public int getVerifiedLoadState() {
        if(loadState == 2) {
            File file = new File(getLocalPath());

            // The stored field is left at 2, so every call repeats the disk check.
            if(!file.exists()) {
                return 0;
            }
        }

        return loadState;
    }

    public int getServerId() {
        return serverId;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public String getUrl() {
        // Both null and "" give "". The DAO binds the url through this getter, so a null url is
        // stored as an empty string.
        if(TextUtils.isEmpty(url)) {
            return "";
        }
        return url;
    }

    public long getUserId() {
        return userId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setCloudFilesId(long cloudFilesId) {
        this.cloudFilesId = cloudFilesId;
    }

    public void setDbDataMark(int dbDataMark) {
        this.dbDataMark = dbDataMark;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setExpTime(int expTime) {
        this.expTime = expTime;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setLoadState(int loadState) {
        this.loadState = loadState;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
