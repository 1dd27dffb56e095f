/*
 * Tests UploadService's queue by calling onStartCommand directly on a built service. The first
 * upload is already shown by notification 42 before the other requests are sent. Of the five
 * requests, the second repeats the running one and the fourth repeats the queued third, so three
 * files arrive on the server and three success notifications remain. A second test counts the live
 * threads running UploadService$Uploader code: creating the service adds one, and destroying it
 * brings the count back.
 */
package net.bradalin.android.foundation.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Rule: an upload equal (mount, folder, name) to the running or a queued one is not queued again. */
public class UploadServiceTest extends AppTestBase {

    /**
     * Prefix shared by the action and extra keys that the service reads.
     */
    private static final String A = "net.bradalin.android.foundation.";

    /**
     * Sends the file as a LocalFileUploadData of type text/plain to the given mount and folder,
     * with start id 1.
     */
    private void upload(UploadService s, String mount, String path, File src) {
        s.onStartCommand(new Intent(app, UploadService.class).setAction(A + "ACTION_UPLOAD_FILE")
                .putExtra(A + "ARG_MOUNT", mount).putExtra(A + "ARG_PATH", path)
                .putExtra(A + "ARG_SOURCE", new LocalFileUploadData(src.getPath(), "text/plain")), 0, 1);
    }

    @Test
    public void duplicateOfRunningOrQueuedUploadIsSkipped() throws Exception {
        signIn();
        File src = tmp.newFile("memo.txt");
        Files.write(src.toPath(), "Memo".getBytes());
        ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        UploadService s = Robolectric.buildService(UploadService.class).create().get();
        synchronized (server) {
            upload(s, "home", "/", src);
            // Waiting for notification 42 makes the first upload the running one when its
            // duplicate arrives.
            await(() -> notes.getNotification(42) != null);
            upload(s, "home", "/", src);
            upload(s, "home", "/Documents", src);
            upload(s, "home", "/Documents", src);
            upload(s, "laptop", "/", src);
        }
        // Notification 42 disappears once the queue is done, leaving only per-upload results.
        await(() -> notes.getNotification(42) == null);

        assertTrue(new File(data, "home/memo.txt").exists());
        assertTrue(new File(data, "home/Documents/memo.txt").exists());
        assertTrue(new File(data, "laptop/memo.txt").exists());
        int ok = 0;
        // Every remaining notification must carry the success title, and there must be exactly
        // three, one for each distinct upload.
        for (Notification n : notes.getAllNotifications()) {
            String title = n.extras.getString(Notification.EXTRA_TITLE);
            assertEquals(app.getString(R.string.upload_note_success_title), title);
            ok++;
        }
        assertEquals(3, ok);
    }

    @Test
    public void destroyedServiceEndsItsWorker() throws Exception {
        // Counts threads that have an Uploader frame: creating the service adds one, and
        // destroying it must bring the count back to the baseline.
        long before = threadsIn("UploadService$Uploader");
        ServiceController<UploadService> s = Robolectric.buildService(UploadService.class).create();
        await(() -> threadsIn("UploadService$Uploader") == before + 1);
        s.destroy();
        await(() -> threadsIn("UploadService$Uploader") == before);
    }
}
