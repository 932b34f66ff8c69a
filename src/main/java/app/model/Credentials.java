/*
 * Holds four string values that Gson maps to and from the JSON keys asc, token, per and device,
 * with plain getters and setters. Each field starts as an empty string, so a key absent from
 * parsed JSON leaves "" rather than null, while the setters store whatever they are given, null
 * included.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Credentials implements Serializable {

    @SerializedName("asc")
    private String sortOrder = "";

    @SerializedName("token")
    private String token = "";

    @SerializedName("per")
    private String permission = "";

    @SerializedName("device")
    private String deviceId = "";

    public String getSortOrder() {
        return sortOrder;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPermission() {
        return permission;
    }

    public String getToken() {
        return token;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
