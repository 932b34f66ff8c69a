/*
 * Declares the stored queries over cached cloud files. Each lookup, count and delete takes a
 * station or server id together with a user id, which ties every call to one server and one login.
 * insertAll and update take only the entities.
 */
package app.cloud;

import java.util.List;

/**
 * Room DAO over the `camsc_cloud_list.db` table; CloudFileDaoImpl holds the SQL.
 */
public interface CloudDao {

    void insertAll(List<CloudFile> files);

    CloudFile findNextByTimeStamp(long timeStamp, int stationId, long userId);

    CloudFile findPreviousByTimeStamp(long timeStamp, int dbDataMark, int stationId, long userId);

    CloudFile findByDate(String date, int stationId, long userId);

    int deleteFile(long cloudFilesId, int serverId, long userId);

    List<CloudFile> findByTimeRange(int stationId, long userId, long startTime, long endTime, int take);

    List<CloudFile> findByTimeRangeInclusive(int stationId, long userId, long startTime, long endTime, int take);

    CloudFile findByCloudFilesId(long cloudFilesId, int serverId, long userId);

    int countByDate(String date, int stationId, long userId);

    void update(CloudFile file);
}
