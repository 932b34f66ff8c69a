/*
 * Serializable subscription record for a device, holding its name, member ids, validity times,
 * feature list, shared devices and level. The no-argument constructor starts with the single
 * feature See_video at level 1. The id constructor keeps the field defaults of empty lists and
 * level 0. getFeatures removes duplicates from the stored list in place before returning it.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceSubscription implements Serializable {
    private String name = "";;
    private List<Long> memberIds = new ArrayList<>();;
    private String deviceId = "";;
    private long startTime = 0L;
    private long expireTime = 0L;
    private List<String> features = new ArrayList<>();
    private List<ShareDeviceVo> devices = new ArrayList<>();

    private int level;

    /**
     * Keeps the first copy of each feature, in order, by scanning the kept list for a match, so
     * ["A","B","A"] becomes ["A","B"]. The first element is added up front, so the loop's first
     * pass finds it and adds nothing.
     */
    private void removeDuplicates() {
        if (features == null || features.isEmpty()) {
            return;
        }
        List<String> reList = new ArrayList<>();
        reList.add(features.get(0));
        for (int i = 0; i < features.size(); i++) {
            int j = 0;
            while (j < reList.size() && !reList.get(j).equals(features.get(i))) {
                j++;
            }
            if (j == reList.size()) {
                reList.add(features.get(i));
            }
        }
        // 将去重后的结果重新赋值给原始列表
        features.clear();
        features.addAll(reList);
    }
    /**
     * Appends three features without checking for repeats; any copies are dropped on the next
     * getFeatures call.
     */
    public void addDefaultFeatures() {
        if (features == null) {
            return;
        }
        features.add("Replay_theater");
        features.add("Video_intercom");
        features.add("Alarm_push");

    }
    public DeviceSubscription() {
        name = "";
        memberIds = new ArrayList<>();
        deviceId = "";
        startTime = 0L;
        expireTime = 0L;
        features = new ArrayList<>();
        features.add("See_video");
        level = 1;
    }

    public DeviceSubscription(String deviceID) {
        this.deviceId = deviceID;
    }

    public long getEndTime() {
        return expireTime;
    }

    public List<Long> getUserIds() {
        return memberIds;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public List<String> getFeatures() {
        // Each call rewrites the stored list, and the list returned is that same object.
        removeDuplicates();
        return features;
    }

    public List<ShareDeviceVo> getDevices() {
        return devices;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public void setEndTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setFeatures(List<String> features) {
        this.features = features;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setName(String name) {
        this.name = name;
    }
}
