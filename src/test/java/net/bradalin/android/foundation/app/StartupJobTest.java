/*
 * Fills the media cache with files of 20, 20 and 10 MiB and staggered modification times, and sets
 * the language preference to "sl". It then runs the app's onCreate and waits until only the oldest
 * file is gone. Both the default locale and the resource configuration must use "sl".
 */
package net.bradalin.android.foundation.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;

import org.junit.Test;

/** Application start trims the media cache to its limit and applies the preferred language. */
public class StartupJobTest extends AppTestBase {

    /**
     * Shifting by 20 turns MiB into bytes, so 20 gives 20,971,520; the age is in milliseconds
     * before now.
     */
    private static File cached(File dir, String name, int mib, long age) throws Exception {
        File f = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(mib << 20);
        }
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    @Test
    public void startTrimsMediaCacheAndAppliesPreferredLanguage() throws Exception {
        // Uses the external cache folder when one exists, else the internal one.
        File dir = new File(app.getExternalCacheDir() != null ? app.getExternalCacheDir() : app.getCacheDir(),
                "bradalin-cache/media");
        dir.mkdirs();
        File oldest = cached(dir, "a.jpg", 20, 30000);
        File older = cached(dir, "b.jpg", 20, 20000);
        File newest = cached(dir, "c.jpg", 10, 10000);
        app.getPrefs().edit().putString(Preferences.PREF_LANGUAGE, "sl").commit();

        app.onCreate();
        await(() -> !oldest.exists());

        assertTrue(older.exists() && newest.exists());
        assertEquals("sl", Locale.getDefault().getLanguage());
        assertEquals("sl", app.getResources().getConfiguration().locale.getLanguage());
    }
}
