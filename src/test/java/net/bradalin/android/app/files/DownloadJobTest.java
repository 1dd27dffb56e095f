/*
 * Runs the download flow end to end. The test opens the home folder, checks rows in multiselect
 * mode, fires menu_download, and hands every started service intent to one DownloadService through
 * runService. It then checks the ongoing progress notification with id 42 and the number of
 * completed DownloadManager entries. It also checks the failure notification for a missing file
 * and what lands in the public Downloads directory, where a selected folder arrives as a zip. A
 * separate test checks that the notification's cancel action stops all transfers, and another that
 * destroying the service ends its worker thread.
 */
package net.bradalin.android.app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.nio.file.Files;
import java.util.zip.ZipFile;

import net.bradalin.android.foundation.services.DownloadService;
import net.bradalin.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;

/** Multi-select and download into the Downloads folder. */
public class DownloadJobTest extends FilesJobBase {

    @Test
    public void selectedFilesLandInDownloadsAndAMissingOneFails() throws Exception {
        java.io.File pic = image("home/pic.png", 0x00ff00);
        file("home/gone.txt", "soon gone");
        BradalinFilesActivity a = open("home", "/");
        // Deleted after the listing has loaded, so gone.txt still shows as a row but its transfer
        // fails.
        new java.io.File(data, "home/gone.txt").delete();

        // Four rows are selected but only three downloads complete: notes.txt, pic.png and
        // Documents.zip; gone.txt yields the failure note instead.
        select(a, "notes.txt", "pic.png", "gone.txt", "Documents");
        action(a, R.id.menu_download);
        synchronized (server) {
            runService(DownloadService.class);
            await(() -> notes().getNotification(42) != null);
            Notification progress = notes().getNotification(42);
            assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            // The progress bar runs on a scale of 0 to 100.
            assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
        String failure = app.getString(R.string.download_note_failure, "gone.txt");
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // All three conditions must hold at once: three completions, the failure note present, and
        // the ongoing progress note removed.
        await(() -> dm.getCompletedDownloadsCount() == 3 && note(failure) != null
                && notes().getNotification(42) == null);

        java.io.File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals("Shopping list", read(Files.newInputStream(new java.io.File(downloads, "notes.txt").toPath())));
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(pic.toPath()),
                Files.readAllBytes(new java.io.File(downloads, "pic.png").toPath())));
        // The failed file leaves nothing behind in Downloads.
        assertTrue(!new java.io.File(downloads, "gone.txt").exists());
        assertNotNull(note(failure).contentIntent);
        try (ZipFile zip = new ZipFile(new java.io.File(downloads, "Documents.zip"))) {
            assertEquals("Quarterly report", read(zip.getInputStream(zip.getEntry("report.txt"))));
            assertNotNull(zip.getEntry("zeta.txt"));
        }
    }

    @Test
    public void cancelActionStopsTheDownloads() throws Exception {
        BradalinFilesActivity a = open("home", "/");
        select(a, "notes.txt", "Documents");
        action(a, R.id.menu_download);
        synchronized (server) {
            DownloadService s = runService(DownloadService.class);
            await(() -> notes().getNotification(42) != null);
            // The cancel intent comes from the first action of the progress notification, read
            // back out of its PendingIntent.
            Intent cancel = shadowOf(notes().getNotification(42).actions[0].actionIntent).getSavedIntent();
            assertEquals(DownloadService.class.getName(), cancel.getComponent().getClassName());
            // Delivered with start id 2, after runService used 1 for the download request.
            s.onStartCommand(cancel, 0, 2);
        }
        await(() -> notes().getNotification(42) == null);
        java.io.File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertFalse(new java.io.File(downloads, "notes.txt").exists());
        assertFalse(new java.io.File(downloads, "Documents.zip").exists());
    }

    @Test
    public void destroyedServiceEndsItsWorker() throws Exception {
        // Threads are counted by name relative to the count before, so worker threads left over
        // from other tests do not skew the result.
        long before = threadsIn("DownloadService$Downloader");
        ServiceController<DownloadService> s = Robolectric.buildService(DownloadService.class).create();
        // Creating the service without any start command already starts one worker thread.
        await(() -> threadsIn("DownloadService$Downloader") == before + 1);
        s.destroy();
        await(() -> threadsIn("DownloadService$Downloader") == before);
    }
}
