/*
 * Shows search results for a query, optionally limited to a mount and path, by putting a
 * BradalinSearchFragment into files_container. onCreate reads the query, mount and path from the
 * launching intent and installs the first fragment without a back-stack entry. onSearchRequested
 * starts a new search that carries the current mount and path as app data, which onCreate reads
 * back from SearchManager.APP_DATA. onFileClicked opens folders in BradalinFilesActivity and
 * images in the gallery with the same search scope. Any other file gets a download URL through
 * DownloadUrlTask and is opened in a viewer, or downloaded through DownloadService if no viewer
 * exists.
 */
package net.bradalin.android.app.files;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import net.bradalin.android.app.media.BradalinGalleryActivity;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.app.Constants;
import net.bradalin.android.foundation.services.DownloadService;
import net.bradalin.android.foundation.util.BradalinActionBarActivity;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.android.foundation.util.MimeUtils;

public class BradalinSearchActivity
        extends BradalinActionBarActivity<ABradalinApp>
        implements FilesFragment.OnFileClicked
{
    private static final String TAG = BradalinSearchActivity.class.getName();
    private static final String FRAGMENT_SEARCH = "SEARCH";

    /**
     * Set once in onCreate and reused by onSearchRequested and image clicks; mount and path may be
     * null.
     */
    protected String query;
    protected String mount;
    protected String path;

    /**
     * With isFirst true no back-stack entry is added, so pressing back on the first results leaves
     * the activity instead of showing an empty container.
     */
    protected void setSearchFragment(String query, String mount, String path, boolean isFirst) {
        Bundle args = new Bundle();
        args.putString(Constants.ARG_QUERY, query);
        args.putString(Constants.ARG_MOUNT, mount);
        args.putString(Constants.ARG_PATH, path);

        FragmentManager fm = getFragmentManager();

        FragmentTransaction transaction = fm.beginTransaction();

        Fragment fragment = new BradalinSearchFragment();

        fragment.setArguments(args);

        transaction.replace(net.bradalin.app.R.id.files_container, fragment, FRAGMENT_SEARCH);

        if (!isFirst) {
            transaction.addToBackStack(null);
        }

        transaction.commit();

        getSupportActionBar().setTitle(query);
    }

    /**
     * Returns false when the back stack is empty, letting the callers fall back to the default up
     * or back handling.
     */
    protected boolean back() {
        FragmentManager fm = getFragmentManager();

        return fm.popBackStackImmediate();
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (!back()) {
            return super.onSupportNavigateUp();
        } else {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        if (!back()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSearchRequested() {
        Bundle extra = new Bundle();
        extra.putString(Constants.ARG_MOUNT, mount);
        extra.putString(Constants.ARG_PATH, path);

        // The current query is preselected, and local rather than global search is requested. The
        // extra bundle arrives in the next launch as SearchManager.APP_DATA.
        startSearch(query, true, extra, false);

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(net.bradalin.app.R.layout.activity_bradalin_files);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        Intent intent = getIntent();

        // A SearchView launch carries the text in SearchManager.QUERY. Other launches use the
        // explicit extra. Mount and path come from the app data of a search started in here
        // (onSearchRequested), else from the extras, and may be null.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
        } else {
            query = intent.getStringExtra(Constants.ARG_QUERY);
        }

        Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
        // App data takes precedence when present, even if its mount or path is null while an
        // explicit extra is set.
        mount = appData != null ? appData.getString(Constants.ARG_MOUNT)
                : intent.getStringExtra(Constants.ARG_MOUNT);
        path = appData != null ? appData.getString(Constants.ARG_PATH)
                : intent.getStringExtra(Constants.ARG_PATH);

        setSearchFragment(query, mount, path, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onFileClicked(File file)
    {
        // Directory results are cast to FileExt to reach their own mount id, path and mount name,
        // so the folder opens where the file lives rather than in the search scope.
        if (file.type == File.DIR) {
            FileExt ext = (FileExt)file;

            Intent intent = new Intent(this, BradalinFilesActivity.class);

            intent.putExtra(Constants.ARG_MOUNT, ext.mountId);
            intent.putExtra(Constants.ARG_PATH, ext.path);
            intent.putExtra(Constants.ARG_PLACE_NAME, ext.mountName);

            startActivity(intent);
        } else if (MimeUtils.isImageType(file.mime)) {
            Intent intent = new Intent(this, BradalinGalleryActivity.class);

            intent.putExtra(Constants.ARG_QUERY, query);
            intent.putExtra(Constants.ARG_MOUNT, mount);
            intent.putExtra(Constants.ARG_PATH, path);
            intent.putExtra(Constants.ARG_FILE, file.name);

            startActivity(intent);
        } else {
            (tasks.add(new DownloadUrlTask()))
                    .execute((FileExt) file);
        }
    }

    /**
     * Registered with the activity's tasks. doWork fetches the file's download URL and builds an
     * ACTION_VIEW intent, and onSuccess starts it.
     */
    private class DownloadUrlTask extends BradalinTask<FileExt, Intent> {
        /**
         * Kept from doWork so onSuccess and onError can name the file and reuse its mount and
         * path.
         */
        FileExt file;

        public DownloadUrlTask() {
            super(tasks);
        }

        @Override
        protected Intent doWork(FileExt... params) throws Exception {
            file = params[0];
            String url = app.api().getDownloadURL(file.mountId, file.path);
            final Intent openIntent = new Intent(Intent.ACTION_VIEW);
            // Setting the MIME type along with the URL lets the system choose a viewer by file
            // type.
            openIntent.setDataAndType(Uri.parse(url), file.mime);

            return openIntent;
        }

        @Override
        protected void onSuccess(Intent result) {
            try {
                // If no app can handle the intent, the user is told and the file is downloaded by
                // DownloadService using its mount id and path.
                startActivity(result);
            } catch (ActivityNotFoundException e) {
                app().toast(BradalinSearchActivity.this, getResources().getString(net.bradalin.app.R.string.error_open_no_application, file.name));

                // start download
                Intent intent = new Intent(BradalinSearchActivity.this, DownloadService.class);

                intent.putExtra(Constants.ARG_MOUNT, file.mountId);
                intent.putExtra(Constants.ARG_PATH, file.path);

                startService(intent);
            }
        }

        @Override
        protected void onError(Exception err) {
            // Fetching the URL failed, so nothing is opened or downloaded; the error is logged and
            // shown as a toast.
            Log.w(TAG, "Failed to open file.", err);

            app().toast(BradalinSearchActivity.this, getResources().getString(net.bradalin.app.R.string.error_open_failed, file.name));
        }
    }
}
