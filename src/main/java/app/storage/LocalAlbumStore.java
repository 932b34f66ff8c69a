/*
 * Keeps a local SQLite table of recorded files (path, name, device uid, format and timestamp) and
 * serves it back one page at a time, grouped by calendar day. replaceAll clears the table and
 * inserts the given list inside a transaction. getPage selects one page of rows newest first,
 * counts them per local date, and then walks the same page in order to fill each MediaGroup with
 * MediaFile objects. Each public call opens its own helper and database and closes both before it
 * returns.
 */
package app.storage;

import app.model.MediaFile;
import app.model.MediaGroup;
import app.model.RecordingFile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalAlbumStore {

    /**
     * This name is used both as the database file name given to the helper and as the table name
     * in every query.
     */
    private final String tableName = "localalbum";
    /**
     * This version is passed to SQLiteOpenHelper. onUpgrade is empty, so raising the version would
     * not change the schema.
     */
    private final int dbVersion = 1;
    private final String addressColumn = "address";
    private final String nameColumn = "name";
    private final String uidColumn = "uid";
    private final String formatColumn = "file_format";
    private final String timeStampColumn = "time_stamp";

    private Context context;

    public LocalAlbumStore(Context context) {
        this.context = context;
    }

    public Map<String, Object> getPage(int page, int pageSize) {
        SQLiteOpenHelper dbHelper = new LocalAlbumDbHelper(context, tableName, dbVersion);
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        // one page of entries, newest first
        String timestampSQL = "select * from " + tableName +
        " where time_stamp > 0 order by time_stamp desc " +
        "limit ";
        // The page is zero-based. For page 2 with pageSize 20 the offset is 40, giving "limit 40,
        // 20", which is rows 41 to 60. Rows still holding the column default time_stamp of 0 are
        // excluded by the query.
        int start = page * pageSize;
        timestampSQL += start + ", " + pageSize;

        // group the page by date
        String groupSQL = "select date(" + timeStampColumn + ", 'unixepoch','localtime') as mydate,"
                + " count(*) as count from ("
                + timestampSQL
                + ") group by mydate order by mydate desc";

        // The page query runs as a subquery, so the counts cover only this page. date() turns
        // epoch seconds into a local yyyy-MM-dd string, and sorting those strings descending
        // matches the newest-first order of the rows. For example, 20 rows spread over three days
        // give three groups whose counts add up to 20.
        Cursor cursor = database.rawQuery(groupSQL, null);
        ArrayList<MediaGroup> groupList = new ArrayList<>();
        // An empty page yields no groups, so loadGroups fills nothing and the total is 0.
        if ( cursor.moveToFirst() ) {
            do {
                String mydate = cursor.getString(cursor.getColumnIndex("mydate"));
                int count = cursor.getInt(cursor.getColumnIndex("count"));
                groupList.add(new MediaGroup(mydate, count));
            } while (cursor.moveToNext());
        }

        // fill each group with its files
        int total = loadGroups(database, timestampSQL, groupList);

        cursor.close();
        database.close();
        dbHelper.close();

        Map<String, Object> map = new HashMap<>();
        // num is the number of rows on this page, at most pageSize, not the size of the whole
        // table.
        map.put("num", total);
        map.put("data",groupList);
        return map;
    }

    public void replaceAll(List<RecordingFile> recordingFileList) {
        // A null list leaves the table untouched, while an empty list still clears it.
        if (recordingFileList == null) {
            return;
        }
        SQLiteOpenHelper dbHelper = new LocalAlbumDbHelper(context, tableName, dbVersion);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Clears every row first, so after a successful call the table holds exactly the given
        // list.
        database.delete(tableName, null, null);
        // All inserts share one transaction. endTransaction commits them only if
        // setTransactionSuccessful was reached, and otherwise rolls them back before the exception
        // propagates.
        database.beginTransaction();
        try {
            for (int i = 0; i < recordingFileList.size(); i++) {
                RecordingFile file = recordingFileList.get(i);
                ContentValues values = new ContentValues();
                values.put(addressColumn, file.getPath());
                values.put(nameColumn, file.getFileName());
                values.put(uidColumn, file.getDeviceUid());
                values.put(formatColumn, file.getExtension());
                values.put(timeStampColumn, file.getTimestamp());
                database.insert(tableName, null, values);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            throw e;
        } finally {
            database.endTransaction();
        }
        database.close();;
        dbHelper.close();
    }

    /**
     * Runs the page query again and hands its rows to the groups in order, each group taking as
     * many consecutive rows as its getProgress value. If those values are 3 and 2, the first group
     * gets rows 0 to 2 and the second gets rows 3 and 4. This relies on both queries returning the
     * same rows in the same order. The return value is the number of rows in the page.
     */
    private int loadGroups(SQLiteDatabase database, String dataSQL, ArrayList<MediaGroup> groupList) {
        Cursor cursor = database.rawQuery(dataSQL, null);
        int count = cursor.getCount();
        int rowIndex = 0;
        for (int i = 0; i < groupList.size(); i++) {
            ArrayList<MediaFile> mediaList = new ArrayList<>();
            for (int j = 0; j < groupList.get(i).getProgress(); j++) {
                cursor.moveToPosition(rowIndex);
                MediaFile media = MediaFile.create(cursor.getString(cursor.getColumnIndex(addressColumn)));
                // A row for which MediaFile.create returns null is dropped, but rowIndex still
                // advances, so later groups keep their own rows.
                if (media != null) {
                    mediaList.add(media);
                }
                rowIndex++;
            }
            groupList.get(i).getFiles().addAll(mediaList);
        }
        cursor.close();
        return count;
    }

    class LocalAlbumDbHelper extends SQLiteOpenHelper {

        public LocalAlbumDbHelper(Context context, String name, int version) {
            this(context, name, null, version);
        }

        public LocalAlbumDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // No column is declared NOT NULL. time_stamp defaults to 0, and rows left at that
            // default never appear in getPage.
            String user = "Create table localalbum "
                    + "(uid VARCHAR(30), name VARCHAR(50), "
                    + "file_format VARCHAR(10), "
                    + "time_stamp INTEGER(20) DEFAULT 0, "
                    + "address VARCHAR(250))";
            db.execSQL(user);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

}
