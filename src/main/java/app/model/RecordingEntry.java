/*
 * Carries one recording's start and end times, duration, file path and name, channel and size,
 * with key, title and thumbnail added through setters. The getters expose these fields under names
 * that differ from the fields, so callers must go by which field each one returns.
 */
package app.model;

import java.io.Serializable;

/**
 * channel is stored but has no getter. key, title and thumbnail stay null until
 * their setters run.
 */
public class RecordingEntry implements Serializable {

    private long startTime, endTime;
    private long duration;
    private String key;
    private String title;
    private String filePath;
    private String thumbnail;
    private String fileName = "";
    private int size;
    private int channel;

    /**
     * fileName here replaces the empty-string default, so it is null if null is passed.
     */
    public RecordingEntry(long startTime, long endTime, long duration, String filePath, String fileName, int channel, int size) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.filePath = filePath;
        this.fileName = fileName;
        this.channel = channel;
        this.size = size;
    }

    /**
     * Returns filePath.
     */
    public String getNickname() {
        return filePath;
    }

    /**
     * Returns key.
     */
    public String getAvatarUrl() {
        return key;
    }

    /**
     * Returns duration.
     */
    public long getUid() {
        return duration;
    }

    /**
     * Returns startTime.
     */
    public long getFriendId() {
        return startTime;
    }

    /**
     * Returns title.
     */
    public String getEmail() {
        return title;
    }

    /**
     * Returns fileName.
     */
    public String getAccount() {
        return fileName;
    }

    /**
     * Returns thumbnail.
     */
    public String getPhone() {
        return thumbnail;
    }

    /**
     * Returns size.
     */
    public int getType() {
        return size;
    }

    /**
     * Returns endTime.
     */
    public long getUserId() {
        return endTime;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * With no fileName argument, fileName keeps its "" default instead of becoming null.
     */
    public RecordingEntry(long startTime, long endTime, long duration, String filePath, int channel, int size) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.filePath = filePath;
        this.channel = channel;
        this.size = size;
    }
}
