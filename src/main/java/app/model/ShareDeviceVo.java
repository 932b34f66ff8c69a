/*
 * Holds one share record, set once by the constructor. Because the class implements Serializable,
 * every field, including the list's runtime class, must stay serializable. Only the device type
 * and the permissions have getters.
 */
package app.model;

import java.io.Serializable;
import java.util.List;

/**
 * One device shared with a friend, with the share's time window and permissions.
 */
public class ShareDeviceVo implements Serializable {
    private String deviceType;
    private long friendId;
    private String friendName;
    private String realm;
    private String deviceUid;
    private long startTime;
    private long endTime;
    private List<String> permissions;

    public ShareDeviceVo(String deviceType, long friendId, String friendName, String realm, String deviceUid, long startTime, long endTime, List<String> permissions) {
        this.deviceType = deviceType;
        this.friendId = friendId;
        this.friendName = friendName;
        this.realm = realm;
        this.deviceUid = deviceUid;
        this.startTime = startTime;
        this.endTime = endTime;
        // The caller's list is stored by reference, not copied, so later changes to that list show
        // through getPermissions.
        this.permissions = permissions;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public List<String> getPermissions() {
        return permissions;
    }
}
