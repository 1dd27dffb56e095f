/*
 * Shared helpers for the files-screen tests. open signs in, starts the files activity on a mount
 * and path through intent extras, and waits until the fragment in the files container has loaded.
 * The other helpers locate rows by name through the fragment's adapter, click or check them, and
 * fire multiselect menu items. runService delivers queued service intents to a single service
 * instance. notes and note read posted notifications back from the Robolectric notification
 * manager.
 */
package net.bradalin.android.app.files;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import net.bradalin.android.foundation.app.AppTestBase;
import net.bradalin.app.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

/** Helpers of the files-screen job tests: a signed-in files screen on a folder, clicks, selection. */
abstract class FilesJobBase extends AppTestBase {

    /**
     * Prefix of the intent extra keys; tests build names such as ARG + "ARG_PATH".
     */
    static final String ARG = "net.bradalin.android.foundation.";

    protected BradalinFilesActivity open(String mount, String path) throws Exception {
        signIn();
        Intent i = new Intent(app, BradalinFilesActivity.class).putExtra(ARG + "ARG_MOUNT", mount)
                .putExtra(ARG + "ARG_PATH", path);
        BradalinFilesActivity a = Robolectric.buildActivity(BradalinFilesActivity.class, i).setup().get();
        await(() -> frag(a).loaded);
        return a;
    }

    protected static FilesFragment frag(android.app.Activity a) {
        return (FilesFragment) a.getFragmentManager().findFragmentById(R.id.files_container);
    }

    protected static List<String> names(android.app.Activity a) {
        List<String> rv = new ArrayList<>();
        // File here is the package's own file type, read through its name field; the java.io.File
        // uses elsewhere are fully qualified.
        for (File f : ((FilesFragment.AFilesAdapter) frag(a).list.getAdapter()).files()) {
            rv.add(f.name);
        }
        return rv;
    }

    protected static void click(android.app.Activity a, String name) {
        GridView list = frag(a).list;
        // The name must be in the listing, since its index in names() is used as the grid
        // position.
        int p = names(a).indexOf(name);
        list.performItemClick(null, p, list.getItemIdAtPosition(p));
    }

    protected static void select(android.app.Activity a, String... names) {
        for (String n : names) {
            // Each call recomputes the positions from the current adapter order.
            frag(a).list.setItemChecked(names(a).indexOf(n), true);
        }
    }

    protected <T extends Service> T runService(Class<T> type) {
        T s = Robolectric.buildService(type).create().get();
        // Drains every queued start-service intent into this one instance, each with start id 1.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
            s.onStartCommand(i, 0, 1);
        }
        return s;
    }

    protected ShadowNotificationManager notes() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    protected Notification note(String text) {
        for (Notification n : notes().getAllNotifications()) {
            // String.valueOf turns the CharSequence into a String for the comparison; a
            // notification without text gives "null".
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    protected static void action(android.app.Activity a, int id) {
        // Runs the action-mode menu item directly, so rows must already be checked to put the
        // fragment in multiselect mode.
        frag(a).multiselectMode.getMenu().performIdentifierAction(id, 0);
    }
}
