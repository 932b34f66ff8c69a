package app.cloud;

import app.api.ServerConfig;

import com.dralebex.dralebex.room.cloud.CloudDB;
import com.dralebex.dralebex.view.LoginActivity;

import io.reactivex.Observable;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Single entry point for the cached cloud files. Every call reads the current server id and login
 * id when it runs.
 */
public class MessageCache {

    private static volatile MessageCache sInstance = null;

    private MessageCache() {}

    public static MessageCache getInstance() {
        if (sInstance == null) {
            synchronized (MessageCache.class) {
                if (sInstance == null) {
                    sInstance = new MessageCache();
                }
            }
        }
        return sInstance;
    }

    /**
     * The database is closed only if an instance was created. The next getInstance opens it again.
     */
    public static void clear() {
        if (sInstance != null) {
            CloudDB.destroyInstance();
            sInstance = null;
        }
    }

    public void saveAll(List<CloudFile> files) {
        CloudDB.getCloudDao().insertAll(files);
    }

    public void update(CloudFile file) {
        CloudDB.getCloudDao().update(file);
    }

    // Number of cached files of the day, date as yyyy-MM-dd.
    public int countByDate(String date) {
        return CloudDB.getCloudDao().countByDate(date, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
    }

    // Newest cached file of the day.
    public CloudFile getLatestByDate(String date) {
        return CloudDB.getCloudDao().findByDate(date, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
    }

    public CloudFile getById(long cloudFilesId) {
        return CloudDB.getCloudDao().findByCloudFilesId(cloudFilesId, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
    }

    // Latest file before timeStamp that carries the given db_data_mark.
    public CloudFile findNearest(long timeStamp, int dbDataMark) {
        return CloudDB.getCloudDao().findPreviousByTimeStamp(timeStamp, dbDataMark, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
    }

    public List<CloudFile> getPreviousFiles(long startTime, long endTime, int limit) {
        return CloudDB.getCloudDao().findByTimeRange(ServerConfig.getCurrentServerId(), LoginActivity.getLoginId(), startTime, endTime, limit);
    }

    public List<CloudFile> getNextFiles(long startTime, long endTime, int limit) {
        return CloudDB.getCloudDao().findByTimeRangeInclusive(ServerConfig.getCurrentServerId(), LoginActivity.getLoginId(), startTime, endTime, limit);
    }

    /**
     * Removes the cached copy of a deleted file. Emits the number of rows removed.
     */
    public Observable<Integer> countUnread(final long cloudFilesId) {
        return Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() {
                return CloudDB.getCloudDao().deleteFile(cloudFilesId, ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
            }
        });
    }
}
