/*
 * Implements the MessageDB Room database over one 21-column table of message rows keyed by server,
 * user and message id. createOpenHelper wires a version-1 delegate into a RoomOpenHelper; the
 * delegate creates the table and its identity-hash row, drops the table for destructive migration,
 * checks the on-disk schema against the expected columns, and on open records the database and
 * starts invalidation tracking before the callbacks run. clearAllTables wipes all rows, and
 * messageDao returns one MessageDaoImpl per database object, created lazily.
 */
package com.dralebex.dralebex.room.message;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.message.MessageDao;
import app.message.MessageDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDB_Impl extends MessageDB {
  // Volatile so messageDao()'s unlocked first read sees a DAO fully built by another thread.
  private volatile MessageDao messageDao;

  // Returns the helper produced by config.sqliteOpenHelperFactory, named by config.name and driven
  // by the RoomOpenHelper callback; the database is opened later through this helper, not here.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The first hash argument at the end of this constructor must match the identity_hash inserted
    // in createAllTables(). Both change together with the schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      // Runs on first creation of the file; with IF NOT EXISTS a repeated run leaves existing
      // tables and rows untouched.
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        // The table is literally named "camsc_message_list.db", the same string used for the file
        // name, in createInvalidationTracker() and in the lookup in onValidateSchema(). Rename all
        // of them together. Rows are keyed by (server_id, user_id, id), so the same id can exist
        // once per user and server pair.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `camsc_message_list.db` (`id` INTEGER NOT NULL, `uid` TEXT, `event_guid` TEXT, `time` TEXT, `type` TEXT, `img` TEXT, `video_status` INTEGER NOT NULL, `endtime` INTEGER NOT NULL, `starttime` INTEGER NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `info` TEXT, `time_stamp` INTEGER NOT NULL, `name` TEXT, `event_user_id` TEXT, `member_type` INTEGER NOT NULL, `remarks` TEXT, `video_size` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `server_id` INTEGER NOT NULL, `db_data_mark` INTEGER NOT NULL, PRIMARY KEY(`server_id`, `user_id`, `id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The master row with id 42 stores the schema hash; INSERT OR REPLACE rewrites that row
        // rather than adding a second one, and the helper compares it with the expected hash on
        // later opens.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e5eb63d5ab5e20afd84c25386500ea22')");
      }

      // Removes only the message table for a destructive migration, keeping room_master_table, and
      // then tells each registered callback.
      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `camsc_message_list.db`");
        // mCallbacks may be null. Each entry is cast to RoomDatabase.Callback and receives the
        // database.
        if (MessageDB_Impl.this.mCallbacks != null) {
          int _size = MessageDB_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            ((RoomDatabase.Callback) MessageDB_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(final SupportSQLiteDatabase _db) {
        if (MessageDB_Impl.this.mCallbacks != null) {
          int _size = MessageDB_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            ((RoomDatabase.Callback) MessageDB_Impl.this.mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase _db) {
        // Assigned before internalInitInvalidationTracker(_db) and the mCallbacks entries run, so
        // they find it already set.
        MessageDB_Impl.this.mDatabase = _db;
        MessageDB_Impl.this.internalInitInvalidationTracker(_db);
        if (MessageDB_Impl.this.mCallbacks != null) {
          int _size = MessageDB_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            ((RoomDatabase.Callback) MessageDB_Impl.this.mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase _db) {
      }

      // Drops full-text-search sync triggers before migrating; with no shadow tables listed in
      // createInvalidationTracker, this schema has none of its own.
      @Override
      public void onPreMigrate(final SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Checks the opened file against the expected layout; a false result makes the open helper
      // reject the database instead of handing it to the DAO.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsCamscMessageListDb = new HashMap<String, TableInfo.Column>(21);
        // Arguments are column name, SQL type, not-null flag, primary-key position (0 when outside
        // the key), default value and created-from marker; id sits at position 3, after server_id
        // at 1 and user_id at 2.
        _columnsCamscMessageListDb.put("id", new TableInfo.Column("id", "INTEGER", true, 3, null, 1));
        // Text columns carry notNull false to match their missing NOT NULL in the CREATE
        // statement, while integer columns such as video_status carry true.
        _columnsCamscMessageListDb.put("uid", new TableInfo.Column("uid", "TEXT", false, 0, null, 1));
        _columnsCamscMessageListDb.put("event_guid", new TableInfo.Column("event_guid", "TEXT", false, 0, null, 1));
        // time is stored as TEXT while time_stamp, starttime and endtime are INTEGER; changing a
        // type here without changing the CREATE statement fails validation.
        _columnsCamscMessageListDb.put("time", new TableInfo.Column("time", "TEXT", false, 0, null, 1));
        _columnsCamscMessageListDb.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
        _columnsCamscMessageListDb.put("img", new TableInfo.Column("img", "TEXT", false, 0, null, 1));
        _columnsCamscMessageListDb.put("video_status", new TableInfo.Column("video_status", "INTEGER", true, 0, null, 1));
        _columnsCamscMessageListDb.put("endtime", new TableInfo.Column("endtime", "INTEGER", true, 0, null, 1));
        _columnsCamscMessageListDb.put("starttime", new TableInfo.Column("starttime", "INTEGER", true, 0, null, 1));
        _columnsCamscMessageListDb.put("width", new TableInfo.Column("width", "INTEGER", true, 0, null, 1));
        _columnsCamscMessageListDb.put("height", new TableInfo.Column("height", "INTEGER", true, 0, null, 1));
        _columnsCamscMessageListDb.put("info", new TableInfo.Column("info", "TEXT", false, 0, null, 1));
        _columnsCamscMessageListDb.put("time_stamp", new TableInfo.Column("time_stamp", "INTEGER", true, 0, null, 1));
        _columnsCamscMessageListDb.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsCamscMessageListDb.put("event_user_id", new TableInfo.Column("event_user_id", "TEXT", false, 0, null, 1));
        _columnsCamscMessageListDb.put("member_type", new TableInfo.Column("member_type", "INTEGER", true, 0, null, 1));
        _columnsCamscMessageListDb.put("remarks", new TableInfo.Column("remarks", "TEXT", false, 0, null, 1));
        _columnsCamscMessageListDb.put("video_size", new TableInfo.Column("video_size", "INTEGER", true, 0, null, 1));
        _columnsCamscMessageListDb.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 2, null, 1));
        _columnsCamscMessageListDb.put("server_id", new TableInfo.Column("server_id", "INTEGER", true, 1, null, 1));
        _columnsCamscMessageListDb.put("db_data_mark", new TableInfo.Column("db_data_mark", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCamscMessageListDb = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCamscMessageListDb = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCamscMessageListDb = new TableInfo("camsc_message_list.db", _columnsCamscMessageListDb, _foreignKeysCamscMessageListDb, _indicesCamscMessageListDb);
        // Reads the actual layout from the open file; a missing table yields a description that
        // cannot equal the expected one.
        final TableInfo _existingCamscMessageListDb = TableInfo.read(_db, "camsc_message_list.db");
        // Any difference in columns, types, nullability, key positions, foreign keys or indices
        // fails; the message includes the table, the entity class and both descriptions.
        if (!_infoCamscMessageListDb.equals(_existingCamscMessageListDb)) {
          return new RoomOpenHelper.ValidationResult(false, "camsc_message_list.db(com.dralebex.dralebex.room.message.MessageEntity).\n"
                  + " Expected:\n" + _infoCamscMessageListDb + "\n"
                  + " Found:\n" + _existingCamscMessageListDb);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e5eb63d5ab5e20afd84c25386500ea22", "7cf56b292c6dc4cd9b6e2c17d8e039ce");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Tracks changes to the message table only; the empty maps declare no FTS shadow tables and no
  // views.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "camsc_message_list.db");
  }

  // Deletes all rows in one transaction; endTransaction runs in finally even if the DELETE throws,
  // and then nothing is deleted because success was never marked.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `camsc_message_list.db`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full checkpoint moves write-ahead-log content into the main file; the cursor is closed
      // straight away since only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // Skipped while an outer transaction is still open, because SQLite refuses VACUUM inside
      // one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps MessageDao to the converter classes its implementation reports through
  // getRequiredConverters.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MessageDao.class, MessageDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Double-checked locking on this object: once built, the DAO is returned without the lock, and
  // the recheck inside it stops two threads from each creating one.
  @Override
  public MessageDao messageDao() {
    if (messageDao != null) {
      return messageDao;
    } else {
      synchronized(this) {
        if(messageDao == null) {
          messageDao = new MessageDaoImpl(this);
        }
        return messageDao;
      }
    }
  }
}
