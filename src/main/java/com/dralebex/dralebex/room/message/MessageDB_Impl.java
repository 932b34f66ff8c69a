package com.dralebex.dralebex.room.message;

import W.f_2;

import androidx.room.h_2;
import androidx.room.n_2;
import androidx.room.q_2;
import androidx.room.r_2;

import app.message.MessageDao;
import app.message.MessageDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDB_Impl extends MessageDB {
  // Volatile for the unlocked first check in messageDao().
  private volatile MessageDao messageDao;

  @Override
  protected X.c_2 i(h_2 config) {
    // The first hash argument at the end of this constructor must match the identity_hash inserted
    // in a(). Both change together with the schema.
    final r_2 _openCallback = new r_2(config, new r_2.a_2(1) {
      @Override
      public void a(final X.b_2 _db) {
        // The table is literally named "camsc_message_list.db", the same string used for the file
        // name, in h() and in the lookup in g(). Rename all of them together. Rows are keyed by
        // (server_id, user_id, id), so the same id can exist once per user and server pair.
        _db.n("CREATE TABLE IF NOT EXISTS `camsc_message_list.db` (`id` INTEGER NOT NULL, `uid` TEXT, `event_guid` TEXT, `time` TEXT, `type` TEXT, `img` TEXT, `video_status` INTEGER NOT NULL, `endtime` INTEGER NOT NULL, `starttime` INTEGER NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `info` TEXT, `time_stamp` INTEGER NOT NULL, `name` TEXT, `event_user_id` TEXT, `member_type` INTEGER NOT NULL, `remarks` TEXT, `video_size` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `server_id` INTEGER NOT NULL, `db_data_mark` INTEGER NOT NULL, PRIMARY KEY(`server_id`, `user_id`, `id`))");
        // room_master_table always holds a single row with id 42. INSERT OR REPLACE overwrites it
        // instead of adding a second row.
        _db.n("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.n("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e5eb63d5ab5e20afd84c25386500ea22')");
      }

      @Override
      public void b(final X.b_2 _db) {
        // Dropping the table discards every stored message row.
        _db.n("DROP TABLE IF EXISTS `camsc_message_list.db`");
        // h may be null. Each entry is cast to q_2.b_2 and receives the database.
        if (MessageDB_Impl.this.h != null) {
          int _size = MessageDB_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            ((q_2.b_2) MessageDB_Impl.this.h.get(_i)).b(_db);
          }
        }
      }

      @Override
      protected void c(final X.b_2 _db) {
        if (MessageDB_Impl.this.h != null) {
          int _size = MessageDB_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            ((q_2.b_2) MessageDB_Impl.this.h.get(_i)).a(_db);
          }
        }
      }

      @Override
      public void d(final X.b_2 _db) {
        // Assigned before s(_db) and the h entries run, so they find it already set.
        MessageDB_Impl.this.a = _db;
        MessageDB_Impl.this.s(_db);
        if (MessageDB_Impl.this.h != null) {
          int _size = MessageDB_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            ((q_2.b_2) MessageDB_Impl.this.h.get(_i)).c(_db);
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
        // Capacity 21 equals the column count. The third argument is true exactly for the NOT NULL
        // columns. The fourth is the primary-key position: server_id 1, user_id 2, id 3, and all
        // others 0.
        final HashMap<String, f_2.a_2> _columnsCamscMessageListDb = new HashMap<String, f_2.a_2>(21);
        _columnsCamscMessageListDb.put("id", new f_2.a_2("id", "INTEGER", true, 3, null, 1));
        _columnsCamscMessageListDb.put("uid", new f_2.a_2("uid", "TEXT", false, 0, null, 1));
        _columnsCamscMessageListDb.put("event_guid", new f_2.a_2("event_guid", "TEXT", false, 0, null, 1));
        _columnsCamscMessageListDb.put("time", new f_2.a_2("time", "TEXT", false, 0, null, 1));
        _columnsCamscMessageListDb.put("type", new f_2.a_2("type", "TEXT", false, 0, null, 1));
        _columnsCamscMessageListDb.put("img", new f_2.a_2("img", "TEXT", false, 0, null, 1));
        _columnsCamscMessageListDb.put("video_status", new f_2.a_2("video_status", "INTEGER", true, 0, null, 1));
        _columnsCamscMessageListDb.put("endtime", new f_2.a_2("endtime", "INTEGER", true, 0, null, 1));
        _columnsCamscMessageListDb.put("starttime", new f_2.a_2("starttime", "INTEGER", true, 0, null, 1));
        _columnsCamscMessageListDb.put("width", new f_2.a_2("width", "INTEGER", true, 0, null, 1));
        _columnsCamscMessageListDb.put("height", new f_2.a_2("height", "INTEGER", true, 0, null, 1));
        _columnsCamscMessageListDb.put("info", new f_2.a_2("info", "TEXT", false, 0, null, 1));
        _columnsCamscMessageListDb.put("time_stamp", new f_2.a_2("time_stamp", "INTEGER", true, 0, null, 1));
        _columnsCamscMessageListDb.put("name", new f_2.a_2("name", "TEXT", false, 0, null, 1));
        _columnsCamscMessageListDb.put("event_user_id", new f_2.a_2("event_user_id", "TEXT", false, 0, null, 1));
        _columnsCamscMessageListDb.put("member_type", new f_2.a_2("member_type", "INTEGER", true, 0, null, 1));
        _columnsCamscMessageListDb.put("remarks", new f_2.a_2("remarks", "TEXT", false, 0, null, 1));
        _columnsCamscMessageListDb.put("video_size", new f_2.a_2("video_size", "INTEGER", true, 0, null, 1));
        _columnsCamscMessageListDb.put("user_id", new f_2.a_2("user_id", "INTEGER", true, 2, null, 1));
        _columnsCamscMessageListDb.put("server_id", new f_2.a_2("server_id", "INTEGER", true, 1, null, 1));
        _columnsCamscMessageListDb.put("db_data_mark", new f_2.a_2("db_data_mark", "INTEGER", true, 0, null, 1));
        final HashSet<f_2.b_2> _foreignKeysCamscMessageListDb = new HashSet<f_2.b_2>(0);
        final HashSet<f_2.d_2> _indicesCamscMessageListDb = new HashSet<f_2.d_2>(0);
        final f_2 _infoCamscMessageListDb = new f_2("camsc_message_list.db", _columnsCamscMessageListDb, _foreignKeysCamscMessageListDb, _indicesCamscMessageListDb);
        // Reads the table as it exists on disk under the same literal name used in the CREATE
        // statement.
        final f_2 _existingCamscMessageListDb = f_2.a(_db, "camsc_message_list.db");
        // Any difference in columns, types, nullability or key positions fails the check. The
        // message prints both the expected and the found layout.
        if (!_infoCamscMessageListDb.equals(_existingCamscMessageListDb)) {
          return new r_2.b_2(false, "camsc_message_list.db(com.dralebex.dralebex.room.message.MessageEntity).\n"
                  + " Expected:\n" + _infoCamscMessageListDb + "\n"
                  + " Found:\n" + _existingCamscMessageListDb);
        }
        return new r_2.b_2(true, null);
      }
    }, "e5eb63d5ab5e20afd84c25386500ea22", "7cf56b292c6dc4cd9b6e2c17d8e039ce");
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
    return new n_2(this, shadowTablesMap, viewTables, "camsc_message_list.db");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> n() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MessageDao.class, MessageDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public MessageDao messageDao() {
    // Unlocked fast path. The synchronized recheck ensures only one MessageDaoImpl per database
    // object.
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
