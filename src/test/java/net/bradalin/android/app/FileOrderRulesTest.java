/*
 * Sorts a fixed list of two folders and two files with the comparator the app builds for one
 * location, after storing a sort description under that location's key. The expected strings show
 * that folders always lead, ordered by name in the chosen direction. Files follow the attribute
 * and direction of the description.
 */
package net.bradalin.android.app;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.bradalin.android.app.files.File;
import net.bradalin.android.foundation.app.AppTestBase;

import org.junit.Test;

/** Rules of browsing: how a listing is ordered and where each location keeps its settings. */
public class FileOrderRulesTest extends AppTestBase {

    /**
     * The second number decides +size and the third decides +time. C.txt has 5 and 3 against
     * a.txt's 10 and 5, so both orders put C.txt first. By name, a.txt leads, so name order
     * ignores case.
     */
    private final List<File> files = Arrays.asList(
            new File("b", 1, 9, "", File.DIR), new File("a.txt", 10, 5, "text/plain", File.REGULAR),
            new File("A", 9, 1, "", File.DIR), new File("C.txt", 5, 3, "text/plain", File.REGULAR));

    private String order(String desc) {
        // Null stores nothing, so the first call shows the default ascending name order.
        if (desc != null) {
            app.prefs().get().edit().putString(app.prefs().getSortKeyFromLocation("m:/x"), desc).commit();
        }
        List<File> sorted = new ArrayList<>(files);
        sorted.sort(app.getFileComparator("m:/x"));
        return sorted.toString();
    }

    @Test
    public void foldersFirstByNameThenFilesByAttributeAndDirection() {
        assertEquals("[A, b, a.txt, C.txt]", order(null));
        assertEquals("[b, A, C.txt, a.txt]", order("-name"));
        assertEquals("[A, b, C.txt, a.txt]", order("+size"));
        assertEquals("[b, A, a.txt, C.txt]", order("-size"));
        assertEquals("[A, b, C.txt, a.txt]", order("+time"));
        // An unknown attribute falls back to the default name order.
        assertEquals("[A, b, a.txt, C.txt]", order("+colour"));
    }

    @Test
    public void locationKeysIgnoreTrailingSlashes() {
        Preferences prefs = app.prefs();
        // Single or doubled trailing slashes map to the same key, so m:/a and m:/a// share their
        // settings.
        assertEquals(prefs.getSortKeyFromLocation("m:/a"), prefs.getSortKeyFromLocation("m:/a//"));
        assertEquals(prefs.getViewModeKeyFromLocation("m:/a"), prefs.getViewModeKeyFromLocation("m:/a/"));
    }
}
