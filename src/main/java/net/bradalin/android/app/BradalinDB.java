/*
 * SQLite queue of local files waiting for automatic upload, with one row per local path and the
 * time of the last attempt in epoch seconds. addUpload inserts rows with a timestamp of 0 so they
 * are eligible at once. getNextUploadEntry returns the least recently attempted row that has not
 * been tried in the last 300 seconds, and stamps it with the current time. removeUploadEntry
 * deletes a row by its path. open must run before any other method, because it sets w_db.
 */
package net.bradalin.android.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;

public class BradalinDB extends SQLiteOpenHelper {
    private static final String TAG = BradalinDB.class.getName();

    private static final String DATABASE_NAME = "bradalin.db";
    private static final int DATABASE_VERSION = 2;

    private static final String TABLE_AUTO_UPLOAD = "upload";
    private static final String COLUMN_AUTO_UPLOAD_ID = "id";
    private static final String COLUMN_AUTO_UPLOAD_PATH = "local_path";
    private static final String COLUMN_AUTO_UPLOAD_NAME = "name";
    private static final String COLUMN_AUTO_UPLOAD_LAST = "last";

    /**
     * Retry back-off: an entry returned by getNextUploadEntry is skipped for the next five
     * minutes.
     */
    private static final int MIN_SECS_SINCE_LAST_ATTEMPT = 300;

    /**
     * The name column is UNIQUE as well as the path, so two files with the same last path segment
     * in different folders cannot both be queued; the second insert returns -1.
     */
    private static final String TABLE_AUTO_UPLOAD_CREATE =
            "CREATE TABLE " + TABLE_AUTO_UPLOAD + " (" +
                    COLUMN_AUTO_UPLOAD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_AUTO_UPLOAD_PATH + " TEXT NOT NULL UNIQUE, " +
                    COLUMN_AUTO_UPLOAD_NAME + " TEXT NOT NULL UNIQUE, " +
                    COLUMN_AUTO_UPLOAD_LAST    + " INTEGER NOT NULL);";

    private SQLiteDatabase w_db;

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "Database create: version " + DATABASE_VERSION);
        db.execSQL(TABLE_AUTO_UPLOAD_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 1 to version 2 is handled, and it drops and recreates the
        // table, which discards all queued entries.
        if(oldVersion == 1 && newVersion == DATABASE_VERSION) {
            Log.i(TAG, "Database upgrade: version " + oldVersion + " -> " + newVersion);
            db.execSQL("DROP TABLE " + TABLE_AUTO_UPLOAD);
            db.execSQL(TABLE_AUTO_UPLOAD_CREATE);
        }
    }

    public BradalinDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void open() {
        w_db = this.getWritableDatabase();
    }

    public boolean addUpload(String src) {
        ContentValues vals = new ContentValues();
        // The name is the last segment after '/', for example "/sdcard/DCIM/a.jpg" becomes
        // "a.jpg". Because split drops trailing empty strings, "dir/b/" gives "b".
        String[] pathElements = src.split("/");
        vals.put(COLUMN_AUTO_UPLOAD_PATH, src);
        vals.put(COLUMN_AUTO_UPLOAD_NAME, pathElements[pathElements.length - 1]);
        // new Date(0) is the epoch, so the value is 0. That is below any maxAge, which makes new
        // entries eligible at once and first in ascending order.
        vals.put(COLUMN_AUTO_UPLOAD_LAST, (int) (new Date(0).getTime() / 1000));
        // insert returns -1 when a constraint fails, such as a duplicate path or name.
        return w_db.insert(TABLE_AUTO_UPLOAD, null, vals) != -1;
    }

    private void timestampUploadEntry(int id, int ts) {
        ContentValues vals = new ContentValues();
        vals.put(COLUMN_AUTO_UPLOAD_LAST, ts);
        w_db.update(TABLE_AUTO_UPLOAD, vals, COLUMN_AUTO_UPLOAD_ID + " = " + id, null);
    }

    public static class UploadEntry {
        public UploadEntry() {
        }
        public int id;
        public String srcPath;
        public String toString() {
            return "UploadEntry[" + id + ":" + srcPath + "]";
        }
    }

    public synchronized void removeUploadEntry(String path) {
        w_db.delete(BradalinDB.TABLE_AUTO_UPLOAD, BradalinDB.COLUMN_AUTO_UPLOAD_PATH + " = ?", new String[] { path });
    }

    public synchronized BradalinDB.UploadEntry getNextUploadEntry() {
        BradalinDB.UploadEntry rv = null;
        // skip entries attempted within the last MIN_SECS_SINCE_LAST_ATTEMPT seconds
        int maxAge = (int) (new Date().getTime() / 1000) - BradalinDB.MIN_SECS_SINCE_LAST_ATTEMPT;
        Cursor c = w_db.query(TABLE_AUTO_UPLOAD, new String[] {
                        BradalinDB.COLUMN_AUTO_UPLOAD_ID,
                        BradalinDB.COLUMN_AUTO_UPLOAD_PATH},
                BradalinDB.COLUMN_AUTO_UPLOAD_LAST + " < " + maxAge, null, null, null, BradalinDB.COLUMN_AUTO_UPLOAD_LAST + " ASC");

        try {
            if(c != null && c.moveToFirst()) {
                rv = new BradalinDB.UploadEntry();
                rv.id = c.getInt(0);
                rv.srcPath = c.getString(1);
            }
        } catch (Exception e) {
            rv = null;
        } finally {
            if(c != null) {
                c.close();
            }
        }

        if (rv != null) {
            // Stamping the entry as soon as it is chosen means an upload that fails without being
            // removed comes back only after MIN_SECS_SINCE_LAST_ATTEMPT seconds.
            timestampUploadEntry(rv.id, (int) (new Date().getTime() / 1000));
        }

        return rv;
    }
}
