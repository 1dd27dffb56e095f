/*
 * Drives a two-level file browser inside one container: a places list at the top and a files
 * listing below it, swapped by replacing the fragment in R.id.files_container. The mount, path and
 * placeName fields are the shared navigation state. Clicks on places and directories set them,
 * back() walks path upward through PathUtils.parent until it becomes null and the places list
 * returns, and onSaveInstanceState writes all three out. DownloadUrlTask turns a file into a view
 * intent; when no app can open it, a DownloadService intent is parked in downloadIntent and
 * started either at once or when the storage permission result arrives.
 */
package net.bradalin.android.app.files;

import android.Manifest;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ActionMode;

import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.app.Constants;
import net.bradalin.android.foundation.services.DownloadService;
import net.bradalin.android.foundation.util.BradalinActionBarActivity;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.PermissionExplanationDialog;
import net.bradalin.api.v2.resources.Mount;
import net.bradalin.app.R;

/**
 * Serves as the callback target for both fragments, so file clicks, place clicks and multiselect
 * start and end all land here and update the shared fields.
 */
public abstract class ABradalinFilesActivity extends BradalinActionBarActivity<ABradalinApp>
    implements
        FilesFragment.OnFileClicked,
        BradalinPlacesFragment.OnPlaceClicked,
        FilesFragment.Multiselector {

    private static final String TAG  = ABradalinFilesActivity.class.getName();

    /**
     * Id of the mount being browsed. Only a clicked place sets it, and back() leaves it unchanged
     * when it returns to the places list.
     */
    protected String mount;
    /**
     * Path inside the mount, where null means the places list is showing. Each directory click
     * adds one element through PathUtils.join and each back() removes one through
     * PathUtils.parent.
     */
    protected String path;
    /**
     * Fallback title used when PathUtils.last(path) gives null.
     */
    protected String placeName;

    /**
     * Download waiting on the storage permission, or null when none is pending. It is cleared
     * after it starts and whenever a permission result arrives.
     */
    protected Intent downloadIntent;

    /**
     * Non-null while a multiselect action mode is open. back() and onPause close that mode before
     * doing anything else.
     */
    protected ActionMode multiselectMode;

    /**
     * Looks the mount's name up in the background. Only a non-null result replaces placeName and
     * the title.
     */
    protected void resolvePlaceName() {
        tasks.add(new ResolvePlaceNameTask())
            .execute();
    }

    /**
     * The title is the last path element as PathUtils.last reports it. When that is null, the
     * place name stands in.
     */
    protected void setPathTitle() {
        String title = PathUtils.last(path);

        if (title == null) {
            title = placeName;
        }

        getSupportActionBar().setTitle(title);
    }

    /**
     * Shows the places list and resets the action bar to the app name with no up arrow, because
     * nothing sits above this level.
     */
    protected void setPlacesFragment() {
        FragmentManager fm = getFragmentManager();

        FragmentTransaction transaction = fm.beginTransaction();

        BradalinPlacesFragment f = new BradalinPlacesFragment();

        transaction.replace(R.id.files_container, f);
        transaction.commit();

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(R.string.app_name);
    }

    /**
     * Each call builds a fresh files fragment, passing mount, path and the optional file name as
     * arguments so the fragment loads its own listing. fileToShow may be null, which the
     * two-argument overload always passes.
     */
    protected void setFilesFragment(String mountId, String path, String fileToShow) {
        Bundle args = new Bundle();
        args.putString(Constants.ARG_MOUNT, mountId);
        args.putString(Constants.ARG_PATH, path);
        args.putString(Constants.ARG_FILE, fileToShow);

        FragmentManager fm = getFragmentManager();

        FragmentTransaction transaction = fm.beginTransaction();

        BradalinFilesFragment f = new BradalinFilesFragment();
        f.setArguments(args);

        transaction.replace(R.id.files_container, f);
        transaction.commit();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // setPathTitle reads the path field, not this parameter, so callers must assign this.path
        // first, as back() and onFileClicked do.
        setPathTitle();
    }

    protected void setFilesFragment(String mountId, String path) {
        setFilesFragment(mountId, path, null);
    }

    /**
     * Returns true when it consumed the action: it closes an open multiselect, otherwise climbs
     * one level. It returns false only at the places list (path null), so the caller falls back to
     * the default behaviour.
     */
    protected boolean back() {
        boolean handled = true;

        if (multiselectMode != null) {
            multiselectMode.finish();
        } else if (path == null) {
            handled = false;
        } else {
            path = PathUtils.parent(path);

            if (path == null) {
                setPlacesFragment();
            } else {
                setFilesFragment(mount, path);
            }
        }

        return handled;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up and back both go through back(); the superclass sees them only at the places list.
        return back() ? true : super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        if (!back()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Same keys as the fragment arguments and the download intent extras.
        outState.putString(Constants.ARG_MOUNT, mount);
        outState.putString(Constants.ARG_PATH, path);
        outState.putString(Constants.ARG_PLACE_NAME, placeName);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Any open multiselect mode is finished before the activity pauses.
        if (multiselectMode != null) {
            multiselectMode.finish();
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {

        // REQ_PM_EXTERNAL_STORAGE must match the one used in DownloadUrlTask. Only a grant of the first
        // permission starts the pending download. Any other result drops it, so a later grant
        // cannot start a stale download.
        if (requestCode == Constants.REQ_PM_EXTERNAL_STORAGE
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // It may be null when no download is waiting. It is cleared after starting so one
            // grant starts the service once.
            if (downloadIntent != null) {
                startService(downloadIntent);

                downloadIntent = null;
            }
        } else {
            downloadIntent = null;

        }
    }

    /**
     * Builds an ACTION_VIEW intent for a file in the current directory off the UI thread, then
     * tries to open it. The file is kept in a field so onSuccess and onError can name it in
     * messages.
     */
    protected class DownloadUrlTask extends BradalinTask<File, Intent> {

        private File file;

        public DownloadUrlTask() {
            super(tasks);
        }

        @Override
        protected Intent doWork(File... params) throws Exception {
            file = params[0];

            // The type is guessed from the name. When that gives the generic octet-stream type,
            // the type stored on the entry is used instead.
            String mime = MimeUtils.getMimeType(file.name);

            // The URL uses the mount and path fields as they stand when doWork runs, not when the
            // file was clicked.
            String url = app.api().getDownloadURL(mount, path + "/" + file.name);

            Intent openIntent = new Intent(Intent.ACTION_VIEW);

            if (mime.equals("application/octet-stream")) {
                mime = file.mime;
            }

            openIntent.setDataAndType(Uri.parse(url), mime);

            return openIntent;
        }

        @Override
        protected void onSuccess(Intent result) {
            try {
                // ActivityNotFoundException means no installed app handles this URL and type,
                // which falls through to the download path.
                startActivity(result);
            } catch (ActivityNotFoundException noAppToOpenE) {
                // if no app for opening - prepare for downloading

                app().toast(
                    ABradalinFilesActivity.this,
                    getResources().getString(R.string.error_open_no_application, file.name));

                // The download targets the file's full path inside the current mount.
                downloadIntent = new Intent(ABradalinFilesActivity.this, DownloadService.class);

                downloadIntent.putExtra(Constants.ARG_MOUNT, mount);
                downloadIntent.putExtra(Constants.ARG_PATH,
                    PathUtils.join(path, file.name));

                // Without the storage permission, the intent waits in downloadIntent for
                // onRequestPermissionsResult. A rationale dialog comes first when the system says
                // one is due, and its Runnable makes the same request.
                if (ContextCompat.checkSelfPermission(
                            ABradalinFilesActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                                ABradalinFilesActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        PermissionExplanationDialog.newInstance(
                                ABradalinFilesActivity.this,
                                R.string.permission_explanation_storage,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ActivityCompat.requestPermissions(
                                            ABradalinFilesActivity.this,
                                            new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            Constants.REQ_PM_EXTERNAL_STORAGE);
                                    }
                                }
                            ).show();
                    } else {
                        ActivityCompat.requestPermissions(ABradalinFilesActivity.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                Constants.REQ_PM_EXTERNAL_STORAGE);
                    }
                } else if (downloadIntent != null) {
                    startService(downloadIntent);

                    downloadIntent = null;
                }
            }
        }

        @Override
        protected void onError(Exception err) {
            Log.w(TAG, "Failed to open file.", err);

            app().toast(
                ABradalinFilesActivity.this,
                getResources().getString(R.string.error_open_failed, file.name));
        }
    }

    @Override
    public void onFileClicked(File f) {
        // Only directories navigate. Clicks on regular files do nothing here.
        if (f.type == File.DIR) {
            path = PathUtils.join(path, f.name);

            setFilesFragment(mount, path);
        }
    }

    @Override
    public void onPlaceClicked(Place p) {
        // CONNECT opens the origin's connect page. DIVIDER does nothing. An offline third-party
        // place opens its reauth page. Only the remaining places open a listing.
        if (p.type == Place.CONNECT) {
            Intent i = new Intent(this, CloudConnectActivity.class);

            i.putExtra(Constants.ARG_CLOUD_NAME, p.get3rdPartyPlaceName());
            i.putExtra(Constants.ARG_URL, "/places/" + p.origin + "/connect");

            startActivity(i);
        } else if (p.type == Place.DIVIDER) {
            // no action for this place type
        } else if (!p.online && p.is3rdPartyPlace()) {
            Intent i = new Intent(this, CloudConnectActivity.class);

            i.putExtra(Constants.ARG_CLOUD_NAME, p.get3rdPartyPlaceName());
            i.putExtra(Constants.ARG_URL, "/api/v2/mounts/" + p.mount + "/reauth");

            startActivity(i);
        } else {
            // Opening a place replaces both mount and path with the place's own values, discarding
            // the previous location.
            mount = p.mount;
            path = p.path;

            // BOOKMARK shows the app name as a placeholder title. ResolvePlaceNameTask later
            // replaces it with the mount's name.
            if (p.type == Place.BOOKMARK) {
                placeName = getResources().getString(R.string.app_name);

                resolvePlaceName();
            } else {
                placeName = p.name;
            }

            setFilesFragment(mount, path);
        }
    }

    @Override
    public void startMultiselect(ActionMode mode) {
        multiselectMode = mode;
    }

    /**
     * Rebuilds the title from path and placeName, then clears the mode so back() resumes normal
     * navigation.
     */
    @Override
    public void endMultiselect(ActionMode mode) {
        setPathTitle();

        multiselectMode = null;
    }

    /**
     * Resolves the current mount's display name by id. A null mount, a null name or any error
     * leaves the placeholder title in place.
     */
    protected class ResolvePlaceNameTask extends BradalinTask<Void, String> {
        public ResolvePlaceNameTask() {
            super(tasks);
        }

        @Override
        protected String doWork(Void... params) throws Exception {
            Mount m = app.api().getMount(mount);

            return m == null ? null : m.getName();
        }

        @Override
        protected void onSuccess(String result) {
            if (result != null) {
                placeName = result;

                setPathTitle();
            }
        }

        @Override
        protected void onError(Exception err) {
            // ignore
        }
    }
}
