/*
 * Runs MessageDate reads and writes against a Room database, blocking on the caller's thread. The
 * constructor prepares one insertion adapter and six shared update or delete statements; each
 * write method acquires its statement, binds arguments in placeholder order, runs it inside a
 * transaction and releases it. The two queries map cursor columns back onto MessageDate through
 * its setters. A null time is bound as SQL NULL, and because comparisons with NULL are never true,
 * such a call matches no rows.
 */
package message.date;

import android.database.Cursor;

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

public final class MessageDateDaoImpl implements MessageDateDao {
  /**
   * Database that owns every transaction and compiled statement below.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MessageDate> __insertionAdapterOfMessageDate;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBefore;

  private final SharedSQLiteStatement __preparedStmtOfAddTotal;

  private final SharedSQLiteStatement __preparedStmtOfDeleteDate;

  private final SharedSQLiteStatement __preparedStmtOfUpdateTotal;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLastEventId;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFirstEventId;

  public MessageDateDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE means a row colliding on the table's key is replaced as a whole, so fields
    // not set on the incoming object overwrite stored values; MessageDateManager.saveDates copies
    // the stored event ids into incoming rows first for this reason.
    this.__insertionAdapterOfMessageDate = new EntityInsertionAdapter<MessageDate>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `camsc_message_date_list.db` (`time`,`total`,`user_id`,`server_id`,`last_event_id`,`first_event_id`,`time_zone`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageDate value) {
        // Indexes 1 to 7 follow the column list in createQuery; reordering columns requires
        // changing both together.
        if (value.getDate() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDate());
        }
        stmt.bindLong(2, value.getTotal());
        stmt.bindLong(3, value.getUserId());
        stmt.bindLong(4, value.getServerId());
        stmt.bindLong(5, value.getLastEventId());
        stmt.bindLong(6, value.getFirstEventId());
        stmt.bindLong(7, value.getTimeZone());
      }
    };
    // Each shared statement is compiled once and reused; only one caller holds it between acquire
    // and release.
    this.__preparedStmtOfDeleteBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // time is compared as text, so "earlier" matches chronological order only while every
        // value uses the same zero-padded layout. Only server_id limits it, so rows for every user
        // on that server are removed.
        final String _query = "delete from `camsc_message_date_list.db` where server_id = ? and time < ?";
        return _query;
      }
    };
    this.__preparedStmtOfAddTotal = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Increments in place: a stored total of 5 with an argument of 3 becomes 8. If no row
        // matches, nothing is inserted and the call has no effect.
        final String _query = "update `camsc_message_date_list.db` set total = total + ? where server_id = ? and time = ? and user_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteDate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from `camsc_message_date_list.db` where server_id = ? and time < ? and user_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateTotal = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Overwrites the count, unlike the addTotal statement above, which adds to it.
        final String _query = "update `camsc_message_date_list.db` set total = ? where server_id = ? and time = ? and user_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLastEventId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Also rewrites time_zone so the row records the zone in which the new id was taken.
        final String _query = "update `camsc_message_date_list.db` set last_event_id = ?, time_zone = ? where time = ? and server_id = ? and user_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFirstEventId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update `camsc_message_date_list.db` set first_event_id = ?, time_zone = ? where time = ? and server_id = ? and user_id = ?";
        return _query;
      }
    };
  }

  /**
   * No type converters are needed because every column maps to a String, int or long.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertAll(List<MessageDate> messageDates) {
    // Room's guard that throws if this blocking call runs inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // The whole list is written in one transaction: if any row throws, endTransaction runs without
    // setTransactionSuccessful and none of the rows are kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMessageDate.insert(messageDates);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBefore(String time, int serverId) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement; release in the finally block returns it
    // even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBefore.acquire();
    // Bound in query order: server_id first, then time.
    _stmt.bindLong(1, serverId);
    if (time == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, time);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBefore.release(_stmt);
    }
  }

  @Override
  public void addTotal(String time, int total, int serverId, long userId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfAddTotal.acquire();
    // Bound as total, server_id, time, user_id, matching the SET clause and then the WHERE clause.
    _stmt.bindLong(1, total);
    _stmt.bindLong(2, serverId);
    if (time == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindString(3, time);
    }
    _stmt.bindLong(4, userId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfAddTotal.release(_stmt);
    }
  }

  @Override
  public void deleteDate(String time, int serverId, long userId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDate.acquire();
    // Bound as server_id, time, user_id, in the order their placeholders appear.
    _stmt.bindLong(1, serverId);
    if (time == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, time);
    }
    _stmt.bindLong(3, userId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteDate.release(_stmt);
    }
  }

  @Override
  public void updateTotal(String time, int total, int serverId, long userId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTotal.acquire();
    // Same binding order as addTotal; only the SET expression differs.
    _stmt.bindLong(1, total);
    _stmt.bindLong(2, serverId);
    if (time == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindString(3, time);
    }
    _stmt.bindLong(4, userId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateTotal.release(_stmt);
    }
  }

  @Override
  public void updateLastEventId(String time, long lastEventId, int timeZone, int serverId,
      long userId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLastEventId.acquire();
    // time is the third placeholder here because the SET clause takes the id and the zone first.
    _stmt.bindLong(1, lastEventId);
    _stmt.bindLong(2, timeZone);
    if (time == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindString(3, time);
    }
    _stmt.bindLong(4, serverId);
    _stmt.bindLong(5, userId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateLastEventId.release(_stmt);
    }
  }

  @Override
  public void updateFirstEventId(String time, long firstEventId, int timeZone, int serverId,
      long userId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFirstEventId.acquire();
    // Same binding layout as updateLastEventId, targeting first_event_id instead.
    _stmt.bindLong(1, firstEventId);
    _stmt.bindLong(2, timeZone);
    if (time == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindString(3, time);
    }
    _stmt.bindLong(4, serverId);
    _stmt.bindLong(5, userId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFirstEventId.release(_stmt);
    }
  }

  @Override
  public MessageDate getDate(String time, int serverId, long userId) {
    final String _sql = "select * from `camsc_message_date_list.db` where server_id = ? and user_id = ? and time = ?";
    // Acquires a pooled query object with three argument slots; it is released in the finally
    // block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    _statement.bindLong(1, serverId);
    _statement.bindLong(2, userId);
    if (time == null) {
      _statement.bindNull(3);
    } else {
      _statement.bindString(3, time);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once per query; getColumnIndexOrThrow throws if the
      // table lacks a column.
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
      final int _cursorIndexOfLastEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_event_id");
      final int _cursorIndexOfFirstEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "first_event_id");
      final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "time_zone");
      final MessageDate _result;
      // Only the first matching row is read: extra matches are ignored, and no match returns null.
      if (_cursor.moveToFirst()) {
        _result = new MessageDate();
        final String _tmpTime;
        // time is the one nullable column mapped; the numeric getters below are read directly.
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _tmpTime = null;
        } else {
          _tmpTime = _cursor.getString(_cursorIndexOfTime);
        }
        _result.setTime(_tmpTime);
        _result.setTotal(_cursor.getInt(_cursorIndexOfTotal));
        _result.setUserId(_cursor.getLong(_cursorIndexOfUserId));
        _result.setServerId(_cursor.getLong(_cursorIndexOfServerId));
        _result.setLastEventId(_cursor.getLong(_cursorIndexOfLastEventId));
        _result.setFirstEventId(_cursor.getLong(_cursorIndexOfFirstEventId));
        _result.setTimeZone(_cursor.getInt(_cursorIndexOfTimeZone));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query object released even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MessageDate> getDateList(int serverId, long userId) {
    // Rows come back sorted by time as text, ascending.
    final String _sql = "select * from `camsc_message_date_list.db` where server_id = ? and user_id = ? order by time asc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, serverId);
    _statement.bindLong(2, userId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
      final int _cursorIndexOfLastEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_event_id");
      final int _cursorIndexOfFirstEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "first_event_id");
      final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "time_zone");
      // Capacity comes from the row count; no matching rows gives an empty list, never null.
      final List<MessageDate> _result = new ArrayList<MessageDate>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row exactly once.
      while (_cursor.moveToNext()) {
        final MessageDate _item;
        _item = new MessageDate();
        final String _tmpTime;
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _tmpTime = null;
        } else {
          _tmpTime = _cursor.getString(_cursorIndexOfTime);
        }
        _item.setTime(_tmpTime);
        _item.setTotal(_cursor.getInt(_cursorIndexOfTotal));
        _item.setUserId(_cursor.getLong(_cursorIndexOfUserId));
        _item.setServerId(_cursor.getLong(_cursorIndexOfServerId));
        _item.setLastEventId(_cursor.getLong(_cursorIndexOfLastEventId));
        _item.setFirstEventId(_cursor.getLong(_cursorIndexOfFirstEventId));
        _item.setTimeZone(_cursor.getInt(_cursorIndexOfTimeZone));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
