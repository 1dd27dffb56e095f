/*
 * Tests content shared into the app by other apps. A send intent goes to LoginActivity, which
 * finishes and starts the share activity with it. That activity asks for a folder through the path
 * picker, whose result the test forwards by hand. The upload service intents that follow are fed
 * to a manually built UploadService, and the server's data folder is polled for the expected
 * files. A cancelled pick finishes the share activity without starting any service.
 */
package net.bradalin.android.app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.AdapterView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;

import net.bradalin.android.app.LoginActivity;
import net.bradalin.android.app.files.BradalinPathSelectActivity;
import net.bradalin.android.app.files.Place;
import net.bradalin.android.foundation.app.AppTestBase;
import net.bradalin.android.foundation.services.UploadService;
import net.bradalin.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Files shared from another app are uploaded, after sign-in, into the folder the user picks. */
public class ShareToJobTest extends AppTestBase {

    /**
     * Waits for more than one item, so an asynchronously filled list has loaded. It then clicks
     * the first item matching the predicate, or fails with "Not listed".
     */
    private static void tap(Activity a, int id, Predicate<Object> which) throws Exception {
        await(() -> a.findViewById(id) != null && ((AdapterView<?>) a.findViewById(id)).getCount() > 1);
        AdapterView<?> list = a.findViewById(id);
        for (int i = 0; i < list.getCount(); i++) {
            if (which.test(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("Not listed");
    }

    /**
     * Returns a file's text from the server's data folder, or null when it is not a regular file,
     * so absent uploads read as not yet done.
     */
    private String server(String path) throws Exception {
        File f = new File(data, path);
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    /**
     * Login gets the share intent, finishes, and hands it on. Its next started activity intent is
     * used to build the share activity.
     */
    private BradalinShareToActivity shareThroughLogin(Intent send) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, send).setup().get();
        await(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(BradalinShareToActivity.class, next).setup().get();
    }

    private void pickFolder(BradalinShareToActivity share, String mount, String folder) throws Exception {
        // The share activity started the picker for a result; the same intent is reused below to
        // deliver the picker's result back.
        Intent pick = shadowOf(share).getNextStartedActivityForResult().intent;
        BradalinPathSelectActivity picker = Robolectric.buildActivity(BradalinPathSelectActivity.class, pick).setup().get();
        // Picks the mount by its place id, then optionally a folder inside it; a null folder
        // selects the mount root.
        tap(picker, R.id.placelist, p -> mount.equals(((Place) p).mount));
        if (folder != null) {
            tap(picker, R.id.filelist, f -> folder.equals(((net.bradalin.android.app.files.File) f).name));
        }
        shadowOf(picker).clickMenuItem(R.id.menu_select_path);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker must have answered RESULT_OK, and its result intent is forwarded to the share
        // activity, which finishes once it has handled it.
        shadowOf(share).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        await(share::isFinishing);
    }

    /**
     * Expected values come in pairs of data path and content, for example
     * "home/Documents/plan.txt" and "Shared plan.txt".
     */
    private void runUploads(String... expected) throws Exception {
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class).create();
        // Robolectric records startService calls without running them, so each recorded intent is
        // delivered to onStartCommand here, in order.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service.get().onStartCommand(i, 0, 1);
        }
        await(() -> {
            for (int n = 0; n < expected.length; n += 2) {
                if (!expected[n + 1].equals(server(expected[n]))) {
                    return false;
                }
            }
            return true;
        });
        // Destroying the service ends its worker between tests.
        service.destroy();
    }

    @Test
    public void sharedFilesAreUploadedToThePickedFolder() throws Exception {
        signIn();
        ArrayList<Uri> shared = new ArrayList<>();
        for (String name : Arrays.asList("plan.txt", "list.csv")) {
            // Registers a stream per URI, so the resolver returns "Shared " plus the name; each
            // upload takes the URI's last segment as its file name.
            Uri uri = Uri.parse("content://com.example.notes/items/" + name);
            shadowOf(app.getContentResolver()).registerInputStream(uri,
                    new ByteArrayInputStream(("Shared " + name).getBytes(StandardCharsets.UTF_8)));
            shared.add(uri);
        }
        BradalinShareToActivity share = shareThroughLogin(new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared));
        pickFolder(share, "home", "Documents");
        runUploads("home/Documents/plan.txt", "Shared plan.txt", "home/Documents/list.csv", "Shared list.csv");
    }

    @Test
    public void sharedTextBecomesATextFileAndACancelledPickUploadsNothing() throws Exception {
        signIn();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Idea").putExtra(Intent.EXTRA_TEXT, "Buy a boat");
        BradalinShareToActivity cancelled = shareThroughLogin(send);
        // A cancelled pick delivers RESULT_CANCELED with no data to the picker request.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        // The same intent goes through login again, and this time the laptop root is picked. The
        // text is saved as the subject plus ".txt", with the text as its content.
        pickFolder(shareThroughLogin(send), "laptop", null);
        runUploads("laptop/Idea.txt", "Buy a boat");
    }
}
