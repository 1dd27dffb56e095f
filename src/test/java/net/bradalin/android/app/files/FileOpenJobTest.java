/*
 * Checks what a click on a listing row does. An image starts the gallery activity with the file
 * name and folder path. Another file starts an ACTION_VIEW intent whose data URL serves the file's
 * bytes. When no viewer can be started, the test shows a toast and a storage permission request
 * with request code 6; granting it starts DownloadService for the file's path.
 */
package net.bradalin.android.app.files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.net.URL;

import net.bradalin.android.app.media.BradalinGalleryActivity;
import net.bradalin.app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Open a file by clicking it in a listing. */
public class FileOpenJobTest extends FilesJobBase {

    @Test
    public void imageOpensGalleryOtherFileViewerOrDownload() throws Exception {
        image("home/pic.png", 0xff0000);
        BradalinFilesActivity a = open("home", "/");

        click(a, "pic.png");
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(BradalinGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("pic.png", gallery.getStringExtra(ARG + "ARG_FILE"));
        assertEquals("/", gallery.getStringExtra(ARG + "ARG_PATH"));

        click(a, "notes.txt");
        // The viewer intent is started asynchronously, unlike the gallery intent, so the test
        // waits for it.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("Shopping list", read(new URL(view.getDataString()).openStream()));

        // From here on, starting an activity that no app resolves fails. The second click on
        // notes.txt therefore finds no viewer.
        shadowOf(app).checkActivities(true);
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // Registers an empty resolver for the permission request intent, so the permission dialog
        // itself can be started.
        ResolveInfo asker = new ResolveInfo();
        asker.activityInfo = new ActivityInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                app.getPackageManager().buildRequestPermissionsIntent(storage), asker);
        click(a, "notes.txt");
        await(() -> shadowOf(a).getLastRequestedPermission() != null);
        assertEquals(app.getString(R.string.error_open_no_application, "notes.txt"),
                ShadowToast.getTextOfLatestToast());
        assertEquals(6, shadowOf(a).getLastRequestedPermission().requestCode);
        // Answers request code 6 with a grant, which leads to the download service being started.
        a.onRequestPermissionsResult(6, storage, new int[] { PackageManager.PERMISSION_GRANTED });
        Intent dl = shadowOf(app).getNextStartedService();
        assertEquals("net.bradalin.android.foundation.services.DownloadService",
                dl.getComponent().getClassName());
        assertEquals("/notes.txt", dl.getStringExtra(ARG + "ARG_PATH"));
    }
}
