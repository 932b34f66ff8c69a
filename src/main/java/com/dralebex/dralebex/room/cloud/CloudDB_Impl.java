/*
 * Implements the CloudDB Room database over one table of cloud file rows keyed by server, user and
 * file id. createOpenHelper wraps a version-1 delegate in a RoomOpenHelper; the delegate creates
 * the table and its identity-hash row, drops the table for destructive migration, compares the
 * on-disk schema with the expected columns, and on open records the database and starts
 * invalidation tracking before the callbacks run. clearAllTables empties the table, and cloudDao
 * hands out one CloudFileDaoImpl per database object, built on first use.
 */
package com.dralebex.dralebex.room.cloud;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.cloud.CloudDao;
import app.cloud.CloudFileDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CloudDB_Impl extends CloudDB {
  // Volatile so the unlocked first read in cloudDao() sees a DAO that another thread has fully
  // built.
  private volatile CloudDao cloudDao;

  // Returns the helper made by config.sqliteOpenHelperFactory, named by config.name and driven by
  // the RoomOpenHelper callback; nothing is opened here.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The first hash argument at the end of this constructor must equal the identity_hash inserted
    // in createAllTables(). Both change together with the schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      // Runs when the file is first created; IF NOT EXISTS keeps a repeated run from failing on
      // tables already present.
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        // The table is literally named "camsc_cloud_list.db", the same string as the file name, the
        // InvalidationTracker table list in createInvalidationTracker() and the lookup in
        // onValidateSchema(). Rename all of them together. The key order server_id, user_id,
        // cloud_files_id must match key positions 1, 2 and 3 in onValidateSchema().
        _db.execSQL("CREATE TABLE IF NOT EXISTS `camsc_cloud_list.db` (`cloud_files_id` INTEGER NOT NULL, `uuid` TEXT, `file_name` TEXT, `duration` INTEGER NOT NULL, `file_size` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `url` TEXT, `exp_time` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `server_id` INTEGER NOT NULL, `db_data_mark` INTEGER NOT NULL, PRIMARY KEY(`server_id`, `user_id`, `cloud_files_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // A single master row with id 42 stores the schema hash; INSERT OR REPLACE rewrites that
        // row instead of adding another.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bffbc6650b5c06e4b19b8fa9a331b5eb')");
      }

      // Used for destructive migration: removes only the data table, keeping room_master_table,
      // then notifies each callback.
      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `camsc_cloud_list.db`");
        // mCallbacks may be null. Each entry is cast to RoomDatabase.Callback and given the
        // database.
        if (CloudDB_Impl.this.mCallbacks != null) {
          int _size = CloudDB_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            ((RoomDatabase.Callback) CloudDB_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(final SupportSQLiteDatabase _db) {
        if (CloudDB_Impl.this.mCallbacks != null) {
          int _size = CloudDB_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            ((RoomDatabase.Callback) CloudDB_Impl.this.mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase _db) {
        // Assigned before internalInitInvalidationTracker(_db) and the mCallbacks entries run, so
        // they find it already set.
        CloudDB_Impl.this.mDatabase = _db;
        CloudDB_Impl.this.internalInitInvalidationTracker(_db);
        if (CloudDB_Impl.this.mCallbacks != null) {
          int _size = CloudDB_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            ((RoomDatabase.Callback) CloudDB_Impl.this.mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase _db) {
      }

      // Clears full-text-search sync triggers before migrating; createInvalidationTracker lists no
      // shadow tables, so this schema has no FTS table of its own.
      @Override
      public void onPreMigrate(final SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Builds the expected table description from the entity's columns and compares it with what
      // TableInfo.read finds in the file; a false result makes the open helper reject the
      // database.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsCamscCloudListDb = new HashMap<String, TableInfo.Column>(11);
        // Column arguments are name, SQL type, not-null flag, primary-key position (0 for columns
        // outside the key), default value and a created-from marker; cloud_files_id is position 3,
        // the last key column.
        _columnsCamscCloudListDb.put("cloud_files_id", new TableInfo.Column("cloud_files_id", "INTEGER", true, 3, null, 1));
        _columnsCamscCloudListDb.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, 1));
        _columnsCamscCloudListDb.put("file_name", new TableInfo.Column("file_name", "TEXT", false, 0, null, 1));
        _columnsCamscCloudListDb.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
        _columnsCamscCloudListDb.put("file_size", new TableInfo.Column("file_size", "INTEGER", true, 0, null, 1));
        _columnsCamscCloudListDb.put("time_stamp", new TableInfo.Column("time_stamp", "INTEGER", true, 0, null, 1));
        _columnsCamscCloudListDb.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, 1));
        _columnsCamscCloudListDb.put("exp_time", new TableInfo.Column("exp_time", "INTEGER", true, 0, null, 1));
        _columnsCamscCloudListDb.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 2, null, 1));
        _columnsCamscCloudListDb.put("server_id", new TableInfo.Column("server_id", "INTEGER", true, 1, null, 1));
        _columnsCamscCloudListDb.put("db_data_mark", new TableInfo.Column("db_data_mark", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCamscCloudListDb = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCamscCloudListDb = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCamscCloudListDb = new TableInfo("camsc_cloud_list.db", _columnsCamscCloudListDb, _foreignKeysCamscCloudListDb, _indicesCamscCloudListDb);
        final TableInfo _existingCamscCloudListDb = TableInfo.read(_db, "camsc_cloud_list.db");
        // Any difference in columns, types, nullability, key positions, foreign keys or indices
        // fails; the message names the table and entity and prints both descriptions.
        if (!_infoCamscCloudListDb.equals(_existingCamscCloudListDb)) {
          return new RoomOpenHelper.ValidationResult(false, "camsc_cloud_list.db(com.dralebex.dralebex.room.cloud.CloudEntity).\n"
                  + " Expected:\n" + _infoCamscCloudListDb + "\n"
                  + " Found:\n" + _existingCamscCloudListDb);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "bffbc6650b5c06e4b19b8fa9a331b5eb", "983c9f5516748713d3bf8437fb1574ff");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Observes only the single data table; the empty maps declare no FTS shadow tables and no views.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "camsc_cloud_list.db");
  }

  // Deletes every row in one transaction; endTransaction runs in finally even if the DELETE
  // throws, and then no rows are removed because success was never marked.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `camsc_cloud_list.db`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped while an outer one is still
      // open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps the DAO interface to the converter classes its implementation reports as required.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(CloudDao.class, CloudFileDaoImpl.getEmptyClassList());
    return _typeConvertersMap;
  }

  // Double-checked locking on this database object: once built, the DAO is returned without the
  // lock, and the recheck under the lock stops two threads from each creating one.
  @Override
  public CloudDao cloudDao() {
    if (cloudDao != null) {
      return cloudDao;
    } else {
      synchronized(this) {
        if(cloudDao == null) {
          cloudDao = new CloudFileDaoImpl(this);
        }
        return cloudDao;
      }
    }
  }
}
