/*
 * Exercises the multiselect actions on the home folder: rename, delete, copy, move and bookmark.
 * Each test checks rows, fires an action-mode menu item, answers the dialog or folder picker that
 * follows, and then waits for the completion toast. After that it checks both the refreshed
 * listing and the files under the test data folder. pickFolder completes the copy and move
 * requests by running the path-select activity and feeding its result back to the files activity.
 */
package net.bradalin.android.app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Parcel;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

import net.bradalin.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Rename, delete, copy, move and bookmark from the multi-select actions. */
public class FileActionsJobTest extends FilesJobBase {

    /**
     * Polls because the toast appears only after the asynchronous operation finishes.
     */
    private void awaitToast(int id) throws Exception {
        await(() -> app.getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void renameKeepsExtensionAndRefusesEmptyName() throws Exception {
        BradalinFilesActivity a = open("home", "/");
        select(a, "notes.txt");
        action(a, R.id.menu_rename);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dlg.findViewById(R.id.rename_new_name);
        Button ok = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        // The field is prefilled with the base name only. Typing "list" therefore produces
        // list.txt, because the extension is kept.
        assertEquals("notes", name.getText().toString());
        name.setText("");
        // An empty name disables OK, so the rename cannot be confirmed.
        assertFalse(ok.isEnabled());
        name.setText("list");
        assertTrue(ok.isEnabled());
        ok.performClick();

        awaitToast(R.string.rename_file_done);
        await(() -> names(a).contains("list.txt"));
        assertFalse(names(a).contains("notes.txt"));
        assertEquals("Shopping list", read(new java.io.FileInputStream(new File(data, "home/list.txt"))));
        assertFalse(new File(data, "home/notes.txt").exists());
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        BradalinFilesActivity a = open("home", "/");
        select(a, "notes.txt", "Documents");
        action(a, R.id.menu_delete);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dlg_files_remove_multi_message, 2),
                shadowOf(dlg).getMessage().toString());
        // Nothing is removed before the dialog is confirmed.
        assertTrue(new File(data, "home/notes.txt").exists());
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        awaitToast(R.string.delete_files_done);
        // Home held only these two entries, so the refreshed listing is empty.
        await(() -> names(a).isEmpty());
        assertFalse(new File(data, "home/notes.txt").exists());
        assertFalse(new File(data, "home/Documents").exists());
    }

    /**
     * Must follow an action that started the picker for a result. It runs the picker with the
     * requested intent, opens the named folder and selects it, then passes the picker's result
     * code and intent back to the files activity.
     */
    private void pickFolder(BradalinFilesActivity a, String folder) throws Exception {
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        BradalinPathSelectActivity pick = Robolectric.buildActivity(BradalinPathSelectActivity.class,
                req.intent).setup().get();
        await(() -> frag(pick).loaded);
        click(pick, folder);
        // loaded alone may still be true from the previous folder, so the test also waits for the
        // location id to end with the folder name.
        await(() -> frag(pick).loaded && frag(pick).getLocationId().endsWith(folder));
        shadowOf(pick).clickMenuItem(R.id.menu_select_path);
        assertTrue(pick.isFinishing());
        shadowOf(a).receiveResult(req.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
    }

    @Test
    public void copyAndMoveLandInChosenFolder() throws Exception {
        file("home/plan.txt", "Plan");
        BradalinFilesActivity a = open("home", "/");
        select(a, "notes.txt");
        action(a, R.id.menu_copy);
        pickFolder(a, "Documents");
        awaitToast(R.string.copy_files_done);
        assertTrue(new File(data, "home/Documents/notes.txt").exists());
        // Copy leaves the source in place, unlike the move below.
        assertTrue(new File(data, "home/notes.txt").exists());

        select(a, "plan.txt");
        action(a, R.id.menu_move);
        pickFolder(a, "Documents");
        awaitToast(R.string.move_files_done);
        await(() -> !names(a).contains("plan.txt"));
        assertTrue(new File(data, "home/Documents/plan.txt").exists());
        assertFalse(new File(data, "home/plan.txt").exists());
    }

    @Test
    public void bookmarkTogglesOnFolder() throws Exception {
        BradalinFilesActivity a = open("home", "/");
        select(a, "Documents", "notes.txt");
        // With a file in the selection the bookmark item is hidden.
        assertFalse(frag(a).multiselectMode.getMenu().findItem(R.id.menu_bookmark).isVisible());
        frag(a).list.setItemChecked(names(a).indexOf("notes.txt"), false);
        // Unchecking notes.txt leaves only the folder selected, and the bookmark item appears.
        assertTrue(frag(a).multiselectMode.getMenu().findItem(R.id.menu_bookmark).isVisible());
        action(a, R.id.menu_bookmark);
        awaitToast(R.string.add_bookmark_done);
        // The bookmark is stored with the folder's path inside the mount.
        assertEquals("/Documents", app.api().getBookmarks().get(0).getPath());
        await(() -> ((FilesFragment.AFilesAdapter) frag(a).list.getAdapter()).files().stream()
                .anyMatch(f -> f.bookmark != null));
        select(a, "Documents");
        action(a, R.id.menu_copy);
        Parcel copy = Parcel.obtain();
        // Writing the request intent to a Parcel would throw if one of its extras could not be
        // written; the folder now carries a bookmark.
        shadowOf(a).getNextStartedActivityForResult().intent.writeToParcel(copy, 0);
        copy.recycle();

        select(a, "Documents");
        // The same action on an already bookmarked folder removes the bookmark.
        action(a, R.id.menu_bookmark);
        awaitToast(R.string.remove_bookmark_done);
        assertTrue(app.api().getBookmarks().isEmpty());
    }
}
