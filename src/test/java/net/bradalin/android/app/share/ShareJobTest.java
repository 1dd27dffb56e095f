/*
 * Drives the file list activity against the test server to exercise sharing from the UI. The tests
 * copy a file's public link to the clipboard and send it to another app, with the auto password
 * appended. They also create an upload link for a folder and share a folder with a user and a
 * group through the people dialog. Helpers open the home mount's root, find a row by name, fire a
 * multi-select action and pick a row of the share chooser. Results are checked on the clipboard,
 * on the started intent, and on the mount read back through the app's API. The last test calls the
 * internal dialog's permission description reflectively over a table of grants.
 */
package net.bradalin.android.app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ActionMode;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import net.bradalin.android.app.files.BradalinFilesActivity;
import net.bradalin.android.app.files.File;
import net.bradalin.android.app.media.BradalinGalleryActivity;
import net.bradalin.android.foundation.app.AppTestBase;
import net.bradalin.android.foundation.app.Constants;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.api.v2.resources.Mount;
import net.bradalin.api.v2.resources.Permissions;
import net.bradalin.api.v2.resources.SecuritySettings;
import net.bradalin.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class ShareJobTest extends AppTestBase {

    /**
     * Signs in first, because the activity loads the home mount's root from the server. Waits
     * until the grid has at least one item, so later lookups by name find their rows.
     */
    private BradalinFilesActivity home() throws Exception {
        signIn();
        Intent i = new Intent(app, BradalinFilesActivity.class).putExtra(Constants.ARG_MOUNT, "home")
                .putExtra(Constants.ARG_PATH, "/");
        BradalinFilesActivity a = Robolectric.buildActivity(BradalinFilesActivity.class, i).setup().get();
        await(() -> grid(a).getAdapter() != null && grid(a).getAdapter().getCount() > 0);
        return a;
    }

    private static GridView grid(Activity a) {
        return a.findViewById(R.id.filelist);
    }

    /**
     * Precondition: the name must be listed, since the loop stops only on a match and has no other
     * end.
     */
    private static int pos(Activity a, String name) {
        int i = 0;
        while (!((File) grid(a).getAdapter().getItem(i)).name.equals(name)) {
            i++;
        }
        return i;
    }

    /**
     * Checking the row first is what starts the activity's multi-select action mode. The mode is
     * read from its multiselectMode field, and the given menu id is fired as if tapped.
     */
    private static void act(Activity a, String name, int action) {
        grid(a).setItemChecked(pos(a, name), true);
        ((ActionMode) ReflectionHelpers.getField(a, "multiselectMode")).getMenu().performIdentifierAction(action, 0);
    }

    /**
     * Asserts that the newest dialog is the share chooser before clicking, so a wrong dialog fails
     * the test rather than clicking a row of something else.
     */
    private void pick(int row) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dlg_share_title), shadowOf(d).getTitle().toString());
        shadowOf(d).clickOnItem(row);
    }

    /**
     * Waits for a clip because the link is produced asynchronously. Clearing the clipboard
     * afterwards makes the next call wait for a fresh link instead of reading the old one.
     */
    private String clip() throws Exception {
        ClipboardManager cb = app.getSystemService(ClipboardManager.class);
        await(cb::hasPrimaryClip);
        String rv = cb.getPrimaryClip().getItemAt(0).getText().toString();
        cb.clearPrimaryClip();
        return rv;
    }

    /** Links of a file to the clipboard and to another app (with its password), an upload link of a folder. */
    @Test
    public void linksGoToClipboardAndAppsAndReceiveUploads() throws Exception {
        // Registers an activity that accepts ACTION_SEND of text/plain, so the chooser's second
        // row has a target; the started intent is later asserted to go to this component.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, send);
        BradalinFilesActivity a = home();

        // Builds the row view straight from the adapter to reach its own share button, which opens
        // the chooser without multi-select.
        View row = grid(a).getAdapter().getView(pos(a, "notes.txt"), null, grid(a));
        row.findViewById(R.id.file_item_share).performClick();
        pick(0);
        // Public links live under /s/ on the server's base URL.
        assertTrue(clip().startsWith(server.baseUrl() + "/s/"));

        // Turning on the download-link auto password makes the sent text carry a password part.
        SecuritySettings s = new SecuritySettings();
        s.setDownloadLinkAutoPassword(true);
        app.api().updateSecuritySettings(s);
        act(a, "notes.txt", R.id.menu_share);
        pick(1);
        Intent[] sent = new Intent[1];
        await(() -> (sent[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(mail, sent[0].getComponent());
        assertEquals("notes.txt", sent[0].getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the link and the password joined by " | ", so the split gives two parts, the
        // link first; a length of 2 shows that the password was appended.
        String[] text = sent[0].getStringExtra(Intent.EXTRA_TEXT).split(" \\| ");
        assertTrue(text[0].startsWith(server.baseUrl() + "/s/"));
        assertEquals(2, text.length);

        // The receive action on a folder yields an upload link, which chooser row 0 copies to the
        // clipboard just like a download link.
        act(a, "Documents", R.id.menu_receive);
        pick(0);
        assertTrue(clip().startsWith(server.baseUrl() + "/s/"));
    }

    /** A folder shared with people; the add button is off while the field is empty. */
    @Test
    public void folderSharedWithPeople() throws Exception {
        BradalinFilesActivity a = home();
        act(a, "Documents", R.id.menu_share);
        pick(0);
        // The people dialog replaces the chooser, so the test waits until the newest dialog holds
        // the participants list.
        await(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.participants) != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        AutoCompleteTextView user = d.findViewById(R.id.user);
        ListView people = d.findViewById(R.id.participants);
        await(() -> people.getAdapter() != null && user.getAdapter() != null);
        // Documents starts with no participants, and the add button is disabled while the user
        // field is empty.
        assertEquals(0, people.getAdapter().getCount());
        assertFalse(d.findViewById(R.id.add).isEnabled());

        // Adds a user by a typed prefix, then a group; each add grows the list by one, to 1 and
        // then 2. The field shows an email for a user and a name for a group.
        add(d, "bo", "bo@example.com", 1);
        add(d, "te", "Team", 2);
        View bo = people.getAdapter().getView(0, null, people);
        assertEquals("Bo", ((TextView) bo.findViewById(R.id.name)).getText().toString());
        assertEquals(app.getString(R.string.perm_read_text), extra(bo));
        // Tapping write changes the row's description from read to write, asynchronously, hence
        // the wait.
        bo.findViewById(R.id.perm_write).performClick();
        await(() -> extra(bo).equals(app.getString(R.string.perm_write_text)));
        // Deleting the second row, the group, leaves one participant.
        people.getAdapter().getView(1, null, people).findViewById(R.id.delete).performClick();
        await(() -> people.getAdapter().getCount() == 1);

        // Reads the result back from the server: it finds the Documents entry in home's root and
        // fetches its mount, and the loop keeps the last match.
        Mount m = null;
        for (net.bradalin.api.v2.resources.File f : app.api().getPathInfo("home", "/").getFiles()) {
            m = f.getName().equals("Documents") ? app.api().getMount(f.getMount().getId()) : m;
        }
        assertTrue(m.getGroups().isEmpty());
        // The second user entry must be u2 with WRITE granted, and no groups may remain after the
        // delete.
        assertEquals("u2", m.getUsers().get(1).getId());
        assertTrue(m.getUsers().get(1).getPermissions().get("WRITE"));
    }

    private static String extra(View row) {
        return ((TextView) row.findViewById(R.id.extra)).getText().toString();
    }

    /**
     * Runs the adapter's filter with the typed prefix and waits for exactly one suggestion. It
     * then selects that suggestion through the item click listener at position 0 with null views.
     * The field must show the picked text before Add is pressed, and the list must reach the given
     * count.
     */
    private void add(AlertDialog d, String typed, String picked, int count) throws Exception {
        AutoCompleteTextView user = d.findViewById(R.id.user);
        user.setText(typed);
        ((Filterable) user.getAdapter()).getFilter().filter(typed);
        await(() -> user.getAdapter().getCount() == 1);
        user.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(picked, user.getText().toString());
        d.findViewById(R.id.add).performClick();
        ListView people = d.findViewById(R.id.participants);
        await(() -> people.getAdapter().getCount() == count);
    }

    /** Rules: a participant's description is the highest level granted, missing keys false. */
    @Test
    public void permissionDescriptionIsTheHighestGrant() {
        // Constructs the dialog reflectively, with a gallery activity as host and mount "home", so
        // its private getPermissionsDescription can be called without showing anything.
        Object dlg = ReflectionHelpers.callConstructor(ShareInternalDialog.class, from(IBradalinActivity.class,
                Robolectric.buildActivity(BradalinGalleryActivity.class).create().get()), from(String.class, "home"));
        // Each case holds space-separated keys set to true and the expected resource suffix.
        // Splitting "" yields one empty key, which is skipped, so that case grants nothing and
        // expects "none"; absent keys count as false.
        String[][] cases = {{"", "none"}, {"READ", "read"}, {"READ WRITE", "write"},
            {"READ WRITE CREATE_RECEIVER", "extended"}};
        for (String[] c : cases) {
            Permissions p = new Permissions();
            for (String k : c[0].split(" ")) {
                if (!k.isEmpty()) {
                    p.put(k, true);
                }
            }
            // The expected string is looked up by a built resource name; for example, "write"
            // gives perm_write_text.
            int id = app.getResources().getIdentifier("perm_" + c[1] + "_text", "string", app.getPackageName());
            // The case's key list serves as the assertion message, naming the grant that failed.
            assertEquals(c[0], app.getString(id),
                    ReflectionHelpers.callInstanceMethod(dlg, "getPermissionsDescription", from(Permissions.class, p)));
        }
    }
}
