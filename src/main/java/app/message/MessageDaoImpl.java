/*
 * Stores and reads EventInfo rows in the table `camsc_message_list.db` through Room. Most
 * statements restrict rows by both the user_id and server_id columns, while countByEvent and
 * getMessagesByType restrict by server_id alone. Whole-row writes go through two entity adapters
 * built in the constructor, and single-column updates and deletes reuse six SharedSQLiteStatement
 * fields; each of these is acquired, bound, run in its own transaction and released in a finally
 * block. Reads acquire a pooled RoomSQLiteQuery, resolve the twenty-one column indices once, copy
 * rows into new EventInfo objects, and always close the cursor and release the query.
 */
package app.message;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements MessageDao as a blocking data-access object: every method runs on the caller's thread
 * and returns only after SQLite has finished, so callers decide which thread to use.
 */
public final class MessageDaoImpl implements MessageDao {
    /**
     * The Room database shared by every adapter and statement below; it supplies the transactions
     * and the connection that all methods use.
     */
    private final RoomDatabase database;

    /**
     * Writes whole EventInfo rows with INSERT OR REPLACE; used only by saveAll.
     */
    private final EntityInsertionAdapter<EventInfo> insertAdapter;

    /**
     * Rewrites every column of an existing row, matching it by server_id, user_id and id; used
     * only by updateMessage.
     */
    private final EntityDeletionOrUpdateAdapter<EventInfo> updateAdapter;

    /**
     * Compiled once and reused: sets video_size on one row matched by id, server_id and user_id.
     * Used by deleteMessagesInRange.
     */
    private final SharedSQLiteStatement updateVideoSizeStatement;

    /**
     * Compiled once and reused: deletes every row older than a time_stamp for one server_id,
     * across all users. Used by countByEvent.
     */
    private final SharedSQLiteStatement deleteBeforeByServerStatement;

    /**
     * Compiled once and reused: deletes rows older than a time_stamp for one user_id and server_id
     * pair. Used by countUnread.
     */
    private final SharedSQLiteStatement deleteBeforeStatement;

    /**
     * Compiled once and reused: deletes the row with a given id for one user_id and server_id
     * pair. Used by countMessages.
     */
    private final SharedSQLiteStatement deleteByIdStatement;

    /**
     * Compiled once and reused: sets remarks on rows matched by member_type, user_id, server_id,
     * uid and event_user_id. Used by countByDevice.
     */
    private final SharedSQLiteStatement updateRemarksByMemberStatement;

    /**
     * Compiled once and reused: sets remarks on rows matched by uid, event_user_id, member_type,
     * server_id and user_id. The placeholder order differs from the statement above, so the
     * binding code for each one must follow its own SQL. Used by insertMessage.
     */
    private final SharedSQLiteStatement updateRemarksByUidStatement;

