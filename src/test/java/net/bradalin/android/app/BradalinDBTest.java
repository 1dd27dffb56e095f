/*
 * Checks the upload queue's back-off against a real database. Last-tried times are rewritten
 * directly in SQL, then getNextUploadEntry is polled. Each entry it hands out counts as tried at
 * that moment.
 */
package net.bradalin.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import net.bradalin.android.foundation.app.AppTestBase;

import org.junit.Test;

/** Rule: the media upload queue hands out the least recently tried entry, none tried within 300 s. */
public class BradalinDBTest extends AppTestBase {

    @Test
    public void queueBacksOffRecentlyTriedEntries() {
        BradalinDB db = new BradalinDB(app);
        db.open();
        SQLiteDatabase w = db.getWritableDatabase();
        long now = System.currentTimeMillis() / 1000;
        db.addUpload("/sd/DCIM/a.jpg");
        db.addUpload("/sd/DCIM/b.jpg");
        // a was tried 400 s ago and b 1000 s ago. Both are past the 300 s window, and b is older,
        // so b comes first.
        w.execSQL("UPDATE upload SET last = ? WHERE name = 'a.jpg'", new Object[] { now - 400 });
        w.execSQL("UPDATE upload SET last = ? WHERE name = 'b.jpg'", new Object[] { now - 1000 });

        assertEquals("/sd/DCIM/b.jpg", db.getNextUploadEntry().srcPath);
        assertEquals("/sd/DCIM/a.jpg", db.getNextUploadEntry().srcPath);
        // Both were just handed out, so their times are fresh and nothing is due.
        assertNull(db.getNextUploadEntry());

        // Now a is 290 s old and still backed off, while b is 310 s old and due again.
        w.execSQL("UPDATE upload SET last = last - 290 WHERE name = 'a.jpg'");
        w.execSQL("UPDATE upload SET last = last - 310 WHERE name = 'b.jpg'");
        assertEquals("/sd/DCIM/b.jpg", db.getNextUploadEntry().srcPath);
        assertNull(db.getNextUploadEntry());

        db.addUpload("/sd/DCIM/c.jpg");
        // A new entry that has never been tried is due at once.
        assertEquals("/sd/DCIM/c.jpg", db.getNextUploadEntry().srcPath);
        assertNull(db.getNextUploadEntry());
    }
}
