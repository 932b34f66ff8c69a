/*
 * Holds one day's message summary: a time string, a message count, and the first and last event
 * ids, tagged with server id, user id and a time-zone value. Gson fills the fields through their
 * serialized names, and MessageDateDaoImpl reads and writes the same fields as table columns
 * through the getters and setters. getDay, getMonth and getMonthName cut parts out of the time
 * string at fixed positions, so they expect the zero-padded year-month-day layout that
 * MessageDateManager.buildDays writes.
 */
package message.date;

import android.text.TextUtils;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.google.gson.annotations.SerializedName;

public class MessageDate {

    @SerializedName("time")
    private String time;

    @SerializedName("total")
    private int total;

    @SerializedName("user_id")
    private long userId;

    @SerializedName("server_id")
    private long serverId;

    @SerializedName("last_event_id")
    private long lastEventId;

    @SerializedName("first_event_id")
    private long firstEventId;

    @SerializedName("time_zone")
    private int timeZone;

    /**
     * Characters 8 and 9 hold the day, and leading zeros are stripped, so "07" becomes "7" while
     * "10" stays "10". A null or empty time returns "", and a non-empty string shorter than ten
     * characters throws StringIndexOutOfBoundsException.
     */
    public String getDay() {
        if(TextUtils.isEmpty(time)) {
            return "";
        }
        else {
            return time.substring(8,10).replaceAll("^(0+)","");
        }
    }

    /**
     * Used by MessageDateDaoImpl, which fills every field through the setters when it maps a row.
     */
    public MessageDate() {}

    /**
     * Leaves the ids and time zone at zero; buildDays makes its placeholder days this way with a
     * total of 0.
     */
    public MessageDate(String time, int total) {
        this.time = time;
        this.total = total;
    }

    public long getFirstEventId() {
        return firstEventId;
    }

    public long getLastEventId() {
        return lastEventId;
    }

    /**
     * Characters 5 and 6 hold the month and keep their leading zero, e.g. "03".
     */
    public String getMonth() {
        if(TextUtils.isEmpty(time)) {
            return "";
        }
        else {
            return time.substring(5, 7);
        }
    }

    /**
     * Parses the two-digit month, so "03" selects case 3; a number outside 1 to 12 matches no case
     * and returns "", while non-digit text throws NumberFormatException.
     */
    public String getMonthName() {
        String month = "";
        if(TextUtils.isEmpty(getMonth())) {
            return month;
        }

        switch (Integer.parseInt(getMonth())) {
            case 1:
                month = App.getInstance().getString(R.string.jan);
                break;
            case 2:
                month = App.getInstance().getString(R.string.feb);
                break;
            case 3:
                month = App.getInstance().getString(R.string.mar);
                break;
            case 4:
                month = App.getInstance().getString(R.string.apr);
                break;
            case 5:
                month = App.getInstance().getString(R.string.may);
                break;
            case 6:
                month = App.getInstance().getString(R.string.jun);
                break;
            case 7:
                month = App.getInstance().getString(R.string.jul);
                break;
            case 8:
                month = App.getInstance().getString(R.string.aug);
                break;
            case 9:
                month = App.getInstance().getString(R.string.sep);
                break;
            case 10:
                month = App.getInstance().getString(R.string.oct);
                break;
            case 11:
                month = App.getInstance().getString(R.string.nov);
                break;
            case 12:
                month = App.getInstance().getString(R.string.dec);
                break;
        }

        return month;
    }

    public long getServerId() {
        return serverId;
    }

    public String getDate() {
        return time;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public int getTotal() {
        return total;
    }

    public long getUserId() {
        return userId;
    }

    public void setFirstEventId(long firstEventId) {
        this.firstEventId = firstEventId;
    }

    public void setLastEventId(long lastEventId) {
        this.lastEventId = lastEventId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
