package app.sync;

/**
 * Room DAO over the `camsc_server_interface.db` table.
 */
public interface ServerInterfaceDao {

    void insert(SyncRecord record);

    SyncRecord findRecord(long startTime, long endTime, int timeZone, int serverId, long userId);
}