    /**
     * Builds every adapter and shared statement up front against the given database. Each
     * createQuery string is compiled lazily by Room when first acquired, so construction does no
     * SQL work.
     */
    public MessageDaoImpl(RoomDatabase database) {
        this.database = database;
        // The bind method below must fill the 21 placeholders in exactly the column order listed
        // in createQuery; adding a column means updating the SQL, the placeholder count and the
        // binding in step.
        insertAdapter = new EntityInsertionAdapter<EventInfo>(database) {
            @Override
            public String createQuery() {
                // OR REPLACE means a new row whose key or unique columns collide with an existing
                // row deletes that row and inserts this one, instead of failing, so saving the
                // same event twice leaves one row holding the latest values.
                return "INSERT OR REPLACE INTO `camsc_message_list.db` (`id`,`uid`,`event_guid`,`time`,`type`,`img`,`video_status`,`endtime`,`starttime`,`width`,`height`,`info`,`time_stamp`,`name`,`event_user_id`,`member_type`,`remarks`,`video_size`,`user_id`,`server_id`,`db_data_mark`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, EventInfo value) {
                // Primitive fields are bound directly with bindLong; String fields need a null
                // check because a Java null must become SQL NULL through bindNull rather than be
                // passed to bindString.
                stmt.bindLong(1, value.getId());
                // A null uid is stored as SQL NULL, and the readers below turn NULL back into a
                // Java null, so null survives a round trip.
                if (value.getUid() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getUid());
                }
                if (value.getEventGuid() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getEventGuid());
                }
                // Placeholder 4 is the time column; placeholder 13 is the separate time_stamp
                // column, which every query in this class filters and sorts on.
                stmt.bindLong(4, value.getTime());
                if (value.getType() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getType());
                }
                if (value.getImg() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getImg());
                }
                // int and long getters are widened to long for bindLong; SQLite stores both as
                // INTEGER.
                stmt.bindLong(7, value.getVideoStatus());
                stmt.bindLong(8, value.getEndtime());
                stmt.bindLong(9, value.getStarttime());
                stmt.bindLong(10, value.getWidth());
                stmt.bindLong(11, value.getHeight());
                if (value.getInfo() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getInfo());
                }
                stmt.bindLong(13, value.getTimeStamp());
                if (value.getName() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getName());
                }
                if (value.getEventUserId() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getEventUserId());
                }
                stmt.bindLong(16, value.getMemberType());
                if (value.getRemarks() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getRemarks());
                }
                // Placeholders 18 to 21 hold video_size, user_id, server_id and db_data_mark, the
                // last three columns in the INSERT list.
                stmt.bindLong(18, value.getVideoSize());
                stmt.bindLong(19, value.getUserId());
                stmt.bindLong(20, value.getServerId());
                stmt.bindLong(21, value.getDbDataMark());
            }
        };
        // Room's update adapter fills the SET placeholders from the entity and then the WHERE
        // placeholders from the same entity, so it can only update a row whose server_id, user_id
        // and id already match the object.
        updateAdapter = new EntityDeletionOrUpdateAdapter<EventInfo>(database) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation fail this statement and throw, which in
                // updateMessage leaves the transaction unmarked so it rolls back.
                return "UPDATE OR ABORT `camsc_message_list.db` SET `id` = ?,`uid` = ?,`event_guid` = ?,`time` = ?,`type` = ?,`img` = ?,`video_status` = ?,`endtime` = ?,`starttime` = ?,`width` = ?,`height` = ?,`info` = ?,`time_stamp` = ?,`name` = ?,`event_user_id` = ?,`member_type` = ?,`remarks` = ?,`video_size` = ?,`user_id` = ?,`server_id` = ?,`db_data_mark` = ? WHERE `server_id` = ? AND `user_id` = ? AND `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, EventInfo value) {
                // Placeholders 1 to 21 repeat the insert binding for the SET clause.
                stmt.bindLong(1, value.getId());
                if (value.getUid() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getUid());
                }
                if (value.getEventGuid() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getEventGuid());
                }
                stmt.bindLong(4, value.getTime());
                if (value.getType() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getType());
                }
                if (value.getImg() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getImg());
                }
                stmt.bindLong(7, value.getVideoStatus());
                stmt.bindLong(8, value.getEndtime());
                stmt.bindLong(9, value.getStarttime());
                stmt.bindLong(10, value.getWidth());
                stmt.bindLong(11, value.getHeight());
                if (value.getInfo() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getInfo());
                }
                stmt.bindLong(13, value.getTimeStamp());
                if (value.getName() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getName());
                }
                if (value.getEventUserId() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getEventUserId());
                }
                stmt.bindLong(16, value.getMemberType());
                if (value.getRemarks() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getRemarks());
                }
                stmt.bindLong(18, value.getVideoSize());
                stmt.bindLong(19, value.getUserId());
                stmt.bindLong(20, value.getServerId());
                stmt.bindLong(21, value.getDbDataMark());
                // Placeholders 22 to 24 are the WHERE keys, bound in the order server_id, user_id,
                // id to match the SQL; swapping them would match the wrong rows or none.
                stmt.bindLong(22, value.getServerId());
                stmt.bindLong(23, value.getUserId());
                stmt.bindLong(24, value.getId());
            }
        };
        // Four placeholders in order: new video_size, then id, server_id and user_id of the row to
        // change.
        updateVideoSizeStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // The matching row keeps every other column; only video_size changes.
                return "update `camsc_message_list.db` set video_size = ? where id = ? and server_id  = ? and user_id = ?";
            }
        };
        // Two placeholders: the exclusive time_stamp bound and the server_id.
        deleteBeforeByServerStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // No user_id condition here, so rows of every user on that server are removed.
                return "delete from `camsc_message_list.db` where time_stamp < ? and server_id = ?";
            }
        };
        // Three placeholders: exclusive time_stamp bound, user_id, server_id.
        deleteBeforeStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // A row with time_stamp equal to the bound is kept because the comparison is
                // strict.
                return "delete from `camsc_message_list.db` where time_stamp < ? and user_id = ? and server_id = ?";
            }
        };
        // Three placeholders: id, user_id, server_id.
        deleteByIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // At most the rows sharing this id, user and server are removed; a missing id
                // deletes nothing and reports 0.
                return "delete from `camsc_message_list.db` where id = ? and user_id = ? and server_id = ?";
            }
        };
        // Six placeholders: new remarks, then member_type, user_id, server_id, uid and
        // event_user_id.
        updateRemarksByMemberStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // A NULL bound into any equality here matches no row in SQL, so a null uid or
                // event_user_id updates nothing.
                return "update `camsc_message_list.db` set remarks = ? where member_type = ? and user_id = ? and server_id = ? and uid = ? and event_user_id = ?";
            }
        };
        // Six placeholders: new remarks, then uid, event_user_id, member_type, server_id and
        // user_id.
        updateRemarksByUidStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // As with the statement above, a NULL in any compared placeholder makes the whole
                // WHERE false.
                return "update `camsc_message_list.db` set remarks = ? where uid = ? and event_user_id = ? and member_type = ? and server_id = ? and user_id = ?";
            }
        };
    }

    /**
     * Room asks for this list to learn which type converters the DAO depends on; the list is empty
     * because every column maps to a plain String, int or long.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Inserts the whole list in one transaction, so either all rows are written or, if any insert
     * throws, none are; an empty list inserts nothing and still commits.
     */
    @Override
    public void saveAll(List<EventInfo> list) {
        // Room's check that this blocking call is not made inside a suspending transaction from
        // another thread; it throws rather than risk a deadlock.
        database.assertNotSuspendingTransaction();
        // Wrapping the batch in one transaction also avoids a separate commit per row.
        database.beginTransaction();
        try {
            // Binds and runs the shared INSERT OR REPLACE once for each element, in list order, so
            // a later element with the same key replaces an earlier one.
            insertAdapter.insert(list);
            // Marks the transaction for commit; it is skipped if insert throws, and endTransaction
            // then rolls everything back.
            database.setTransactionSuccessful();
        } finally {
            // Runs on both success and failure so the transaction is always closed; without it the
            // connection would stay locked.
            database.endTransaction();
        }
    }

    /**
     * Finds the earliest row strictly after timeStamp for this user and server, ordering by
     * time_stamp and then id ascending, and returns it or null when none exists. For rows at 100
     * (id 7), 150 (id 3) and 150 (id 2) and timeStamp 100, it returns the row at 150 with id 2.
     */
    @Override
    public EventInfo getEventById(long timeStamp, int serverId, long userId) {
        // "limit 0, 1" means offset 0 and at most one row; the acquire count of 3 must equal the
        // number of ? placeholders.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from `camsc_message_list.db` where time_stamp > ? and user_id = ? and server_id = ? order by time_stamp asc, id asc limit 0, 1", 3);
        // Bind order follows the SQL placeholders, not the method parameters: userId goes to 2 and
        // serverId to 3.
        _statement.bindLong(1, timeStamp);
        _statement.bindLong(2, userId);
        _statement.bindLong(3, serverId);
        // Checked before the query runs so a misuse fails before any cursor is opened.
        database.assertNotSuspendingTransaction();
        // Runs the query without copying the cursor and with no cancellation signal; the caller of
        // this block owns the cursor and must close it.
        Cursor cursor = DBUtil.query(database, _statement, false, null);
        try {
            // Each index is looked up by name once, and a missing column throws
            // IllegalArgumentException, so a schema change without updating this mapping fails
            // loudly instead of reading the wrong column.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            int _cursorIndexOfEventGuid = CursorUtil.getColumnIndexOrThrow(cursor, "event_guid");
            int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(cursor, "time");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(cursor, "img");
            int _cursorIndexOfVideoStatus = CursorUtil.getColumnIndexOrThrow(cursor, "video_status");
            int _cursorIndexOfEndtime = CursorUtil.getColumnIndexOrThrow(cursor, "endtime");
            int _cursorIndexOfStarttime = CursorUtil.getColumnIndexOrThrow(cursor, "starttime");
            int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(cursor, "width");
            int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(cursor, "height");
            int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(cursor, "info");
            int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(cursor, "time_stamp");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int _cursorIndexOfEventUserId = CursorUtil.getColumnIndexOrThrow(cursor, "event_user_id");
            int _cursorIndexOfMemberType = CursorUtil.getColumnIndexOrThrow(cursor, "member_type");
            int _cursorIndexOfRemarks = CursorUtil.getColumnIndexOrThrow(cursor, "remarks");
            int _cursorIndexOfVideoSize = CursorUtil.getColumnIndexOrThrow(cursor, "video_size");
            int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
            int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(cursor, "server_id");
            int _cursorIndexOfDbDataMark = CursorUtil.getColumnIndexOrThrow(cursor, "db_data_mark");
            // Stays null when the query returns no rows, which callers must handle.
            EventInfo _result;
            // moveToFirst returns false on an empty result, giving the null branch; the limit of 1
            // means any further rows never exist.
            if (cursor.moveToFirst()) {
                _result = new EventInfo();
                // Non-null primitive columns are read directly; a NULL in an integer column is
                // read by Android's SQLite cursor as 0.
                _result.setId(cursor.getLong(_cursorIndexOfId));
                // String columns check isNull first so SQL NULL becomes Java null.
                _result.setUid(cursor.isNull(_cursorIndexOfUid) ? null : cursor.getString(_cursorIndexOfUid));
                _result.setEventGuid(cursor.isNull(_cursorIndexOfEventGuid) ? null : cursor.getString(_cursorIndexOfEventGuid));
                // time is a separate column from time_stamp; only time_stamp drives the filters
                // and sort order.
                _result.setTime(cursor.getLong(_cursorIndexOfTime));
                _result.setType(cursor.isNull(_cursorIndexOfType) ? null : cursor.getString(_cursorIndexOfType));
                _result.setImg(cursor.isNull(_cursorIndexOfImg) ? null : cursor.getString(_cursorIndexOfImg));
                _result.setVideoStatus(cursor.getInt(_cursorIndexOfVideoStatus));
                _result.setEndtime(cursor.getLong(_cursorIndexOfEndtime));
                _result.setStarttime(cursor.getLong(_cursorIndexOfStarttime));
                _result.setWidth(cursor.getInt(_cursorIndexOfWidth));
                _result.setHeight(cursor.getInt(_cursorIndexOfHeight));
                _result.setInfo(cursor.isNull(_cursorIndexOfInfo) ? null : cursor.getString(_cursorIndexOfInfo));
                _result.setTimeStamp(cursor.getLong(_cursorIndexOfTimeStamp));
                _result.setName(cursor.isNull(_cursorIndexOfName) ? null : cursor.getString(_cursorIndexOfName));
                _result.setEventUserId(cursor.isNull(_cursorIndexOfEventUserId) ? null : cursor.getString(_cursorIndexOfEventUserId));
                _result.setMemberType(cursor.getInt(_cursorIndexOfMemberType));
                _result.setRemarks(cursor.isNull(_cursorIndexOfRemarks) ? null : cursor.getString(_cursorIndexOfRemarks));
                _result.setVideoSize(cursor.getLong(_cursorIndexOfVideoSize));
                _result.setUserId(cursor.getLong(_cursorIndexOfUserId));
                _result.setServerId(cursor.getInt(_cursorIndexOfServerId));
                _result.setDbDataMark(cursor.getInt(_cursorIndexOfDbDataMark));
            } else {
                // No row matched the time, user and server filters.
                _result = null;
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the query in finally frees the cursor window and
            // returns the query object to Room's pool even when mapping throws.
            cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the newest row strictly before timeStamp that also has the given db_data_mark for
     * this user and server, or null. Ties on time_stamp go to the larger id because both sort keys
     * are descending.
     */
    @Override
    public EventInfo getMessageByType(long timeStamp, int dbDataMark, int serverId, long userId) {
        // Four placeholders: exclusive time bound, db_data_mark, user_id, server_id.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from `camsc_message_list.db` where time_stamp < ? and db_data_mark = ? and user_id = ? and server_id = ? order by time_stamp desc, id desc limit 0, 1", 4);
        _statement.bindLong(1, timeStamp);
        // The db_data_mark value is compared for exact equality; rows with any other mark are
        // skipped even if newer.
        _statement.bindLong(2, dbDataMark);
        _statement.bindLong(3, userId);
        _statement.bindLong(4, serverId);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            int _cursorIndexOfEventGuid = CursorUtil.getColumnIndexOrThrow(cursor, "event_guid");
            int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(cursor, "time");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(cursor, "img");
            int _cursorIndexOfVideoStatus = CursorUtil.getColumnIndexOrThrow(cursor, "video_status");
            int _cursorIndexOfEndtime = CursorUtil.getColumnIndexOrThrow(cursor, "endtime");
            int _cursorIndexOfStarttime = CursorUtil.getColumnIndexOrThrow(cursor, "starttime");
            int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(cursor, "width");
            int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(cursor, "height");
            int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(cursor, "info");
            int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(cursor, "time_stamp");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int _cursorIndexOfEventUserId = CursorUtil.getColumnIndexOrThrow(cursor, "event_user_id");
            int _cursorIndexOfMemberType = CursorUtil.getColumnIndexOrThrow(cursor, "member_type");
            int _cursorIndexOfRemarks = CursorUtil.getColumnIndexOrThrow(cursor, "remarks");
            int _cursorIndexOfVideoSize = CursorUtil.getColumnIndexOrThrow(cursor, "video_size");
            int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
            int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(cursor, "server_id");
            int _cursorIndexOfDbDataMark = CursorUtil.getColumnIndexOrThrow(cursor, "db_data_mark");
            EventInfo _result;
            if (cursor.moveToFirst()) {
                _result = new EventInfo();
                _result.setId(cursor.getLong(_cursorIndexOfId));
                _result.setUid(cursor.isNull(_cursorIndexOfUid) ? null : cursor.getString(_cursorIndexOfUid));
                _result.setEventGuid(cursor.isNull(_cursorIndexOfEventGuid) ? null : cursor.getString(_cursorIndexOfEventGuid));
                _result.setTime(cursor.getLong(_cursorIndexOfTime));
                _result.setType(cursor.isNull(_cursorIndexOfType) ? null : cursor.getString(_cursorIndexOfType));
                _result.setImg(cursor.isNull(_cursorIndexOfImg) ? null : cursor.getString(_cursorIndexOfImg));
                _result.setVideoStatus(cursor.getInt(_cursorIndexOfVideoStatus));
                _result.setEndtime(cursor.getLong(_cursorIndexOfEndtime));
                _result.setStarttime(cursor.getLong(_cursorIndexOfStarttime));
                _result.setWidth(cursor.getInt(_cursorIndexOfWidth));
                _result.setHeight(cursor.getInt(_cursorIndexOfHeight));
                _result.setInfo(cursor.isNull(_cursorIndexOfInfo) ? null : cursor.getString(_cursorIndexOfInfo));
                _result.setTimeStamp(cursor.getLong(_cursorIndexOfTimeStamp));
                _result.setName(cursor.isNull(_cursorIndexOfName) ? null : cursor.getString(_cursorIndexOfName));
                _result.setEventUserId(cursor.isNull(_cursorIndexOfEventUserId) ? null : cursor.getString(_cursorIndexOfEventUserId));
                _result.setMemberType(cursor.getInt(_cursorIndexOfMemberType));
                _result.setRemarks(cursor.isNull(_cursorIndexOfRemarks) ? null : cursor.getString(_cursorIndexOfRemarks));
                _result.setVideoSize(cursor.getLong(_cursorIndexOfVideoSize));
                _result.setUserId(cursor.getLong(_cursorIndexOfUserId));
                _result.setServerId(cursor.getInt(_cursorIndexOfServerId));
                _result.setDbDataMark(cursor.getInt(_cursorIndexOfDbDataMark));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the newest row for this user and server whose time_stamp falls on the calendar day
     * given as the guid string, or null.
     */
    @Override
    public EventInfo getMessageByGuid(String guid, int serverId, long userId) {
        // SQLite's date(time_stamp, 'unixepoch', 'localtime') reads time_stamp as seconds since
        // the Unix epoch, shifts it to the device's local time zone and yields text shaped
        // YYYY-MM-DD, so the first argument must be a day string in that exact shape to match.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from `camsc_message_list.db` where date(time_stamp, 'unixepoch', 'localtime') = ? and user_id = ? and server_id = ? order by time_stamp desc, id desc limit 0, 1", 3);
        // A null guid binds SQL NULL; NULL compared with = is never true, so the method then
        // returns null.
        if (guid == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, guid);
        }
        _statement.bindLong(2, userId);
        _statement.bindLong(3, serverId);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            int _cursorIndexOfEventGuid = CursorUtil.getColumnIndexOrThrow(cursor, "event_guid");
            int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(cursor, "time");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(cursor, "img");
            int _cursorIndexOfVideoStatus = CursorUtil.getColumnIndexOrThrow(cursor, "video_status");
            int _cursorIndexOfEndtime = CursorUtil.getColumnIndexOrThrow(cursor, "endtime");
            int _cursorIndexOfStarttime = CursorUtil.getColumnIndexOrThrow(cursor, "starttime");
            int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(cursor, "width");
            int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(cursor, "height");
            int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(cursor, "info");
            int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(cursor, "time_stamp");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int _cursorIndexOfEventUserId = CursorUtil.getColumnIndexOrThrow(cursor, "event_user_id");
            int _cursorIndexOfMemberType = CursorUtil.getColumnIndexOrThrow(cursor, "member_type");
            int _cursorIndexOfRemarks = CursorUtil.getColumnIndexOrThrow(cursor, "remarks");
            int _cursorIndexOfVideoSize = CursorUtil.getColumnIndexOrThrow(cursor, "video_size");
            int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
            int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(cursor, "server_id");
            int _cursorIndexOfDbDataMark = CursorUtil.getColumnIndexOrThrow(cursor, "db_data_mark");
            EventInfo _result;
            if (cursor.moveToFirst()) {
                _result = new EventInfo();
                _result.setId(cursor.getLong(_cursorIndexOfId));
                _result.setUid(cursor.isNull(_cursorIndexOfUid) ? null : cursor.getString(_cursorIndexOfUid));
                _result.setEventGuid(cursor.isNull(_cursorIndexOfEventGuid) ? null : cursor.getString(_cursorIndexOfEventGuid));
                _result.setTime(cursor.getLong(_cursorIndexOfTime));
                _result.setType(cursor.isNull(_cursorIndexOfType) ? null : cursor.getString(_cursorIndexOfType));
                _result.setImg(cursor.isNull(_cursorIndexOfImg) ? null : cursor.getString(_cursorIndexOfImg));
                _result.setVideoStatus(cursor.getInt(_cursorIndexOfVideoStatus));
                _result.setEndtime(cursor.getLong(_cursorIndexOfEndtime));
                _result.setStarttime(cursor.getLong(_cursorIndexOfStarttime));
                _result.setWidth(cursor.getInt(_cursorIndexOfWidth));
                _result.setHeight(cursor.getInt(_cursorIndexOfHeight));
                _result.setInfo(cursor.isNull(_cursorIndexOfInfo) ? null : cursor.getString(_cursorIndexOfInfo));
                _result.setTimeStamp(cursor.getLong(_cursorIndexOfTimeStamp));
                _result.setName(cursor.isNull(_cursorIndexOfName) ? null : cursor.getString(_cursorIndexOfName));
                _result.setEventUserId(cursor.isNull(_cursorIndexOfEventUserId) ? null : cursor.getString(_cursorIndexOfEventUserId));
                _result.setMemberType(cursor.getInt(_cursorIndexOfMemberType));
                _result.setRemarks(cursor.isNull(_cursorIndexOfRemarks) ? null : cursor.getString(_cursorIndexOfRemarks));
                _result.setVideoSize(cursor.getLong(_cursorIndexOfVideoSize));
                _result.setUserId(cursor.getLong(_cursorIndexOfUserId));
                _result.setServerId(cursor.getInt(_cursorIndexOfServerId));
                _result.setDbDataMark(cursor.getInt(_cursorIndexOfDbDataMark));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            cursor.close();
            _statement.release();
        }
    }

    /**
     * Despite its name, this deletes rather than counts: it runs the delete-by-id statement with
     * timeStamp bound as the id, and returns how many rows were deleted for this user and server,
     * usually 0 or 1.
     */
    @Override
    public int countMessages(long timeStamp, int serverId, long userId) {
        database.assertNotSuspendingTransaction();
        // Acquiring the shared statement gives back the cached compiled statement when no other
        // caller holds it, so the SQL is not parsed again.
        SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
        // Placeholder 1 is the id column, so the timeStamp argument is compared with id.
        _stmt.bindLong(1, timeStamp);
        _stmt.bindLong(2, userId);
        _stmt.bindLong(3, serverId);
        database.beginTransaction();
        try {
            // executeUpdateDelete returns the count of changed rows, which becomes the result; if
            // it throws, the transaction is not marked successful and rolls back.
            int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            // Releasing after endTransaction hands the compiled statement back for the next
            // caller; skipping it would force a new compile on every call.
            deleteByIdStatement.release(_stmt);
        }
    }

    /**
     * Returns up to limit rows for this user and server with startTime <= time_stamp < endTime,
     * newest first and ties by larger id first. With startTime 100 and endTime 200, a row at 100
     * is included and a row at 200 is not.
     */
    @Override
    public List<EventInfo> queryPreviousMessages(int serverId, long userId, long startTime, long endTime, int limit) {
        // "limit 0, ?" takes the first limit rows after sorting; SQLite treats a negative limit as
        // no upper bound and a limit of 0 as no rows.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from `camsc_message_list.db` where time_stamp >= ? and time_stamp < ? and user_id = ? and server_id = ? order by time_stamp desc, id desc limit 0, ?", 5);
        _statement.bindLong(1, startTime);
        _statement.bindLong(2, endTime);
        _statement.bindLong(3, userId);
        _statement.bindLong(4, serverId);
        // limit is bound last because it is the fifth placeholder, after the two bounds, user_id
        // and server_id.
        _statement.bindLong(5, limit);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            int _cursorIndexOfEventGuid = CursorUtil.getColumnIndexOrThrow(cursor, "event_guid");
            int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(cursor, "time");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(cursor, "img");
            int _cursorIndexOfVideoStatus = CursorUtil.getColumnIndexOrThrow(cursor, "video_status");
            int _cursorIndexOfEndtime = CursorUtil.getColumnIndexOrThrow(cursor, "endtime");
            int _cursorIndexOfStarttime = CursorUtil.getColumnIndexOrThrow(cursor, "starttime");
            int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(cursor, "width");
            int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(cursor, "height");
            int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(cursor, "info");
            int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(cursor, "time_stamp");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int _cursorIndexOfEventUserId = CursorUtil.getColumnIndexOrThrow(cursor, "event_user_id");
            int _cursorIndexOfMemberType = CursorUtil.getColumnIndexOrThrow(cursor, "member_type");
            int _cursorIndexOfRemarks = CursorUtil.getColumnIndexOrThrow(cursor, "remarks");
            int _cursorIndexOfVideoSize = CursorUtil.getColumnIndexOrThrow(cursor, "video_size");
            int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
            int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(cursor, "server_id");
            int _cursorIndexOfDbDataMark = CursorUtil.getColumnIndexOrThrow(cursor, "db_data_mark");
            // Presized to the cursor's row count so adding items never grows the list; an empty
            // result gives an empty list, never null.
            List<EventInfo> _result = new ArrayList<>(cursor.getCount());
            // moveToNext starts before the first row, so the loop visits every row once in the SQL
            // sort order and the list keeps that order.
            while (cursor.moveToNext()) {
                EventInfo _item = new EventInfo();
                _item.setId(cursor.getLong(_cursorIndexOfId));
                _item.setUid(cursor.isNull(_cursorIndexOfUid) ? null : cursor.getString(_cursorIndexOfUid));
                _item.setEventGuid(cursor.isNull(_cursorIndexOfEventGuid) ? null : cursor.getString(_cursorIndexOfEventGuid));
                _item.setTime(cursor.getLong(_cursorIndexOfTime));
                _item.setType(cursor.isNull(_cursorIndexOfType) ? null : cursor.getString(_cursorIndexOfType));
                _item.setImg(cursor.isNull(_cursorIndexOfImg) ? null : cursor.getString(_cursorIndexOfImg));
                _item.setVideoStatus(cursor.getInt(_cursorIndexOfVideoStatus));
                _item.setEndtime(cursor.getLong(_cursorIndexOfEndtime));
                _item.setStarttime(cursor.getLong(_cursorIndexOfStarttime));
                _item.setWidth(cursor.getInt(_cursorIndexOfWidth));
                _item.setHeight(cursor.getInt(_cursorIndexOfHeight));
                _item.setInfo(cursor.isNull(_cursorIndexOfInfo) ? null : cursor.getString(_cursorIndexOfInfo));
                _item.setTimeStamp(cursor.getLong(_cursorIndexOfTimeStamp));
                _item.setName(cursor.isNull(_cursorIndexOfName) ? null : cursor.getString(_cursorIndexOfName));
                _item.setEventUserId(cursor.isNull(_cursorIndexOfEventUserId) ? null : cursor.getString(_cursorIndexOfEventUserId));
                _item.setMemberType(cursor.getInt(_cursorIndexOfMemberType));
                _item.setRemarks(cursor.isNull(_cursorIndexOfRemarks) ? null : cursor.getString(_cursorIndexOfRemarks));
                _item.setVideoSize(cursor.getLong(_cursorIndexOfVideoSize));
                _item.setUserId(cursor.getLong(_cursorIndexOfUserId));
                _item.setServerId(cursor.getInt(_cursorIndexOfServerId));
                _item.setDbDataMark(cursor.getInt(_cursorIndexOfDbDataMark));
                _result.add(_item);
            }
            return _result;
        } finally {
            cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns up to limit rows for this user and server with startTime <= time_stamp <= endTime,
     * newest first. Unlike queryPreviousMessages, both bounds are inclusive, so with 100 and 200 a
     * row at 200 is included.
     */
    @Override
    public List<EventInfo> queryNextMessages(int serverId, long userId, long startTime, long endTime, int limit) {
        // Only time_stamp is sorted here, with no id tie-breaker, so rows sharing a time_stamp may
        // come back in any order and paging across such ties can differ between calls.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from `camsc_message_list.db` where time_stamp >= ? and time_stamp <= ? and user_id = ? and server_id = ? order by time_stamp desc limit 0, ?", 5);
        _statement.bindLong(1, startTime);
        _statement.bindLong(2, endTime);
        _statement.bindLong(3, userId);
        _statement.bindLong(4, serverId);
        _statement.bindLong(5, limit);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            int _cursorIndexOfEventGuid = CursorUtil.getColumnIndexOrThrow(cursor, "event_guid");
            int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(cursor, "time");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(cursor, "img");
            int _cursorIndexOfVideoStatus = CursorUtil.getColumnIndexOrThrow(cursor, "video_status");
            int _cursorIndexOfEndtime = CursorUtil.getColumnIndexOrThrow(cursor, "endtime");
            int _cursorIndexOfStarttime = CursorUtil.getColumnIndexOrThrow(cursor, "starttime");
            int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(cursor, "width");
            int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(cursor, "height");
            int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(cursor, "info");
            int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(cursor, "time_stamp");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int _cursorIndexOfEventUserId = CursorUtil.getColumnIndexOrThrow(cursor, "event_user_id");
            int _cursorIndexOfMemberType = CursorUtil.getColumnIndexOrThrow(cursor, "member_type");
            int _cursorIndexOfRemarks = CursorUtil.getColumnIndexOrThrow(cursor, "remarks");
            int _cursorIndexOfVideoSize = CursorUtil.getColumnIndexOrThrow(cursor, "video_size");
            int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
            int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(cursor, "server_id");
            int _cursorIndexOfDbDataMark = CursorUtil.getColumnIndexOrThrow(cursor, "db_data_mark");
            List<EventInfo> _result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                EventInfo _item = new EventInfo();
                _item.setId(cursor.getLong(_cursorIndexOfId));
                _item.setUid(cursor.isNull(_cursorIndexOfUid) ? null : cursor.getString(_cursorIndexOfUid));
                _item.setEventGuid(cursor.isNull(_cursorIndexOfEventGuid) ? null : cursor.getString(_cursorIndexOfEventGuid));
                _item.setTime(cursor.getLong(_cursorIndexOfTime));
                _item.setType(cursor.isNull(_cursorIndexOfType) ? null : cursor.getString(_cursorIndexOfType));
                _item.setImg(cursor.isNull(_cursorIndexOfImg) ? null : cursor.getString(_cursorIndexOfImg));
                _item.setVideoStatus(cursor.getInt(_cursorIndexOfVideoStatus));
                _item.setEndtime(cursor.getLong(_cursorIndexOfEndtime));
                _item.setStarttime(cursor.getLong(_cursorIndexOfStarttime));
                _item.setWidth(cursor.getInt(_cursorIndexOfWidth));
                _item.setHeight(cursor.getInt(_cursorIndexOfHeight));
                _item.setInfo(cursor.isNull(_cursorIndexOfInfo) ? null : cursor.getString(_cursorIndexOfInfo));
                _item.setTimeStamp(cursor.getLong(_cursorIndexOfTimeStamp));
                _item.setName(cursor.isNull(_cursorIndexOfName) ? null : cursor.getString(_cursorIndexOfName));
                _item.setEventUserId(cursor.isNull(_cursorIndexOfEventUserId) ? null : cursor.getString(_cursorIndexOfEventUserId));
                _item.setMemberType(cursor.getInt(_cursorIndexOfMemberType));
                _item.setRemarks(cursor.isNull(_cursorIndexOfRemarks) ? null : cursor.getString(_cursorIndexOfRemarks));
                _item.setVideoSize(cursor.getLong(_cursorIndexOfVideoSize));
                _item.setUserId(cursor.getLong(_cursorIndexOfUserId));
                _item.setServerId(cursor.getInt(_cursorIndexOfServerId));
                _item.setDbDataMark(cursor.getInt(_cursorIndexOfDbDataMark));
                _result.add(_item);
            }
            return _result;
        } finally {
            cursor.close();
            _statement.release();
        }
    }

    /**
     * Looks up one row by id for this user and server and returns it, or null when no row matches.
     */
    @Override
    public EventInfo getEvent(long eventId, int serverId, long userId) {
        // No ORDER BY is needed since at most the single matching id is wanted; limit 1 stops
        // after the first match.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from `camsc_message_list.db` where id = ? and user_id = ? and server_id = ? limit 0, 1", 3);
        _statement.bindLong(1, eventId);
        _statement.bindLong(2, userId);
        _statement.bindLong(3, serverId);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            int _cursorIndexOfEventGuid = CursorUtil.getColumnIndexOrThrow(cursor, "event_guid");
            int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(cursor, "time");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(cursor, "img");
            int _cursorIndexOfVideoStatus = CursorUtil.getColumnIndexOrThrow(cursor, "video_status");
            int _cursorIndexOfEndtime = CursorUtil.getColumnIndexOrThrow(cursor, "endtime");
            int _cursorIndexOfStarttime = CursorUtil.getColumnIndexOrThrow(cursor, "starttime");
            int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(cursor, "width");
            int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(cursor, "height");
            int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(cursor, "info");
            int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(cursor, "time_stamp");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int _cursorIndexOfEventUserId = CursorUtil.getColumnIndexOrThrow(cursor, "event_user_id");
            int _cursorIndexOfMemberType = CursorUtil.getColumnIndexOrThrow(cursor, "member_type");
            int _cursorIndexOfRemarks = CursorUtil.getColumnIndexOrThrow(cursor, "remarks");
            int _cursorIndexOfVideoSize = CursorUtil.getColumnIndexOrThrow(cursor, "video_size");
            int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
            int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(cursor, "server_id");
            int _cursorIndexOfDbDataMark = CursorUtil.getColumnIndexOrThrow(cursor, "db_data_mark");
            EventInfo _result;
            if (cursor.moveToFirst()) {
                _result = new EventInfo();
                _result.setId(cursor.getLong(_cursorIndexOfId));
                _result.setUid(cursor.isNull(_cursorIndexOfUid) ? null : cursor.getString(_cursorIndexOfUid));
                _result.setEventGuid(cursor.isNull(_cursorIndexOfEventGuid) ? null : cursor.getString(_cursorIndexOfEventGuid));
                _result.setTime(cursor.getLong(_cursorIndexOfTime));
                _result.setType(cursor.isNull(_cursorIndexOfType) ? null : cursor.getString(_cursorIndexOfType));
                _result.setImg(cursor.isNull(_cursorIndexOfImg) ? null : cursor.getString(_cursorIndexOfImg));
                _result.setVideoStatus(cursor.getInt(_cursorIndexOfVideoStatus));
                _result.setEndtime(cursor.getLong(_cursorIndexOfEndtime));
                _result.setStarttime(cursor.getLong(_cursorIndexOfStarttime));
                _result.setWidth(cursor.getInt(_cursorIndexOfWidth));
                _result.setHeight(cursor.getInt(_cursorIndexOfHeight));
                _result.setInfo(cursor.isNull(_cursorIndexOfInfo) ? null : cursor.getString(_cursorIndexOfInfo));
                _result.setTimeStamp(cursor.getLong(_cursorIndexOfTimeStamp));
                _result.setName(cursor.isNull(_cursorIndexOfName) ? null : cursor.getString(_cursorIndexOfName));
                _result.setEventUserId(cursor.isNull(_cursorIndexOfEventUserId) ? null : cursor.getString(_cursorIndexOfEventUserId));
                _result.setMemberType(cursor.getInt(_cursorIndexOfMemberType));
                _result.setRemarks(cursor.isNull(_cursorIndexOfRemarks) ? null : cursor.getString(_cursorIndexOfRemarks));
                _result.setVideoSize(cursor.getLong(_cursorIndexOfVideoSize));
                _result.setUserId(cursor.getLong(_cursorIndexOfUserId));
                _result.setServerId(cursor.getInt(_cursorIndexOfServerId));
                _result.setDbDataMark(cursor.getInt(_cursorIndexOfDbDataMark));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            cursor.close();
            _statement.release();
        }
    }

    /**
     * Counts rows for this user and server whose local calendar day, derived from time_stamp as in
     * getMessageByGuid, equals the guid string.
     */
    @Override
    public int countByGuid(String guid, int serverId, long userId) {
        // A count(*) aggregate always produces exactly one row, even when nothing matches, in
        // which case the count is 0.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select count(*) from `camsc_message_list.db` where date(time_stamp, 'unixepoch', 'localtime') = ? and user_id = ? and server_id = ?", 3);
        if (guid == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, guid);
        }
        _statement.bindLong(2, userId);
        _statement.bindLong(3, serverId);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, _statement, false, null);
        try {
            // The default of 0 is returned only if the cursor somehow has no row; a null guid
            // still yields one row with count 0.
            int _result = 0;
            // Column 0 is the only column, the count, so no name lookup is needed.
            if (cursor.moveToFirst()) {
                _result = cursor.getInt(0);
            }
            return _result;
        } finally {
            cursor.close();
            _statement.release();
        }
    }

    /**
     * Despite its name, this deletes nothing: it sets video_size to videoSize on the row with id
     * eventId for this server and user, and reports nothing back, so a missing row is silent.
     */
    @Override
    public void deleteMessagesInRange(long eventId, long videoSize, int serverId, long userId) {
        database.assertNotSuspendingTransaction();
        // Uses the shared video-size update, compiled once and reused.
        SupportSQLiteStatement _stmt = updateVideoSizeStatement.acquire();
        // Bind order is video_size, id, server_id, user_id, which differs from the
        // user-then-server order used by the read queries.
        _stmt.bindLong(1, videoSize);
        _stmt.bindLong(2, eventId);
        _stmt.bindLong(3, serverId);
        _stmt.bindLong(4, userId);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateVideoSizeStatement.release(_stmt);
        }
    }

    /**
     * Overwrites every column of the row matching the event's server_id, user_id and id with the
     * event's current values, inside one transaction; if no row matches, nothing changes and no
     * error is raised.
     */
    @Override
    public void updateMessage(EventInfo event) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // handle binds the event into the update adapter and runs it once; the returned row
            // count is not used here.
            updateAdapter.handle(event);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the newest row strictly before timeStamp for this user and server, ties going to the
     * larger id, or null. It is getMessageByType without the db_data_mark filter.
     */
    @Override
    public EventInfo getEventByType(long timeStamp, int serverId, long userId) {
        // Strict less-than, so a row with time_stamp exactly equal to the argument is not
        // returned.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from `camsc_message_list.db` where time_stamp < ? and user_id = ? and server_id = ? order by time_stamp desc, id desc limit 0, 1", 3);
        _statement.bindLong(1, timeStamp);
        _statement.bindLong(2, userId);
        _statement.bindLong(3, serverId);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            int _cursorIndexOfEventGuid = CursorUtil.getColumnIndexOrThrow(cursor, "event_guid");
            int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(cursor, "time");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(cursor, "img");
            int _cursorIndexOfVideoStatus = CursorUtil.getColumnIndexOrThrow(cursor, "video_status");
            int _cursorIndexOfEndtime = CursorUtil.getColumnIndexOrThrow(cursor, "endtime");
            int _cursorIndexOfStarttime = CursorUtil.getColumnIndexOrThrow(cursor, "starttime");
            int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(cursor, "width");
            int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(cursor, "height");
            int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(cursor, "info");
            int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(cursor, "time_stamp");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int _cursorIndexOfEventUserId = CursorUtil.getColumnIndexOrThrow(cursor, "event_user_id");
            int _cursorIndexOfMemberType = CursorUtil.getColumnIndexOrThrow(cursor, "member_type");
            int _cursorIndexOfRemarks = CursorUtil.getColumnIndexOrThrow(cursor, "remarks");
            int _cursorIndexOfVideoSize = CursorUtil.getColumnIndexOrThrow(cursor, "video_size");
            int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
            int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(cursor, "server_id");
            int _cursorIndexOfDbDataMark = CursorUtil.getColumnIndexOrThrow(cursor, "db_data_mark");
            EventInfo _result;
            if (cursor.moveToFirst()) {
                _result = new EventInfo();
                _result.setId(cursor.getLong(_cursorIndexOfId));
                _result.setUid(cursor.isNull(_cursorIndexOfUid) ? null : cursor.getString(_cursorIndexOfUid));
                _result.setEventGuid(cursor.isNull(_cursorIndexOfEventGuid) ? null : cursor.getString(_cursorIndexOfEventGuid));
                _result.setTime(cursor.getLong(_cursorIndexOfTime));
                _result.setType(cursor.isNull(_cursorIndexOfType) ? null : cursor.getString(_cursorIndexOfType));
                _result.setImg(cursor.isNull(_cursorIndexOfImg) ? null : cursor.getString(_cursorIndexOfImg));
                _result.setVideoStatus(cursor.getInt(_cursorIndexOfVideoStatus));
                _result.setEndtime(cursor.getLong(_cursorIndexOfEndtime));
                _result.setStarttime(cursor.getLong(_cursorIndexOfStarttime));
                _result.setWidth(cursor.getInt(_cursorIndexOfWidth));
                _result.setHeight(cursor.getInt(_cursorIndexOfHeight));
                _result.setInfo(cursor.isNull(_cursorIndexOfInfo) ? null : cursor.getString(_cursorIndexOfInfo));
                _result.setTimeStamp(cursor.getLong(_cursorIndexOfTimeStamp));
                _result.setName(cursor.isNull(_cursorIndexOfName) ? null : cursor.getString(_cursorIndexOfName));
                _result.setEventUserId(cursor.isNull(_cursorIndexOfEventUserId) ? null : cursor.getString(_cursorIndexOfEventUserId));
                _result.setMemberType(cursor.getInt(_cursorIndexOfMemberType));
                _result.setRemarks(cursor.isNull(_cursorIndexOfRemarks) ? null : cursor.getString(_cursorIndexOfRemarks));
                _result.setVideoSize(cursor.getLong(_cursorIndexOfVideoSize));
                _result.setUserId(cursor.getLong(_cursorIndexOfUserId));
                _result.setServerId(cursor.getInt(_cursorIndexOfServerId));
                _result.setDbDataMark(cursor.getInt(_cursorIndexOfDbDataMark));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            cursor.close();
            _statement.release();
        }
    }

    /**
     * Despite its name, this deletes every row for this user and server with time_stamp strictly
     * less than timeStamp and returns how many were removed.
     */
    @Override
    public int countUnread(long timeStamp, int serverId, long userId) {
        database.assertNotSuspendingTransaction();
        // Uses the shared user-and-server delete, not the server-wide one used by countByEvent.
        SupportSQLiteStatement _stmt = deleteBeforeStatement.acquire();
        _stmt.bindLong(1, timeStamp);
        _stmt.bindLong(2, userId);
        _stmt.bindLong(3, serverId);
        database.beginTransaction();
        try {
            int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            deleteBeforeStatement.release(_stmt);
        }
    }

    /**
     * Deletes every row on the server given by the second argument, for all users, whose
     * time_stamp is strictly less than timeStamp, and returns the number removed.
     */
    @Override
    public int countByEvent(long timeStamp, int directionFlag) {
        database.assertNotSuspendingTransaction();
        // This statement has only two placeholders, so nothing here restricts by user.
        SupportSQLiteStatement _stmt = deleteBeforeByServerStatement.acquire();
        _stmt.bindLong(1, timeStamp);
        // directionFlag is bound to the server_id placeholder, so its value is compared with
        // server_id.
        _stmt.bindLong(2, directionFlag);
        database.beginTransaction();
        try {
            int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            deleteBeforeByServerStatement.release(_stmt);
        }
    }

    /**
     * Sets remarks on the rows matching member type, user, server, uid and the guid argument, and
     * returns how many rows changed; despite its name it writes rather than counts.
     */
    @Override
    public int countByDevice(String guid, String uid, int memberType, String remarks, int serverId, long userId) {
        database.assertNotSuspendingTransaction();
        // Uses the statement whose placeholders run remarks, member_type, user_id, server_id, uid,
        // event_user_id.
        SupportSQLiteStatement _stmt = updateRemarksByMemberStatement.acquire();
        // A null remarks argument clears the column to SQL NULL for the matched rows.
        if (remarks == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, remarks);
        }
        // Placeholders 2 to 4 take memberType, userId and serverId in that order to follow the
        // SQL.
        _stmt.bindLong(2, memberType);
        _stmt.bindLong(3, userId);
        _stmt.bindLong(4, serverId);
        if (uid == null) {
            _stmt.bindNull(5);
        } else {
            _stmt.bindString(5, uid);
        }
        // guid is bound to the event_user_id placeholder; if it is null, no row can match and the
        // result is 0.
        if (guid == null) {
            _stmt.bindNull(6);
        } else {
            _stmt.bindString(6, guid);
        }
        database.beginTransaction();
        try {
            int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            updateRemarksByMemberStatement.release(_stmt);
        }
    }

    /**
     * Despite its name, this inserts nothing: it runs the remarks update, binding its six
     * arguments in order to remarks, uid, event_user_id, member_type, server_id and user_id, and
     * ignores the number of rows changed.
     */
    @Override
    public void insertMessage(String guid, String eventUid, String eventUserId, int serverId, int userId, long deviceId) {
        database.assertNotSuspendingTransaction();
        // Uses the second remarks statement, whose placeholder order differs from the one used by
        // countByDevice.
        SupportSQLiteStatement _stmt = updateRemarksByUidStatement.acquire();
        // The guid argument fills placeholder 1, the new remarks value; null clears remarks.
        if (guid == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, guid);
        }
        if (eventUid == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, eventUid);
        }
        if (eventUserId == null) {
            _stmt.bindNull(3);
        } else {
            _stmt.bindString(3, eventUserId);
        }
        // Placeholders 4 to 6 are member_type, server_id and user_id, so serverId, userId and
        // deviceId are compared with those columns in that order.
        _stmt.bindLong(4, serverId);
        _stmt.bindLong(5, userId);
        _stmt.bindLong(6, deviceId);
        database.beginTransaction();
        try {
            // The changed-row count is dropped; callers cannot tell whether any row matched.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateRemarksByUidStatement.release(_stmt);
        }
    }

    /**
     * Returns every row for this user and server with time_stamp strictly before timeStamp, newest
     * first and ties by larger id, with no limit, so the list can grow with the whole table.
     */
    @Override
    public List<EventInfo> getMessagesByEvent(long timeStamp, int serverId, long userId) {
        // No LIMIT clause, unlike the paging queries; the whole matching set is loaded into memory
        // at once.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from `camsc_message_list.db` where time_stamp < ? and user_id = ? and server_id = ? order by time_stamp desc, id desc", 3);
        _statement.bindLong(1, timeStamp);
        _statement.bindLong(2, userId);
        _statement.bindLong(3, serverId);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            int _cursorIndexOfEventGuid = CursorUtil.getColumnIndexOrThrow(cursor, "event_guid");
            int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(cursor, "time");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(cursor, "img");
            int _cursorIndexOfVideoStatus = CursorUtil.getColumnIndexOrThrow(cursor, "video_status");
            int _cursorIndexOfEndtime = CursorUtil.getColumnIndexOrThrow(cursor, "endtime");
            int _cursorIndexOfStarttime = CursorUtil.getColumnIndexOrThrow(cursor, "starttime");
            int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(cursor, "width");
            int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(cursor, "height");
            int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(cursor, "info");
            int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(cursor, "time_stamp");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int _cursorIndexOfEventUserId = CursorUtil.getColumnIndexOrThrow(cursor, "event_user_id");
            int _cursorIndexOfMemberType = CursorUtil.getColumnIndexOrThrow(cursor, "member_type");
            int _cursorIndexOfRemarks = CursorUtil.getColumnIndexOrThrow(cursor, "remarks");
            int _cursorIndexOfVideoSize = CursorUtil.getColumnIndexOrThrow(cursor, "video_size");
            int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
            int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(cursor, "server_id");
            int _cursorIndexOfDbDataMark = CursorUtil.getColumnIndexOrThrow(cursor, "db_data_mark");
            // Presized from the row count; an empty result yields an empty list, never null.
            List<EventInfo> _result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                EventInfo _item = new EventInfo();
                _item.setId(cursor.getLong(_cursorIndexOfId));
                _item.setUid(cursor.isNull(_cursorIndexOfUid) ? null : cursor.getString(_cursorIndexOfUid));
                _item.setEventGuid(cursor.isNull(_cursorIndexOfEventGuid) ? null : cursor.getString(_cursorIndexOfEventGuid));
                _item.setTime(cursor.getLong(_cursorIndexOfTime));
                _item.setType(cursor.isNull(_cursorIndexOfType) ? null : cursor.getString(_cursorIndexOfType));
                _item.setImg(cursor.isNull(_cursorIndexOfImg) ? null : cursor.getString(_cursorIndexOfImg));
                _item.setVideoStatus(cursor.getInt(_cursorIndexOfVideoStatus));
                _item.setEndtime(cursor.getLong(_cursorIndexOfEndtime));
                _item.setStarttime(cursor.getLong(_cursorIndexOfStarttime));
                _item.setWidth(cursor.getInt(_cursorIndexOfWidth));
                _item.setHeight(cursor.getInt(_cursorIndexOfHeight));
                _item.setInfo(cursor.isNull(_cursorIndexOfInfo) ? null : cursor.getString(_cursorIndexOfInfo));
                _item.setTimeStamp(cursor.getLong(_cursorIndexOfTimeStamp));
                _item.setName(cursor.isNull(_cursorIndexOfName) ? null : cursor.getString(_cursorIndexOfName));
                _item.setEventUserId(cursor.isNull(_cursorIndexOfEventUserId) ? null : cursor.getString(_cursorIndexOfEventUserId));
                _item.setMemberType(cursor.getInt(_cursorIndexOfMemberType));
                _item.setRemarks(cursor.isNull(_cursorIndexOfRemarks) ? null : cursor.getString(_cursorIndexOfRemarks));
                _item.setVideoSize(cursor.getLong(_cursorIndexOfVideoSize));
                _item.setUserId(cursor.getLong(_cursorIndexOfUserId));
                _item.setServerId(cursor.getInt(_cursorIndexOfServerId));
                _item.setDbDataMark(cursor.getInt(_cursorIndexOfDbDataMark));
                _result.add(_item);
            }
            return _result;
        } finally {
            cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns every row on one server, for all users, with time_stamp strictly before timeStamp,
     * newest first and ties by larger id.
     */
    @Override
    public List<EventInfo> getMessagesByType(long timeStamp, int serverId) {
        // The only read without a user_id filter, so rows of several users on the same server come
        // back mixed in one list.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from `camsc_message_list.db` where time_stamp < ? and server_id = ? order by time_stamp desc, id desc", 2);
        _statement.bindLong(1, timeStamp);
        // Two placeholders only: the time bound and server_id.
        _statement.bindLong(2, serverId);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            int _cursorIndexOfEventGuid = CursorUtil.getColumnIndexOrThrow(cursor, "event_guid");
            int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(cursor, "time");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(cursor, "img");
            int _cursorIndexOfVideoStatus = CursorUtil.getColumnIndexOrThrow(cursor, "video_status");
            int _cursorIndexOfEndtime = CursorUtil.getColumnIndexOrThrow(cursor, "endtime");
            int _cursorIndexOfStarttime = CursorUtil.getColumnIndexOrThrow(cursor, "starttime");
            int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(cursor, "width");
            int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(cursor, "height");
            int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(cursor, "info");
            int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(cursor, "time_stamp");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int _cursorIndexOfEventUserId = CursorUtil.getColumnIndexOrThrow(cursor, "event_user_id");
            int _cursorIndexOfMemberType = CursorUtil.getColumnIndexOrThrow(cursor, "member_type");
            int _cursorIndexOfRemarks = CursorUtil.getColumnIndexOrThrow(cursor, "remarks");
            int _cursorIndexOfVideoSize = CursorUtil.getColumnIndexOrThrow(cursor, "video_size");
            int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
            int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(cursor, "server_id");
            int _cursorIndexOfDbDataMark = CursorUtil.getColumnIndexOrThrow(cursor, "db_data_mark");
            List<EventInfo> _result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                EventInfo _item = new EventInfo();
                _item.setId(cursor.getLong(_cursorIndexOfId));
                _item.setUid(cursor.isNull(_cursorIndexOfUid) ? null : cursor.getString(_cursorIndexOfUid));
                _item.setEventGuid(cursor.isNull(_cursorIndexOfEventGuid) ? null : cursor.getString(_cursorIndexOfEventGuid));
                _item.setTime(cursor.getLong(_cursorIndexOfTime));
                _item.setType(cursor.isNull(_cursorIndexOfType) ? null : cursor.getString(_cursorIndexOfType));
                _item.setImg(cursor.isNull(_cursorIndexOfImg) ? null : cursor.getString(_cursorIndexOfImg));
                _item.setVideoStatus(cursor.getInt(_cursorIndexOfVideoStatus));
                _item.setEndtime(cursor.getLong(_cursorIndexOfEndtime));
                _item.setStarttime(cursor.getLong(_cursorIndexOfStarttime));
                _item.setWidth(cursor.getInt(_cursorIndexOfWidth));
                _item.setHeight(cursor.getInt(_cursorIndexOfHeight));
                _item.setInfo(cursor.isNull(_cursorIndexOfInfo) ? null : cursor.getString(_cursorIndexOfInfo));
                _item.setTimeStamp(cursor.getLong(_cursorIndexOfTimeStamp));
                _item.setName(cursor.isNull(_cursorIndexOfName) ? null : cursor.getString(_cursorIndexOfName));
                _item.setEventUserId(cursor.isNull(_cursorIndexOfEventUserId) ? null : cursor.getString(_cursorIndexOfEventUserId));
                _item.setMemberType(cursor.getInt(_cursorIndexOfMemberType));
                _item.setRemarks(cursor.isNull(_cursorIndexOfRemarks) ? null : cursor.getString(_cursorIndexOfRemarks));
                _item.setVideoSize(cursor.getLong(_cursorIndexOfVideoSize));
                _item.setUserId(cursor.getLong(_cursorIndexOfUserId));
                _item.setServerId(cursor.getInt(_cursorIndexOfServerId));
                _item.setDbDataMark(cursor.getInt(_cursorIndexOfDbDataMark));
                _result.add(_item);
            }
            return _result;
        } finally {
            cursor.close();
            _statement.release();
        }
    }
}
