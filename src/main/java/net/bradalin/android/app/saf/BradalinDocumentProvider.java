/*
 * Exposes the app's storage accounts to Android's Storage Access Framework as a single root whose
 * documents are mounts, bookmarks and the files inside them. Each document id has the form
 * "<package>:<mountId>:<path>". The bare "<package>:" id stands for the top level. Query methods
 * turn storage API results into MatrixCursor rows through shared row builders, and each row also
 * gets three extra vendor columns. Per-document calls (query, open, thumbnail, create, rename,
 * delete) run their API work as a BradalinTask in the shared TaskManager, while the calling binder
 * thread blocks on an AsyncResult until the task reports, fails or is cancelled. Opened files go
 * through DocumentCache, and each cached copy is released when its descriptor is closed.
 */
package net.bradalin.android.app.saf;

import android.annotation.TargetApi;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.Place;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.android.foundation.util.Thumbnailer;
import net.bradalin.api.v2.StorageApiException;
import net.bradalin.api.v2.resources.Bookmark;
import net.bradalin.api.v2.resources.File;
import net.bradalin.api.v2.resources.Hit;
import net.bradalin.api.v2.resources.Mount;
import net.bradalin.api.v2.resources.PathInfo;
import net.bradalin.api.v2.transfer.ProgressListener;
import net.bradalin.api.v2.transfer.upload.StringUploadData;
import net.bradalin.api.v2.transfer.upload.UploadOptions;
import net.bradalin.app.R;

