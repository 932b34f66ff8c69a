/*
 * Decodes lock push messages and turns them into display titles. parse takes a Base64 string
 * holding JSON with six required keys and builds a PushMessage. buildNotice then picks a localized
 * title from the event_device, event_type and content values. It fills in a user label taken from
 * the caller, or from the name App stores for the device and user id. resolveText applies the same
 * label fallback on its own. getSplit chooses the separator placed between phrases in composite
 * titles.
 */
package app.model;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.media.Logger;
import app.message.StatusDisplay;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONObject;

public class PushMessage implements Serializable {
    private String content;
    private String eventDevice;
    private String eventType;
    private String other;
    private int userId;
    private String userName;

    /**
     * Fields are set only here and there are no setters, so a parsed message does not change
     * afterwards.
     */
    public PushMessage(int userId, String userName, String eventType, String eventDevice, String content, String other) {
        this.userId = userId;
        this.userName = userName;
        this.eventType = eventType;
        this.eventDevice = eventDevice;
        this.content = content;
        this.other = other;
    }

    public static PushMessage parse(String text) {
        // Stays null when decoding or JSON reading fails, so malformed input returns null just as
        // empty text does.
        PushMessage pushMessage = null;
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            // Flag 0 is Base64.DEFAULT. The decoded bytes are turned into text with the platform
            // default charset.
            String jsonData = new String(Base64.decode(text, 0));
            JSONObject jsonObject = new JSONObject(jsonData);
            // getString throws when a key is missing, so all six keys must be present; the outer
            // catch then logs the raw text and returns null. Numeric JSON values come back in
            // their string form.
            String user_id = jsonObject.getString("user_id");
            String user_name = jsonObject.getString("user_name");
            String event_type = jsonObject.getString("event_type");
            String event_device = jsonObject.getString("event_device");
            String content = jsonObject.getString("content");
            String other = jsonObject.getString("other");
            int userId = 0;
            // A non-numeric user_id is logged and leaves userId at 0, rather than dropping the
            // whole message.
            try {
                userId = Integer.parseInt(user_id);
            } catch (Exception e) {
                Log.e("TAG", "analysisData: " + e);
            }
            pushMessage = new PushMessage(userId, user_name, event_type, event_device, content, other);
        } catch (Exception e) {
            Log.e("TAG", "analysisData: error type= " + text + ">>" + e);
        }
        return pushMessage;
    }

    public static StatusDisplay buildNotice(String deviceName, PushMessage message, String tag) {
        // These defaults, the lock_lock title and the ic_issue icon, are what the caller gets for
        // a null message, an unhandled event_device or any code that matches no case. The icon is
        // never changed later.
        StatusDisplay statusDisplay = new StatusDisplay();
        String repositoryUsername;
        statusDisplay.title = App.getInstance().getString(R.string.lock_lock);
        statusDisplay.iconRes = R.drawable.ic_issue;
        if (message != null) {
            repositoryUsername = message.getEventDevice();
            // Looked up even when tag is given. It is only used as the label when the caller
            // passes a null or empty tag.
            String oldUsername = App.getInstance().getLockUserId(deviceName, message.getUserId());
            if (TextUtils.isEmpty(tag)) {
                tag = oldUsername;
            }
            // Only "LOCK" and "LOCK_PUSH" are handled. Any other device keeps the default title.
            switch (repositoryUsername) {
                case "LOCK":
                    statusDisplay.title = App.getInstance().getString(R.string.lock_lock);
                    String eventType = message.getEventType();
                    // LOCK event types are compared as decimal strings. "12" and "13" insert the
                    // label into a format string, "14" and "11" use fixed text, and "10" picks its
                    // text from content. Any other type keeps lock_lock.
                    if ("12".equals(eventType)) {
                        statusDisplay.title = String.format(App.getInstance().getString(R.string.lock_off_manual), tag);
                    } else if ("13".equals(eventType)) {
                        statusDisplay.title = String.format(App.getInstance().getString(R.string.lock_lock_manual), tag);
                    } else if ("14".equals(eventType)) {
                        statusDisplay.title = App.getInstance().getString(R.string.lock_request_locked);
                    } else if ("11".equals(eventType)) {
                        statusDisplay.title = App.getInstance().getString(R.string.lock_msg_add_member);
                    } else if ("10".equals(eventType)) {
                        String content = message.getContent();
                        // Content codes "00" through "05" each put the label and a space in front
                        // of a fixed message. Any other content keeps the lock_lock title set
                        // above.
                        switch (content) {
                            case "00":
                                statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_msg_failed_lock);
                                break;
                            case "01":
                                statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_msg_failed_unlock);
                                break;
                            case "02":
                                statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_msg_failed_short);
                                break;
                            case "03":
                                statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_msg_door_locked);
                                break;
                            case "04":
                                statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_msg_failed_sdcard);
                                break;
                            case "05":
                                statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_msg_failed_battery);
                                break;
                        }
                    }
                    break;
                case "LOCK_PUSH":
                    String eventType1 = message.getEventType();
                    // -1 matches no case below, so an event type that fails to parse keeps the
                    // default title.
                    int index = -1;
                    try {
                        // event type is sent as a hex string
                        index = Integer.parseInt(eventType1, 16);
                    } catch (Exception e) {
                        Logger.logDebug("TAG", "parseEventLockPush:event_type >> " + eventType1 + ">>" + e);
                    }
                    // Example: "0a" parses to 10 and selects lock_user_change_name, and "1b"
                    // parses to 27 and selects lock_event_forced. "10" means 16 here, which
                    // selects lock_rfid_change_name, not the text for ten.
                    switch (index) {
                        case 0:
                            statusDisplay.title = App.getInstance().getString(R.string.lock_event_close);
                            break;
                        case 1:
                            statusDisplay.title = App.getInstance().getString(R.string.lock_event_open);
                            break;
                        case 2:
                            statusDisplay.title = App.getInstance().getString(R.string.lock_event_revise);
                            break;
                        case 3:
                            statusDisplay.title = App.getInstance().getString(R.string.lock_event_revise_code);
                            break;
                        case 4:
                            statusDisplay.title = App.getInstance().getString(R.string.lock_event_add);
                            break;
                        case 5:
                            statusDisplay.title = App.getInstance().getString(R.string.lock_event_delete);
                            break;
                        case 6:
                            statusDisplay.title = App.getInstance().getString(R.string.lock_event_normal);
                            break;
                        case 7:
                            statusDisplay.title = App.getInstance().getString(R.string.lock_event_incorrec);
                            break;
                        case 8:
                            // Cases 8, 11, 12, 13 and 27 put the user label in front of the text;
                            // the other single-step cases use fixed text.
                            statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_event_add_user);
                            break;
                        case 9:
                            statusDisplay.title = App.getInstance().getString(R.string.lock_event_delete_user);
                            break;
                        case 10:
                            statusDisplay.title = App.getInstance().getString(R.string.lock_user_change_name);
                            break;
                        case 11:
                            statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_event_add_mi);
                            break;
                        case 12:
                            statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_event_revise_mi);
                            break;
                        case 13:
                            statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_event_delete_mi);
                            break;
                        case 14:
                            statusDisplay.title = App.getInstance().getString(R.string.lock_change_finger_name);
                            break;
                        case 15:
                            statusDisplay.title = App.getInstance().getString(R.string.lock_change_mi_name);
                            break;
                        case 16:
                            statusDisplay.title = App.getInstance().getString(R.string.lock_rfid_change_name);
                            break;
                        case 17:
                            statusDisplay.title = App.getInstance().getString(R.string.lock_add_card);
                            break;
                        case 18:
                            statusDisplay.title = App.getInstance().getString(R.string.lock_delete_card);
                            break;
                        case 19:
                            statusDisplay.title = App.getInstance().getString(R.string.lock_event_pw_short);
                            break;
                        case 20:
                            statusDisplay.title = App.getInstance().getString(R.string.lock_event_change_finger);
                            break;
                        case 21:
                            // Case 21 reuses index for a second hex parse, this time of content.
                            // As with the outer parse, a failure gives -1, matches nothing and
                            // keeps the default title.
                            String content2 = message.getContent();
                            index = -1;
                            try {
                                index = Integer.parseInt(content2, 16);
                            } catch (Exception e) {
                                Logger.logDebug("TAG", "parseEventLockPush: content>> " + message.getContent() + ">>" + e);
                            }
                            switch (index) {
                                case 0:
                                    // These titles join the label, an action text, the getSplit
                                    // separator and lock_succeed. Example: content "05" gives the
                                    // label, a space, lock_rfid_add_internal, the separator, then
                                    // lock_succeed.
                                    statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_rfid_add) + getSplit() + App.getInstance().getString(R.string.lock_succeed);
                                    break;
                                case 1:
                                    statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_rfid_delete) + getSplit() + App.getInstance().getString(R.string.lock_succeed);
                                    break;
                                case 2:
                                    statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_rfid_add_back) + getSplit() + App.getInstance().getString(R.string.lock_succeed);
                                    break;
                                case 3:
                                    statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_rfid_delete_back) + getSplit() + App.getInstance().getString(R.string.lock_succeed);
                                    break;
                                case 4:
                                    statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_rfid_add_remote) + getSplit() + App.getInstance().getString(R.string.lock_succeed);
                                    break;
                                case 5:
                                    statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_rfid_add_internal) + getSplit() + App.getInstance().getString(R.string.lock_succeed);
                                    break;
                                case 6:
                                    statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_rfid_delete_remote) + getSplit() + App.getInstance().getString(R.string.lock_succeed);
                                    break;
                                case 7:
                                    statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_rfid_delete_internal) + getSplit() + App.getInstance().getString(R.string.lock_succeed);
                                    break;
                                case 8:
                                    // Codes 8 and 10 add no success suffix, while 9 does. Codes
                                    // above 10 leave the default title.
                                    statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_msg_failed_battery);
                                    break;
                                case 9:
                                    statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_msg_door_locked) + getSplit() + App.getInstance().getString(R.string.lock_succeed);
                                    break;
                                case 10:
                                    statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_please_wait);
                                    break;
                            }
                            break;
                        case 22:
                            // Cases 22 through 26 use fixed event texts without the user label.
                            statusDisplay.title = App.getInstance().getString(R.string.event_doorbell);
                            break;
                        case 23:
                            statusDisplay.title = App.getInstance().getString(R.string.event_motion);
                            break;
                        case 24:
                            statusDisplay.title = App.getInstance().getString(R.string.event_person);
                            break;
                        case 25:
                            statusDisplay.title = App.getInstance().getString(R.string.event_tamper);
                            break;
                        case 26:
                            statusDisplay.title = App.getInstance().getString(R.string.event_low_battery);
                            break;
                        case 27:
                            statusDisplay.title = tag + " " + App.getInstance().getString(R.string.lock_event_forced);
                            break;
                    }
                    break;
            }
        }
        return statusDisplay;
    }

    // Simplified Chinese joins the words without a space.
    private static String getSplit() {
        // Joins language and country: zh_CN gives "zh-CN" and an empty separator, while zh_TW or
        // en_US give "zh-TW" or "en-US" and a single space.
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String localcheck = language + "-" + country;
        return localcheck.equalsIgnoreCase("zh-CN") ? "" : " ";
    }

    public static String resolveText(String deviceName, PushMessage message, String deviceLine) {
        // Uses the same label rule as buildNotice. A non-empty deviceLine from the caller wins;
        // otherwise the result is the name App stores for this device and user id. A null message
        // gives an empty string.
        if (message == null) {
            return "";
        }
        String oldUsername = App.getInstance().getLockUserId(deviceName, message.getUserId());
        return !TextUtils.isEmpty(deviceLine) ? deviceLine : oldUsername;
    }

    public String getContent() {
        return this.content;
    }

    public String getEventDevice() {
        return this.eventDevice;
    }

    public String getEventType() {
        return this.eventType;
    }

    public int getUserId() {
        return this.userId;
    }
}
