/*
 * Declares the reads, counts and writes on cached EventInfo rows. MessageManager calls each one,
 * filling serverId and userId from the current server and login on every call.
 */
package app.message;

import java.util.List;

/**
 * Room DAO over the `camsc_message_list.db` table; MessageDaoImpl holds the SQL.
 */
public interface MessageDao {

    /**
     * Takes whole EventInfo objects, with no separate server or user arguments.
     */
    void saveAll(List<EventInfo> list);

    EventInfo getEventById(long timeStamp, int serverId, long userId);

    EventInfo getMessageByType(long timeStamp, int dbDataMark, int serverId, long userId);

    EventInfo getMessageByGuid(String guid, int serverId, long userId);

    int countMessages(long timeStamp, int serverId, long userId);

    List<EventInfo> queryPreviousMessages(int serverId, long userId, long startTime, long endTime, int limit);

    List<EventInfo> queryNextMessages(int serverId, long userId, long startTime, long endTime, int limit);

    EventInfo getEvent(long eventId, int serverId, long userId);

    int countByGuid(String guid, int serverId, long userId);

    void deleteMessagesInRange(long eventId, long videoSize, int serverId, long userId);

    void updateMessage(EventInfo event);

    EventInfo getEventByType(long timeStamp, int serverId, long userId);

    int countUnread(long timeStamp, int serverId, long userId);

    int countByEvent(long timeStamp, int directionFlag);

    int countByDevice(String guid, String uid, int memberType, String remarks, int serverId, long userId);

    void insertMessage(String guid, String eventUid, String eventUserId, int serverId, int userId, long deviceId);

    List<EventInfo> getMessagesByEvent(long timeStamp, int serverId, long userId);

    /**
     * Has no user id parameter, unlike getMessagesByEvent, so MessageManager.getMessageList passes
     * only the time and the server id.
     */
    List<EventInfo> getMessagesByType(long timeStamp, int serverId);
}
