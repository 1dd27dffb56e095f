/*
 * Tests the storage-access documents provider through the app's ContentResolver, as a file-manager
 * client would use it. It covers listing roots, mounts, bookmarks and folders, reading and writing
 * contents, creating, renaming and deleting documents, searching, and thumbnails. It also tests
 * DocumentCache, which keeps local copies of opened files and writes changed ones back. Provider
 * calls go through call, which runs them on the single-thread binder executor so they stay off the
 * test thread. Document ids are ROOT followed by mount, colon and path. The cache is a static
 * singleton, so it is stopped and cleared around every test.
 */
package net.bradalin.android.app.saf;

import static android.provider.DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE;
import static android.provider.DocumentsContract.Document.FLAG_SUPPORTS_DELETE;
import static android.provider.DocumentsContract.Document.FLAG_SUPPORTS_RENAME;
import static android.provider.DocumentsContract.Document.FLAG_SUPPORTS_THUMBNAIL;
import static android.provider.DocumentsContract.Document.FLAG_SUPPORTS_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import net.bradalin.android.foundation.app.AppTestBase;
import net.bradalin.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The documents provider, reached through a ContentResolver. */
public class DocumentProviderJobTest extends AppTestBase {
    private static final String AUTH = "net.bradalin.app.documents";
    /**
     * Document id of the provider's root; child ids append mount:path, as in ROOT +
     * "home:/notes.txt".
     */
    private static final String ROOT = "net.bradalin.app:";
    /**
     * Flags expected on a file the user may change: write, rename and delete.
     */
    private static final int RWD = FLAG_SUPPORTS_WRITE | FLAG_SUPPORTS_RENAME | FLAG_SUPPORTS_DELETE;

    /**
     * Provider calls run here one at a time, off the test thread.
     */
    private final ExecutorService binder = Executors.newSingleThreadExecutor();
    private ContentResolver cr;

    @Before
    public void startProvider() throws Exception {
        // Stops any cache left over from before, so that this test gets a fresh one from
        // getInstance.
        dropCache();
        Robolectric.setupContentProvider(BradalinDocumentProvider.class);
        cr = app.getContentResolver();
    }

    @After
    public void stopProvider() throws Exception {
        // shutdownNow also interrupts a call that is still running.
        binder.shutdownNow();
        dropCache();
    }

    /**
     * The singleton is reached by reflection; a running cache is stopped before the field is set
     * to null.
     */
    private static void dropCache() throws Exception {
        Field f = DocumentCache.class.getDeclaredField("instance");
        f.setAccessible(true);
        DocumentCache c = (DocumentCache) f.get(null);
        if (c != null) {
            c.stop();
        }
        f.set(null, null);
    }

