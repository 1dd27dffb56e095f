/*
 * Checks rules of places and browsing without driving a whole browse. Mounts built here are mapped
 * to places directly: an import becomes a hosted, online place, and a list containing an exported
 * mount is rejected. The connectors test starts with all four connectors, then filters them
 * through the app config's "external" section and restores them by removing it. The sort test
 * opens the sort dialog three times on one location and reads back the stored comparator
 * description after each choice.
 */
package net.bradalin.android.app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.bradalin.android.foundation.app.AppTestBase;
import net.bradalin.api.v2.resources.Mount;
import net.bradalin.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Rules of places and browsing: place mapping, connectors by app config, the sort dialog's direction. */
public class PlacesRulesTest extends AppTestBase {

    /**
     * All fields except the id and name come from the arguments; total and used may be null.
     */
    private static Mount mount(String type, String origin, boolean online, Long total, Long used) {
        Mount m = new Mount();
        m.setId("m1");
        m.setName("M");
        m.setType(type);
        m.setOrigin(origin);
        m.setOnline(online);
        m.setSpaceTotal(total);
        m.setSpaceUsed(used);
        return m;
    }

    @Test
    public void importsAreHostedAndOnlineAndExportsAreNoPlaces() {
        // The mount is offline, has origin "desktop" and no total, yet the place comes out as an
        // import with hosted origin and online true.
        Place imported = Place.fromBradalinMount(mount("IMPORT", "desktop", false, null, 3L));
        assertEquals(Arrays.asList(Place.IMPORT, Place.ORIGIN_HOSTED, true),
                Arrays.asList(imported.type, imported.origin, imported.online));
        try {
            // Adding an EXPORT mount to the list makes the whole mapping throw an
            // IllegalStateException.
            Place.fromBradalinMounts(Arrays.asList(mount("DEVICE", "hosted", true, 1L, 1L),
                    mount("EXPORT", "hosted", true, 1L, 1L)));
            fail("An exported mount is no place");
        } catch (IllegalStateException expected) {
        }
    }

    private static List<String> names(List<Place> places) {
        List<String> names = new ArrayList<>();
        for (Place p : places) {
            names.add(p.name);
        }
        return names;
    }

    @Test
    public void connectorsFollowAppConfig() throws Exception {
        // Built before signIn, when all four connectors are listed.
        BradalinFilesActivity act = Robolectric.buildActivity(BradalinFilesActivity.class).setup().get();
        BradalinPlacesFragment places =
                (BradalinPlacesFragment) act.getFragmentManager().findFragmentById(R.id.files_container);
        List<Place> none = new ArrayList<>();
        assertEquals("[Google Drive, Dropbox, OneDrive, Amazon Cloud Drive]",
                names(places.getConnectorsAll(none)).toString());

        signIn();
        // The returned config map is changed in place, and getConnectorsAll sees the change.
        HashMap config = app.getAppConfig();
        HashMap external = new HashMap();
        external.put("oneDrive", new HashMap(java.util.Collections.singletonMap("enabled", true)));
        external.put("googleDrive", new HashMap(java.util.Collections.singletonMap("enabled", false)));
        external.put("cloudDrive", new HashMap(java.util.Collections.singletonMap("enabled", true)));
        config.put("external", external);
        // With an "external" section present, Dropbox has no entry and is dropped, Google Drive is
        // disabled, and OneDrive and cloudDrive (shown as Amazon Cloud Drive) remain.
        assertEquals("[OneDrive, Amazon Cloud Drive]", names(places.getConnectorsAll(none)).toString());
        config.remove("external");
        // Without the section, all four connectors come back.
        assertEquals(4, places.getConnectorsAll(none).size());
    }

    @Test
    public void sortDialogFlipsDirectionOfTheSameAttribute() {
        BradalinFilesActivity act = Robolectric.buildActivity(BradalinFilesActivity.class).setup().get();
        // Choices 1, 1, 2 give +size, then -size because the same attribute is chosen again, then
        // -time for a new attribute.
        String[] expected = {"+size", "-size", "-time"};
        int[] choices = {1, 1, 2};
        for (int i = 0; i < choices.length; i++) {
            // A new dialog each round, so every choice is compared against the description stored
            // by the previous round.
            Dialog d = FilesSortDialog.newInstance(act, "m1:/a");
            d.show();
            shadowOf((android.app.AlertDialog) d).clickOnItem(choices[i]);
            assertEquals(expected[i], app.prefs().getFileComparatorDescription("m1:/a"));
        }
    }
}
