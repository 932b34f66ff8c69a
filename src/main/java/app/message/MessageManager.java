package app.message;

import app.api.ServerConfig;

import com.dralebex.dralebex.room.message.MessageDB;
import com.dralebex.dralebex.view.LoginActivity;

import io.reactivex.Observable;

import java.util.List;
import java.util.concurrent.Callable;

import message.date.MessageDate;
import message.date.MessageDateManager;

/**
 * Single entry point for the cached event rows. Every call reads the current server id and login
 * id when it runs, so changing either changes which rows are read and written.
 */
public class MessageManager {

    private static volatile MessageManager sInstance = null;

    private MessageManager() {}

    public static MessageManager getInstance() {
        if (sInstance == null) {
            synchronized (MessageManager.class) {
                if (sInstance == null) {
                    sInstance = new MessageManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * The database is closed only if an instance was created. The next getInstance opens it again.
     */
    public static void clearInstance() {
        if (sInstance != null) {
            MessageDB.destroyInstance();
            sInstance = null;
        }
    }

    public void saveAll(List<EventInfo> list) {
        MessageDB.getMessageDao().saveAll(list);
    }

    public void updateMessage(EventInfo event) {
        MessageDB.getMessageDao().updateMessage(event);
    }

    public EventInfo getMessage(long id) {
        return MessageDB.getMessageDao().getEvent(id, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
    }

    // Newest cached event of the day, date as yyyy-MM-dd.
    public EventInfo getMessageByGuid(String date) {
        return MessageDB.getMessageDao().getMessageByGuid(date, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
    }

    public int countByGuid(String date) {
        return MessageDB.getMessageDao().countByGuid(date, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
    }

    // Latest event before time that carries the given db_data_mark.
    public EventInfo getMessageByType(long time, int dbDataMark) {
        return MessageDB.getMessageDao().getMessageByType(time, dbDataMark, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
    }

    public List<EventInfo> getPreviousMessages(long startTime, long endTime, int limit) {
        return MessageDB.getMessageDao().queryPreviousMessages(ServerConfig.getCurrentServerId(), LoginActivity.getLoginId(), startTime, endTime, limit);
    }

    public List<EventInfo> getNextMessages(long startTime, long endTime, int limit) {
        return MessageDB.getMessageDao().queryNextMessages(ServerConfig.getCurrentServerId(), LoginActivity.getLoginId(), startTime, endTime, limit);
    }

    // Events of the current user older than time.
    public List<EventInfo> getMessagesByEvent(long time) {
        return MessageDB.getMessageDao().getMessagesByEvent(time, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
    }

    // Events of every user on the current server older than time.
    public List<EventInfo> getMessageList(long time) {
        return MessageDB.getMessageDao().getMessagesByType(time, ServerConfig.getCurrentServerId());
    }

    // Deletes the current user's events older than time and returns how many went.
    public int getUnreadCount(long time) {
        return MessageDB.getMessageDao().countUnread(time, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
    }

    // Deletes the events of every user on the current server older than time.
    public int countUnread(long time) {
        return MessageDB.getMessageDao().countByEvent(time, ServerConfig.getCurrentServerId());
    }

    // Stores the downloaded video size of one event.
    public void deleteMessages(long id, long videoSize) {
        MessageDB.getMessageDao().deleteMessagesInRange(id, videoSize, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
    }

    // Sets the remark of every cached event with this uid, event user and member type.
    public void addMessage(String remarks, String uid, String eventUserId, int memberType) {
        MessageDB.getMessageDao().insertMessage(remarks, uid, eventUserId, memberType, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
    }

    public int countByDevice(String eventUserId, String uid, int memberType, String remarks) {
        return MessageDB.getMessageDao().countByDevice(eventUserId, uid, memberType, remarks, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
    }

    /**
     * Removes the cached copy of a deleted event and takes it off the day's total. Emits the
     * number of rows removed.
     */
    public Observable<Integer> markReadAndCount(final MessageDate date, final long id) {
        return Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() {
                int count = MessageDB.getMessageDao().countMessages(id, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
                if (count > 0) {
                    MessageDateManager.getInstance().addTotal(date.getDate(), -count);
                }
                return count;
            }
        });
    }
}
