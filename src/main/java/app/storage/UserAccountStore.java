/*
 * Stores a password per account and server id in an SQLite table, and scopes every lookup, update
 * and delete to the id from ServerConfig.getCurrentServerId. Accounts are lowercased before
 * matching, so lookups ignore letter case. savePassword calls hasAccount to choose between
 * updating the stored password and time or inserting a new row. getPassword returns an empty
 * string when no row matches. hasAccount borrows the helper it is given, while the other methods
 * open and close their own.
 */
package app.storage;

import app.api.ServerConfig;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserAccountStore {

    /**
     * This name is used both as the table name and as the database file name given to
     * UserDbHelper.
     */
    private final String tableName = "user";
    private final String accountColumn = "account";
    private final String passwordColumn = "password";
    private final String timeColumn = "time";
    private final String serverIdColumn = "server_id";
    /**
     * Version 2 makes SQLiteOpenHelper call onUpgrade on a database created at version 1, and
     * onUpgrade then adds the server_id column.
     */
    private final int dbVersion = 2;

    private Context context;

    public UserAccountStore(Context context) {
        this.context = context;
    }

    public void remove(String account) {
        System.out.println(account);
        UserDbHelper dbHelper = new UserDbHelper(context, tableName, dbVersion);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Deletes the lowercased account only under the current server id. Rows for the same
        // account under other server ids stay.
        database.delete(tableName,
                accountColumn + " = ? and " + serverIdColumn + " = ? ",
                new String[] {
                        account.toLowerCase(),
                        String.valueOf(ServerConfig.getCurrentServerId())
                });
        database.close();
        dbHelper.close();
    }

    public String getPassword(String account) {
        UserDbHelper dbHelper = new UserDbHelper(context, tableName, dbVersion);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query(tableName,
                new String[]{passwordColumn},
                accountColumn + " = ? and " + serverIdColumn + " = ?",
                new String[]{account.toLowerCase(), String.valueOf(ServerConfig.getCurrentServerId())},
                null,
                null,
                null
        );

        // Only the first matching row is read. With no match, the method falls through to close
        // everything and return an empty string.
        if (cursor.moveToFirst()) {
            String password = cursor.getString(cursor.getColumnIndex(passwordColumn));
            cursor.close();
            database.close();
            dbHelper.close();
            return password;
        }
        cursor.close();
        database.close();
        dbHelper.close();
        return "";
    }

    /**
     * Works on the caller's helper and closes only its cursor. The database stays open, so
     * savePassword can go on to update or insert through the same helper afterwards.
     */
    public boolean hasAccount(String account, SQLiteOpenHelper dbHelper) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query(tableName,
                null,
                accountColumn + " = ? and " + serverIdColumn + " = ?",
                new String[]{account.toLowerCase(), String.valueOf(ServerConfig.getCurrentServerId())},
                null,
                null,
                null
        );

        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    public void savePassword(String account, String password) {
        account = account.toLowerCase();
        password = password.toLowerCase();
        UserDbHelper dbHelper = new UserDbHelper(context, tableName, dbVersion);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // This check decides between update and insert, so each account and server id pair keeps
        // at most one row as long as every write goes through this method.
        if (hasAccount(account, dbHelper)) {
            ContentValues values = new ContentValues();
            values.put(passwordColumn, password);
            // Only updates set time explicitly. Inserted rows take the column default, which is
            // the local datetime at insert.
            values.put(timeColumn, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            database.update(tableName,
                    values,
                    accountColumn + " = ? and " + serverIdColumn + " = ?",
                    new String[] {account, String.valueOf(ServerConfig.getCurrentServerId())});
        } else {
            ContentValues values = new ContentValues();
            values.put(accountColumn, account);
            values.put(passwordColumn, password);
            // server_id is stored as an int here but bound as a string in the where clauses. The
            // column's INTEGER affinity converts the bound text before comparing, so the two still
            // match.
            values.put(serverIdColumn, ServerConfig.getCurrentServerId());
            database.insert(tableName, null, values);
        }
        database.close();
        dbHelper.close();
    }

    class UserDbHelper extends SQLiteOpenHelper {
        public UserDbHelper(Context context, String name, int version) {
            this(context, name, null, version);
        }

        public UserDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // account and password are NOT NULL. server_id defaults to 0 and time defaults to the
            // local datetime when the row is inserted.
            String user = "Create table user "
                    + "(account VARCHAR(50) NOT NULL, "
                    + "password VARCHAR(20) NOT NULL, "
                    + "server_id INTEGER(4) NOT NULL default 0, "
                    + "time TimeStamp NOT NULL DEFAULT (datetime('now','localtime')))";
            db.execSQL(user);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only a move to version 2 adds server_id, which gives existing rows server id 0.
            // onCreate already includes the column, so new databases never take this path.
            if (newVersion == 2) {
                db.execSQL("ALTER TABLE user ADD COLUMN server_id INTEGER(4) NOT NULL default 0");
            }
        }
    }

}
