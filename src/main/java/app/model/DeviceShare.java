/*
 * Shared-device model that adds a sharing window, a group name, an owner id and a permission list
 * to the DeviceInfo base, and builds lists of itself from a Gson JsonArray. parseList reads each
 * object's fields and supplies fallbacks for the optional ones. It then calls the constructor and
 * sets battery, orientation, signal and online type through the base setters.
 */
package app.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DeviceShare extends DeviceInfo implements Serializable {
    private List<String> permissions;
    private long startTime;
    private long endTime;
    private String groupName;
    private long ownerId;

    public DeviceShare(long id, String suid, long ownerId, String groupName, long startTime, long endTime,
                       List<String> permissions, String remark,
                       String img,
                       int status,
                       String device,
                       int shareCount,
                       String deviceAlias){
        // Every shared device is marked enabled once the base fields are set.
        super(id,suid,remark,status,img,device,shareCount,deviceAlias);
        this.startTime = startTime;
        this.endTime = endTime;
        this.groupName = groupName;
        this.permissions = permissions;
        this.ownerId = ownerId;
        this.setEnabled(true);
    }

    public static List<DeviceShare> parseList(JsonArray arr) {
        List<DeviceShare> deviceInfos = new ArrayList<>();
        for (JsonElement e :
                arr) {
            JsonObject o = e.getAsJsonObject();
            // Fields read outside a try block are required: for a missing key, get returns null
            // and the call on it throws, which ends the whole parse.
            long id = o.get("id").getAsLong();
            String duid = o.get("duid").getAsString();
            long suid = o.get("suid").getAsLong();
            String groupName = o.get("group_name").getAsString();
            long startTime = o.get("starttime").getAsLong();
            long endTime = o.get("endtime").getAsLong();
            String pers = o.get("per").getAsString();
            List<String> permissions = new ArrayList<>();
            try {
                // The "per" value is a comma-separated list without brackets, so brackets are
                // added before parsing; "\"a\",\"b\"" becomes the list a, b. If parsing fails, the
                // error is printed and the list keeps whatever had been added by then.
                JSONArray pArr = new JSONArray("["+pers+"]");
                for(int i=0;i<pArr.length();i++){
                    permissions.add((String) pArr.get(i));
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            String remark = o.get("remarkname").getAsString();
            // Optional fields fall back on any error: img to null, the realm alias to empty text,
            // battery, online type and orientation to -1, and total to 0.
            String img = null;
            try {
                img = o.get("img").getAsString();
            }
            catch (Exception e1){

            }

            int status = o.get("status").getAsInt();
            String device  = o.get("device").getAsString();
            String deviceAlias = "";
            try {
                deviceAlias = o.get("realm").getAsString();
            }
            catch (Exception e1){

            }

            int voltage = -1;
            try {
                voltage = o.get("battery").getAsInt();
            }
            catch (Exception e1){

            }

            int online = -1;
            try {
                online = o.get("online_type").getAsInt();
            }
            catch (Exception e1){

            }

            int rotation = -1;
            try {
                rotation = o.get("orientation").getAsInt();
            }
            catch (Exception e1){

            }

            int total = 0;
            try {
                total = o.get("total").getAsInt();
            }
            catch (Exception e1){

            }

            int signal = o.get("rssi").getAsInt();
            // The string duid fills the second constructor argument and the numeric suid becomes
            // ownerId; total is passed as the share count.
            DeviceShare deviceInfo = new DeviceShare(id,duid,suid,groupName,startTime,endTime,permissions,remark,img,status,device,total,deviceAlias);
            deviceInfo.setBattery(voltage);
            deviceInfo.setOrientation(rotation);
            deviceInfo.setRssi(signal);
            deviceInfo.setOnlineType(online);

            deviceInfos.add(deviceInfo);
        }

        return deviceInfos;
    }

    public List<String> getPermissions() {
        return permissions;
    }
}
