/*
 * Shows the results of a remote search as a list through the FilesFragment machinery. onStart
 * reads mount, path and query from the fragment arguments and refuses to start without a query.
 * files() then asks the app's API for hits, scoped to a mount and path only when both are given,
 * and passes them through FileExt.fromBradalinHits. setFileIcon draws each row's type icon, asks
 * for a remote thumbnail located by the hit's mount id and path, and shows the check mark for
 * selected rows. The options menu adds a search view whose submissions are handled by
 * BradalinSearchActivity.
 */
package net.bradalin.android.app.files;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import net.bradalin.android.foundation.app.Constants;
import net.bradalin.android.foundation.util.Thumbnailer;
import net.bradalin.app.R;

public class BradalinSearchFragment extends FilesFragment {
    private static final String TAG = BradalinSearchFragment.class.getName();

    /**
     * Filled in onStart from the arguments. mount and path may stay null, and that selects the
     * unscoped search in files().
     */
    protected String mount;
    protected String path;
    protected String query;

    @Override
    protected String getLocationId() {
        // The id is the same for every query, mount and path, unlike the local fragment, whose id
        // includes its folder.
        return "query";
    }

    public List<FileExt> getHits() {
        // Returns the adapter's list through an unchecked cast, so the element type is not checked
        // here. A non-FileExt element would fail only where it is later used as FileExt.
        return List.class.cast(((AFilesAdapter)list.getAdapter()).files());
    }

    @Override
    protected List<File> files() throws Exception {
        // A scoped search needs both mount and path. If either is null, the search call takes the
        // query alone.
        if (mount != null && path != null) {
            return List.class.cast(FileExt.fromBradalinHits(app.api().search(query, mount, path)));
        }
        else {
            return List.class.cast(FileExt.fromBradalinHits(app.api().search(query)));
        }
    }

    @Override
    protected void setFileIcon(int position, File file, View root, boolean large) {
        ImageView icon = (ImageView) root.findViewById(R.id.file_item_icon);
        ImageView check = (ImageView) root.findViewById(R.id.file_item_check);
        String thumbSize = (large)? Thumbnailer.THUMB_SIZE_LARGE : Thumbnailer.THUMB_SIZE_SMALL;

        // A null file means the caller passed only a position, so the row's item is looked up in
        // the adapter.
        if (file == null) {
            file = (File)list.getAdapter().getItem(position);
        }

        icon.setScaleType(ImageView.ScaleType.CENTER);
        // The type icon is always set, so a row has an image even when its name is not
        // thumbnailable.
        icon.setImageDrawable(fileTypeIcon(file, large));

        if (Thumbnailer.isThumbnailable(file.name)) {
            // The cast relies on rows holding FileExt hits. The mount id and path locate the
            // remote file, and size and mtime are passed along with them.
            FileExt hit = (FileExt)file;
            Thumbnailer.setRemote(icon, hit.mountId, hit.path, file.size, file.mtime.getTime(), thumbSize, tasks, app.cache());
        }

        if (isSelected(file)) {
            check.setVisibility(View.VISIBLE);
        }
        else {
            check.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this flag, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.bradalin_search_option_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Submitting the query goes to BradalinSearchActivity's searchable configuration, not to this
        // fragment.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(getActivity().getPackageName(), BradalinSearchActivity.class.getName())));
        searchView.setIconifiedByDefault(true);

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean queryTextFocused) {
                // When the field loses focus, the action view collapses, so the search box folds
                // back to its icon.
                if (!queryTextFocused) {
                    searchItem.collapseActionView();
                }
            }
        });
    }

    @Override
    public void onStart() {
        Bundle args = getArguments();
        if (args != null) {
            mount = args.getString(Constants.ARG_MOUNT);
            path = args.getString(Constants.ARG_PATH);
            query = args.getString(Constants.ARG_QUERY);
        }
        // A missing query is fatal, and the throw comes before super.onStart, so the list never
        // loads without one. If the arguments are null, the fields keep whatever values they held
        // before.
        if (query == null) {
            Log.e(TAG, "Invalid query (" + query + ").");
            throw new IllegalStateException("Invalid query (" + query + ").");
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
