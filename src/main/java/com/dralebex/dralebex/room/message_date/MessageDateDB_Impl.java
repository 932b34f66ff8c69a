/*
 * Room database for one table keyed by server, user and date text, with a shared
 * MessageDateDaoImpl handed out by messageDateDao(). Room calls createOpenHelper and
 * createInvalidationTracker while building the database, but the delegate callbacks inside run
 * later, when the file is first opened. Those callbacks create, drop, migrate or validate the
 * schema. onOpen then stores the open connection in mDatabase and starts the invalidation tracker,
 * and the DAO relies on both.
 */
package com.dralebex.dralebex.room.message_date;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import message.date.MessageDateDao;
import message.date.MessageDateDaoImpl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDateDB_Impl extends MessageDateDB {
  // Volatile for the unlocked first check in messageDateDao().
  private volatile MessageDateDao messageDateDao;

  // Delegate(1) declares schema version 1. The two strings after the delegate are the expected
  // identity hash and a legacy hash that Room also accepts.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The first hash argument at the end of this constructor must equal the identity_hash inserted
    // in createAllTables(). Both change together with the schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        // The key is the triple server_id, user_id, time, so each user on each server has at most
        // one row per time string. Every column is NOT NULL, and onValidateSchema expects the
        // same.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `camsc_message_date_list.db` (`time` TEXT NOT NULL, `total` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `server_id` INTEGER NOT NULL, `last_event_id` INTEGER NOT NULL, `first_event_id` INTEGER NOT NULL, `time_zone` INTEGER NOT NULL, PRIMARY KEY(`server_id`, `user_id`, `time`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Later opens read this row and compare it with the expected hash. An unmatched value
        // fails the open unless it equals the legacy hash.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b48a79f59b928be86829f56d67a51b3b')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        // Runs on destructive migration: the table is dropped, each registered callback is told,
        // and Room then rebuilds the schema through createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `camsc_message_date_list.db`");
        if (MessageDateDB_Impl.this.mCallbacks != null) {
          int _size = MessageDateDB_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            ((RoomDatabase.Callback) MessageDateDB_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(final SupportSQLiteDatabase _db) {
        // Reached only when the file is created fresh, after createAllTables, so callbacks see an
        // empty table.
        if (MessageDateDB_Impl.this.mCallbacks != null) {
          int _size = MessageDateDB_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            ((RoomDatabase.Callback) MessageDateDB_Impl.this.mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase _db) {
        // mDatabase is set before the tracker is initialised, and both happen before the
        // callbacks, so any query a callback makes goes through a tracked connection.
        MessageDateDB_Impl.this.mDatabase = _db;
        MessageDateDB_Impl.this.internalInitInvalidationTracker(_db);
        if (MessageDateDB_Impl.this.mCallbacks != null) {
          int _size = MessageDateDB_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            ((RoomDatabase.Callback) MessageDateDB_Impl.this.mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase _db) {
        // Removes any FTS sync triggers before migration steps run. The schema shown here has no
        // FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
        // The fourth Column argument is the column's position in the primary key: server_id 1,
        // user_id 2, time 3, and 0 for the others. Reordering the key in the CREATE statement must
        // be matched here.
        final HashMap<String, TableInfo.Column> _columnsCamscMessageDateListDb = new HashMap<String, TableInfo.Column>(7);
        _columnsCamscMessageDateListDb.put("time", new TableInfo.Column("time", "TEXT", true, 3, null, 1));
        _columnsCamscMessageDateListDb.put("total", new TableInfo.Column("total", "INTEGER", true, 0, null, 1));
        _columnsCamscMessageDateListDb.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 2, null, 1));
        _columnsCamscMessageDateListDb.put("server_id", new TableInfo.Column("server_id", "INTEGER", true, 1, null, 1));
        _columnsCamscMessageDateListDb.put("last_event_id", new TableInfo.Column("last_event_id", "INTEGER", true, 0, null, 1));
        _columnsCamscMessageDateListDb.put("first_event_id", new TableInfo.Column("first_event_id", "INTEGER", true, 0, null, 1));
        _columnsCamscMessageDateListDb.put("time_zone", new TableInfo.Column("time_zone", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCamscMessageDateListDb = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCamscMessageDateListDb = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCamscMessageDateListDb = new TableInfo("camsc_message_date_list.db", _columnsCamscMessageDateListDb, _foreignKeysCamscMessageDateListDb, _indicesCamscMessageDateListDb);
        // TableInfo.read takes the live columns, foreign keys and indices from SQLite. equals
        // compares all of them, so a changed type or an extra index fails validation, and the
        // message carries both descriptions.
        final TableInfo _existingCamscMessageDateListDb = TableInfo.read(_db, "camsc_message_date_list.db");
        if (!_infoCamscMessageDateListDb.equals(_existingCamscMessageDateListDb)) {
          return new RoomOpenHelper.ValidationResult(false, "camsc_message_date_list.db.\n"
                  + " Expected:\n" + _infoCamscMessageDateListDb + "\n"
                  + " Found:\n" + _existingCamscMessageDateListDb);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b48a79f59b928be86829f56d67a51b3b", "15bfcb8dc2d73bff822b9357971af883");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The helper opens lazily: the callbacks above run on its first getWritableDatabase or
    // getReadableDatabase call.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    // With no shadow tables or views, the tracker watches only this one table for writes.
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "camsc_message_date_list.db");
  }

  @Override
  public void clearAllTables() {
    // Rejects calls on the main thread unless the database was built to allow main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `camsc_message_date_list.db`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after the transaction ends, whether or not the DELETE
      // succeeded. VACUUM is skipped while an outer transaction is still open, because SQLite
      // refuses it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Room checks this map against the converters given to the builder, so the DAO's needs are
    // known before any query runs.
    _typeConvertersMap.put(MessageDateDao.class, MessageDateDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public MessageDateDao messageDateDao() {
    // The volatile read returns the cached DAO without locking. The second check under the lock
    // stops two threads from each creating one.
    if (messageDateDao != null) {
      return messageDateDao;
    } else {
      synchronized(this) {
        if(messageDateDao == null) {
          messageDateDao = new MessageDateDaoImpl(this);
        }
        return messageDateDao;
      }
    }
  }
}
