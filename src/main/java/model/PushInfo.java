/*
 * Holds one push message as eleven immutable strings, set once by the constructor. The getters
 * expose several of them under other names: alert is read as the ticker, name as the title,
 * message as the content, other as the image URL and info as the device JSON. Action is turned
 * into a number.
 */
package model;

import java.io.Serializable;

/** A push message as PushManager.parsePushInfo reads it. */
public class PushInfo implements Serializable {
    private final String uid;
    private final String device;
    private final String type;
    private final String action;
    private final String alert;
    private final String sound;
    private final String guid;
    private final String other;
    private final String message;
    private final String name;
    private final String info;

    /**
     * Arguments are stored in the order given, with no checks, so any field may be null.
     */
    public PushInfo(String uid, String device, String type, String action, String alert, String sound,
                    String guid, String other, String message, String name, String info) {
        this.uid = uid;
        this.device = device;
        this.type = type;
        this.action = action;
        this.alert = alert;
        this.sound = sound;
        this.guid = guid;
        this.other = other;
        this.message = message;
        this.name = name;
        this.info = info;
    }

    public String getUid() {
        return uid;
    }

    /** Device type, e.g. "13" or "15". */
    public String getDevice() {
        return device;
    }

    public String getType() {
        return type;
    }

    public String getGuid() {
        return guid;
    }

    public String getTicker() {
        return alert;
    }

    public String getTitle() {
        return name;
    }

    public String getContent() {
        return message;
    }

    /** Picture of the event. */
    public String getImageUrl() {
        return other;
    }

    /** Child device JSON, read by EventInfo.parseDevice. */
    public String getDeviceInfo() {
        return info;
    }

    /** Picture rotation in degrees, carried in action; 0 when it is not a number. */
    public int getDeviceId() {
        // Example: an action of " 90 " trims to "90" and gives 90. An action of "abc", "" or null
        // falls to the catch and gives 0.
        try {
            return Integer.parseInt(action.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
