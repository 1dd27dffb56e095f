/*
 * Builds the intents the app attaches to upload and download notifications for a mount called
 * home, and opens each under Robolectric after signIn. Every one must land on the Documents
 * folder. The upload-done intents select the file, and the failure intents leave the first row
 * selected. The share action instead starts the share dialog, whose first item copies a link under
 * the server's /s/ path.
 */
package net.bradalin.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.GridView;

import net.bradalin.android.app.files.BradalinFilesActivity;
import net.bradalin.android.app.share.BradalinShareFromActivity;
import net.bradalin.android.foundation.app.AppTestBase;
import net.bradalin.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Notification actions open the files screen on the file's folder, or the share dialog. */
public class NotificationActionsJobTest extends AppTestBase {

    @Test
    public void notificationIntentsOpenTheFolderPointingAtTheFile() throws Exception {
        signIn();
        NotificationCompat.Action[] actions = app.uploadOkActions("home", "/Documents/zeta.txt");
        // The second action's pending intent is unwrapped to the intent it saves, which must open
        // the files screen just like uploadOkIntent.
        Intent[] intents = { app.uploadOkIntent("home", "/Documents/zeta.txt"),
                shadowOf(actions[1].getActionIntent()).getSavedIntent(),
                app.uploadFailIntent("home", "/Documents"),
                app.downloadFailIntent("home", "/Documents/zeta.txt") };
        // This is the expected selected row per intent. Documents holds two entries with zeta.txt
        // at position 1. The failure intents open the folder but stay at position 0.
        int[] pointed = { 1, 1, 0, 0 };
        for (int n = 0; n < intents.length; n++) {
            BradalinFilesActivity a = Robolectric.buildActivity(BradalinFilesActivity.class, intents[n]).setup().get();
            GridView list = a.findViewById(R.id.filelist);
            // The listing loads asynchronously, so a count of two means the folder's contents have
            // arrived.
            await(() -> list.getCount() == 2);
            // The title is the folder's last path part, even when the intent named a file inside
            // it.
            assertEquals("Documents", a.getSupportActionBar().getTitle());
            assertEquals(pointed[n], list.getSelectedItemPosition());
        }
    }

    @Test
    public void shareActionOpensTheShareDialogOfTheUploadedFile() throws Exception {
        signIn();
        // The first action of the upload-done notification is share, and its saved intent is
        // opened directly.
        Intent share = shadowOf(app.uploadOkActions("home", "/Documents/zeta.txt")[0].getActionIntent()).getSavedIntent();
        BradalinShareFromActivity a = Robolectric.buildActivity(BradalinShareFromActivity.class, share).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dlg_share_title), shadowOf(dialog).getTitle());
        // Item 0 copies a share link, and the activity finishes once the link is on the clipboard.
        shadowOf(dialog).clickOnItem(0);
        await(a::isFinishing);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().startsWith(server.baseUrl() + "/s/"));
    }
}
