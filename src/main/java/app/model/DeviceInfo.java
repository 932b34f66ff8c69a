/*
 * Describes one device read from a JSON list, along with helpers for it. fromJsonArray reads each
 * JSON object, fails on missing required keys and puts sentinel values in place of missing
 * optional ones. It then builds each device through the constructor that takes total and realm and
 * fills the remaining fields with setters. The other constructors set smaller groups of fields and
 * leave the rest at Java defaults. Static helpers classify device type strings, and getZone turns
 * the stored minute offset into a TimeZone.
 */
package app.model;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo implements Serializable {

    private long id;
    private int battery;
    private int orientation;
    private int push;
    private int synchro;
    private int ispush;
    /**
     * Offset from GMT in minutes, where the sign gives the direction: 330 yields GMT+5:30 and -330
     * yields GMT-5:30.
     */
    private int timeZone;
    private String name;
    /**
     * Holds the Base64-decoded text of the image argument, or null when decoding threw.
     */
    private String image;
    private String wifi;
    private String device;
    private String realm;
    private String uid;
    private int total;
    private boolean enabled = false;
    private String note = "";
    private boolean flag = false;
    private String extraInfo;
    private int rssi;

    /**
     * When read from JSON these default to -1000 if absent. Objects built any other way hold 0
     * until a setter runs.
     */
    private int recordMode;
    private int recordTime;
    private int recordSensitivity;

    /**
     * When read from JSON, onlineType and standbyMode default to -1 if absent.
     */
    private int onlineType;
    private int standbyMode;
    private int configureMode;

    public void setConfigureMode(int configureMode) {
        this.configureMode = configureMode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIspush(int ispush) {
        this.ispush = ispush;
    }

    public void setOnlineType(int onlineType) {
        this.onlineType = onlineType;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setPush(int push) {
        this.push = push;
    }

    public void setRecordMode(int recordMode) {
        this.recordMode = recordMode;
    }

    public void setRecordSensitivity(int recordSensitivity) {
        this.recordSensitivity = recordSensitivity;
    }

    public void setRecordTime(int recordTime) {
        this.recordTime = recordTime;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setStandbyMode(int standbyMode) {
        this.standbyMode = standbyMode;
    }

    public void setSynchro(int synchro) {
        this.synchro = synchro;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Used by fromJsonArray. Fields not in the parameter list, such as battery, rssi and
     * recordMode, stay 0 until a setter runs.
     */
    public DeviceInfo(long id, String uid, String name, int push, int ispush, String image, String wifi, int synchro, int timeZone, String device, int total, String realm) {
        this.name = name;
        this.uid = uid;
        this.id = id;
        this.push = push;
        this.synchro = synchro;
        this.timeZone = timeZone;
        this.wifi = wifi;
        this.device = device;
        this.ispush = ispush;
        try {
            // Decodes with the platform default charset. Any exception thrown while decoding
            // leaves image null instead of failing the constructor.
            this.image = new String(Base64.decode(image, Base64.DEFAULT));
        } catch (Exception ignored) {
        }
        this.total = total;
        this.realm = realm;
    }

    /**
     * Unlike the first constructor, this one sets extraInfo and configureMode and forces realm to
     * "". total stays 0.
     */
    public DeviceInfo(long id, String uid, String name, int push, int ispush, String image, String wifi, int synchro, int timeZone, String device, String extraInfo,int configureMode) {
        this.realm = "";
        this.name = name;
        this.uid = uid;
        this.id = id;
        this.push = push;
        this.synchro = synchro;
        this.timeZone = timeZone;
        this.wifi = wifi;
        this.device = device;
        this.ispush = ispush;
        this.extraInfo = extraInfo;
        this.configureMode = configureMode;
        try {
            this.image = new String(Base64.decode(image, Base64.DEFAULT));
        } catch (Exception ignored) {
        }

    }

    /**
     * Null and empty input return false before equals runs, so equals is never called on null.
     * Matching is exact: "6" passes, but " 6" and "06" do not.
     */
    public static boolean isSupportedType(String device) {
        if (TextUtils.isEmpty(device)) {
            return false;
        }

        return device.equals("6") || device.equals("8") || device.equals("9");
    }

    /**
     * wifi is forced to "", and ispush, synchro and timeZone stay 0, so getZone on such an object
     * gives a zero offset.
     */
    public DeviceInfo(long id, String uid, String name, int push, String image, String device, int total, String realm) {
        this.wifi = "";
        this.name = name;
        this.uid = uid;
        this.id = id;
        this.push = push;
        this.device = device;
        this.total = total;
        this.realm = realm;
        try {
            this.image = new String(Base64.decode(image, Base64.DEFAULT));
        } catch (Exception ignored) {
        }
    }

    public static List<DeviceInfo> fromJsonArray(JsonArray jsonArray) {
        List<DeviceInfo> list = new ArrayList<>();
        // A failure on any required key throws out of the loop, so the caller gets an exception
        // rather than a partial list.
        for (JsonElement item : jsonArray) {
            // Throws IllegalStateException when an element is not a JSON object.
            JsonObject jsonObject = item.getAsJsonObject();
            // These are required keys: Gson's get returns null for a missing key, so the following
            // getAs call throws NullPointerException.
            long id = jsonObject.get("id").getAsLong();
            String uid = jsonObject.get("uid").getAsString();
            String name = jsonObject.get("name").getAsString();
            int push = jsonObject.get("push").getAsInt();
            int ispush = jsonObject.get("ispush").getAsInt();
            // Optional keys are read inside try blocks, so a missing or non-convertible value
            // keeps the default assigned just before.
            String img = null;
            try {
                img = jsonObject.get("img").getAsString();
            } catch (Exception e) {
            }
            String wifi = jsonObject.get("wifi").getAsString();
            int synchro = jsonObject.get("synchro").getAsInt();
            int timezone = jsonObject.get("time_zone").getAsInt();
            String device = jsonObject.get("device").getAsString();
            int total = jsonObject.get("total").getAsInt();
            int configureMode = jsonObject.get("configure_mode").getAsInt();
            // -1 marks battery as not reported, which keeps it apart from a real 0.
            int battery = -1;
            try {
                battery = jsonObject.get("battery").getAsInt();
            } catch (Exception e) {
            }
            int online_type = -1;
            try {
                online_type = jsonObject.get("online_type").getAsInt();
            } catch (Exception e) {
            }
            int orientation = 0;
            try {
                orientation = jsonObject.get("orientation").getAsInt();
            } catch (Exception ignored) {
            }

            String realm = "";
            try {
                realm = jsonObject.get("realm").getAsString();
            } catch (Exception ignored) {
            }

            int standbyMode = -1;
            try {
                standbyMode = jsonObject.get("standby_mode").getAsInt();
            } catch (Exception ignored) {
            }

            int record_mode = -1000;
            int record_time = -1000;
            int sensitivity = -1000;

            try {
                record_mode = jsonObject.get("record_mode").getAsInt();
            } catch (Exception ignored) {
            }

            try {
                record_time = jsonObject.get("record_time").getAsInt();
            } catch (Exception ignored) {
            }
            try {
                sensitivity = jsonObject.get("record_sensitivity").getAsInt();
            } catch (Exception ignored) {
            }

            // rssi is required even though it is read after the optional keys, so a missing rssi
            // throws only after all earlier reads have succeeded.
            int rssi = jsonObject.get("rssi").getAsInt();

            // realm is "" when absent, so it is never null here. img may be null, and the
            // constructor's try block handles that case.
            DeviceInfo info = new DeviceInfo(id, uid, name, push, ispush, img, wifi, synchro, timezone, device, total, realm);
            info.setBattery(battery);
            info.setOrientation(orientation);
            info.setOnlineType(online_type);
            info.setStandbyMode(standbyMode);
            info.setRecordMode(record_mode);
            info.setRecordTime(record_time);
            info.setRecordSensitivity(sensitivity);
            info.setRssi(rssi);
            info.setConfigureMode(configureMode);

            list.add(info);
        }

        return list;
    }

    /**
     * device must not be null, because equals is called on it. "7" is accepted outright; otherwise
     * bit 3 of dt decides. For example, dt = 12 (binary 1100) gives (12 >> 3) & 1 = 1, so true,
     * while dt = 4 (0100) gives 0, so false.
     */
    public static boolean isRecordable(String device, int dt) {
        if (device.equals("7")) {
            return true;
        }

        int DC = (dt >> 3) & 1;

        if (DC == 1)
            return true;
        else
            return false;

    }

    public int getStandbyMode() {
        return standbyMode;
    }

    public int getSynchro() {
        return synchro;
    }

    /**
     * timeZone holds minutes, so 480 becomes 480 × 60000 = 28,800,000 ms. The zone is built from
     * that offset.
     */
    public TimeZone getZone() {
        int absMinutes = Math.abs(timeZone);
        // Builds an ID such as GMT-5:30 for -330: the absolute value 330 gives 330 / 60 = 5 hours
        // and 330 % 60 = 30 minutes, and the sign comes from the original value. Locale.US keeps
        // the digits in the ID ASCII.
        TimeZone tz = TimeZone.getTimeZone(String.format(Locale.US, "GMT%c%d:%02d", timeZone < 0 ? '-' : '+', absMinutes / 60, absMinutes % 60));
        // Also sets the offset directly: -330 × 60000 = -19,800,000 ms. If TimeZone.getTimeZone
        // did not understand the ID it returns GMT, and this line still applies the offset.
        tz.setRawOffset(timeZone * 60000);
        return tz;
    }

    /**
     * Passing false asks for the standard-time short name.
     */
    public String getTimeZoneName() {
        return getZone().getDisplayName(false, TimeZone.SHORT);
    }

    public int getTimeZone() {
        return timeZone;
    }

    public String getDevice() {
        return device;
    }

    public String getImage() {
        return image;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIspush() {
        return ispush;
    }

    public int getOnlineType() {
        return onlineType;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getPush() {
        return push;
    }

    public int getRecordMode() {
        return recordMode;
    }

    public int getRecordSensitivity() {
        return recordSensitivity;
    }

    public int getRecordTime() {
        return recordTime;
    }

    public int getTotal() {
        return total;
    }

    public String getUid() {
        return uid;
    }

    public String getWifi() {
        return wifi;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPush() {
        // Any non-zero push counts as on, negative values included.
        return this.push != 0;
    }
}
