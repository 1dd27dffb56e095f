/*
 * Tests the places screen of the files activity. The seed adds a desktop mount "PC" and a mount
 * "Work" that uses more than its quota, and it raises usage on another mount close to its quota.
 * The first test checks the row order with section dividers and both quota warning toasts. It also
 * checks that a pull-to-refresh picks up a new bookmark and that the profile row opens the
 * settings activity. The other tests cover a failing places call and a profile picture fetch that
 * must not block the caller.
 */
package net.bradalin.android.app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.bradalin.android.foundation.app.AppTestBase;
import net.bradalin.android.foundation.ui.RefreshingListView;
import net.bradalin.android.foundation.util.ProfilePicture;
import net.bradalin.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The places screen. */
public class PlacesJobTest extends AppTestBase {

    @Override
    protected String seed() {
        // Work gets quota 10 with 11 used, and the mount with quota 1000 becomes quota 100 with 95
        // used. These values feed the over-quota and almost-over-quota toasts checked below.
        return SEED.replace("\"mounts\": {", "\"mounts\": {\"pc\": {\"name\": \"PC\", \"origin\": \"desktop\"},"
                + " \"work\": {\"name\": \"Work\", \"quota\": 10, \"used\": 11},")
                .replace("\"quota\": 1000},", "\"quota\": 100, \"used\": 95},");
    }

    static List<String> rows(BradalinPlacesFragment places) {
        List<String> rows = new ArrayList<>();
        ListAdapter a = places.list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Place p = (Place) a.getItem(i);
            // Divider rows print as "--name" and any other row as "name/type".
            rows.add(p.type == Place.DIVIDER ? "--" + p.name : p.name + "/" + p.type);
        }
        return rows;
    }

    private static void pull(RefreshingListView list) {
        // A press at y 10, a drag to y 400 and a release make a 390-pixel pull, which starts a
        // refresh.
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 400, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    @Test
    public void placesListedWarnedRefreshedAndProfileOpensSettings() throws Exception {
        signIn();
        app.api().addBookmark("home", "/Documents", "Documents");
        BradalinFilesActivity act = Robolectric.buildActivity(BradalinFilesActivity.class).setup().get();
        final BradalinPlacesFragment places =
                (BradalinPlacesFragment) act.getFragmentManager().findFragmentById(R.id.files_container);
        await(() -> places.loaded);

        assertEquals("[Ana/1001, Work/1, My files/1, PC/1, Laptop/1, --"
                + app.getString(R.string.place_divider_bookmarks) + ", Documents/0, --"
                + app.getString(R.string.place_divider_imports) + ", Team files/2, --"
                + app.getString(R.string.place_divider_connectors) + ", Dropbox/42]", rows(places).toString());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.warn_over_quota)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.warn_almost_over_quota)));

        app.api().addBookmark("laptop", "/", "Todo");
        pull(places.list);
        assertTrue(places.list.isRefreshing());
        await(() -> !places.list.isRefreshing());
        // Index 7 follows Ana, Work, My files, PC, Laptop, the bookmark divider and Documents, so
        // the new bookmark comes right after the existing one.
        assertEquals("Todo/0", rows(places).get(7));

        // Row 0 is the profile row of type 1001.
        places.list.performItemClick(null, 0, 0);
        assertEquals(app.getString(R.string.net_bradalin_app_config_prefs_activity),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failingPlacesCallToasts() throws Exception {
        signIn();
        // The server is stopped before the activity starts, so its places request fails.
        server.stop();
        Robolectric.buildActivity(BradalinFilesActivity.class).setup();
        await(() -> ShadowToast.showedToast(app.getString(R.string.error_places_list)));
    }

    @Test
    public void pictureFetchLeavesItsViewFree() throws Exception {
        signIn();
        CountDownLatch release = new CountDownLatch(1);
        // This thread holds the server's monitor for up to 10 seconds, or until the latch is
        // released.
        Thread stall = new Thread(() -> {
            synchronized (server) {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignore) {
                }
            }
        });
        stall.start();
        // TIMED_WAITING shows the thread already holds the monitor and is parked on the latch.
        await(() -> stall.getState() == Thread.State.TIMED_WAITING);
        BradalinFilesActivity act = Robolectric.buildActivity(BradalinFilesActivity.class).setup().get();
        ImageView icon = new ImageView(act);
        ProfilePicture.getInstance().setImageViewBitmap(act, icon, "u2", 47);
        // Exactly one ProfilePicture thread must be running for the first fetch before the second
        // fetch starts.
        await(() -> threadsIn("ProfilePicture") == 1);

        long start = System.currentTimeMillis();
        ProfilePicture.getInstance().setImageViewBitmap(act, icon, "u3", 47);
        release.countDown();
        // The latch is released only after the second call has returned. The elapsed time
        // therefore covers a call made while the monitor was still held, and it must stay under 3
        // seconds.
        assertTrue(System.currentTimeMillis() - start < 3000);
    }
}
