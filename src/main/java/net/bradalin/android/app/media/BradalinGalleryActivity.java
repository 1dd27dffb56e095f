/*
 * Shows a full-screen pager of image files, one ImageFragment per page, taken either from one
 * remote folder (mount and path) or from a search query. onCreate reads the location and the file
 * to open from the intent, or that file name from saved state. While no list is held, onResume
 * starts MediaListTask, which fetches and filters the list off the main thread and hands it to
 * setFileList. setFileList builds an adapter that sorts the list, installs it, jumps once to
 * fileName and then clears that name. onSaveInstanceState and later resumes record the shown
 * file's name so the same image is selected again.
 */
package net.bradalin.android.app.media;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.File;
import net.bradalin.android.app.files.FileExt;
import net.bradalin.android.foundation.app.Constants;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.app.R;

public class BradalinGalleryActivity extends BradalinActivity<BradalinApp> {
    private static final String TAG = BradalinGalleryActivity.class.getName();

    ViewPager pager;

    /**
     * Used as a location only when both mount and path are non-null; otherwise the list comes from
     * query alone.
     */
    String mount;
    String path;
    String query;
    /**
     * Name of the image to select once the next list is set; setFileList clears it after use.
     */
    String fileName;

    /**
     * Last list passed to setFileList, sorted in place by the adapter; it stays null until a load
     * succeeds, which is what onResume tests.
     */
    List<? extends File> files;

    MediaListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, or Android throws once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        setContentView(R.layout.activity_gallery);

        pager = (ViewPager)findViewById(R.id.gallery_pager);

        Intent i = getIntent();
        mount = i.getStringExtra(Constants.ARG_MOUNT);
        path = i.getStringExtra(Constants.ARG_PATH);
        query = i.getStringExtra(Constants.ARG_QUERY);
        fileName = i.getStringExtra(Constants.ARG_FILE);

        // A saved file name wins over the intent's, so after recreation the pager returns to the
        // image last shown rather than the one first opened.
        if (savedInstanceState != null && savedInstanceState.containsKey(Constants.ARG_FILE)) {
            fileName = savedInstanceState.getString(Constants.ARG_FILE);
        }
    }

    /**
     * Keeps only entries whose MIME type is an image, in their original order; an empty source
     * gives an empty list.
     */
    protected List<File> filter(List<File> source) {
        List<File> rv = new ArrayList<File>();
        for (File s : source) {
            if (MimeUtils.isImageType(s.mime)) {
                rv.add(s);
            }
        }
        return rv;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is fetched once per activity instance. Later resumes reuse it but build a new
        // adapter, kept on the image shown before.
        if (files == null) {
            tasks.add(new MediaListTask()).execute();
        } else {
            // The adapter exists here because files is only ever set by setFileList, which also
            // creates the adapter.
            File shown = adapter.getFileForPosition(pager.getCurrentItem());
            fileName = shown != null ? shown.name : null;
            setFileList(files);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The adapter is null until the first list arrives; then no name is saved, and on restore
        // the intent's file name is used again.
        if (adapter != null && pager != null) {
            File f = adapter.getFileForPosition(pager.getCurrentItem());
            if (f != null) {
                outState.putString(Constants.ARG_FILE, f.name);
            }
        }
    }

    /**
     * Key for the sort comparator: mount and path joined by a colon, e.g. mount "m1" and path
     * "/pics" give "m1:/pics". All search results without a folder share the key "query".
     */
    protected String getLocationId() {
        return (mount != null && path != null) ? mount + ":" + path : "query";
    }

    /**
     * Sorts the given list in place and returns that same list, so any other reference to it sees
     * the new order too.
     */
    protected List<? extends File> sort(List<? extends File> files) {
        Collections.sort(files, app().getFileComparator(getLocationId()));
        return files;
    }

    protected void setFileList(List<? extends File> files) {
        this.files = files;

        adapter = new MediaListAdapter(this.files);
        pager.setAdapter(adapter);

        // A name missing from the list gives -1 and leaves the pager on its default item.
        if (fileName != null) {
            int pos = adapter.getPositionForName(fileName);
            if (pos >= 0) {
                pager.setCurrentItem(pos);
            }
        }

        // Cleared so that later calls do not jump again; onResume refills it from the current page
        // before rebuilding.
        fileName = null;
    }

    protected class MediaListTask extends BradalinTask<Void, List<File>> {
        public MediaListTask() {
            super(BradalinGalleryActivity.this);
        }

        @Override
        protected List<File> doWork(Void... params) throws Exception {
            List<File> files;

            // A query with a folder searches within that folder, and a query without one searches
            // everywhere; without a query, a folder is required.
            if (query != null) {
                if (mount != null && path != null) {
                    // Search hits are converted to FileExt objects and cast through the raw List
                    // type to List<File>.
                    files = List.class.cast(FileExt.fromBradalinHits(app().api().search(query, mount, path)));
                } else {
                    files = List.class.cast(FileExt.fromBradalinHits(app().api().search(query)));
                }
            } else {
                if (mount != null && path != null) {
                    files = File.fromBradalinFiles(app().api().listFiles(mount, path));
                } else {
                    throw new IllegalStateException("BUG: attempting to list files with no mount and path and no query.");
                }
            }

            // Filtering also runs in the background, so onSuccess receives only images.
            return filter(files);
        }

        @Override
        protected void onSuccess(List<File> result) {
            setFileList(result);
        }

        @Override
        protected void onError(Exception err) {
            // On failure the pager is left without an adapter.
            Log.w(TAG, "Loading images failed.", err);
            app().toast(BradalinGalleryActivity.this, R.string.error_image_list);
        }
    }

    protected class MediaListAdapter extends FragmentStatePagerAdapter {
        List<? extends File> files;

        public MediaListAdapter(List<? extends File> files) {
            super(getFragmentManager());

            // Sorting in the constructor makes every new adapter, including the one built on
            // resume, use the location's current comparator.
            this.files = sort(files);
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Fragment getItem(int position) {
            File f = files.get(position);
            Bundle args = new Bundle();

            // Folder listings give every page the activity's own mount and path. Search results
            // without a folder take each FileExt's mount and the parent of its path, because
            // ImageFragment joins ARG_PATH with the file name to find the image. Other File types
            // get neither.
            if (mount != null && path != null) {
                args.putString(Constants.ARG_MOUNT, BradalinGalleryActivity.this.mount);
                args.putString(Constants.ARG_PATH, BradalinGalleryActivity.this.path);
            } else if (f instanceof FileExt) {
                args.putString(Constants.ARG_MOUNT, ((FileExt) f).mountId);
                args.putString(Constants.ARG_PATH, PathUtils.parent(((FileExt) f).path));
            }

            // The whole File goes in as a Serializable, so the fragment can read its name, mtime
            // and size.
            args.putSerializable(Constants.ARG_FILE, f);

            return Fragment.instantiate(
                    BradalinGalleryActivity.this,
                    ImageFragment.class.getName(),
                    args
            );
        }

        /**
         * Linear scan returning the first file with an equal name, so with duplicate names the
         * earliest in sorted order wins; returns -1 when none matches.
         */
        public int getPositionForName(String name) {
            int p = 0;
            for (File f : files) {
                if (f.name.equals(name)) {
                    return p;
                }
                ++p;
            }
            return -1;
        }

        public File getFileForPosition(int pos) {
            // Out-of-range positions give null, e.g. current item 0 on an empty list.
            return (pos < 0 || pos >= files.size()) ? null : files.get(pos);
        }
    }
}
