/*
 * Carries one server record of a device's online state as immutable values. Of these, only the
 * device online time and the server time have getters.
 */
package online;

import java.io.Serializable;

/** When a device last came online, as the server reports it. Times are in seconds. */
public class OnlineInfo implements Serializable {
    private final long onlineId;
    private final String uuid;
    private final long onlineTime;
    private final String onlineType;
    private final String actualTime;
    private final long serverTime;

    public OnlineInfo(long onlineId, String uuid, long onlineTime, String onlineType, String actualTime, long serverTime) {
        this.onlineId = onlineId;
        this.uuid = uuid;
        this.onlineTime = onlineTime;
        this.onlineType = onlineType;
        this.actualTime = actualTime;
        this.serverTime = serverTime;
    }

    /**
     * Both times are stored as plain longs, so comparing this with getServerTime needs no
     * conversion.
     */
    public long getDeviceOnlineTime() {
        return onlineTime;
    }

    public long getServerTime() {
        return serverTime;
    }
}
