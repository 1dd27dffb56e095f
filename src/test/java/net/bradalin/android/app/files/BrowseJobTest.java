/*
 * Drives the files screen through a Robolectric activity. The test signs in, opens "My files" from
 * the places list and then "Documents", and checks the listing and the action bar title at each
 * step. The helpers read whichever fragment currently fills the files container, and they wait for
 * a folder fragment to report loaded before reading its adapter. The test shows that gallery mode
 * and the reversed sort chosen in Documents come back when that folder is entered again after
 * going back, while the parent stays in list mode. Navigating up twice returns to the places
 * screen, titled with the app name.
 */
package net.bradalin.android.app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.widget.AdapterView;

import net.bradalin.android.foundation.app.AppTestBase;
import net.bradalin.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Browse into a folder and back, with its view and sort remembered. */
public class BrowseJobTest extends AppTestBase {

    /**
     * Set by the test before any helper runs; every helper reads the fragment manager of this
     * activity.
     */
    private BradalinFilesActivity act;

    private Fragment shown() {
        return act.getFragmentManager().findFragmentById(R.id.files_container);
    }

    private BradalinFilesFragment folder() throws Exception {
        // Loading is asynchronous, so this polls until a folder fragment is shown and loaded; the
        // instanceof check comes first so the cast never runs against the places fragment.
        await(() -> shown() instanceof BradalinFilesFragment && ((BradalinFilesFragment) shown()).loaded);
        return (BradalinFilesFragment) shown();
    }

    private String listing() throws Exception {
        return ((FilesFragment.AFilesAdapter) folder().list.getAdapter()).files().toString();
    }

    private static void click(AdapterView<?> list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // Place rows are matched on their name field and any other row on its toString text.
            if (name.equals(row instanceof Place ? ((Place) row).name : row.toString())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails at once when no row has the name, instead of letting a later assertion fail on an
        // unchanged listing.
        throw new AssertionError("No row " + name);
    }

    private void sortBy(int choice) {
        shadowOf(act).clickMenuItem(R.id.menu_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    @Test
    public void folderListedWithViewAndSortKeptPerLocation() throws Exception {
        signIn();
        act = Robolectric.buildActivity(BradalinFilesActivity.class).setup().get();
        await(() -> ((BradalinPlacesFragment) shown()).loaded);
        click(((BradalinPlacesFragment) shown()).list, "My files");
        assertEquals("[Documents, notes.txt]", listing());
        assertEquals("My files", act.getSupportActionBar().getTitle());

        click(folder().list, "Documents");
        assertEquals("[report.txt, zeta.txt]", listing());
        assertEquals("Documents", act.getSupportActionBar().getTitle());
        act.findViewById(R.id.switch_gallery).performClick();
        sortBy(1);
        // Choosing sort option 1 a second time reverses the direction, as the next assertion
        // shows: [report.txt, zeta.txt] becomes [zeta.txt, report.txt].
        sortBy(1);
        assertEquals("[zeta.txt, report.txt]", listing());

        act.onBackPressed();
        assertEquals("[Documents, notes.txt]", listing());
        assertFalse(folder().galleryMode);
        assertEquals("My files", act.getSupportActionBar().getTitle());
        click(folder().list, "Documents");
        assertEquals("[zeta.txt, report.txt]", listing());
        assertTrue(folder().galleryMode);

        act.onSupportNavigateUp();
        // Waits for the parent folder to load, so the second up starts from a settled fragment and
        // not from one still loading.
        folder();
        act.onSupportNavigateUp();
        idle();
        assertTrue(shown() instanceof BradalinPlacesFragment);
        assertEquals(app.getString(R.string.app_name), act.getSupportActionBar().getTitle());
    }
}