/**
 * DocumentsProvider exists only from API 19 (KitKat), which this annotation records for lint.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class BradalinDocumentProvider extends DocumentsProvider {
    private static final String TAG = BradalinDocumentProvider.class.getName();

    /**
     * The cast relies on the application object being a BradalinApp, and getContext() is only
     * non-null once the provider is attached, which has happened by the time onCreate runs.
     */
    private BradalinApp app() {
        return (BradalinApp) getContext().getApplicationContext();
    }

    /**
     * Shared per-process cache that backs openDocument: each acquire is balanced by a releaseFile
     * in the descriptor's close listener.
     */
    DocumentCache documentCache;
    /**
     * Created in onCreate, so it is bound to the Looper of the thread that created the provider,
     * and descriptor close callbacks are delivered on that thread.
     */
    Handler closeHandler;
    /**
     * Every background task is registered here before it is executed.
     */
    TaskManager tasks;

    /**
     * Parsed form of a document id; a null mountId marks the top-level id, and callers branch on
     * it.
     */
    private class DocumentLocation {
        String mountId;
        String path;

        public DocumentLocation(String documentId) {
            // With a limit of 3, colons inside the path survive: "pkg:m1:/a:b.txt" gives ["pkg",
            // "m1", "/a:b.txt"], while the root id "pkg:" gives ["pkg", ""], which is shorter than
            // 3 and maps to null. The first segment is not compared with the package name.
            String[] tmp = documentId.split(":", 3);
            if (tmp.length < 3) {
                this.mountId = null;
                this.path = null;
            } else {
                this.mountId = tmp[1];
                this.path = tmp[2];
            }
        }

        /**
         * Used where mount and path are already known, so nothing is parsed.
         */
        public DocumentLocation(String mountId, String path) {
            this.mountId = mountId;
            this.path = path;
        }
    }

    /**
     * One-shot hand-off from a background BradalinTask to the binder thread that waits on it. done is
     * set before notify, and waiters check done in a loop, so a result posted before waiting
     * starts is not lost.
     */
    private class AsyncResult<T> {
        /**
         * Stays null when the task was cancelled rather than failed, so log lines may print no
         * stack trace.
         */
        Exception err;
        T rv;
        boolean done = false;
        /**
         * Read by callers only after the wait loop ends; when a caller stops waiting early because
         * of a cancel or interrupt, this is still false and the call fails.
         */
        boolean success = false;

        public synchronized void ok() {
            ok(null);
        }

        public synchronized void ok(T rv) {
            this.rv = rv;
            this.done = true;
            this.success = true;
            this.notify();
        }

        public synchronized void fail(Exception err) {
            this.done = true;
            this.success = false;
            this.err = err;
            this.notify();
        }

        /**
         * An interrupt is swallowed and the loop keeps waiting, so a caller of this method blocks
         * until the task itself reports, with no timeout.
         */
        public synchronized void waitOn() {
            while (!this.done) {
                try {
                    this.wait();
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Runs once per provider instance, before any query; every other method assumes these three
     * fields are set.
     */
    public boolean onCreate() {
        tasks = new TaskManager();
        closeHandler = new Handler();
        documentCache = DocumentCache.getInstance(this.app());
        return true;
    }

    /**
     * Also the document id of the top-level folder, as returned by queryRoots and queryDocument.
     */
    private String getDocumentIdPrefix() {
        return getContext().getPackageName() + ":";
    }

    /**
     * Example: mountId "m1" and path "/Docs/a.txt" give "<package>:m1:/Docs/a.txt", which
     * DocumentLocation splits back into the same two parts.
     */
    private String getDocumentId(String mountId, String path) {
        return getDocumentIdPrefix() + mountId + ":" + path;
    }

    /**
     * The child's path is the parent path joined with the file name, so ids follow the folder
     * layout.
     */
    private String getDocumentId(File f, String mountId, String parentPath) {
        return getDocumentId(mountId, PathUtils.join(parentPath, f.getName()));
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        // Prefix test on whole path segments: the root id "pkg:" and mount ids "pkg:<mount>:/" end
        // in a separator, and a folder id gets one added, so a sibling such as "/Docs2" of "/Docs"
        // does not count. The root advertises FLAG_SUPPORTS_IS_CHILD, so this check is consulted.
        String prefix = parentDocumentId.endsWith(":") || parentDocumentId.endsWith("/")
                ? parentDocumentId : parentDocumentId + "/";
        return documentId.equals(parentDocumentId) || documentId.startsWith(prefix);
    }

    /**
     * Extra column names attached to the root and to every document row; with the default
     * projections below they are returned along with the standard columns.
     */
    private static final String COLUMN_MS_OFFICE_DOCTYPE = "com_microsoft_office_doctype";
    private static final String COLUMN_MS_OFFICE_TERMSOFUSE = "com_microsoft_office_termsofuse";
    private static final String COLUMN_MS_OFFICE_SERVICENAME = "com_microsoft_office_servicename";
    private static final String VALUE_MS_OFFICE_DOCTYPE = "<consumer>";
    private static final String VALUE_MS_OFFICE_TERMSOFUSE = "<I agree to the terms located at http://go.microsoft.com/fwlink/p/?LinkId=528381>";

    private static final String[] BRADALIN_ROOT_PROJECTION = new String[]{
            Root.COLUMN_ROOT_ID,
            Root.COLUMN_FLAGS,
            Root.COLUMN_ICON,
            Root.COLUMN_TITLE,
            Root.COLUMN_SUMMARY,
            Root.COLUMN_DOCUMENT_ID,
            COLUMN_MS_OFFICE_DOCTYPE,
            COLUMN_MS_OFFICE_TERMSOFUSE,
            COLUMN_MS_OFFICE_SERVICENAME,
    };

    private static final String[] BRADALIN_DOCUMENT_PROJECTION = new String[]{
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE,
            COLUMN_MS_OFFICE_DOCTYPE,
            COLUMN_MS_OFFICE_TERMSOFUSE,
            COLUMN_MS_OFFICE_SERVICENAME,
    };

    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        // When the caller passes a projection, MatrixCursor.RowBuilder.add(column, value) skips
        // any column it does not contain, so every row builder here can add all columns
        // unconditionally.
        MatrixCursor rv = new MatrixCursor(projection != null ? projection : BRADALIN_ROOT_PROJECTION);

        // With no signed-in user the cursor is empty, so the picker shows no root at all.
        if (app().getUserInfo() != null) {
            MatrixCursor.RowBuilder row = rv.newRow();

            row.add(Root.COLUMN_ROOT_ID, getContext().getPackageName());
            row.add(Root.COLUMN_ICON, R.drawable.ic_launcher);
            // Search routes to querySearchDocuments, create to createDocument, and the is-child
            // flag enables isChildDocument.
            row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_SEARCH | Root.FLAG_SUPPORTS_IS_CHILD);
            // The bare prefix has fewer than three colon parts, so queryChildDocuments treats it
            // as the top level.
            row.add(Root.COLUMN_DOCUMENT_ID, getDocumentIdPrefix());
            row.add(Root.COLUMN_TITLE, getContext().getResources().getString(R.string.app_name));
            row.add(Root.COLUMN_SUMMARY, getContext().getResources().getString(R.string.app_desc));
            addMsOfficeColumns(row);
        }
        return rv;
    }

    private void addMsOfficeColumns(MatrixCursor.RowBuilder row) {
        row.add(COLUMN_MS_OFFICE_DOCTYPE, VALUE_MS_OFFICE_DOCTYPE);
        row.add(COLUMN_MS_OFFICE_TERMSOFUSE, VALUE_MS_OFFICE_TERMSOFUSE);
        // The service name is the app's own name, matching the root title.
        row.add(COLUMN_MS_OFFICE_SERVICENAME, app().getResources().getString(R.string.app_name));
    }

    /**
     * A mount row always points at the mount's root path "/", and creation inside it is offered
     * only when the mount is writable.
     */
    private void mountToRow(Mount m, MatrixCursor.RowBuilder row) {
        row.add(Document.COLUMN_DOCUMENT_ID, getDocumentId(m.getId(), "/"));
        row.add(Document.COLUMN_DISPLAY_NAME, m.getName());
        row.add(Document.COLUMN_SIZE, 0L);
        if (m.getCanWrite()) {
            row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
        } else {
            row.add(Document.COLUMN_FLAGS, 0);
        }
        row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
        addMsOfficeColumns(row);
    }

    /**
     * Unlike mountToRow, create is advertised for every bookmark without checking write access.
     */
    private void bookmarkToRow(Bookmark b, MatrixCursor.RowBuilder row) {
        row.add(Document.COLUMN_DOCUMENT_ID, getDocumentId(b.getMountId(), b.getPath()));
        row.add(Document.COLUMN_DISPLAY_NAME, b.getName());
        row.add(Document.COLUMN_SIZE, 0L);
        row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
        row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
        addMsOfficeColumns(row);
    }

    private DocumentLocation idToLocation(String documentId) {
        return new DocumentLocation(documentId);
    }

    /**
     * A null parentPath makes the row the mount's root document instead of a child path.
     * Directories can only offer create, while files on writable mounts get write, rename and
     * delete.
     */
    private void fileToDocument(File f, Mount m, String parentPath, MatrixCursor.RowBuilder row) {
        String documentId;
        if (parentPath != null) {
            documentId = getDocumentId(f, m.getId(), parentPath);
        } else {
            documentId = getDocumentId(m.getId(), "/");
        }
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
        row.add(Document.COLUMN_LAST_MODIFIED, f.getModified());
        row.add(Document.COLUMN_SIZE, f.getSize());

        int flags = 0;
        String mimeType;
        // The type is compared as a string against the enum's name.
        if (f.getType().equals(File.Type.DIR.toString())) {
            if (m.getCanWrite()) {
                flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
            }
            mimeType = Document.MIME_TYPE_DIR;
            row.add(Document.COLUMN_ICON, R.drawable.ic_list_folder);
        } else {
            if (m.getCanWrite()) {
                flags |= Document.FLAG_SUPPORTS_WRITE |
                        Document.FLAG_SUPPORTS_RENAME |
                        Document.FLAG_SUPPORTS_DELETE;
            }
            // Thumbnail support is decided from the file name alone, so openDocumentThumbnail may
            // still fail for a listed file.
            if (Thumbnailer.isThumbnailable(f.getName())) {
                flags |= Document.FLAG_SUPPORTS_THUMBNAIL;
            }
            // The server's content type is passed through as the document MIME type.
            mimeType = f.getContentType();
            row.add(Document.COLUMN_ICON, R.drawable.ic_list_file);
        }

        row.add(Document.COLUMN_FLAGS, flags);
        row.add(Document.COLUMN_MIME_TYPE, mimeType);
        addMsOfficeColumns(row);
    }

    /**
     * Picks an icon by comparing the mount's origin string; desktop mounts also change icon with
     * their online state, and any unknown origin falls back to the generic place icon.
     */
    private Drawable getMountIcon(Mount m) {
        if (m.getOrigin().equals(Place.ORIGIN_HOSTED)) {
            return app().getResources().getDrawable(R.drawable.ic_list_place);
        } else if (m.getOrigin().equals(Place.ORIGIN_DESKTOP)) {
            if (m.getOnline()) {
                return app().getResources().getDrawable(R.drawable.ic_list_desktop);
            } else {
                return app().getResources().getDrawable(R.drawable.ic_list_desktop_offline);
            }
        } else if (m.getOrigin().equals(Place.ORIGIN_DRIVE)) {
            return app().getResources().getDrawable(R.drawable.ic_list_drive);
        } else if (m.getOrigin().equals(Place.ORIGIN_ONEDRIVE)) {
            return app().getResources().getDrawable(R.drawable.ic_list_1drive);
        } else if (m.getOrigin().equals(Place.ORIGIN_DROPBOX)) {
            return app().getResources().getDrawable(R.drawable.ic_list_dropbox);
        } else {
            return app().getResources().getDrawable(R.drawable.ic_list_place);
        }
    }

    /**
     * Two API calls, then mounts are split by type: device mounts become places and import mounts
     * become imports, while a mount of any other type is left out. Rows are emitted as places,
     * then imports, then bookmarks.
     */
    protected Cursor queryToplevel(final MatrixCursor result) throws FileNotFoundException {
        try {
            List<Bookmark> bookmarks = app().api().getBookmarks();
            List<Mount> mounts = app().api().getMounts();
            List<Mount> places = new ArrayList<Mount>();
            List<Mount> imports = new ArrayList<Mount>();

            for (Mount m : mounts) {
                if (m.getType().equals(Mount.Type.DEVICE.toString())) {
                    places.add(m);
                } else if (m.getType().equals(Mount.Type.IMPORT.toString())) {
                    imports.add(m);
                }
            }

            for (Mount m : places) {
                MatrixCursor.RowBuilder row = result.newRow();
                mountToRow(m, row);
                // Added after mountToRow, so the icon depends on the mount's origin.
                row.add(Document.COLUMN_ICON, getMountIcon(m));
            }

            for (Mount m : imports) {
                MatrixCursor.RowBuilder row = result.newRow();
                mountToRow(m, row);
                row.add(Document.COLUMN_ICON, R.drawable.ic_list_import);
            }

            for (Bookmark b : bookmarks) {
                MatrixCursor.RowBuilder row = result.newRow();
                bookmarkToRow(b, row);
                row.add(Document.COLUMN_ICON, R.drawable.ic_list_bookmark);
            }
        } catch (Exception ex) {
            Log.w(TAG, "Failed to list roots.", ex);
            throw new FileNotFoundException("Failed to list top level.");
        }

        return result;
    }

    /**
     * Lists one level. Every child row uses the listed folder's mount for write flags and l.path
     * as parent path, so child ids are "<package>:<mountId>:<l.path>/<name>".
     */
    protected Cursor queryChildren(final DocumentLocation l, final MatrixCursor result) throws FileNotFoundException {
        try {
            PathInfo pi = app().api().getPathInfo(l.mountId, l.path);

            for (File f : pi.getFiles()) {
                MatrixCursor.RowBuilder row = result.newRow();
                fileToDocument(f, pi.getFile().getMount(), l.path, row);
            }

        } catch (Exception ex) {
            Log.w(TAG, "Failed to list files in " + l.mountId + ":" + l.path, ex);
            throw new FileNotFoundException("Failed to list files in " + l.mountId + ":" + l.path);
        }

        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(projection != null ? projection : BRADALIN_DOCUMENT_PROJECTION);

        // Signed-out callers get an empty listing rather than an error.
        if (app().getUserInfo() != null) {
            DocumentLocation l = idToLocation(parentDocumentId);
            // A null mountId means the bare prefix (or any id with fewer than three parts), which
            // lists the top level.
            if (l.mountId == null) {
                return queryToplevel(result);
            } else {
                return queryChildren(l, result);
            }
        } else {
            return result;
        }
    }

    /**
     * Builds a file row from a search hit. The id uses the hit's own mount id and full path, and
     * the write flags come from the hit's mount.
     */
    private void hitToDocument(Hit h, MatrixCursor.RowBuilder row) {
        row.add(Document.COLUMN_DOCUMENT_ID, getDocumentId(h.getMountId(), h.getPath()));
        row.add(Document.COLUMN_DISPLAY_NAME, h.getName());
        row.add(Document.COLUMN_LAST_MODIFIED, h.getModified());
        row.add(Document.COLUMN_SIZE, h.getSize());

        int flags = 0;
        if (h.getMount().getCanWrite()) {
            flags |= Document.FLAG_SUPPORTS_WRITE |
                    Document.FLAG_SUPPORTS_RENAME |
                    Document.FLAG_SUPPORTS_DELETE;
        }
        if (Thumbnailer.isThumbnailable(h.getName())) {
            flags |= Document.FLAG_SUPPORTS_THUMBNAIL;
        }

        row.add(Document.COLUMN_ICON, R.drawable.ic_list_file);
        row.add(Document.COLUMN_FLAGS, flags);
        row.add(Document.COLUMN_MIME_TYPE, h.getContentType());
        addMsOfficeColumns(row);
    }

    @Override
    public Cursor querySearchDocuments(String rootId, String query, String[] projection) throws FileNotFoundException {
        MatrixCursor rv = new MatrixCursor(projection != null ? projection : BRADALIN_DOCUMENT_PROJECTION);
        try {
            List<Hit> hits = app().api().search(query);

            for (Hit h : hits) {
                if (!h.getType().equals(File.Type.DIR.toString())) {
                    MatrixCursor.RowBuilder row = rv.newRow();
                    hitToDocument(h, row);
                }
            }
        } catch (StorageApiException ex) {
            Log.w(TAG, "Failed to execute search query.", ex);
            throw new FileNotFoundException();
        }
        return rv;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        // Parsed before the user check, but only used when a user is signed in; otherwise an empty
        // cursor is returned.
        final DocumentLocation l = idToLocation(documentId);
        MatrixCursor result = new MatrixCursor(projection != null ? projection : BRADALIN_DOCUMENT_PROJECTION);

        if (app().getUserInfo() != null) {
            if (l.mountId != null) {
                // Void result: only success or failure is carried across; the row itself is added
                // to result inside doWork.
                final AsyncResult<Void> monitor = new AsyncResult<Void>();

                tasks.add(new BradalinTask<Object, Boolean>(tasks) {
                    @Override
                    protected Boolean doWork(Object... args) throws Exception {
                        PathInfo pi = app().api().getPathInfo(l.mountId, l.path);

                        MatrixCursor.RowBuilder row = result.newRow();
                        // The parent path is passed so fileToDocument rebuilds the same id:
                        // "/Docs/a.txt" gives parent "/Docs", joined with the file name "a.txt"
                        // again.
                        fileToDocument(pi.getFile(), pi.getFile().getMount(), PathUtils.parent(l.path), row);
                        return true;
                    }

                    @Override
                    protected void onSuccess(Boolean ok) {
                        monitor.ok();
                    }

                    @Override
                    protected void onError(Exception ex) {
                        monitor.fail(ex);
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        monitor.fail(null);
                    }
                }).execute();

                // Blocks with no timeout; queryDocument has no cancellation signal to poll, unlike
                // the open calls.
                monitor.waitOn();

                if (!monitor.success) {
                    Log.w(TAG, "Failed to get info for document " + documentId, monitor.err);
                    throw new FileNotFoundException("Failed to get info for document " + documentId);
                }
            } else {
                // Synthetic row for the top-level folder, matching the root advertised in
                // queryRoots, so no API call is needed.
                MatrixCursor.RowBuilder row = result.newRow();
                row.add(Document.COLUMN_DOCUMENT_ID, getDocumentIdPrefix());
                row.add(Document.COLUMN_DISPLAY_NAME, getContext().getResources().getString(R.string.app_name));
                row.add(Document.COLUMN_LAST_MODIFIED, 0L);
                row.add(Document.COLUMN_SIZE, 0L);
                row.add(Document.COLUMN_ICON, R.drawable.ic_launcher);
                row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
                row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
                addMsOfficeColumns(row);
            }
        }
        return result;
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint, CancellationSignal signal) throws FileNotFoundException {
        final DocumentLocation l = idToLocation(documentId);
        final AsyncResult<AssetFileDescriptor> monitor = new AsyncResult<AssetFileDescriptor>();

        BradalinTask<Object, AssetFileDescriptor> mTask = new BradalinTask<Object, AssetFileDescriptor>(tasks) {
            @Override
            protected AssetFileDescriptor doWork(Object... args) throws Exception {
                PathInfo pi = app().api().getPathInfo(l.mountId, l.path);

                java.io.File f = Thumbnailer.getFile(l.mountId, l.path, pi.getFile().getSize(), pi.getFile().getModified(), Thumbnailer.getStringSize(sizeHint.x), app().cache());
                // The descriptor spans the whole thumbnail file, from offset 0 to its length.
                return new AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, f.length());
            }

            @Override
            protected void onSuccess(AssetFileDescriptor afdr) {
                monitor.ok(afdr);
            }

            @Override
            protected void onError(Exception ex) {
                monitor.fail(ex);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                monitor.fail(null);
            }

            @Override
            protected void onCancelled(AssetFileDescriptor afdr) {
                super.onCancelled(afdr);
                // Nobody takes a descriptor opened after the cancel, so it is closed here.
                try {
                    if (afdr != null) {
                        afdr.close();
                    }
                } catch (IOException ex) {
                }
            }
        };

        tasks.add(mTask).execute();
        // Waiting in one-second slices lets the loop poll the CancellationSignal at least once a
        // second. Breaking out on a cancel or interrupt leaves done and success false, so the
        // method throws FileNotFoundException even if the task completes later.
        synchronized (monitor) {
            while (!monitor.done) {
                if (signal != null && signal.isCanceled()) {
                    mTask.cancel(true);
                    break;
                }
                try {
                    monitor.wait(1000);
                } catch (InterruptedException ex) {
                    mTask.cancel(true);
                    break;
                }
            }
        }

        if (!monitor.success) {
            Log.w(TAG, "Failed to open document thumbnail for " + documentId, monitor.err);
            throw new FileNotFoundException("Failed to open document thumbnail " + l.mountId + ":" + l.path);
        }

        return monitor.rv;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, final CancellationSignal signal) throws FileNotFoundException {
        final DocumentLocation l = idToLocation(documentId);
        final AsyncResult<ParcelFileDescriptor> monitor = new AsyncResult<ParcelFileDescriptor>();
        final boolean writeRequested = mode.indexOf("w") != -1;

        BradalinTask<Object, ParcelFileDescriptor> mTask = new BradalinTask<Object, ParcelFileDescriptor>(tasks) {
            @Override
            protected ParcelFileDescriptor doWork(Object... args) throws Exception {
                PathInfo pi = app().api().getPathInfo(l.mountId, l.path);
                // Checked against the server's mount before caching, so writes to read-only mounts
                // fail without downloading anything.
                if (writeRequested && !pi.getFile().getMount().getCanWrite()) {
                    Log.w(TAG, "Attempting to open read-only file " + documentId + " for writing.");
                    throw new FileNotFoundException("Attempting to open read-only file for writing.");
                }

                final java.io.File f;
                int openMode;
                if (writeRequested) {
                    f = documentCache.acquireFileRW(l.mountId, l.path, pi.getFile().getSize(), pi.getFile().getModified(), pi.getFile().getContentType());
                    // parseMode keeps flags such as truncate from "wt", so the cached copy is
                    // opened exactly as the client asked.
                    openMode = ParcelFileDescriptor.parseMode(mode);
                } else {
                    f = documentCache.acquireFileRO(l.mountId, l.path, pi.getFile().getSize(), pi.getFile().getModified(), pi.getFile().getContentType());
                    openMode = ParcelFileDescriptor.MODE_READ_ONLY;
                }

                // A null from the cache is turned into an exception so onError fails the monitor
                // instead of returning a null descriptor.
                if (f == null) {
                    throw new IOException("Failed to cache file.");
                }

                // The listener runs on closeHandler's thread once the descriptor is closed,
                // whether by the client or by onCancelled below, and that returns the cached file
                // to DocumentCache.
                return ParcelFileDescriptor.open(f, openMode, closeHandler, new ParcelFileDescriptor.OnCloseListener() {
                    @Override
                    public void onClose(IOException e) {
                        Log.d(TAG, "Closing document: " + documentId);
                        documentCache.releaseFile(f);
                    }
                });
            }

            @Override
            protected void onSuccess(ParcelFileDescriptor pfdr) {
                monitor.ok(pfdr);
            }

            @Override
            protected void onError(Exception ex) {
                monitor.fail(ex);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                monitor.fail(null);
            }

            @Override
            protected void onCancelled(ParcelFileDescriptor pfdr) {
                super.onCancelled(pfdr);
                // Nobody takes a descriptor opened after the cancel; closing it releases the file.
                try {
                    if (pfdr != null) {
                        pfdr.close();
                    }
                } catch (IOException ex) {
                }
            }
        };

        tasks.add(mTask).execute();
        // Same polling wait as in openDocumentThumbnail: the signal is checked about once a
        // second, and a cancel or interrupt ends the call with FileNotFoundException.
        synchronized (monitor) {
            while (!monitor.done) {
                if (signal != null && signal.isCanceled()) {
                    mTask.cancel(true);
                    break;
                }
                try {
                    monitor.wait(1000);
                } catch (InterruptedException ex) {
                    mTask.cancel(true);
                    break;
                }
            }
        }

        if (!monitor.success) {
            Log.w(TAG, "Failed to open document for " + documentId, monitor.err);
            throw new FileNotFoundException("Failed to open document " + l.mountId + ":" + l.path);
        }

        return monitor.rv;
    }

    @Override
    public String createDocument(String parentDocumentId, final String mimeType, final String displayName) throws FileNotFoundException {
        final DocumentLocation l = new DocumentLocation(parentDocumentId);
        final AsyncResult<String> monitor = new AsyncResult<String>();

        Log.d(TAG, "Creating document " + displayName + " in " + parentDocumentId);

        BradalinTask<Object, String> mTask = new BradalinTask<Object, String>(tasks) {
            @Override
            protected String doWork(Object... args) throws Exception {
                // The document is created by uploading an empty string. Without overwrite, an
                // existing file of the same name in the parent makes the upload fail and is kept.
                StringUploadData data = new StringUploadData("", mimeType, displayName);

                UploadOptions options = new UploadOptions();
                // options.overwrite is false, so the upload does not replace a file already
                // holding this name.
                options.overwrite = false;

                // The listener ignores progress and never reports a cancel, so once started the
                // upload runs to completion.
                int rv = app().api().filesUpload(l.mountId, l.path, data, new ProgressListener() {
                    long total = 0;

                    @Override
                    public void transferred(long bytes) {

                    }

                    @Override
                    public void setTotal(long bytes) {
                        total = bytes;
                    }

                    @Override
                    public boolean isCanceled() {
                        return false;
                    }
                }, options);
                // Integer division tests for a 2xx status: 201 / 100 is 2 and passes, while 409 /
                // 100 is 4 and fails. A failure is logged and returns null, which onSuccess then
                // passes on as the result.
                if (rv / 100 != 2) {
                    Log.w(TAG, "Failed to create empty file in " + l.mountId + ":" + l.path + ": " + rv);
                    return null;
                }
                Log.d(BradalinDocumentProvider.TAG, "Empty file created in " + l.mountId + ":" + l.path + ": " + rv);
                // The new id is built from the requested display name, e.g. parent "/Docs" and
                // "notes.txt" give "<package>:<mount>:/Docs/notes.txt".
                return getDocumentId(l.mountId, PathUtils.join(l.path, displayName));
            }

            @Override
            protected void onSuccess(String documentId) {
                monitor.ok(documentId);
            }

            @Override
            protected void onError(Exception ex) {
                monitor.fail(ex);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                monitor.fail(null);
            }
        };

        tasks.add(mTask).execute();
        synchronized (monitor) {
            while (!monitor.done) {
                try {
                    monitor.wait(1000);
                } catch (InterruptedException ex) {
                    mTask.cancel(true);
                    break;
                }
            }
        }

        if (!monitor.success) {
            Log.w(TAG, "Failed to create empty document in " + parentDocumentId);
            throw new FileNotFoundException("Failed to create empty document in " + parentDocumentId);
        }

        return monitor.rv;
    }

    @Override
    public String renameDocument(String documentId, final String displayName) throws FileNotFoundException {
        final DocumentLocation l = new DocumentLocation(documentId);
        final AsyncResult<String> monitor = new AsyncResult<String>();

        Log.d(TAG, "Renaming document " + documentId + " to " + displayName);

        BradalinTask<Object, String> mTask = new BradalinTask<Object, String>(tasks) {
            @Override
            protected String doWork(Object... args) throws Exception {
                // The parent is taken from the old path before the rename call, since the returned
                // id is built from it.
                String parent = PathUtils.parent(l.path);
                app().api().renamePath(l.mountId, l.path, displayName);
                return getDocumentId(l.mountId, PathUtils.join(parent, displayName));
            }

            @Override
            protected void onSuccess(String documentId) {
                monitor.ok(documentId);
            }

            @Override
            protected void onError(Exception ex) {
                monitor.fail(ex);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                monitor.fail(err);
            }
        };

        tasks.add(mTask).execute();
        // Waits without a signal; an interrupt cancels the task and the call fails.
        synchronized (monitor) {
            while (!monitor.done) {
                try {
                    monitor.wait(1000);
                } catch (InterruptedException ex) {
                    mTask.cancel(true);
                    break;
                }
            }
        }

        if (!monitor.success) {
            Log.w(TAG, "Failed to rename document " + documentId, monitor.err);
            throw new FileNotFoundException("Failed to rename document " + documentId);
        }

        return monitor.rv;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        final DocumentLocation l = new DocumentLocation(documentId);
        final AsyncResult<Boolean> monitor = new AsyncResult<Boolean>();

        Log.d(TAG, "Deleting document " + documentId);

        BradalinTask<Object, Boolean> mTask = new BradalinTask<Object, Boolean>(tasks) {
            @Override
            protected Boolean doWork(Object... args) throws Exception {
                app().api().removePath(l.mountId, l.path);
                return true;
            }

            @Override
            protected void onSuccess(Boolean rv) {
                monitor.ok(rv);
            }

            @Override
            protected void onError(Exception ex) {
                monitor.fail(ex);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                monitor.fail(null);
            }
        };

        tasks.add(mTask).execute();
        // Same interrupt-only wait as in createDocument and renameDocument.
        synchronized (monitor) {
            while (!monitor.done) {
                try {
                    monitor.wait(1000);
                } catch (InterruptedException ex) {
                    mTask.cancel(true);
                    break;
                }
            }
        }

        if (!monitor.success) {
            Log.w(TAG, "Failed to delete document " + documentId, monitor.err);
            throw new FileNotFoundException("Failed to delete document " + documentId);
        }
    }
}
