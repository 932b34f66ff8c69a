/*
 * Serializable event record with an id, name, type, source, and start and end times, plus an
 * alias, extra info and remark that are set after construction.
 */
package app.model;

import java.io.Serializable;

public class EventRecord implements Serializable {
    private long id;
    private String name;
    private String type;
    private String source;
    private long startTime;
    private long endTime;
    private String extraInfo;
    private String alias;
    private String remark;

    public String getAlias() {
        return alias;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Only the six core fields are set here; alias, extraInfo and remark stay null until their
     * setters run.
     */
    public EventRecord(long  id, String name, String type, String source, long startTime, long endTime) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.source = source;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
