/*
 * Room database for one table of time spans and counts keyed by server, user, start, end and time
 * zone, with one ServerInterfaceDaoImpl shared through serverInterfaceDao(). createOpenHelper only
 * wires the delegate; its create, drop, migrate, validate and open callbacks run when the helper
 * first opens the file. onOpen then fills mDatabase and starts the invalidation tracker, and DAO
 * queries and change notifications depend on these.
 */
package com.dralebex.dralebex.room.serverinface;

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

import app.sync.ServerInterfaceDao;
import app.sync.ServerInterfaceDaoImpl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ServerInterfaceDB_Impl extends ServerInterfaceDB {
  // Volatile for the unlocked first check in serverInterfaceDao().
  private volatile ServerInterfaceDao serverInterfaceDao;

  // Schema version 1. The strings after the delegate are the identity hash the file must carry and
  // a legacy hash accepted as an alternative.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The first hash argument at the end of this constructor must equal the identity_hash inserted
    // in createAllTables(). Both change together with the schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        // The five-column key means a row exists at most once per server, user, start_time,
        // end_time and time_zone. count is the only column outside the key, and none may be NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `camsc_server_interface.db` (`start_time` INTEGER NOT NULL, `end_time` INTEGER NOT NULL, `time_zone` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `server_id` INTEGER NOT NULL, `count` INTEGER NOT NULL, PRIMARY KEY(`server_id`, `user_id`, `start_time`, `end_time`, `time_zone`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This row is what later opens compare with the expected hash. Any other stored value
        // makes the open fail unless it equals the legacy hash.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '49de4fd1b559cf3bac49520795331f51')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        // Used for destructive migration: the table goes, callbacks get onDestructiveMigration,
        // and Room recreates the schema through createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `camsc_server_interface.db`");
        if (ServerInterfaceDB_Impl.this.mCallbacks != null) {
          int _size = ServerInterfaceDB_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            ((RoomDatabase.Callback) ServerInterfaceDB_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(final SupportSQLiteDatabase _db) {
        // Called only for a newly created file, after the tables exist.
        if (ServerInterfaceDB_Impl.this.mCallbacks != null) {
          int _size = ServerInterfaceDB_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            ((RoomDatabase.Callback) ServerInterfaceDB_Impl.this.mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase _db) {
        // This order matters: the connection is stored first, the tracker is then built on it, and
        // only then do callbacks run against it.
        ServerInterfaceDB_Impl.this.mDatabase = _db;
        ServerInterfaceDB_Impl.this.internalInitInvalidationTracker(_db);
        if (ServerInterfaceDB_Impl.this.mCallbacks != null) {
          int _size = ServerInterfaceDB_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            ((RoomDatabase.Callback) ServerInterfaceDB_Impl.this.mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase _db) {
        // Clears any FTS sync triggers ahead of migrations. None of the tables shown here use FTS.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
        // Key positions in the fourth Column argument follow the PRIMARY KEY order: server_id 1,
        // user_id 2, start_time 3, end_time 4, time_zone 5, and count 0.
        final HashMap<String, TableInfo.Column> _columnsCamscServerInterfaceDb = new HashMap<String, TableInfo.Column>(6);
        _columnsCamscServerInterfaceDb.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 3, null, 1));
        _columnsCamscServerInterfaceDb.put("end_time", new TableInfo.Column("end_time", "INTEGER", true, 4, null, 1));
        _columnsCamscServerInterfaceDb.put("time_zone", new TableInfo.Column("time_zone", "INTEGER", true, 5, null, 1));
        _columnsCamscServerInterfaceDb.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 2, null, 1));
        _columnsCamscServerInterfaceDb.put("server_id", new TableInfo.Column("server_id", "INTEGER", true, 1, null, 1));
        _columnsCamscServerInterfaceDb.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCamscServerInterfaceDb = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCamscServerInterfaceDb = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCamscServerInterfaceDb = new TableInfo("camsc_server_interface.db", _columnsCamscServerInterfaceDb, _foreignKeysCamscServerInterfaceDb, _indicesCamscServerInterfaceDb);
        // The live table is read back and compared column by column, including foreign keys and
        // indices. A mismatch returns false with the expected and found layouts in the message.
        final TableInfo _existingCamscServerInterfaceDb = TableInfo.read(_db, "camsc_server_interface.db");
        if (!_infoCamscServerInterfaceDb.equals(_existingCamscServerInterfaceDb)) {
          return new RoomOpenHelper.ValidationResult(false, "camsc_server_interface.db.\n"
                  + " Expected:\n" + _infoCamscServerInterfaceDb + "\n"
                  + " Found:\n" + _existingCamscServerInterfaceDb);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "49de4fd1b559cf3bac49520795331f51", "19d95f4b312baa067d7246d883a24c44");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // Nothing is opened yet; the callbacks fire on the helper's first database request.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    // No shadow tables or views are registered, so only this table's writes are tracked.
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "camsc_server_interface.db");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed when the database was
    // built.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `camsc_server_interface.db`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Both run in finally, after the transaction has closed. VACUUM runs only when no enclosing
      // transaction remains, since SQLite cannot VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Room compares these required converter classes with those supplied to the builder.
    _typeConvertersMap.put(ServerInterfaceDao.class, ServerInterfaceDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public ServerInterfaceDao serverInterfaceDao() {
    // Lock-free fast path on the volatile field. The re-check inside the lock makes sure only one
    // DAO instance is ever stored.
    if (serverInterfaceDao != null) {
      return serverInterfaceDao;
    } else {
      synchronized(this) {
        if(serverInterfaceDao == null) {
          serverInterfaceDao = new ServerInterfaceDaoImpl(this);
        }
        return serverInterfaceDao;
      }
    }
  }
}
