package app.model;

/**
 * One time zone of the list: zone id, offset text and raw offset in milliseconds.
 */
public class TimeZoneVo {
    private String zoneId;
    private String offset;
    private int rawOffset;

    public TimeZoneVo(String zoneId, String offset, int rawOffset) {
        this.zoneId = zoneId;
        this.offset = offset;
        this.rawOffset = rawOffset;
    }

    public String getZoneId() {
        return zoneId;
    }

    // The zone id is shown as the name.
    public String getName() {
        return zoneId;
    }

    public String getOffset() {
        return offset;
    }
}
