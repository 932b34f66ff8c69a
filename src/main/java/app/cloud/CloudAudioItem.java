package app.cloud;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.media.FileUtils;

/**
 * One cloud audio file of a device, as the server lists it, with its download state.
 * Status: 0 not downloaded, 1 downloading, 2 downloaded, 3 stopped or failed, 4 playing.
 */
public class CloudAudioItem implements Serializable {
    private long id;
    @SerializedName("file_name")
    private String name;
    private String url;
    @SerializedName("time_stamp")
    private long time;
    private transient int progress;
    private transient int status;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return name;
    }

    /** Upload time, in seconds. */
    public String getSubtitle() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time * 1000));
    }

    /** Download address; it is also the key of the download task. */
    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return id + "_" + new File(url).getName();
    }

    /** Where the downloaded file is kept. */
    public String getPath() {
        return FileUtils.getWavDirPath() + getFileName();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** Not downloading. */
    public boolean isNormalState() {
        return status != 1;
    }

    /** Downloaded, so it can be played or shared. */
    public boolean isActive() {
        return status == 2 || status == 4;
    }
}