    /**
     * Submits c to the binder thread and waits for it with await. An ExecutionException is
     * unwrapped, so tests can catch the provider's FileNotFoundException or SecurityException
     * directly.
     */
    private <T> T call(Callable<T> c) throws Exception {
        Future<T> f = binder.submit(c);
        await(f::isDone);
        try {
            return f.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    private static Uri doc(String id) {
        return DocumentsContract.buildDocumentUri(AUTH, id);
    }

    private static Uri children(String id) {
        return DocumentsContract.buildChildDocumentsUri(AUTH, id);
    }

    /**
     * search may be null for plain listings.
     */
    private Cursor query(Uri uri, String search) {
        Bundle args = new Bundle();
        args.putString(DocumentsContract.QUERY_ARG_DISPLAY_NAME, search);
        return cr.query(uri, null, args, null);
    }

    private static Uri search(String query) {
        return DocumentsContract.buildSearchDocumentsUri(AUTH, "net.bradalin.app", query);
    }

    /**
     * Maps display name to flags, in cursor order. The filter comes from the URI's query
     * parameter, which is null for non-search URIs. Rows with equal names would collapse into one
     * entry.
     */
    private Map<String, Integer> rows(Uri uri) throws Exception {
        Map<String, Integer> rv = new LinkedHashMap<>();
        try (Cursor c = call(() -> query(uri, uri.getQueryParameter("query")))) {
            while (c.moveToNext()) {
                rv.put(c.getString(c.getColumnIndex(Document.COLUMN_DISPLAY_NAME)),
                        c.getInt(c.getColumnIndex(Document.COLUMN_FLAGS)));
            }
        }
        return rv;
    }

    private List<String> names(Uri uri) throws Exception {
        return Arrays.asList(rows(uri).keySet().toArray(new String[0]));
    }

    private String onServer(String path) throws Exception {
        return new String(Files.readAllBytes(new File(data, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void providerServesTheSignedInUsersFiles() throws Exception {
        Uri roots = DocumentsContract.buildRootsUri(AUTH);
        // Before sign-in the provider offers no roots.
        assertEquals(0, query(roots, null).getCount());
        signIn();
        app.api().addBookmark("home", "/Documents", "Docs");
        try (Cursor c = query(roots, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(ROOT, c.getString(c.getColumnIndex(Root.COLUMN_DOCUMENT_ID)));
        }
        // The root's children are the mounts in order, then the bookmark.
        assertEquals(Arrays.asList("My files", "Laptop", "Team files", "Docs"), names(children(ROOT)));
        assertEquals(Arrays.asList("report.txt", "zeta.txt"), names(children(ROOT + "home:/Documents")));
        // Querying a document URI returns that one document's row.
        assertEquals(Collections.singletonList("notes.txt"), names(doc(ROOT + "home:/notes.txt")));

        Uri notes = doc(ROOT + "home:/notes.txt");
        assertEquals("Shopping list", read(call(() -> cr.openInputStream(notes))));
        try (OutputStream out = call(() -> cr.openOutputStream(notes, "w"))) {
            out.write("Shopping list: milk, eggs".getBytes(StandardCharsets.UTF_8));
        }
        await(() -> onServer("home/notes.txt").equals("Shopping list: milk, eggs"));
        // Mode "wt" truncates first, so the server must hold exactly "Milk", with no tail of the
        // earlier, longer text.
        try (OutputStream out = call(() -> cr.openOutputStream(notes, "wt"))) {
            out.write("Milk".getBytes(StandardCharsets.UTF_8));
        }
        await(() -> onServer("home/notes.txt").equals("Milk"));

        // The new document's id is the folder's id plus the display name, and the file appears on
        // the server.
        Uri created = call(() -> DocumentsContract.createDocument(cr, doc(ROOT + "home:/Documents"), "text/plain", "plan.txt"));
        assertEquals(ROOT + "home:/Documents/plan.txt", DocumentsContract.getDocumentId(created));
        assertTrue(new File(data, "home/Documents/plan.txt").isFile());
        Uri renamed = call(() -> DocumentsContract.renameDocument(cr, created, "goals.txt"));
        assertTrue(new File(data, "home/Documents/goals.txt").isFile());
        assertFalse(new File(data, "home/Documents/plan.txt").exists());
        // Creating a name that already exists is expected to raise FileNotFoundException, and
        // report.txt must keep its content.
        try {
            call(() -> DocumentsContract.createDocument(cr, doc(ROOT + "home:/Documents"), "text/plain", "report.txt"));
        } catch (FileNotFoundException expected) {
        }
        assertEquals("Quarterly report", onServer("home/Documents/report.txt"));
        call(() -> DocumentsContract.deleteDocument(cr, renamed));
        assertFalse(new File(data, "home/Documents/goals.txt").exists());

        // rows passes the search URI's query on as the display-name filter.
        assertEquals(Collections.singletonList("zeta.txt"),
                names(search("zeta")));

        image("home/red.png", 0xff0000);
        Bundle size = new Bundle();
        size.putParcelable(ContentResolver.EXTRA_SIZE, new Point(64, 64));
        // A 64x64 thumbnail is requested for red.png. Pixel (10,10) is checked with alpha masked
        // off, so 0xff0000 means pure red.
        AssetFileDescriptor thumb = call(() -> cr.openTypedAssetFileDescriptor(doc(ROOT + "home:/red.png"), "image/*", size));
        assertEquals(0xff0000, ImageIO.read(thumb.createInputStream()).getRGB(10, 10) & 0xffffff);
        try {
            // The team mount is read-only: opening a file there for writing fails, and the server
            // file stays untouched.
            call(() -> cr.openOutputStream(doc(ROOT + "team:/readme.txt"), "w"));
            fail("Opened a read-only file for writing");
        } catch (FileNotFoundException expected) {
            assertEquals("Team rules", onServer("team/readme.txt"));
        }
    }

    @Test
    public void idsKeepColonsOfPathsAndFlagsFollowWriteRights() throws Exception {
        // a:b.txt has a colon inside its path, in addition to the one between mount and path in
        // its id.
        file("home/a:b.txt", "colon");
        image("home/red.png", 0xff0000);
        file("home/reports/x.bin", "");
        file("team/Docs/x.txt", "x");
        // Documents2 shares the text prefix of Documents and serves as the sibling for the tree
        // check.
        file("home/Documents2/y.txt", "y");
        signIn();
        app.api().addBookmark("team", "/Docs", "Team docs");

        Map<String, Integer> top = rows(children(ROOT));
        // Folders the user may write into get only FLAG_DIR_SUPPORTS_CREATE. The read-only team
        // mount gets 0, yet its bookmark Team docs gets create.
        assertEquals(FLAG_DIR_SUPPORTS_CREATE, (int) top.get("My files"));
        assertEquals(0, (int) top.get("Team files"));
        assertEquals(FLAG_DIR_SUPPORTS_CREATE, (int) top.get("Team docs"));
        Map<String, Integer> home = rows(children(ROOT + "home:/"));
        assertEquals(RWD, (int) home.get("a:b.txt"));
        // Images also get FLAG_SUPPORTS_THUMBNAIL.
        assertEquals(RWD | FLAG_SUPPORTS_THUMBNAIL, (int) home.get("red.png"));
        assertEquals(FLAG_DIR_SUPPORTS_CREATE, (int) home.get("Documents"));
        Map<String, Integer> team = rows(children(ROOT + "team:/"));
        assertEquals(0, (int) team.get("readme.txt"));
        assertEquals(0, (int) team.get("Docs"));

        assertEquals(Collections.singletonList("a:b.txt"), names(doc(ROOT + "home:/a:b.txt")));
        // The root document itself is named Bradalin.
        assertEquals(Collections.singletonList("Bradalin"), names(doc(ROOT)));
        // A tree grant on home:/Documents serves its own children but refuses Documents2, even
        // though that id begins with the granted folder's text.
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTH, ROOT + "home:/Documents");
        assertEquals(Collections.singletonList("report.txt"),
                names(DocumentsContract.buildDocumentUriUsingTree(tree, ROOT + "home:/Documents/report.txt")));
        try {
            names(DocumentsContract.buildDocumentUriUsingTree(tree, ROOT + "home:/Documents2/y.txt"));
            fail("A sibling of the granted folder was served");
        } catch (SecurityException expected) {
        }
        assertEquals(Collections.singletonList("report.txt"),
                names(search("report")));
    }

    /**
     * Looks up size, modification time and content type through the API and hands them to the
     * cache; rw chooses between a writable and a read-only copy.
     */
    private File acquire(DocumentCache cache, String mount, String path, boolean rw) throws Exception {
        net.bradalin.api.v2.resources.File f = app.api().getFileInfo(mount, path);
        return rw ? cache.acquireFileRW(mount, path, f.getSize(), f.getModified(), f.getContentType())
                : cache.acquireFileRO(mount, path, f.getSize(), f.getModified(), f.getContentType());
    }

    private static void write(File f, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void cacheUploadsBackOnlyChangedWritableCopies() throws Exception {
        signIn();
        // A fixed modification time, checked at the end to show that the unchanged copy was not
        // written back.
        new File(data, "home/notes.txt").setLastModified(1500000000000L);
        DocumentCache cache = DocumentCache.getInstance(app);
        File same = acquire(cache, "home", "/notes.txt", true);
        File readOnly = acquire(cache, "home", "/Documents/report.txt", false);
        File refused = acquire(cache, "team", "/readme.txt", true);
        File replaced = acquire(cache, "home", "/Documents/zeta.txt", true);
        File changed = acquire(cache, "laptop", "/todo.txt", true);
        // Edits go to a read-only copy, a copy on the read-only team mount, and a file about to be
        // replaced by a folder.
        for (File f : new File[] { readOnly, refused, replaced }) {
            write(f, "changed");
        }
        write(changed, "Call Bo twice");
        // zeta.txt becomes a directory on the server, so its upload cannot succeed.
        new File(data, "home/Documents/zeta.txt").delete();
        new File(data, "home/Documents/zeta.txt").mkdir();
        // Each copy is released in turn, with a few milliseconds between releases.
        for (File f : new File[] { same, readOnly, refused, replaced, changed }) {
            cache.releaseFile(f);
            Thread.sleep(5);
        }

        await(() -> ShadowToast.showedToast(app.getString(R.string.document_cache_upload_ok, "todo.txt")));
        assertEquals("Call Bo twice", onServer("laptop/todo.txt"));
        assertEquals(1500000000000L, new File(data, "home/notes.txt").lastModified());
        assertEquals("Quarterly report", onServer("home/Documents/report.txt"));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.document_cache_upload_failed_transient, "readme.txt")));
        assertTrue(refused.exists());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.document_cache_upload_failed_permanent, "zeta.txt")));
        assertFalse(replaced.exists());
    }

    @Test
    public void cacheKeepsFailedAndOpenCopiesAndRetriesOnWakeup() throws Exception {
        // a.txt sits in a folder that is removed before release, so uploading it fails.
        file("home/Inbox/a.txt", "old");
        signIn();
        DocumentCache cache = DocumentCache.getInstance(app);
        File edited = acquire(cache, "home", "/Inbox/a.txt", true);
        // notes.txt stays acquired and is never released; report.txt is released without changes.
        File open = acquire(cache, "home", "/notes.txt", false);
        File closed = acquire(cache, "home", "/Documents/report.txt", false);
        cache.releaseFile(closed);
        write(edited, "new");
        new File(data, "home/Inbox/a.txt").delete();
        new File(data, "home/Inbox").delete();
        // maxSize 0 leaves no room for copies. Only the released, unchanged copy is expected to
        // go, while the open copy and the failed edit stay.
        cache.maxSize = 0;
        cache.releaseFile(edited);

        // Also waits until the janitor thread is in a timed wait, after the failed upload and the
        // eviction.
        await(() -> ShadowToast.showedToast(app.getString(R.string.document_cache_upload_failed_transient, "a.txt"))
                && !closed.exists() && ((Thread) cache.janitor).getState() == Thread.State.TIMED_WAITING);
        assertTrue(open.exists());
        assertTrue(edited.exists());
        // Once the folder is recreated and connectivity is signalled, the cache retries the failed
        // upload, which now succeeds.
        new File(data, "home/Inbox").mkdir();
        cache.onConnectivityEstablished();
        await(() -> new File(data, "home/Inbox/a.txt").exists());
        assertEquals("new", onServer("home/Inbox/a.txt"));
    }
}
