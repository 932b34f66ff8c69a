/*
 * Reads and writes CloudFile rows in one SQLite table through Room's runtime classes. Every query
 * is scoped by user_id and server_id, with the server id taken from a parameter named stationId or
 * serverId. Writes go through two adapters and one shared delete statement, built once in the
 * constructor and run inside transactions on __db. Each read acquires a pooled RoomSQLiteQuery,
 * binds its arguments, runs it through DBUtil.query and copies each row into a new CloudFile
 * through its setters. The cursor is then closed and the query released in finally. Only the
 * eleven column fields round-trip; loadState and progress are never stored.
 */
package app.cloud;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CloudFileDaoImpl implements CloudDao {
  // All statements are compiled against this database, and all transactions begin and end on it.
  private final RoomDatabase __db;

  // INSERT OR REPLACE makes a row that conflicts with a unique constraint replace the stored one
  // rather than fail the insert.
  private final EntityInsertionAdapter<CloudFile> __insertionAdapterOfCloudFile;

  // Finds rows by the key triple server_id, user_id and cloud_files_id. UPDATE OR ABORT stops the
  // statement on a constraint violation.
  private final EntityDeletionOrUpdateAdapter<CloudFile> __updateAdapterOfCloudFile;

  // One compiled delete reused across calls; every acquire() must be paired with release().
  private final SharedSQLiteStatement __preparedStmtOfDeleteFile;

  // The three write objects are built once per DAO and keep a reference to the same database.
  public CloudFileDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCloudFile = new EntityInsertionAdapter<CloudFile>(__db) {
      @Override
      public String createQuery() {
        // The eleven placeholders follow the column list, and bind() fills indexes 1 to 11 in that
        // same order.
        return "INSERT OR REPLACE INTO `camsc_cloud_list.db` (`cloud_files_id`,`uuid`,`file_name`,`duration`,`file_size`,`time_stamp`,`url`,`exp_time`,`user_id`,`server_id`,`db_data_mark`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CloudFile value) {
        stmt.bindLong(1, value.getCloudFilesId());
        // Nullable text columns get an explicit bindNull; the numeric getters return primitives
        // and need no null check.
        if (value.getUuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUuid());
        }
        if (value.getFileName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFileName());
        }
        stmt.bindLong(4, value.getDuration());
        stmt.bindLong(5, value.getFileSize());
        stmt.bindLong(6, value.getTimeStamp());
        // getUrl() never returns null, so the url column is always bound as a string, possibly "".
        if (value.getUrl() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUrl());
        }
        stmt.bindLong(8, value.getExpTime());
        stmt.bindLong(9, value.getUserId());
        stmt.bindLong(10, value.getServerId());
        stmt.bindLong(11, value.getDbDataMark());
      }
    };
    this.__updateAdapterOfCloudFile = new EntityDeletionOrUpdateAdapter<CloudFile>(__db) {
      @Override
      public String createQuery() {
        // There are fourteen placeholders: eleven SET values, then three WHERE keys. SET and WHERE
        // take the keys from the same object, so an update never moves a row to new keys. A file
        // whose keys match no row changes nothing.
        return "UPDATE OR ABORT `camsc_cloud_list.db` SET `cloud_files_id` = ?,`uuid` = ?,`file_name` = ?,`duration` = ?,`file_size` = ?,`time_stamp` = ?,`url` = ?,`exp_time` = ?,`user_id` = ?,`server_id` = ?,`db_data_mark` = ? WHERE `server_id` = ? AND `user_id` = ? AND `cloud_files_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CloudFile value) {
        stmt.bindLong(1, value.getCloudFilesId());
        if (value.getUuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUuid());
        }
        if (value.getFileName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFileName());
        }
        stmt.bindLong(4, value.getDuration());
        stmt.bindLong(5, value.getFileSize());
        stmt.bindLong(6, value.getTimeStamp());
        if (value.getUrl() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUrl());
        }
        stmt.bindLong(8, value.getExpTime());
        stmt.bindLong(9, value.getUserId());
        stmt.bindLong(10, value.getServerId());
        stmt.bindLong(11, value.getDbDataMark());
        // Indexes 12 to 14 follow the WHERE order server_id, user_id, cloud_files_id, which
        // differs from the SET column order.
        stmt.bindLong(12, value.getServerId());
        stmt.bindLong(13, value.getUserId());
        stmt.bindLong(14, value.getCloudFilesId());
      }
    };
    this.__preparedStmtOfDeleteFile = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The placeholders run cloud_files_id, user_id, server_id. deleteFile binds them in this
        // order, not in its parameter order.
        final String _query = "delete from `camsc_cloud_list.db` where cloud_files_id = ? and user_id = ? and server_id = ?";
        return _query;
      }
    };
  }

  // Returns the immutable empty list from Collections.emptyList().
  public static List<Class<?>> getEmptyClassList() {
    return Collections.<Class<?>>emptyList();
  }

  // All files go through a single call to insert. endTransaction() sits in finally, so it runs even
  // when insert throws, and setTransactionSuccessful() is reached only when insert returns normally.
  // With an empty list, beginTransaction(), setTransactionSuccessful() and endTransaction() still
  // run.
  @Override
  public void insertAll(List<CloudFile> files) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An exception on any element leaves the transaction unmarked, so rows already written in
      // this call are rolled back with it.
      __insertionAdapterOfCloudFile.insert(files);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public CloudFile findNextByTimeStamp(long timeStamp, int stationId, long userId) {
    // Returns the row with the next strictly later timestamp; ties go to the smallest
    // cloud_files_id, and limit 0, 1 keeps one row. Rows 100 (id 5), 200 (id 3) and 200 (id 2)
    // with timeStamp 100 give the 200 row with id 2. Rows equal to timeStamp are skipped. Unlike
    // findPreviousByTimeStamp, db_data_mark is not filtered.
    final String _sql = "select * from `camsc_cloud_list.db` where time_stamp > ? and user_id = ? and server_id = ? order by time_stamp asc, cloud_files_id asc limit 0, 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Arguments are bound in placeholder order: timeStamp, then userId, then stationId for
    // server_id.
    _statement.bindLong(_argIndex, timeStamp);
    _argIndex = 2;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, stationId);
    __db.assertNotSuspendingTransaction();
    // The cursor is used directly, without copying, and no cancellation signal is passed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each index lookup throws if the column is absent, so a schema mismatch fails before any
      // row is read.
      final int _cursorIndexOfCloudFilesId = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_files_id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfExpTime = CursorUtil.getColumnIndexOrThrow(_cursor, "exp_time");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
      final int _cursorIndexOfDbDataMark = CursorUtil.getColumnIndexOrThrow(_cursor, "db_data_mark");
      final CloudFile _result;
      // An empty result gives null, so callers must handle null.
      if (_cursor.moveToFirst()) {
        _result = new CloudFile();
        final long _tmpCloudFilesId;
        _tmpCloudFilesId = _cursor.getLong(_cursorIndexOfCloudFilesId);
        _result.setCloudFilesId(_tmpCloudFilesId);
        final String _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        }
        _result.setUuid(_tmpUuid);
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        _result.setFileName(_tmpFileName);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        _result.setDuration(_tmpDuration);
        final int _tmpFileSize;
        _tmpFileSize = _cursor.getInt(_cursorIndexOfFileSize);
        _result.setFileSize(_tmpFileSize);
        final int _tmpTimeStamp;
        // time_stamp is read with getInt to fit the int field, while the query arguments above are
        // bound as long.
        _tmpTimeStamp = _cursor.getInt(_cursorIndexOfTimeStamp);
        _result.setTimeStamp(_tmpTimeStamp);
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        _result.setUrl(_tmpUrl);
        final int _tmpExpTime;
        _tmpExpTime = _cursor.getInt(_cursorIndexOfExpTime);
        _result.setExpTime(_tmpExpTime);
        final long _tmpUserId;
        _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        _result.setUserId(_tmpUserId);
        final int _tmpServerId;
        _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
        _result.setServerId(_tmpServerId);
        final int _tmpDbDataMark;
        _tmpDbDataMark = _cursor.getInt(_cursorIndexOfDbDataMark);
        _result.setDbDataMark(_tmpDbDataMark);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor comes before releasing the query; release returns it to the pool, so
      // _statement must not be used afterwards.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public CloudFile findPreviousByTimeStamp(long timeStamp, int dbDataMark, int stationId,
      long userId) {
    // Returns the row with the closest strictly earlier timestamp that has the same db_data_mark,
    // newest first, with ties going to the largest cloud_files_id. Rows 50 (mark 1), 80 (mark 2)
    // and 90 (mark 1) with timeStamp 100 and mark 1 give the 90 row.
    final String _sql = "select * from `camsc_cloud_list.db` where time_stamp < ? and db_data_mark = ? and user_id = ? and server_id = ? order by time_stamp desc, cloud_files_id desc limit 0, 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, timeStamp);
    _argIndex = 2;
    // dbDataMark takes the second placeholder, between the timestamp and the user id, matching the
    // WHERE order.
    _statement.bindLong(_argIndex, dbDataMark);
    _argIndex = 3;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 4;
    _statement.bindLong(_argIndex, stationId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCloudFilesId = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_files_id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfExpTime = CursorUtil.getColumnIndexOrThrow(_cursor, "exp_time");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
      final int _cursorIndexOfDbDataMark = CursorUtil.getColumnIndexOrThrow(_cursor, "db_data_mark");
      final CloudFile _result;
      // No earlier row with this mark gives null.
      if (_cursor.moveToFirst()) {
        _result = new CloudFile();
        final long _tmpCloudFilesId;
        _tmpCloudFilesId = _cursor.getLong(_cursorIndexOfCloudFilesId);
        _result.setCloudFilesId(_tmpCloudFilesId);
        final String _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        }
        _result.setUuid(_tmpUuid);
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        _result.setFileName(_tmpFileName);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        _result.setDuration(_tmpDuration);
        final int _tmpFileSize;
        _tmpFileSize = _cursor.getInt(_cursorIndexOfFileSize);
        _result.setFileSize(_tmpFileSize);
        final int _tmpTimeStamp;
        _tmpTimeStamp = _cursor.getInt(_cursorIndexOfTimeStamp);
        _result.setTimeStamp(_tmpTimeStamp);
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        _result.setUrl(_tmpUrl);
        final int _tmpExpTime;
        _tmpExpTime = _cursor.getInt(_cursorIndexOfExpTime);
        _result.setExpTime(_tmpExpTime);
        final long _tmpUserId;
        _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        _result.setUserId(_tmpUserId);
        final int _tmpServerId;
        _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
        _result.setServerId(_tmpServerId);
        final int _tmpDbDataMark;
        _tmpDbDataMark = _cursor.getInt(_cursorIndexOfDbDataMark);
        _result.setDbDataMark(_tmpDbDataMark);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public CloudFile findByDate(String date, int stationId, long userId) {
    // date() turns time_stamp, read as Unix seconds, into a local-time YYYY-MM-DD text, so date
    // must be in that form to match. Of the rows on that day, the latest is returned, with ties
    // going to the largest cloud_files_id.
    final String _sql = "select * from `camsc_cloud_list.db` where date(time_stamp, 'unixepoch', 'localtime') = ? and user_id = ? and server_id = ? order by time_stamp desc, cloud_files_id desc limit 0, 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (date == null) {
      // A null date binds NULL. In SQL, = NULL is never true, so the query then finds nothing and
      // the method returns null.
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, stationId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCloudFilesId = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_files_id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfExpTime = CursorUtil.getColumnIndexOrThrow(_cursor, "exp_time");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
      final int _cursorIndexOfDbDataMark = CursorUtil.getColumnIndexOrThrow(_cursor, "db_data_mark");
      final CloudFile _result;
      // No row on that day for this user and server gives null.
      if (_cursor.moveToFirst()) {
        _result = new CloudFile();
        final long _tmpCloudFilesId;
        _tmpCloudFilesId = _cursor.getLong(_cursorIndexOfCloudFilesId);
        _result.setCloudFilesId(_tmpCloudFilesId);
        final String _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        }
        _result.setUuid(_tmpUuid);
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        _result.setFileName(_tmpFileName);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        _result.setDuration(_tmpDuration);
        final int _tmpFileSize;
        _tmpFileSize = _cursor.getInt(_cursorIndexOfFileSize);
        _result.setFileSize(_tmpFileSize);
        final int _tmpTimeStamp;
        _tmpTimeStamp = _cursor.getInt(_cursorIndexOfTimeStamp);
        _result.setTimeStamp(_tmpTimeStamp);
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        _result.setUrl(_tmpUrl);
        final int _tmpExpTime;
        _tmpExpTime = _cursor.getInt(_cursorIndexOfExpTime);
        _result.setExpTime(_tmpExpTime);
        final long _tmpUserId;
        _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        _result.setUserId(_tmpUserId);
        final int _tmpServerId;
        _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
        _result.setServerId(_tmpServerId);
        final int _tmpDbDataMark;
        _tmpDbDataMark = _cursor.getInt(_cursorIndexOfDbDataMark);
        _result.setDbDataMark(_tmpDbDataMark);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Removes only a file that matches all three keys. endTransaction() and release(_stmt) both sit in
  // finally, so they run even when executeUpdateDelete() throws. setTransactionSuccessful() is
  // reached only when executeUpdateDelete() returns normally.
  @Override
  public int deleteFile(long cloudFilesId, int serverId, long userId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFile.acquire();
    // The binding order follows the delete statement's placeholders, so serverId goes to index 3
    // even though it is the second parameter.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, cloudFilesId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, userId);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, serverId);
    __db.beginTransaction();
    try {
      // The count of removed rows: 0 when no row matched, at most 1 when the key triple is unique.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFile.release(_stmt);
    }
  }

  @Override
  public List<CloudFile> findByTimeRange(int stationId, long userId, long startTime, long endTime,
      int take) {
    // Selects the half-open range startTime <= time_stamp < endTime, newest first with ties on
    // descending cloud_files_id, and caps the list at take rows. With start 100 and end 200, a row
    // at 200 is excluded. take 0 gives an empty list, and in SQLite a negative limit means no cap.
    final String _sql = "select * from `camsc_cloud_list.db` where time_stamp >= ? and time_stamp < ? and user_id = ? and server_id = ? order by time_stamp desc, cloud_files_id desc limit 0, ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endTime);
    _argIndex = 3;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 4;
    _statement.bindLong(_argIndex, stationId);
    _argIndex = 5;
    // take fills the LIMIT placeholder and is bound like any other argument.
    _statement.bindLong(_argIndex, take);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCloudFilesId = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_files_id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfExpTime = CursorUtil.getColumnIndexOrThrow(_cursor, "exp_time");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
      final int _cursorIndexOfDbDataMark = CursorUtil.getColumnIndexOrThrow(_cursor, "db_data_mark");
      // Sized from the row count; rows are appended in cursor order, so the list keeps the query's
      // newest-first order.
      final List<CloudFile> _result = new ArrayList<CloudFile>(_cursor.getCount());
      // An empty result skips the loop and returns an empty list, never null.
      while(_cursor.moveToNext()) {
        final CloudFile _item;
        _item = new CloudFile();
        final long _tmpCloudFilesId;
        _tmpCloudFilesId = _cursor.getLong(_cursorIndexOfCloudFilesId);
        _item.setCloudFilesId(_tmpCloudFilesId);
        final String _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        }
        _item.setUuid(_tmpUuid);
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        _item.setFileName(_tmpFileName);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpFileSize;
        _tmpFileSize = _cursor.getInt(_cursorIndexOfFileSize);
        _item.setFileSize(_tmpFileSize);
        final int _tmpTimeStamp;
        _tmpTimeStamp = _cursor.getInt(_cursorIndexOfTimeStamp);
        _item.setTimeStamp(_tmpTimeStamp);
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        _item.setUrl(_tmpUrl);
        final int _tmpExpTime;
        _tmpExpTime = _cursor.getInt(_cursorIndexOfExpTime);
        _item.setExpTime(_tmpExpTime);
        final long _tmpUserId;
        _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        _item.setUserId(_tmpUserId);
        final int _tmpServerId;
        _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
        _item.setServerId(_tmpServerId);
        final int _tmpDbDataMark;
        _tmpDbDataMark = _cursor.getInt(_cursorIndexOfDbDataMark);
        _item.setDbDataMark(_tmpDbDataMark);
        // Each row gets its own CloudFile; no object is reused between rows.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<CloudFile> findByTimeRangeInclusive(int stationId, long userId, long startTime,
      long endTime, int take) {
    // Both ends are included here, so a row at exactly endTime is returned. Without a
    // cloud_files_id tiebreaker, the query leaves the order of rows with equal timestamps
    // unspecified.
    final String _sql = "select * from `camsc_cloud_list.db` where time_stamp >= ? and time_stamp <= ? and user_id = ? and server_id = ? order by time_stamp desc limit 0, ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endTime);
    _argIndex = 3;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 4;
    _statement.bindLong(_argIndex, stationId);
    _argIndex = 5;
    // As in findByTimeRange, take sets the LIMIT and a negative value removes the cap.
    _statement.bindLong(_argIndex, take);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCloudFilesId = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_files_id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfExpTime = CursorUtil.getColumnIndexOrThrow(_cursor, "exp_time");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
      final int _cursorIndexOfDbDataMark = CursorUtil.getColumnIndexOrThrow(_cursor, "db_data_mark");
      final List<CloudFile> _result = new ArrayList<CloudFile>(_cursor.getCount());
      // A range with no rows returns an empty list.
      while(_cursor.moveToNext()) {
        final CloudFile _item;
        _item = new CloudFile();
        final long _tmpCloudFilesId;
        _tmpCloudFilesId = _cursor.getLong(_cursorIndexOfCloudFilesId);
        _item.setCloudFilesId(_tmpCloudFilesId);
        final String _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        }
        _item.setUuid(_tmpUuid);
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        _item.setFileName(_tmpFileName);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpFileSize;
        _tmpFileSize = _cursor.getInt(_cursorIndexOfFileSize);
        _item.setFileSize(_tmpFileSize);
        final int _tmpTimeStamp;
        _tmpTimeStamp = _cursor.getInt(_cursorIndexOfTimeStamp);
        _item.setTimeStamp(_tmpTimeStamp);
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        _item.setUrl(_tmpUrl);
        final int _tmpExpTime;
        _tmpExpTime = _cursor.getInt(_cursorIndexOfExpTime);
        _item.setExpTime(_tmpExpTime);
        final long _tmpUserId;
        _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        _item.setUserId(_tmpUserId);
        final int _tmpServerId;
        _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
        _item.setServerId(_tmpServerId);
        final int _tmpDbDataMark;
        _tmpDbDataMark = _cursor.getInt(_cursorIndexOfDbDataMark);
        _item.setDbDataMark(_tmpDbDataMark);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public CloudFile findByCloudFilesId(long cloudFilesId, int serverId, long userId) {
    // Matches the full key triple; limit 0, 1 returns at most one row even if several share the
    // keys.
    final String _sql = "select * from `camsc_cloud_list.db` where cloud_files_id = ? and user_id = ? and server_id = ? limit 0, 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, cloudFilesId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 3;
    // serverId is bound last to fill the server_id placeholder, after userId.
    _statement.bindLong(_argIndex, serverId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCloudFilesId = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_files_id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfExpTime = CursorUtil.getColumnIndexOrThrow(_cursor, "exp_time");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
      final int _cursorIndexOfDbDataMark = CursorUtil.getColumnIndexOrThrow(_cursor, "db_data_mark");
      final CloudFile _result;
      // No matching row gives null.
      if (_cursor.moveToFirst()) {
        _result = new CloudFile();
        final long _tmpCloudFilesId;
        _tmpCloudFilesId = _cursor.getLong(_cursorIndexOfCloudFilesId);
        _result.setCloudFilesId(_tmpCloudFilesId);
        final String _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        }
        _result.setUuid(_tmpUuid);
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        _result.setFileName(_tmpFileName);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        _result.setDuration(_tmpDuration);
        final int _tmpFileSize;
        _tmpFileSize = _cursor.getInt(_cursorIndexOfFileSize);
        _result.setFileSize(_tmpFileSize);
        final int _tmpTimeStamp;
        _tmpTimeStamp = _cursor.getInt(_cursorIndexOfTimeStamp);
        _result.setTimeStamp(_tmpTimeStamp);
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        _result.setUrl(_tmpUrl);
        final int _tmpExpTime;
        _tmpExpTime = _cursor.getInt(_cursorIndexOfExpTime);
        _result.setExpTime(_tmpExpTime);
        final long _tmpUserId;
        _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        _result.setUserId(_tmpUserId);
        final int _tmpServerId;
        _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
        _result.setServerId(_tmpServerId);
        final int _tmpDbDataMark;
        _tmpDbDataMark = _cursor.getInt(_cursorIndexOfDbDataMark);
        _result.setDbDataMark(_tmpDbDataMark);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countByDate(String date, int stationId, long userId) {
    // Counts rows whose time_stamp falls on the given local date for this user and server. As in
    // findByDate, a null or differently formatted date counts 0.
    final String _sql = "select count(*) from `camsc_cloud_list.db` where date(time_stamp, 'unixepoch', 'localtime') = ? and user_id = ? and server_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, stationId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(*) always yields one row, so the fallback 0 covers only a cursor with no rows.
      if(_cursor.moveToFirst()) {
        // The count sits in column 0 of that single row.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Same sequence as insertAll: endTransaction() in finally always runs, and
  // setTransactionSuccessful() runs only after handle returns normally.
  @Override
  public void update(CloudFile file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() runs the UPDATE for this one object; the number of rows changed is not returned
      // to the caller.
      __updateAdapterOfCloudFile.handle(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
