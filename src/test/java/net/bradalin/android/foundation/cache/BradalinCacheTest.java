/*
 * Exercises BradalinCache against the signed-in server. An entry is reused only while mount, path,
 * size, modified time and thumb size all match, and any difference downloads the current server
 * file. Clean deletes entries by oldest local modified time until the total fits the limit.
 */
package net.bradalin.android.foundation.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;

import net.bradalin.android.foundation.app.AppTestBase;

import org.junit.Test;

/** Rules: cache entries are keyed by mount, path, size, mtime and thumb size; clean drops the oldest. */
public class BradalinCacheTest extends AppTestBase {

    private static String text(File f) throws Exception {
        return read(new FileInputStream(f));
    }

    @Test
    public void keyFollowsFileVersion() throws Exception {
        signIn();
        // The limit is 1 << 20, which is 1 MiB, far above these files.
        BradalinCache c = new BradalinCache(app, "key", 1 << 20, null);
        File first = c.getFile("home", "/notes.txt", 13, 1000, null);
        assertEquals("Shopping list", text(first));
        assertTrue(first.getName().endsWith(".txt"));

        // The server file changes but the same size and time hit the old entry. Time 2000, or size
        // 14, misses, and the cache downloads the current content.
        file("home/notes.txt", "Changed list!");
        assertEquals("Shopping list", text(c.getFile("home", "/notes.txt", 13, 1000, null)));
        assertEquals("Changed list!", text(c.getFile("home", "/notes.txt", 13, 2000, null)));
        file("home/notes.txt", "Changed again");
        assertEquals("Changed again", text(c.getFile("home", "/notes.txt", 14, 1000, null)));
        file("laptop/notes.txt", "Laptop notes!");
        assertEquals("Laptop notes!", text(c.getFile("laptop", "/notes.txt", 13, 1000, null)));

        // A thumb request with "small" gets its own entry, whose name ends in "-small.png", apart
        // from the full-size one.
        image("home/pic.png", 0x0000ff);
        File thumb = c.getFile("home", "/pic.png", 100, 1000, "small");
        assertTrue(thumb.getName().endsWith("-small.png"));
        assertNotEquals(thumb, c.getFile("home", "/pic.png", 100, 1000, null));
    }

    @Test
    public void cleanDropsOldestUntilItFits() throws Exception {
        signIn();
        // The limit is 100 bytes, while the three entries total 140.
        BradalinCache c = new BradalinCache(app, "clean", 100, null);
        file("home/a.txt", "a".repeat(60));
        file("home/b.txt", "b".repeat(50));
        file("home/c.txt", "c".repeat(30));
        File a = c.getFile("home", "/a.txt", 60, 1, null);
        File b = c.getFile("home", "/b.txt", 50, 1, null);
        File cc = c.getFile("home", "/c.txt", 30, 1, null);
        // The local times make b the oldest, then a, then c. Clean drops b, leaving 60 + 30 = 90,
        // which fits the limit; a second clean removes nothing.
        a.setLastModified(2000000000L);
        b.setLastModified(1000000000L);
        cc.setLastModified(3000000000L);

        c.clean();
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertTrue(cc.exists());
        c.clean();
        assertTrue(a.exists());
    }
}
