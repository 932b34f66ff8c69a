/*
 * Implements the sync-record DAO over Room with hand-bound SQL. insert writes one row inside a
 * transaction, and findRecord reads the row for an exact range, time zone, server and user. Both
 * methods use the one RoomDatabase, and the insertion adapter is built once and reused for every
 * insert. Rows map to SyncRecord through its getters on write and its setters on read.
 */
package app.sync;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

public final class ServerInterfaceDaoImpl implements ServerInterfaceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SyncRecord> __insertionAdapterOfSyncRecord;

  /**
   * The adapter prepares its statement from createQuery and fills it through bind on each insert.
   * It is tied to this database.
   */
  public ServerInterfaceDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSyncRecord = new EntityInsertionAdapter<SyncRecord>(__db) {
      @Override
      public String createQuery() {
        // A second record for the same range replaces the first, so the latest count is kept.
        return "INSERT OR REPLACE INTO `camsc_server_interface.db` (`start_time`,`end_time`,`time_zone`,`user_id`,`server_id`,`count`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SyncRecord value) {
        stmt.bindLong(1, value.getStartTime());
        stmt.bindLong(2, value.getEndTime());
        stmt.bindLong(3, value.getTimeZone());
        stmt.bindLong(4, value.getUserId());
        stmt.bindLong(5, value.getServerId());
        stmt.bindLong(6, value.getCount());
      }
    };
  }

  /**
   * No type converters are needed because every column maps to a long or an int.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(SyncRecord record) {
    // If insert throws, setTransactionSuccessful is skipped, and endTransaction in the finally
    // block rolls the write back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSyncRecord.insert(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public SyncRecord findRecord(long startTime, long endTime, int timeZone, int serverId, long userId) {
    // All five keys must match exactly. "limit 0, 1" means offset 0 and at most one row.
    final String _sql = "select * from `camsc_server_interface.db` where start_time = ? and end_time = ? and time_zone = ? and server_id = ? and user_id = ? limit 0, 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    // Here server_id is bound at 4 and user_id at 5, the reverse of the insert order, to match
    // this query's where clause.
    _statement.bindLong(1, startTime);
    _statement.bindLong(2, endTime);
    _statement.bindLong(3, timeZone);
    _statement.bindLong(4, serverId);
    _statement.bindLong(5, userId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "time_zone");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final SyncRecord _result;
      // The result is null when no range matches.
      if (_cursor.moveToFirst()) {
        _result = new SyncRecord();
        _result.setStartTime(_cursor.getLong(_cursorIndexOfStartTime));
        _result.setEndTime(_cursor.getLong(_cursorIndexOfEndTime));
        _result.setTimeZone(_cursor.getInt(_cursorIndexOfTimeZone));
        _result.setUserId(_cursor.getLong(_cursorIndexOfUserId));
        _result.setServerId(_cursor.getInt(_cursorIndexOfServerId));
        _result.setCount(_cursor.getInt(_cursorIndexOfCount));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even when a read throws.
      _cursor.close();
      _statement.release();
    }
  }
}
