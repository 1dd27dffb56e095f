/*
 * Runs BradalinSearchActivity with an ACTION_SEARCH intent whose APP_DATA bundle carries the mount
 * and path scope; null values search every mount. Hits are read from the fragment tagged "SEARCH"
 * as "mount:path" strings. click taps a hit and waits for the activity it starts. The tests show
 * that a folder hit opens the files activity with the place name, and that an image opens the
 * gallery with the query. Another file opens a viewer whose URL serves its content, and a scoped
 * search returns only hits under its folder.
 */
package net.bradalin.android.app.files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.bradalin.android.app.media.BradalinGalleryActivity;
import net.bradalin.android.foundation.app.AppTestBase;
import net.bradalin.android.foundation.app.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchJobTest extends AppTestBase {

    /**
     * Passing null for both mount and path gives a global search.
     */
    private BradalinSearchActivity search(String query, String mount, String path) throws Exception {
        signIn();
        Bundle scope = new Bundle();
        scope.putString(Constants.ARG_MOUNT, mount);
        scope.putString(Constants.ARG_PATH, path);
        Intent i = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
                .putExtra(SearchManager.APP_DATA, scope);
        BradalinSearchActivity a = Robolectric.buildActivity(BradalinSearchActivity.class, i).setup().get();
        await(() -> frag(a).loaded);
        return a;
    }

    private static BradalinSearchFragment frag(BradalinSearchActivity a) {
        return (BradalinSearchFragment) a.getFragmentManager().findFragmentByTag("SEARCH");
    }

    private static List<String> hits(BradalinSearchActivity a) {
        List<String> rv = new ArrayList<>();
        for (FileExt f : frag(a).getHits()) {
            // Formatted as "mount:path", e.g. "laptop:/Zeta notes".
            rv.add(f.mountId + ":" + f.path);
        }
        return rv;
    }

    private static Intent click(BradalinSearchActivity a, String hit) throws Exception {
        int p = hits(a).indexOf(hit);
        frag(a).list.performItemClick(null, p, 0);
        Intent[] rv = new Intent[1];
        // The array lets the polling lambda keep the intent it found.
        await(() -> (rv[0] = shadowOf(a).getNextStartedActivity()) != null);
        return rv[0];
    }

    /** Global search lists hits of every mount; hits open the folder, gallery or a viewer. */
    @Test
    public void globalSearchOpensFolderImageAndFile() throws Exception {
        image("home/Photos/zeta-beach.png", 0x3366cc);
        new java.io.File(data, "laptop/Zeta notes").mkdirs();
        file("team/zeta-plan.txt", "Plan");
        // The query is upper case while the names are lower or mixed case, yet all four hits are
        // found.
        BradalinSearchActivity a = search("ZETA", null, null);

        assertEquals(List.of("home:/Documents/zeta.txt", "home:/Photos/zeta-beach.png", "laptop:/Zeta notes",
                "team:/zeta-plan.txt"), new ArrayList<>(new java.util.TreeSet<>(hits(a))));
        Intent folder = click(a, "laptop:/Zeta notes");
        assertEquals(BradalinFilesActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals("laptop", folder.getStringExtra(Constants.ARG_MOUNT));
        assertEquals("/Zeta notes", folder.getStringExtra(Constants.ARG_PATH));
        // The place name comes from the mount's display name, "Laptop".
        assertEquals("Laptop", folder.getStringExtra(Constants.ARG_PLACE_NAME));
        Intent gallery = click(a, "home:/Photos/zeta-beach.png");
        assertEquals(BradalinGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("ZETA", gallery.getStringExtra(Constants.ARG_QUERY));
        assertEquals("zeta-beach.png", gallery.getStringExtra(Constants.ARG_FILE));
        Intent view = click(a, "team:/zeta-plan.txt");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("Plan", read(new URL(view.getDataString()).openStream()));
    }

    /** A search scoped to a mount and path lists only the hits below it. */
    @Test
    public void scopedSearchStaysInItsFolder() throws Exception {
        file("home/zeta-top.txt", "Top");
        BradalinSearchActivity a = search("zeta", "home", "/Documents");
        // home:/zeta-top.txt also matches the query but lies outside /Documents, so it is left
        // out.
        assertEquals(List.of("home:/Documents/zeta.txt"), hits(a));
    }
}
