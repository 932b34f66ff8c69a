package com.dralebex.dralebex.room.cloud;

import W.f_2;

import androidx.room.h_2;
import androidx.room.n_2;
import androidx.room.q_2;
import androidx.room.r_2;

import app.cloud.CloudDao;
import app.cloud.CloudFileDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CloudDB_Impl extends CloudDB {
  // Volatile for the unlocked first check in cloudDao().
  private volatile CloudDao cloudDao;

  @Override
  protected X.c_2 i(h_2 config) {
    // The first hash argument at the end of this constructor must equal the identity_hash inserted
    // in a(). Both change together with the schema.
    final r_2 _openCallback = new r_2(config, new r_2.a_2(1) {
      @Override
      public void a(final X.b_2 _db) {
        // The table is literally named "camsc_cloud_list.db", the same string as the file name,
        // the n_2 table list in h() and the lookup in g(). Rename all of them together. The key
        // order server_id, user_id, cloud_files_id must match key positions 1, 2 and 3 in g().
        _db.n("CREATE TABLE IF NOT EXISTS `camsc_cloud_list.db` (`cloud_files_id` INTEGER NOT NULL, `uuid` TEXT, `file_name` TEXT, `duration` INTEGER NOT NULL, `file_size` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `url` TEXT, `exp_time` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `server_id` INTEGER NOT NULL, `db_data_mark` INTEGER NOT NULL, PRIMARY KEY(`server_id`, `user_id`, `cloud_files_id`))");
        _db.n("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.n("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bffbc6650b5c06e4b19b8fa9a331b5eb')");
      }

      @Override
      public void b(final X.b_2 _db) {
        // Dropping the table discards every stored row.
        _db.n("DROP TABLE IF EXISTS `camsc_cloud_list.db`");
        // h may be null. Each entry is cast to q_2.b_2 and given the database.
        if (CloudDB_Impl.this.h != null) {
          int _size = CloudDB_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            ((q_2.b_2) CloudDB_Impl.this.h.get(_i)).b(_db);
          }
        }
      }

      @Override
      protected void c(final X.b_2 _db) {
        if (CloudDB_Impl.this.h != null) {
          int _size = CloudDB_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            ((q_2.b_2) CloudDB_Impl.this.h.get(_i)).a(_db);
          }
        }
      }

      @Override
      public void d(final X.b_2 _db) {
        // Assigned before s(_db) and the h entries run, so they find it already set.
        CloudDB_Impl.this.a = _db;
        CloudDB_Impl.this.s(_db);
        if (CloudDB_Impl.this.h != null) {
          int _size = CloudDB_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            ((q_2.b_2) CloudDB_Impl.this.h.get(_i)).c(_db);
          }
        }
      }

      @Override
      public void e(final X.b_2 _db) {
      }

      @Override
      public void f(final X.b_2 _db) {
        W.c_2.a(_db);
      }

      @Override
      protected r_2.b_2 g(final X.b_2 _db) {
        // Capacity 11 equals the column count. The third argument is true exactly for the NOT NULL
        // columns. The fourth is the primary-key position: server_id 1, user_id 2, cloud_files_id
        // 3, and all others 0.
        final HashMap<String, f_2.a_2> _columnsCamscCloudListDb = new HashMap<String, f_2.a_2>(11);
        _columnsCamscCloudListDb.put("cloud_files_id", new f_2.a_2("cloud_files_id", "INTEGER", true, 3, null, 1));
        _columnsCamscCloudListDb.put("uuid", new f_2.a_2("uuid", "TEXT", false, 0, null, 1));
        _columnsCamscCloudListDb.put("file_name", new f_2.a_2("file_name", "TEXT", false, 0, null, 1));
        _columnsCamscCloudListDb.put("duration", new f_2.a_2("duration", "INTEGER", true, 0, null, 1));
        _columnsCamscCloudListDb.put("file_size", new f_2.a_2("file_size", "INTEGER", true, 0, null, 1));
        _columnsCamscCloudListDb.put("time_stamp", new f_2.a_2("time_stamp", "INTEGER", true, 0, null, 1));
        _columnsCamscCloudListDb.put("url", new f_2.a_2("url", "TEXT", false, 0, null, 1));
        _columnsCamscCloudListDb.put("exp_time", new f_2.a_2("exp_time", "INTEGER", true, 0, null, 1));
        _columnsCamscCloudListDb.put("user_id", new f_2.a_2("user_id", "INTEGER", true, 2, null, 1));
        _columnsCamscCloudListDb.put("server_id", new f_2.a_2("server_id", "INTEGER", true, 1, null, 1));
        _columnsCamscCloudListDb.put("db_data_mark", new f_2.a_2("db_data_mark", "INTEGER", true, 0, null, 1));
        final HashSet<f_2.b_2> _foreignKeysCamscCloudListDb = new HashSet<f_2.b_2>(0);
        final HashSet<f_2.d_2> _indicesCamscCloudListDb = new HashSet<f_2.d_2>(0);
        final f_2 _infoCamscCloudListDb = new f_2("camsc_cloud_list.db", _columnsCamscCloudListDb, _foreignKeysCamscCloudListDb, _indicesCamscCloudListDb);
        final f_2 _existingCamscCloudListDb = f_2.a(_db, "camsc_cloud_list.db");
        // Any difference in column, type, nullability or key position fails the check. The message
        // prints both the expected and the found layout.
        if (!_infoCamscCloudListDb.equals(_existingCamscCloudListDb)) {
          return new r_2.b_2(false, "camsc_cloud_list.db(com.dralebex.dralebex.room.cloud.CloudEntity).\n"
                  + " Expected:\n" + _infoCamscCloudListDb + "\n"
                  + " Found:\n" + _existingCamscCloudListDb);
        }
        return new r_2.b_2(true, null);
      }
    }, "bffbc6650b5c06e4b19b8fa9a331b5eb", "983c9f5516748713d3bf8437fb1574ff");
    final X.c_2.b_2 _sqliteConfig = X.c_2.b_2.a(config.b)
        .c(config.c)
        .b(_openCallback)
        .a();
    final X.c_2 _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected n_2 h() {
    final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    return new n_2(this, shadowTablesMap, viewTables, "camsc_cloud_list.db");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> n() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(CloudDao.class, CloudFileDaoImpl.getEmptyClassList());
    return _typeConvertersMap;
  }

  @Override
  public CloudDao cloudDao() {
    // Unlocked fast path. The synchronized recheck keeps one CloudFileDaoImpl per database object.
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
