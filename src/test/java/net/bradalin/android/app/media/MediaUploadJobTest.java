/*
 * Exercises automatic upload of camera media. Enabling the setting picks or creates a destination
 * folder and starts MediaWatchService. New media reaches the app either as a NEW_PICTURE or
 * NEW_VIDEO broadcast to NewMediaReceiver, or as a file event from the service's
 * RecursiveFileObserver list. It is queued in the database's upload table until UploadService
 * sends it. CameraMedia stands in for the media store and serves rows for the URIs that shoot
 * registers. Each step waits until MediaUploaderTask's static instance is null again. That field
 * is reset before every test, so a leftover from an earlier test cannot hold up this wait.
 */
package net.bradalin.android.app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.bradalin.android.app.BradalinDB;
import net.bradalin.android.foundation.app.AppTestBase;
import net.bradalin.android.foundation.app.Constants;
import net.bradalin.android.foundation.services.UploadService;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.RecursiveFileObserver;
import net.bradalin.android.simobil.settings.SettingsActivity;
import net.bradalin.app.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MediaUploadJobTest extends AppTestBase {

    /**
     * A fake media-store provider. query answers a registered URI with one row of path, display
     * name, MIME type and size, and any other URI with an empty cursor.
     */
    public static class CameraMedia extends ContentProvider {
        /**
         * Static and shared with shoot, which registers each written file under a new URI.
         */
        static final Map<Uri, File> FILES = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] cols, String s, String[] a, String o) {
            // The row's four values are placed by position, so the caller must ask for exactly
            // four columns in this order; MatrixCursor rejects a row of any other length.
            MatrixCursor c = new MatrixCursor(cols);
            File f = FILES.get(uri);
            if (f != null) {
                c.addRow(new Object[] {f.getPath(), f.getName(), MimeUtils.getMimeType(f.getPath()), f.length()});
            }
            return c;
        }

        /**
         * Only query is used here; the remaining operations report that nothing was done.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Clears the uploader singleton, so uploaderIdle starts out true and each test sees only its
     * own uploads.
     */
    @Before
    public void uploaderNotRunning() {
        ReflectionHelpers.setStaticField(MediaUploaderTask.class, "instance", null);
    }

    private final File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");

    /**
     * Makes a connected network of the given ConnectivityManager type the active one, letting
     * tests switch between Wi-Fi and mobile.
     */
    private void network(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Runs the OAuth authorization against the test server as the given user, then logs in with
     * the code from the redirect. Everything after "code=" is taken, so a location ending
     * "?code=abc" yields "abc".
     */
    private void signInAs(String email) throws Exception {
        String location = redirectOf(server.baseUrl() + "/oauth2/auth?redirect_uri=" + Constants.OAUTH_REDIRECT_URI
                + "&response_type=code&client_id=" + app.getClientId() + "&user=" + email);
        app.login(location.substring(location.indexOf("code=") + 5));
    }

    /**
     * Builds a fresh SettingsActivity and clicks every list entry whose preference key matches,
     * flipping that setting the way a user would.
     */
    private void toggle(String key) {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = ((PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof android.preference.Preference
                    && key.equals(((android.preference.Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, 0);
            }
        }
    }

    /**
     * Idle means MediaUploaderTask has no instance set.
     */
    private static boolean uploaderIdle() {
        return ReflectionHelpers.getStaticField(MediaUploaderTask.class, "instance") == null;
    }

    /**
     * Names in the upload table, read through the app's database field. A TreeSet makes the result
     * sorted and free of duplicates, so it can be compared with Set.of.
     */
    private Set<String> queue() {
        BradalinDB db = ReflectionHelpers.getField(app, "bradalinDb");
        Set<String> rv = new TreeSet<>();
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT name FROM upload", null)) {
            while (c.moveToNext()) {
                rv.add(c.getString(0));
            }
        }
        return rv;
    }

    /**
     * Writes a file into DCIM/Camera, registers it under the next media URI and delivers the
     * broadcast straight to NewMediaReceiver, then waits for the uploader.
     */
    private void shoot(String action, String name) throws Exception {
        File f = new File(dcim, "Camera/" + name);
        Files.writeString(f.toPath(), "media " + name);
        // URIs are numbered by the map's size, so the first shot gets media/0 and the next
        // media/1.
        Uri uri = Uri.parse("content://media/external/images/media/" + CameraMedia.FILES.size());
        CameraMedia.FILES.put(uri, f);
        new NewMediaReceiver().onReceive(app, new Intent(action).setDataAndType(uri, MimeUtils.getMimeType(name)));
        await(MediaUploadJobTest::uploaderIdle);
    }

    /** Camera media goes to the folder made for it, once, on Wi-Fi unless Wi-Fi-only is off. */
    @Test
    public void cameraMediaIsUploadedOnWifi() throws Exception {
        Robolectric.setupContentProvider(CameraMedia.class, "media");
        new File(dcim, "Camera").mkdirs();
        network(ConnectivityManager.TYPE_WIFI);
        signIn();
        toggle("media.upload.enabled");
        // Enabling the setting both prepares the destination and starts a service; this wait
        // covers both.
        await(() -> shadowOf(app).peekNextStartedService() != null && uploaderIdle());
        // With nothing stored, the destination defaults to /Camera uploads on home, and that
        // folder is created on the server.
        assertEquals("/Camera uploads", app.prefs().getMediaUploadPath());
        File dst = new File(data, "home/Camera uploads");
        assertTrue(dst.isDirectory());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MediaWatchService.class.getName(), started.getComponent().getClassName());
        ServiceController<MediaWatchService> watch = Robolectric.buildService(MediaWatchService.class, started)
                .create().startCommand(0, 1);
        watch.get().executor.submit(() -> { }).get();
        await(MediaUploadJobTest::uploaderIdle);

        // When a copy is already on the server, the shot is neither queued nor uploaded, and the
        // server file keeps its content.
        file("home/Camera uploads/IMG_0.jpg", "on the server");
        shoot("android.hardware.action.NEW_PICTURE", "IMG_0.jpg");
        assertEquals(Set.of(), queue());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("on the server", Files.readString(new File(dst, "IMG_0.jpg").toPath()));

        // On mobile, with Wi-Fi-only still on, the shot is queued but no upload service starts.
        network(ConnectivityManager.TYPE_MOBILE);
        shoot("android.hardware.action.NEW_PICTURE", "IMG_1.jpg");
        assertEquals(Set.of("IMG_1.jpg"), queue());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(new File(dst, "IMG_1.jpg").exists());

        ServiceController<UploadService> up = null;
        // First pass: Wi-Fi with the com.android.camera action. Second pass: mobile after
        // Wi-Fi-only is switched off, with a video. Each pass must start UploadService with the
        // destination path.
        for (String[] shot : new String[][] {{"com.android.camera.NEW_PICTURE", "IMG_2.jpg"},
                {"android.hardware.action.NEW_VIDEO", "VID_3.mp4"}}) {
            if (up == null) {
                network(ConnectivityManager.TYPE_WIFI);
            } else {
                network(ConnectivityManager.TYPE_MOBILE);
                toggle("media.upload.wifi");
                assertFalse(app.prefs().isMediaUploadWifiOnly());
                await(MediaUploadJobTest::uploaderIdle);
            }
            shoot(shot[0], shot[1]);
            Intent upload = shadowOf(app).getNextStartedService();
            assertEquals("/Camera uploads", upload.getStringExtra(Constants.ARG_PATH));
            // The service is built once and reused, so the second pass feeds a new start to the
            // same instance.
            up = up != null ? up : Robolectric.buildService(UploadService.class, upload).create();
            up.get().onStartCommand(upload, 0, 1);
            // After each upload the queue holds only IMG_1.jpg, the shot left over from the mobile
            // step.
            await(() -> queue().equals(Set.of("IMG_1.jpg")));
            assertEquals("media " + shot[1], Files.readString(new File(dst, shot[1]).toPath()));
        }
        // Destroying both services and then waiting leaves no uploader running.
        up.destroy();
        watch.destroy();
        await(MediaUploadJobTest::uploaderIdle);
    }

    /** With no primary mount to upload to, the switch only warns. */
    @Test
    public void noPrimaryMountWarnsOfBadDestination() throws Exception {
        signInAs("bo@example.com");
        toggle("media.upload.enabled");
        await(() -> app.getString(R.string.error_media_upload_bad_destination).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(app.prefs().getMediaUploadMount());
        // No service is started when the destination check fails.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Rules: MediaWatchService watches each existing media folder once and queues only finished media. */
    @Test
    public void watchServiceRootsAndPathFilter() throws Exception {
        // DCIM and a pictures folder beside it are created, together with a plain file named
        // Camera beside DCIM. Only the two folders may become watched roots.
        File pictures = new File(dcim.getParentFile(), "pictures");
        new File(dcim, "Camera").mkdirs();
        pictures.mkdirs();
        new File(dcim.getParentFile(), "Camera").createNewFile();
        ServiceController<MediaWatchService> watch = Robolectric.buildService(MediaWatchService.class).create()
                .startCommand(0, 1);
        List<RecursiveFileObserver> observers = ReflectionHelpers.getField(watch.get().watcher, "observers");
        Set<String> roots = new TreeSet<>();
        observers.forEach(o -> roots.add(o.getPath()));
        // Roots are compared as canonical paths, and each folder must appear exactly once.
        assertEquals(new TreeSet<>(List.of(dcim.getCanonicalPath(), pictures.getCanonicalPath())), roots);

        String cam = dcim.getPath() + "/Camera/";
        // Of these events, only a CLOSE_WRITE image and a MOVED_TO video should be queued.
        // Thumbnails, probe and temp names, a CREATE and a text file are all expected to be
        // ignored.
        Object[][] events = {{FileObserver.CLOSE_WRITE, cam + ".thumbnails/IMG_A.jpg"},
            {FileObserver.CLOSE_WRITE, cam + "IMG_B.jpg.probe"}, {FileObserver.MOVED_TO, cam + "IMG_C.tmp.jpg"},
            {FileObserver.CREATE, cam + "IMG_D.jpg"}, {FileObserver.CLOSE_WRITE, cam + "notes.txt"},
            {FileObserver.CLOSE_WRITE, cam + "IMG_E.jpg"}, {FileObserver.MOVED_TO, cam + "VID_F.mp4"}};
        // Each event runs on its own thread at the same time, so queuing has to cope with
        // concurrent events.
        List<Thread> threads = new ArrayList<>();
        for (Object[] e : events) {
            threads.add(new Thread(() -> observers.get(0).onEvent((Integer) e[0], (String) e[1])));
            threads.get(threads.size() - 1).start();
        }
        for (Thread t : threads) {
            t.join();
        }
        await(MediaUploadJobTest::uploaderIdle);
        assertEquals(Set.of("IMG_E.jpg", "VID_F.mp4"), queue());

        // After this broadcast the watcher is gone, and a later file event queues nothing beyond
        // the two earlier entries.
        new NewMediaReceiver().onReceive(app, new Intent("android.hardware.action.NEW_PICTURE")
                .setData(Uri.parse("content://media/external/images/media/9")));
        observers.get(0).onEvent(FileObserver.CLOSE_WRITE, cam + "IMG_G.jpg");
        assertNull(watch.get().watcher);
        assertEquals(2, queue().size());
        watch.destroy();
        await(MediaUploadJobTest::uploaderIdle);
    }

    /** Rules: checkMediaUploadDestination keeps a stored folder, else finds or makes one on the primary mount. */
    @Test
    public void uploadDestinationIsStoredFoundOrCreated() throws Exception {
        signIn();
        // A regular file named Camera uploads blocks the default folder, so the check fails and
        // stores no mount.
        file("home/Camera uploads", "a file in the way");
        file("laptop/Photos/p.txt", "p");
        assertFalse(app.checkMediaUploadDestination());
        assertNull(app.prefs().getMediaUploadMount());

        // Once the obstacle is gone, the folder is created and the check succeeds.
        new File(data, "home/Camera uploads").delete();
        assertTrue(app.checkMediaUploadDestination());
        assertTrue(new File(data, "home/Camera uploads").isDirectory());
        // Each row holds the path stored on laptop, the expected result, and the mount and path
        // expected afterwards. A folder is kept, and a file fails but stays stored. A missing path
        // falls back, so laptop:/gone gives true and becomes home:/Camera uploads.
        String[][] stored = {{"/Photos", "true", "laptop", "/Photos"}, {"/todo.txt", "false", "laptop", "/todo.txt"},
            {"/gone", "true", "home", "/Camera uploads"}};
        for (String[] s : stored) {
            app.prefs().setMediaUploadDestination("laptop", s[0]);
            assertEquals(s[0], Boolean.parseBoolean(s[1]), app.checkMediaUploadDestination());
            assertEquals(s[2] + ":" + s[3], app.prefs().getMediaUploadMount() + ":" + app.prefs().getMediaUploadPath());
        }

        // For a user with no primary mount and nothing stored, nothing can be found or made.
        signInAs("bo@example.com");
        app.prefs().setMediaUploadDestination(null, null);
        assertFalse(app.checkMediaUploadDestination());
        assertNull(app.prefs().getMediaUploadMount());
    }
}
