/*
 * Drives the upload of device-local files end to end. A file is written to external storage and
 * picked in LocalFilesActivity. The picker's result is handed back to BradalinFilesActivity, and
 * UploadService then sends the file into the server folder being shown. The first test follows one
 * file through a folder change and a picker recreation, then checks the copy and its notification.
 * The second selects several files and cancels from the progress notification. The picker is
 * started for a result, so its request intent, kept in req[0], is needed again when the result is
 * delivered.
 */
package net.bradalin.android.app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import net.bradalin.android.foundation.services.UploadService;
import net.bradalin.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Upload local files picked in LocalFilesActivity into the folder shown. */
public class UploadJobTest extends FilesJobBase {

    /**
     * Content is "x" plus the path, repeated size times: "Docs/memo.txt" with 3 gives
     * "xDocs/memo.txt" three times, 42 bytes. Parent folders are made first so that nested paths
     * can be written.
     */
    private File local(String path, int size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), ("x" + path).repeat(size).getBytes());
        return f;
    }

    /**
     * req is a one-slot out-parameter: the caller needs the captured request intent later to route
     * the picker's result back to the files activity.
     */
    private ActivityController<LocalFilesActivity> picker(BradalinFilesActivity a, ShadowActivity.IntentForResult[] req) throws Exception {
        shadowOf(a).clickMenuItem(R.id.files_action_upload_local);
        req[0] = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(3, req[0].requestCode);
        // The permission is granted before the picker is set up, so it is already held when the
        // picker first loads.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<LocalFilesActivity> pick = Robolectric.buildActivity(LocalFilesActivity.class, req[0].intent).setup();
        await(() -> frag(pick.get()).loaded);
        return pick;
    }

    @Test
    public void tappedFileIsUploadedIntoShownFolder() throws Exception {
        File memo = local("Docs/memo.txt", 3);
        BradalinFilesActivity a = open("home", "/Documents");
        ShadowActivity.IntentForResult[] req = new ShadowActivity.IntentForResult[1];
        ActivityController<LocalFilesActivity> c = picker(a, req);
        click(c.get(), "Docs");
        await(() -> frag(c.get()).loaded && names(c.get()).contains("memo.txt"));
        // Recreating the picker must keep it in Docs; memo.txt being listed again shows that the
        // folder survived.
        LocalFilesActivity pick = c.recreate().get();
        await(() -> frag(pick).loaded && names(pick).contains("memo.txt"));
        click(pick, "memo.txt");
        // A single tap on a file finishes the picker with its result.
        assertTrue(pick.isFinishing());
        shadowOf(a).receiveResult(req[0].intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        runService(UploadService.class);

        String ok = app.getString(R.string.upload_note_success, "memo.txt");
        // Waits for both the success notification and the refreshed listing before the bytes are
        // compared.
        await(() -> note(ok) != null && names(a).contains("memo.txt"));
        assertEquals(read(Files.newInputStream(memo.toPath())),
                read(Files.newInputStream(new File(data, "home/Documents/memo.txt").toPath())));
        // Order matters: share must be the first action and open the second.
        Notification.Action[] actions = note(ok).actions;
        assertEquals(app.getString(R.string.notification_action_share), actions[0].title.toString());
        assertEquals(app.getString(R.string.notification_action_open), actions[1].title.toString());
    }

    @Test
    public void multiSelectUploadAndCancelEmptiesQueue() throws Exception {
        String[] names = { "a.bin", "b.bin", "c.bin" };
        for (String n : names) {
            // Each file is "x" plus its name repeated 1000 times, 6000 bytes.
            local(n, 1000);
        }
        BradalinFilesActivity a = open("home", "/");
        ShadowActivity.IntentForResult[] req = new ShadowActivity.IntentForResult[1];
        LocalFilesActivity pick = picker(a, req).get();
        select(pick, names);
        pick.findViewById(R.id.files_action_upload_local).performClick();
        shadowOf(a).receiveResult(req[0].intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        UploadService svc;
        // The service is started and cancelled while this thread holds the server object's
        // monitor. Any server code that synchronizes on it is held back until the cancel has been
        // sent.
        synchronized (server) {
            svc = runService(UploadService.class);
            await(() -> notes().getNotification(42) != null);
            Notification progress = notes().getNotification(42);
            // Progress is reported on a scale whose maximum is 100.
            assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            // The saved intent of the notification's first action is fed straight to
            // onStartCommand as a second start request.
            svc.onStartCommand(shadowOf(progress.actions[0].actionIntent).getSavedIntent(), 0, 2);
        }
        // The progress notification must disappear once the cancel has been handled.
        await(() -> notes().getNotification(42) == null);
        int uploaded = 0;
        for (String n : names) {
            uploaded += new File(data, "home/" + n).exists() ? 1 : 0;
        }
        // At most one of the three files may reach the server before the cancel takes effect.
        assertTrue(uploaded <= 1);
    }
}
