package app.message;

import android.text.TextUtils;
import android.util.Base64;

import app.model.DeviceInfo;
import app.model.DeviceRef;
import app.model.MediaFile;
import app.model.PushMessage;

import com.dralebex.dralebex.App;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;

/**
 * One device event, as the server sends it and as it is stored in `camsc_message_list.db`. Field
 * names match both the JSON keys and the table columns. loadDetails fills the decoded media info
 * and the local video file.
 */
public class EventInfo implements Serializable {

    @SerializedName("id")
    private long id;

    @SerializedName("uid")
    private String uid;

    @SerializedName("event_guid")
    private String eventGuid;

    // Event time in seconds since the epoch.
    @SerializedName("time")
    private long time;

    @SerializedName("type")
    private String type;

    @SerializedName("img")
    private String img;

    // 1 when the device holds a video of the event.
    @SerializedName("video_status")
    private int videoStatus;

    @SerializedName("endtime")
    private long endtime;

    @SerializedName("starttime")
    private long starttime;

    @SerializedName("width")
    private int width;

    @SerializedName("height")
    private int height;

    // Base64 JSON read by PushMessage.parse.
    @SerializedName("info")
    private String info;

    @SerializedName("time_stamp")
    private long timeStamp;

    @SerializedName("name")
    private String name;

    @SerializedName("event_user_id")
    private String eventUserId;

    @SerializedName("member_type")
    private int memberType;

    @SerializedName("remarks")
    private String remarks;

    @SerializedName("video_size")
    private long videoSize;

    @SerializedName("user_id")
    private long userId;

    @SerializedName("server_id")
    private int serverId;

    @SerializedName("db_data_mark")
    private int dbDataMark;

    private transient PushMessage mediaInfo;

    private transient MediaFile videoFile;

    public EventInfo() {}

    /**
     * Decodes info into the media info, and for an event with a video on the device, points the
     * video file at its place in the album. A video file already set is kept, with its progress.
     */
    public void loadDetails() {
        mediaInfo = PushMessage.parse(info);
        if (videoStatus == 1 && videoFile == null && !TextUtils.isEmpty(uid)) {
            videoFile = new MediaFile(MediaFile.getStorageDir() + MediaFile.buildDurationName(uid, timeStamp, ".mp4"));
            if (videoSize > 0) {
                videoFile.setTotalSize(videoSize);
            }
        }
    }

    public static StatusDisplay getStatusDisplay(EventInfo event) {
        return PushMessage.buildNotice(event.getUid(), event.getMediaInfo(), event.getRemarks());
    }

    /**
     * Reads the child device from Base64 of {"device":{"id":...,"name":...}}, the form
     * DeviceRef.encodeAsDevice writes. Returns null when the text holds no device.
     */
    public static DeviceRef parseDevice(String deviceInfo) {
        if (TextUtils.isEmpty(deviceInfo)) {
            return null;
        }
        try {
            JsonObject jsonObject = JsonParser.parseString(new String(Base64.decode(deviceInfo, Base64.DEFAULT))).getAsJsonObject();
            if (!jsonObject.has("device")) {
                return null;
            }
            return new Gson().fromJson(jsonObject.get("device"), DeviceRef.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the device's child list, a JSON array of {"id":...,"name":...}. Returns null when the
     * text is not such an array.
     */
    public static List<DeviceRef> parseDeviceList(String json) {
        try {
            return new Gson().fromJson(json, new TypeToken<List<DeviceRef>>() {}.getType());
        } catch (Exception e) {
            return null;
        }
    }

    // Name of the child device that raised the event, or "" when there is none.
    public String getDeviceSuffix() {
        DeviceRef device = parseDevice(info);
        return device == null || TextUtils.isEmpty(device.getName()) ? "" : " " + device.getName();
    }

    // Rotation of the device's picture; 0 when the device is not in the list.
    public int getOrientation() {
        DeviceInfo device = App.findDevice(uid);
        return device == null ? 0 : device.getOrientation();
    }

    public String getDeviceUid() {
        return uid;
    }

    public String getGroupId() {
        return uid;
    }

    public String getValue() {
        return remarks;
    }

    public String getImageUrl() {
        return img;
    }

    public void setImageUrl(String imageUrl) {
        this.img = imageUrl;
    }

    public PushMessage getMediaInfo() {
        return mediaInfo;
    }

    public MediaFile getVideoFile() {
        return videoFile;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEventGuid() {
        return eventGuid;
    }

    public void setEventGuid(String eventGuid) {
        this.eventGuid = eventGuid;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getVideoStatus() {
        return videoStatus;
    }

    public void setVideoStatus(int videoStatus) {
        this.videoStatus = videoStatus;
    }

    public long getEndtime() {
        return endtime;
    }

    public void setEndtime(long endtime) {
        this.endtime = endtime;
    }

    public long getStarttime() {
        return starttime;
    }

    public void setStarttime(long starttime) {
        this.starttime = starttime;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEventUserId() {
        return eventUserId;
    }

    public void setEventUserId(String eventUserId) {
        this.eventUserId = eventUserId;
    }

    public int getMemberType() {
        return memberType;
    }

    public void setMemberType(int memberType) {
        this.memberType = memberType;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public long getVideoSize() {
        return videoSize;
    }

    public void setVideoSize(long videoSize) {
        this.videoSize = videoSize;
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

    public int getDbDataMark() {
        return dbDataMark;
    }

    public void setDbDataMark(int dbDataMark) {
        this.dbDataMark = dbDataMark;
    }
}
