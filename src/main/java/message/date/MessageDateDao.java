/*
 * Declares the storage operations on MessageDate rows; every query after insertAll filters by
 * server id, and all but deleteBefore also filter by user id.
 */
package message.date;

import java.util.List;

public interface MessageDateDao {

    void insertAll(List<MessageDate> messageDates);

    void deleteBefore(String time, int serverId);

    void deleteDate(String time, int serverId, long userId);

    void addTotal(String time, int total, int serverId, long userId);

    void updateTotal(String time, int total, int serverId, long userId);

    void updateLastEventId(String time, long lastEventId, int timeZone, int serverId, long userId);

    void updateFirstEventId(String time, long firstEventId, int timeZone, int serverId, long userId);

    MessageDate getDate(String time, int serverId, long userId);

    List<MessageDate> getDateList(int serverId, long userId);

}
