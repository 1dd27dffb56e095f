/*
 * Uploads queued media files one at a time in the background. The static start, stop and end
 * methods share the instance field under the class lock, so at most one task is registered at a
 * time. doInBackground takes entries from the app's upload queue and returns true when the queue
 * is empty, or false when uploads are disallowed, the destination check fails or stop() was
 * called. An entry is dropped if the local file is gone or a file of that name already exists at
 * the destination; otherwise it is handed to UploadService as an intent. onPostExecute and
 * onCancelled call end() so that a later start() can launch a new task.
 */
package net.bradalin.android.app.media;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.BradalinDB;
import net.bradalin.android.app.Preferences;
import net.bradalin.android.foundation.app.Constants;
import net.bradalin.android.foundation.services.LocalFileUploadData;
import net.bradalin.android.foundation.services.UploadService;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.v2.StorageApiException;

public class MediaUploaderTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = MediaUploaderTask.class.getName();

    private static MediaUploaderTask instance = null;

    BradalinApp app;
    /**
     * Written by stop() on the calling thread and read by the worker loop, hence volatile.
     */
    volatile boolean canceled;

    /**
     * Does nothing while a registered task is still running.
     */
    public static synchronized void start(BradalinApp app) {
        if (instance == null) {
            instance = new MediaUploaderTask(app);
            instance.execute();
        }
    }

    private static synchronized void end() {
        instance = null;
    }

    /**
     * Only sets the flag; the loop returns false at its next check, and onPostExecute then clears
     * instance.
     */
    public static synchronized void stop() {
        if (instance != null) {
            instance.cancel();
        }
    }

    private MediaUploaderTask(BradalinApp app) {
        this.app = app;
        this.canceled = false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        while (true) {
            BradalinDB.UploadEntry entry = app.getNextMediaUpload();

            if (entry == null) {
                return true;
            }

            if (!app.isMediaUploadAllowed() || !app.checkMediaUploadDestination()) {
                return false;
            }

            // Checked here before the remote lookup and again before the service is started.
            if (canceled) {
                return false;
            }

            String path = entry.srcPath;
            String mimeType = MimeUtils.getMimeType(path);

            Log.d(TAG, "Autoupload file at " + path + " of type " + mimeType);

            File f = new File(path);

            // A missing local file is removed from the queue, and the loop moves on to the next
            // entry.
            if (!f.exists() || !f.isFile()) {
                Log.d(TAG, "Source file " + path + " does not exists anymore. Removing.");
                app.removeMediaUpload(path);
                continue;
            }

            String dstMount = ((Preferences) app.getPrefs()).getMediaUploadMount();
            String dstPath = ((Preferences) app.getPrefs()).getMediaUploadPath();

            // first we stat file on the destination to see if file isn't already there
            try {
                // The remote name is the last part of the local path, placed under the destination
                // folder.
                String remotePath = PathUtils.join(dstPath, PathUtils.last(path));
                net.bradalin.api.v2.resources.File remoteInfo = app.api().getFileInfo(dstMount, remotePath);
                if (remoteInfo != null) {
                    Log.d(TAG, "Remote file exists. Removing.");
                    app.removeMediaUpload(path);
                    continue;
                }
            } catch (Exception ex) {
                // a 404 or any other kind of error falls through to the upload
                if (ex instanceof StorageApiException) {
                    StorageApiException aex = (StorageApiException)ex;
                    // A StorageApiException other than a 404 skips this entry's upload and goes
                    // back to the queue; a 404, or any exception of another type, continues to the
                    // upload.
                    if (!aex.is404()) {
                        Log.w(TAG, "Failed to check remote media presence.", ex);
                        continue;
                    }
                }
            }

            if (canceled) {
                return false;
            }

            Intent i = new Intent(app, UploadService.class);
            i.setAction(Constants.ACTION_UPLOAD_FILE);
            i.putExtra(Constants.ARG_MOUNT, dstMount);
            i.putExtra(Constants.ARG_PATH, dstPath);
            // The service receives the destination folder rather than a full path, plus the source
            // path with its MIME type.
            i.putExtra(Constants.ARG_SOURCE, new LocalFileUploadData(path, mimeType));
            app.startService(i);
        }
    }

    @Override
    protected void onCancelled() {
        end();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        end();
    }

    /**
     * Unlike AsyncTask.cancel(boolean), this only sets the flag, so the task ends normally through
     * onPostExecute.
     */
    protected void cancel() {
        this.canceled = true;
    }
}
