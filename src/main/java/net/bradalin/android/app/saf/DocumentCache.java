/*
 * Keeps local copies of remote files in a SQLite table and uploads writable ones back after they
 * are released. Callers acquire a file by mount id, remote path, size and mtime. On a miss the
 * BradalinCache supplies a copy, which is recorded with an MD5 of its contents; on a hit the
 * recorded local path is reused. Each acquire is counted in inUse until it is released. Releasing
 * a writable copy stamps its row with the release time and wakes the Janitor thread, which uploads
 * changed rows oldest first and, when nothing can be uploaded, trims unused clean copies to the
 * size limit before sleeping. The instance lock serialises acquire, release, hashing, purging and
 * deletions, while the janitor thread's own monitor carries the wakeups.
 */
package net.bradalin.android.app.saf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.cache.BradalinCache;
import net.bradalin.android.foundation.services.LocalFileUploadData;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.api.v2.StorageApiException;
import net.bradalin.api.v2.transfer.ProgressListener;
import net.bradalin.api.v2.transfer.upload.UploadOptions;
import net.bradalin.app.R;

import org.apache.commons.codec.binary.Hex;

public class DocumentCache extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "bradalin.provider.db";
    private static final String TABLE_CACHE = "cache";
    private static final String COLUMN_CACHE_ID = "id";
    private static final String COLUMN_CACHE_LAST = "last";
    private static final String COLUMN_CACHE_USED = "used";
    private static final String COLUMN_CACHE_LOCAL_PATH = "local_path";
    private static final String COLUMN_CACHE_MOUNT_ID = "mount_id";
    private static final String COLUMN_CACHE_REMOTE_PATH = "remote_path";
    private static final String COLUMN_CACHE_HASH = "hash";
    private static final String COLUMN_CACHE_MIME = "mime";
    private static final String COLUMN_CACHE_SIZE = "size";
    private static final String COLUMN_CACHE_MTIME = "mtime";
    private static final String COLUMN_CACHE_RW = "rw";
    /**
     * local_path is UNIQUE, so inserting a second row for a path already in the table fails, and
     * addCacheEntry then returns false.
     */
    private static final String TABLE_CACHE_CREATE = "CREATE TABLE cache (id INTEGER PRIMARY KEY " +
            "AUTOINCREMENT, local_path TEXT NOT NULL UNIQUE, " +
            "mount_id TEXT NOT NULL, remote_path TEXT NOT NULL, hash " +
            "TEXT NOT NULL,size INTEGER NOT NULL, mtime INTEGER NOT " +
            "NULL, rw INTEGER NOT NULL, mime TEXT NOT NULL, last " +
            "INTEGER NOT NULL, used INTEGER NOT NULL);";

    /**
     * 128 * 1024 * 1024 = 134217728 bytes, the total of the size column that purgeCache trims down
     * to.
     */
    private static final int DEFAULT_MAX_CACHE_SIZE = 128 * 1024 * 1024;
    /**
     * 10 * 60 * 1000 = 600000 ms, the longest the janitor sleeps between passes when no notify
     * arrives.
     */
    private static final int JANITOR_WAKEUP_INTERVAL = 10 * 60 * 1000;
    private static final int HASH_BUFFER_SIZE = 65536;

    private static final String TAG = DocumentCache.class.getName();
    /**
     * cursor2CacheEntry reads columns by position, so this order must match the order of its
     * reads.
     */
    private static final String[] COLUMNS_CACHE_ALL = {
        COLUMN_CACHE_ID,
        COLUMN_CACHE_MOUNT_ID,
        COLUMN_CACHE_REMOTE_PATH,
        COLUMN_CACHE_LOCAL_PATH,
        COLUMN_CACHE_SIZE,
        COLUMN_CACHE_MTIME,
        COLUMN_CACHE_RW,
        COLUMN_CACHE_LAST,
        COLUMN_CACHE_USED,
        COLUMN_CACHE_HASH,
        COLUMN_CACHE_MIME
    };

    /**
     * Created lazily by getInstance, whose static synchronized lock keeps two threads from
     * building two instances.
     */
    private static DocumentCache instance;

    BradalinApp app;
    /**
     * Opened once in the constructor and shared by callers and the janitor thread; stop closes it
     * only after the janitor has exited.
     */
    SQLiteDatabase db;
    long maxSize;
    Janitor janitor;
    BradalinCache cache;
    Handler notificationHandler;
    /**
     * A single digest reused for every file, which is why hashFile is synchronized and resets it
     * before each use.
     */
    MessageDigest contentHash;
    // Local paths acquired and not yet released, with how many times; the purge leaves them.
    final Map<String, Integer> inUse = new HashMap<String, Integer>();

    /**
     * One row of the cache table. last is 0, a release time in ms, or the negated release time of
     * an upload that failed and waits for the janitor's next wakeup; used is the last-access time
     * in ms, and rw is stored as 0 or 1.
     */
    private static final class CacheEntry {
        int id;
        String mountId;
        String remotePath;
        String localPath;
        long size;
        long mtime;
        boolean rw;
        long last;
        long used;
        String hash;
        String mime;
    }

    /**
     * Reads by position, so it is valid only for cursors queried with COLUMNS_CACHE_ALL; a
     * narrower projection would shift every field.
     */
    private CacheEntry cursor2CacheEntry(Cursor c) {
        CacheEntry e = new CacheEntry();
        int index = 0;
        e.id = c.getInt(index++);
        e.mountId = c.getString(index++);
        e.remotePath = c.getString(index++);
        e.localPath = c.getString(index++);
        e.size = c.getLong(index++);
        e.mtime = c.getLong(index++);
        e.rw = c.getInt(index++) != 0;
        e.last = c.getLong(index++);
        e.used = c.getLong(index++);
        e.hash = c.getString(index++);
        e.mime = c.getString(index++);
        return e;
    }

    private void postNotification(final String msg) {
        // this may get called from the janitor thread so need to explicitly marshall it onto
        // the UI thread.
        notificationHandler.post(new Runnable() {
            @Override public void run() {
                app.toast(app, msg);
            }
        });
    }

    /**
     * Removes the row before deleting the file, under the same lock that acquireFile and
     * purgeCache hold, so a caller can't look up a row whose file is half removed; the result of
     * delete is not checked.
     */
    private synchronized void removeCacheEntryAndFile(int id, File f) {
        removeCacheEntry(id);
        f.delete();
    }

    /**
     * Background loop that handles one pending row per pass, or purges and sleeps when there is
     * none. The loop reads live without a lock, which volatile makes visible across threads.
     */
    private final class Janitor extends Thread {
        volatile boolean live = true;

        @Override public void run() {
            Log.d(TAG, "Uploader starting.");
            while (live) {
                // Only rows with last > 0 and rw set qualify, so rows already uploaded (0) and
                // rows set aside after a failure (negative) are skipped.
                CacheEntry e = getCacheEntryToUpload();
                // With no connection or no API, even a pending row falls to the else branch, so it
                // waits for the next wakeup rather than being retried at once.
                if (e != null && app.hasConnection() && app.api() != null) {
                    Log.d(TAG, "Attempting upload of " + e.localPath +
                            " to " + e.mountId + ":" + e.remotePath);
                    String name = PathUtils.last(e.remotePath);
                    String dir = PathUtils.parent(e.remotePath);
                    int status;
                    File f = new File(e.localPath);
                    UploadOptions uo = new UploadOptions();
                    // The upload replaces any existing remote file of the same name.
                    uo.overwrite = true;

                    // A missing local copy can't be uploaded, so its row is dropped; delete on an
                    // absent file has no effect.
                    if (!f.exists()) {
                        Log.d(TAG, "Removing cache entry " + e.mountId + ":" +
                                e.remotePath + ": no local file " + e.localPath);
                        removeCacheEntryAndFile(e.id, f);
                        continue;
                    }

                    try {
                        // Compared with the hash stored when the row was added; equal contents
                        // mean the row goes back to clean without an upload. A hashing failure
                        // falls through to the upload.
                        String hash = hashFile(f);
                        if (hash.equals(e.hash)) {
                            Log.d(TAG, "Removing cache entry " + e.mountId + ":" + e.remotePath +
                                    ": hash unchanged.");
                            // contents unchanged, nothing to upload
                            setLastSyncByID(e.id, 0);
                            continue;
                        }
                    } catch (IOException ioe) {
                        Log.d(TAG, "Hashing local file failed. Schedule upload just in case.");
                    }

                    Log.d(TAG, "Uploading cache entry " + e.mountId + ":" + e.remotePath);

                    // isCanceled always returns false, so an upload started here is never
                    // cancelled from this side.
                    ProgressListener pl = new ProgressListener() {
                        long total = 0;

                        @Override
                        public void transferred(long num) {
                        }

                        @Override
                        public void setTotal(long total) {
                            this.total = total;
                        }

                        @Override
                        public boolean isCanceled() {
                            return false;
                        }
                    };

                    try {
                        status = app.api().filesUpload(e.mountId, dir, new LocalFileUploadData(f.getAbsolutePath(), name, e.mime), pl, uo);
                    } catch (StorageApiException apie) {
                        Log.w(TAG, "Failed to upload file to " + e.mountId + ":" + e.remotePath, apie);
                        // 1000 is outside the 2xx range and is neither 400 nor 409, so a thrown
                        // API error is handled as a transient failure.
                        status = 1000;
                    }

                    // Integer division maps 200 to 299 onto 2, so 204 counts as success, while 404
                    // gives 4 and 1000 gives 10.
                    if (status / 100 == 2) {
                        Log.d(TAG, "File uploaded to " + e.mountId + ":" + e.remotePath + ": " + status);
                        postNotification(app.getResources().getString(R.string.document_cache_upload_ok, name));
                        setLastSyncByID(e.id, 0);
                    } else {
                        Log.w(TAG, "Failed to upload file to " + e.mountId + ":" + e.remotePath + ": " + status);

                        if ((status == 400) || (status == 409)) {
                            // permanent failure: drop the entry and its file
                            postNotification(app.getResources().getString(R.string.document_cache_upload_failed_permanent, name));
                            removeCacheEntryAndFile(e.id, f);
                        } else {
                            postNotification(app.getResources().getString(R.string.document_cache_upload_failed_transient, name));
                            // still pending, but set aside until the next wakeup
                            setLastSyncByID(e.id, -e.last);
                        }
                    }
                } else {
                    Log.d(TAG, "No more cache entries to upload. Waiting.");
                    // Runs on every idle pass, including passes where rows are pending but the
                    // connection is down.
                    purgeCache(maxSize);

                    // The same monitor is notified by onConnectivityEstablished, releaseFile and
                    // stop, and wait releases it while sleeping. An interrupt just ends the wait
                    // early.
                    synchronized (this) {
                        try {
                            // stop() may have run during the purge
                            if (live) {
                                wait(JANITOR_WAKEUP_INTERVAL);
                            }
                        } catch (InterruptedException ie) {
                        }
                    }
                    // failed uploads are tried again
                    db.execSQL("UPDATE " + TABLE_CACHE + " SET " + COLUMN_CACHE_LAST + "=-" + COLUMN_CACHE_LAST +
                            " WHERE " + COLUMN_CACHE_LAST + "<0");
                }
            }
        }
    }

    /**
     * Ends a janitor wait early. A notify that arrives while the janitor is busy is not
     * remembered, so a pass that finds nothing then waits the full interval.
     */
    public void onConnectivityEstablished() {
        // wake the janitor up to retry pending uploads
        synchronized (janitor) {
            janitor.notify();
        }
    }

    /**
     * Called by the SQLiteOpenHelper only when the database file is first created, here through
     * the constructor's getWritableDatabase call.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "Provider database create: version " + DATABASE_VERSION);
        db.execSQL(TABLE_CACHE_CREATE);
    }

    /**
     * Does nothing, so raising DATABASE_VERSION would leave an existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int old, int nu) {
    }

    /**
     * join can block for as long as the janitor's current pass takes, which may include a whole
     * upload.
     */
    public void stop() {
        // The janitor leaves its loop after finishing the current pass; setting live under the
        // same lock keeps the wakeup from being missed while it is waiting. The database is closed
        // once it has left.
        synchronized (janitor) {
            janitor.live = false;
            janitor.notify();
        }
        try {
            janitor.join();
        } catch (InterruptedException ie) {
        }
        db.close();
    }

    /**
     * Later calls return the first instance and ignore their app argument.
     */
    public synchronized static DocumentCache getInstance(BradalinApp app) {
        if (instance == null) {
            instance = new DocumentCache(app);
        }

        return instance;
    }

    /**
     * If creating the BradalinCache or the MD5 digest throws, only a warning is logged and
     * whichever of cache and contentHash was not assigned stays null.
     */
    private DocumentCache(BradalinApp app) {
        super(app.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        this.app = app;
        this.db = getWritableDatabase();
        this.maxSize = DEFAULT_MAX_CACHE_SIZE;
        notificationHandler = new Handler(Looper.getMainLooper());

        try {
            cache = new BradalinCache(app, "documents", 0, TaskManager.EXECUTOR_SAF);
            contentHash = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            Log.w(TAG, "Failed to create instance.");
        }
        // Started last: entries left pending by an earlier run are hashed at once.
        janitor = new Janitor();
        janitor.start();
    }

    /**
     * Reads the file in 64 KiB chunks until read returns -1 and returns the 16-byte MD5 as 32 hex
     * characters; the stream is closed in finally even when a read throws.
     */
    private synchronized String hashFile(File f) throws IOException {
        FileInputStream is = new FileInputStream(f);
        try {
            byte[] buf = new byte[HASH_BUFFER_SIZE];
            int rd;
            // The digest is shared by this instance and reset before each file; the lock keeps the
            // janitor and acquireFile from hashing at the same time.
            contentHash.reset();
            while ((rd = is.read(buf)) >= 0) {
                if (rd > 0) {
                    contentHash.update(buf, 0, rd);
                }
            }
            return new String(Hex.encodeHex(contentHash.digest()));
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    // quoted and escaped SQL string literal
    private static String quote(String s) {
        // String.valueOf turns null into the text "null", so a null argument becomes the SQL
        // literal 'null' instead of SQL NULL.
        return DatabaseUtils.sqlEscapeString(String.valueOf(s));
    }

    /**
     * A copy matches only when all four values agree, so a remote file whose size or mtime changed
     * gets a new row and a new local copy. Size and mtime are numbers and are written unquoted.
     */
    private String remoteSelector(String mountId, String remotePath, long size, long mtime) {
        Log.d(TAG, "Remote: " + mountId + ":" + remotePath + ":" + mtime + ":" + size);
        return COLUMN_CACHE_MOUNT_ID + "=" + quote(mountId) + " AND " +
            COLUMN_CACHE_REMOTE_PATH + "=" + quote(remotePath) + " AND " +
            COLUMN_CACHE_MTIME + "=" + mtime + " AND " +
            COLUMN_CACHE_SIZE + "=" + size;
    }

    private String idSelector(int id) {
        return COLUMN_CACHE_ID + "=" + id;
    }

    private String localSelector(String localPath) {
        return COLUMN_CACHE_LOCAL_PATH + "=" + quote(localPath);
    }

    /**
     * Returns -1 when no row matches; if several match, the first row from the query is used.
     */
    private int getIDByRemote(String mountId, String remotePath, long size, long mtime) {
        Cursor c = db.query(TABLE_CACHE, new String[]{COLUMN_CACHE_ID}, remoteSelector(mountId, remotePath, size, mtime), null, null, null, null, null);
        try {
            if (c.moveToNext()) {
                return c.getInt(0);
            } else {
                return -1;
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
    }

    /**
     * local_path is UNIQUE, so at most one row can match; -1 means none.
     */
    private int getIDByLocalPath(String localPath) {
        Cursor c = db.query(TABLE_CACHE, new String[]{COLUMN_CACHE_ID}, localSelector(localPath), null, null, null, null, null);
        try {
            if (c.moveToNext()) {
                return c.getInt(0);
            } else {
                return -1;
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns null when the id has no row.
     */
    private String getLocalPathByID(int id) {
        Cursor c = db.query(TABLE_CACHE, new String[]{COLUMN_CACHE_LOCAL_PATH}, idSelector(id), null, null, null, null, null);
        try {
            if (c.moveToNext()) {
                return c.getString(0);
            } else {
                return null;
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
    }

    private CacheEntry getCacheEntryByID(int id) {
        Cursor c = db.query(TABLE_CACHE, COLUMNS_CACHE_ALL, idSelector(id), null, null, null, null, null);
        try {
            if (c.moveToNext()) {
                return cursor2CacheEntry(c);
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Ascending last hands out the row released longest ago first, e.g. a row released at 3000
     * before one released at 5000.
     */
    private CacheEntry getCacheEntryToUpload() {
        Cursor c = db.query(TABLE_CACHE, COLUMNS_CACHE_ALL, COLUMN_CACHE_LAST + ">0 AND " + COLUMN_CACHE_RW + ">0", null, null, null, COLUMN_CACHE_LAST + " ASC", null);
        try {
            if (c.moveToNext()) {
                return cursor2CacheEntry(c);
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The sum covers every row, but only rows with last = 0 may be deleted, so pending uploads
     * still count toward the limit. With 150 MiB cached and a 128 MiB limit, removing one idle 30
     * MiB copy leaves 120 MiB and the loop stops there.
     */
    private synchronized void purgeCache(long maxSize) {
        long size = 0;

        Cursor c1 = db.rawQuery("SELECT SUM(" + COLUMN_CACHE_SIZE + ") FROM " + TABLE_CACHE, null);
        if (c1.moveToNext()) {
            size = c1.getLong(0);
        }

        // Least recently used entries go first; among equal use times the largest goes first, to
        // free space with fewer deletions. Entries waiting for upload are not candidates.
        Cursor c2 = db.query(TABLE_CACHE, COLUMNS_CACHE_ALL, COLUMN_CACHE_LAST + "=0", null, null, null, COLUMN_CACHE_USED + " ASC, " + COLUMN_CACHE_SIZE + " DESC", null);

        Log.d(TAG, "Purging cache: current size " + size + ", max " + maxSize);

        try {
            while (c2.moveToNext() && (size > maxSize)) {
                CacheEntry e = cursor2CacheEntry(c2);
                // Copies still held by a caller are skipped but still count toward size, so the
                // loop moves on to the next candidate.
                if (inUse.containsKey(e.localPath)) {
                    continue;
                }
                removeCacheEntryAndFile(e.id, new File(e.localPath));
                size -= e.size;
                Log.d(TAG, "Deleted file " + e.localPath + ", current size " + size);
            }
        } finally {
            if (c1 != null) {
                c1.close();
            }

            if (c2 != null) {
                c2.close();
            }
        }

        Log.d(TAG, "Purge complete: new size " + size);
    }

    /**
     * Hashes the file before inserting, so the stored hash reflects its contents at first
     * acquisition. The row starts clean with last = 0 and used = now. The insert returns -1 on
     * failure, for example when the local path is already in the table.
     */
    private boolean addCacheEntry(String mountID, String remotePath, long size, long mtime, String mime, File f, boolean rw) throws IOException {
        ContentValues cv = new ContentValues();
        String hash = hashFile(f);

        cv.put(COLUMN_CACHE_LOCAL_PATH, f.getAbsolutePath());
        cv.put(COLUMN_CACHE_MOUNT_ID, mountID);
        cv.put(COLUMN_CACHE_REMOTE_PATH, remotePath);
        cv.put(COLUMN_CACHE_HASH, hash);
        cv.put(COLUMN_CACHE_SIZE, size);
        cv.put(COLUMN_CACHE_MTIME, mtime);
        cv.put(COLUMN_CACHE_RW, rw ? 1 : 0);
        cv.put(COLUMN_CACHE_MIME, mime);
        cv.put(COLUMN_CACHE_LAST, 0L);
        cv.put(COLUMN_CACHE_USED, new Date().getTime());

        return db.insert(TABLE_CACHE, null, cv) != -1;
    }

    private void removeCacheEntry(int id) {
        db.delete(TABLE_CACHE, idSelector(id), null);
    }

    /**
     * Overwrites rw with the mode of the latest acquisition and refreshes used, which moves the
     * row later in the purge order.
     */
    private void setWriteableByID(int id, boolean rw) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CACHE_RW, rw ? 1 : 0);
        cv.put(COLUMN_CACHE_USED, new Date().getTime());
        db.update(TABLE_CACHE, cv, idSelector(id), null);
    }

    /**
     * last is 0 for clean, a positive release time for pending upload, or negative for a failed
     * upload waiting for the next wakeup.
     */
    private void setLastSyncByID(int id, long last) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CACHE_LAST, last);
        db.update(TABLE_CACHE, cv, idSelector(id), null);
    }

    /**
     * A remote miss fetches the file and records it, and a hit reuses the stored path; either way
     * the use count for the absolute path goes up by one. If the row can't be added, the fetched
     * file is deleted and an IOException is thrown.
     */
    private synchronized File acquireFile(String mountID, String remotePath, long size, long mtime, String mime, boolean rw) throws IOException, StorageApiException {
        int id = getIDByRemote(mountID, remotePath, size, mtime);
        File f;

        if (id < 0) {
            f = cache.getFile(mountID, remotePath, size, mtime, null);
            if (!addCacheEntry(mountID, remotePath, size, mtime, mime, f, rw)) {
                f.delete();
                throw new IOException("Failed to add entry to cache.");
            }
        } else {
            String localPath = getLocalPathByID(id);
            setWriteableByID(id, rw);
            f = new File(localPath);
        }

        Integer n = inUse.get(f.getAbsolutePath());
        inUse.put(f.getAbsolutePath(), n == null ? 1 : n + 1);
        return f;
    }

    public synchronized File acquireFileRW(String mountID, String remotePath, long size, long mtime, String mime) throws IOException, StorageApiException {
        return acquireFile(mountID, remotePath, size, mtime, mime, true);
    }

    public synchronized File acquireFileRO(String mountID, String remotePath, long size, long mtime, String mime) throws IOException, StorageApiException {
        return acquireFile(mountID, remotePath, size, mtime, mime, false);
    }

    /**
     * Lowers the use count by one and removes the key when it would reach zero, e.g. 2 becomes 1
     * and 1 is removed; a file never acquired has no key and stays absent. A writable row is then
     * stamped with the release time and the janitor is woken, while read-only rows are left as
     * they are.
     */
    public synchronized void releaseFile(File f) {
        Integer n = inUse.remove(f.getAbsolutePath());
        if (n != null && n > 1) {
            inUse.put(f.getAbsolutePath(), n - 1);
        }
        int id = getIDByLocalPath(f.getAbsolutePath());
        if (id >= 0) {
            CacheEntry e = getCacheEntryByID(id);
            if (e.rw) {
                Log.d(TAG, "Releasing RW file.");
                setLastSyncByID(id, new Date().getTime());
                synchronized (janitor) {
                    janitor.notify();
                }
            }
        }
    }
}
