/*
 * Gives app code a view of day summaries for the current server and user, reading ServerConfig's
 * server id and LoginActivity's login id on every call and passing them to the DAO from
 * MessageDateDB. saveDates merges incoming days with stored event ids before replacing rows;
 * getDateList fills a window of recent days with stored totals; the event-id updates reset the
 * opposite id when the time zone changes. One instance is created lazily, and release closes the
 * database.
 */
package message.date;

import app.api.ServerConfig;
import app.media.DateUtils;

import com.dralebex.dralebex.room.message_date.MessageDateDB;
import com.dralebex.dralebex.view.LoginActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageDateManager {

    /**
     * volatile, so the double-checked getInstance never hands out a partly built instance.
     */
    private static volatile MessageDateManager sInstance = null;

    private MessageDateManager() {}

    /**
     * Closes the database only when an instance exists; the next getInstance builds a new one.
     */
    public static void release() {
        if (sInstance != null) {
            MessageDateDB.closeInstance();
            sInstance = null;
        }
    }

    /**
     * Builds days entries ending on the given date, oldest first. For days=3, end is three days
     * before the date, and i=1,2,3 yield two days before, one day before and the date itself.
     * Steps are fixed 24-hour blocks formatted in the default time zone; days of zero or less give
     * an empty list.
     */
    public static List<MessageDate> buildDays(Date date, int days) {
        List<MessageDate> list = new ArrayList<>();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        long end = date.getTime() - days * 24 * 3600000L;
        for(int i = 1; i<=days; i++) {
            Date _date = new Date();
            _date.setTime(i * 24 * 3600000L + end);
            list.add(i - 1, new MessageDate(dateFormat.format(_date), 0));
        }
        return list;
    }

    public static MessageDateManager getInstance() {
        if(sInstance == null) {
            synchronized (MessageDateManager.class) {
                if(sInstance == null) {
                    sInstance = new MessageDateManager();
                }
            }
        }

        return sInstance;
    }

    public void saveDates(List<MessageDate> list) {
        if(list == null) {
            return;
        }

        // Stored rows for the current server and user, used only as a source of event ids and time
        // zone.
        List<MessageDate> oldList = MessageDateDB.getMessageDateDao().getDateList(ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());

        // Copies the ids and zone from the stored day with the same time, because the replacing
        // insert would otherwise write zeros over them. An incoming element with a null time
        // throws NullPointerException here.
        if(oldList != null && !oldList.isEmpty()) {
            for(int i=0; i< list.size(); i++) {
                for(int j=0; j< oldList.size(); j++) {
                    if(list.get(i).getDate().equals(oldList.get(j).getDate())) {
                        list.get(i).setFirstEventId(oldList.get(j).getFirstEventId());
                        list.get(i).setLastEventId(oldList.get(j).getLastEventId());
                        list.get(i).setTimeZone(oldList.get(j).getTimeZone());
                        break;
                    }
                }
            }
        }

        // Stamps every incoming row with the current server and user so it lands under the same
        // keys the queries use.
        for(MessageDate date: list) {
            date.setServerId(ServerConfig.getCurrentServerId());
            date.setUserId(LoginActivity.getLoginId());
        }

        MessageDateDB.getMessageDateDao().insertAll(list);
    }

    public void deleteBefore(String time) {
        MessageDateDB.getMessageDateDao().deleteBefore(time, ServerConfig.getCurrentServerId());
    }

    public void deleteDate(String time) {
        MessageDateDB.getMessageDateDao().deleteDate(time, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
    }

    public MessageDate getDate(String time) {
        return MessageDateDB.getMessageDateDao().getDate(time, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
    }

    /**
     * Returns null when nothing is stored for the current server and user. Otherwise builds a
     * window of days ending today, where each day takes the stored total or keeps 0; stored days
     * outside the window are left out, and only totals are copied.
     */
    public List<MessageDate> getDateList(int days) {

        List<MessageDate> dbList = MessageDateDB.getMessageDateDao().getDateList(ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
        if(dbList != null && !dbList.isEmpty()) {
            List<MessageDate> emptyDays = buildDays(new Date(), days);

            for(int i=0; i<emptyDays.size(); i++) {
                for(int j=0; j<dbList.size(); j++) {
                    if(emptyDays.get(i).getDate().equals(dbList.get(j).getDate())) {
                        emptyDays.get(i).setTotal(dbList.get(j).getTotal());
                        break;
                    }
                }
            }

            return emptyDays;
        }

        return null;
    }

    /**
     * If no row exists for time, both updates match nothing and no row is created. For a stored
     * zone of 60 and a current zone of 120, the first id is set to 0, then the last id is written
     * and the zone becomes 120.
     */
    public void updateLastEventId(String time, long lastEventId) {
        int currentTimeZone = DateUtils.getTimeZoneOffsetMinutes();

        MessageDate messageDate = getDate(time);

        // after a time zone change the stored first event id no longer applies
        if(messageDate != null && currentTimeZone != messageDate.getTimeZone()) {
            MessageDateDB.getMessageDateDao().updateFirstEventId(time, 0, currentTimeZone, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
        }

        MessageDateDB.getMessageDateDao().updateLastEventId(time, lastEventId, currentTimeZone, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
    }

    /**
     * Mirror of updateLastEventId: on a zone change the last id is zeroed before the first id is
     * written with the current zone.
     */
    public void updateFirstEventId(String time, long firstEventId) {
        int currentTimeZone = DateUtils.getTimeZoneOffsetMinutes();

        MessageDate messageDate = getDate(time);

        // after a time zone change the stored last event id no longer applies
        if(messageDate != null && currentTimeZone != messageDate.getTimeZone()) {
            MessageDateDB.getMessageDateDao().updateLastEventId(time, 0, currentTimeZone, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
        }

        MessageDateDB.getMessageDateDao().updateFirstEventId(time, firstEventId, currentTimeZone, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
    }

    /**
     * Replaces the stored count for that day; a day with no row is left unchanged.
     */
    public void updateTotal(String time, int total) {
        MessageDateDB.getMessageDateDao().updateTotal(time, total, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
    }

    /**
     * Adds total to the stored count, e.g. 5 plus 3 gives 8; a day with no row stays absent.
     */
    public void addTotal(String time, int total) {
        MessageDateDB.getMessageDateDao().addTotal(time, total, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
    }

}
