/*
 * Plain mutable row holder. The DAO fills a blank instance through the setters when reading and
 * reads the getters when binding an insert.
 */
package app.sync;

/**
 * One time range already asked of the server, with the number of items it returned. Stored in
 * `camsc_server_interface.db`.
 */
public class SyncRecord {
    private long startTime;
    private long endTime;
    /**
     * Stored as an int in time_zone and compared exactly by findRecord, so the same range under
     * another zone is a separate record.
     */
    private int timeZone;
    private long userId;
    private int serverId;
    private int count;

    /**
     * Needed by findRecord, which creates an empty record and then sets each column.
     */
    public SyncRecord() {}

    /**
     * Arguments follow the insert's column order: start, end, time zone, user, server, count.
     */
    public SyncRecord(long startTime, long endTime, int timeZone, long userId, int serverId, int count) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeZone = timeZone;
        this.userId = userId;
        this.serverId = serverId;
        this.count = count;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
