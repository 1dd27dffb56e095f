/*
 * Base fragment that shows a location's files in a GridView, either as a one-column list or as an
 * auto-fit gallery, and leaves fetching, the location id and icons to subclasses. onResume starts
 * an AsyncFileList task while loaded is false. Its result goes into the current adapter, which
 * sorts it with the app's comparator for getLocationId() and notifies its observers. Switching
 * view mode builds a new adapter around the same file list and writes the mode to preferences, and
 * a change to the location's sort-key preference re-sorts in place. The selected set is shared by
 * the row binders, so changing it through setSelected repaints the visible rows.
 */
package net.bradalin.android.app.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.Preferences;
import net.bradalin.android.foundation.ui.ToggleGroup;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.BradalinFragment;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.android.foundation.util.SizeFormatter;
import net.bradalin.android.timeago.TimeAgo;
import net.bradalin.app.R;

public abstract class FilesFragment extends BradalinFragment<BradalinApp> implements
    SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = FilesFragment.class.getName();

    protected ActionMode multiselectMode;

    /**
     * The host activity may implement this; onAttachDo stores it in multiselector only when the
     * attached context implements it.
     */
    public static interface Multiselector {
        public void startMultiselect(ActionMode am);

        public boolean multiselectAllowed();

        public void endMultiselect(ActionMode am);
    }

    /**
     * Host activity callback for a tapped item; when the activity does not implement it, taps are
     * ignored.
     */
    public static interface OnFileClicked {
        public void onFileClicked(File f);
    }

    /**
     * Files currently selected, created in the constructor and read by setupListItem to pick each
     * row's background, so the selection survives adapter swaps.
     */
    protected Set<File> selected;

    protected boolean isSelected(File f) {
        return selected.contains(f);
    }

    protected void onFilesLoaded(List<File> files) {
    }

    /**
     * Updates the set, then rebinds the row only if position lies between the first and last
     * visible positions, since off-screen rows are rebound by getView when they scroll in.
     * Example: first visible 10 and position 12 give child index 2.
     */
    protected void setSelected(File file, int position, boolean seld) {
        if (seld) {
            selected.add(file);
        } else {
            selected.remove(file);
        }

        int f = list.getFirstVisiblePosition();
        int l = list.getLastVisiblePosition();
        if (position >= f && position <= l) {
            // The icon setters receive a null File on this path, so setFileIcon implementations
            // must cope with f == null and work from position and the view.
            View root = list.getChildAt(position - f);
            setupListItem(file, root);
            if (galleryMode) {
                setGalleryItemIcon(position, null, root);
            } else {
                setFileItemIcon(position, null, root);
            }
        }
    }

    /**
     * Returns a fresh list so callers can change it without touching the selection set; its order
     * follows HashSet iteration and is not defined.
     */
    protected List<File> getSelected() {
        ArrayList<File> rv = new ArrayList<File>(selected.size());
        for (File f : selected) {
            rv.add(f);
        }
        return rv;
    }

    protected abstract String getLocationId();

    protected abstract List<File> files() throws Exception;

    protected abstract void setFileIcon(int position, File f, View convertView,
                                        boolean large);

    protected GridView list;

    /**
     * Set only on a successful load; onResume keeps starting a new load while it is false.
     */
    protected boolean loaded = false;

    protected OnFileClicked onFileClicked;
    protected ToggleGroup viewsGroup;

    protected boolean galleryMode;

    /**
     * Name of a file to scroll to after the next successful load; cleared once that load finishes.
     */
    protected String fileToShow = null;

    protected TimeAgo timeAgo;

    /**
     * Adapter base that holds the sorted files and its own observer list. reload and resort are
     * the only ways the data changes, and both notify every registered observer.
     */
    protected abstract class AFilesAdapter implements ListAdapter {
        protected List<File> files;
        protected List<DataSetObserver> observers;

        public AFilesAdapter(List<File> files) {
            observers = new ArrayList<DataSetObserver>();
            reload(files);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            observers.add(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observers.remove(observer);
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from File.hashCode, so files that compare equal share an id.
            return files.get(position).hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return files.isEmpty();
        }

        public void changed() {
            for (DataSetObserver o : observers) {
                o.onChanged();
            }
        }

        public void reload(List<File> files) {
            // Sorts the given list in place via sort and keeps that same list object, so the
            // caller's list is reordered too.
            this.files = sort(files);
            changed();
        }

        /**
         * Re-sorts the current list, used when the location's sort preference changes.
         */
        public void resort() {
            reload(files);
        }

        public List<File> files() {
            return files;
        }

        /**
         * Linear search using equals; returns -1 when the file is absent, which callers treat as
         * not shown.
         */
        public int getItemPosition(File f) {
            int n;
            for (n = 0; n < getCount(); n++) {
                if (getItem(n).equals(f)) {
                    return n;
                }
            }
            return -1;
        }
    }

    protected class FileListAdapter extends AFilesAdapter {
        public FileListAdapter() {
            super(new ArrayList<File>());
        }

        public FileListAdapter(List<File> files) {
            super(files);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            File f = files.get(position);
            return createFileItemView(position, f, convertView, parent);
        }
    }

    protected class GalleryListAdapter extends AFilesAdapter {
        public GalleryListAdapter() {
            super(new ArrayList<File>());
        }

        public GalleryListAdapter(List<File> files) {
            super(files);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            File f = files.get(position);
            return createGalleryItemView(position, f, convertView, parent);
        }
    }

    /**
     * Loads the file list through the subclass's files() and applies the result to whatever
     * adapter the grid holds when the task finishes.
     */
    protected class AsyncFileList extends BradalinTask<Void, List<File>> {
        public AsyncFileList() {
            super((IBradalinActivity)getActivity());
        }

        @Override
        protected List<File> doWork(Void... params) throws Exception {
            return files();
        }

        @Override
        protected void onSuccess(List<File> result) {
            ((AFilesAdapter)list.getAdapter()).reload(result);
            loaded = true;

            // Scrolls to the entry whose name equals fileToShow. The loop does not stop at a
            // match, so if several names match, the last one wins.
            if (fileToShow != null) {
                int n = 0;
                for (File f : result) {
                    if (f.name.equals(fileToShow)) {
                        list.setSelection(n);
                    }
                    n++;
                }

                fileToShow = null;
            }

            // result was sorted in place by reload, so subclasses see the same order as the grid.
            onFilesLoaded(result);
        }

        @Override
        protected void onError(Exception err) {
            ((AFilesAdapter)list.getAdapter()).reload(new ArrayList<File>());
            // The adapter is emptied and loaded stays false, so the next onResume tries again.
            Log.w(TAG, "Failed loading files.", err);
            app.toast(getActivity(), R.string.error_files_list);
        }
    }

    protected Drawable fileTypeIcon(File f, boolean large) {
        // Directories get the folder drawable and everything else the file drawable; large selects
        // the gallery-size variant.
        return f.type == File.DIR
            ? getResources().getDrawable(
            large ? R.drawable.ic_list_folder_large
                : R.drawable.ic_list_folder)
            : getResources().getDrawable(
            large ? R.drawable.ic_list_file_large
                : R.drawable.ic_list_file);
    }

    protected void setFileItemIcon(int position, File f, View convertView) {
        setFileIcon(position, f, convertView, false);
    }

    protected void setGalleryItemIcon(int position, File f, View convertView) {
        setFileIcon(position, f, convertView, true);
    }

    /**
     * Binds name, extra text, background and share button. Each branch sets its property
     * explicitly because convertView may be a recycled row that still shows another file's state.
     */
    protected void setupListItem(File f, View convertView) {
        TextView name = (TextView)convertView
            .findViewById(R.id.file_item_name);
        TextView extra = (TextView)convertView
            .findViewById(R.id.file_item_extra);

        name.setText(f.name);
        // Only regular files show size and relative modification time; other types hide the line
        // with GONE so it takes no space.
        if (f.type == File.REGULAR) {
            String info = getResources().getString(
                R.string.list_files_extra_info_file,
                SizeFormatter.format(f.size), timeAgo.timeAgo(f.mtime));
            extra.setText(info);
            extra.setVisibility(View.VISIBLE);
        } else {
            extra.setVisibility(View.GONE);
        }

        if (isSelected(f)) {
            convertView.setBackgroundColor(getResources().getColor(R.color.bradalin_bg_dark));
        } else {
            //noinspection deprecation
            convertView.setBackgroundColor(getResources().getColor(R.color.bradalin_bg_bright));
        }

        ImageButton b = (ImageButton)convertView
            .findViewById(R.id.file_item_share);
        // The share button is hidden for every row.
        b.setVisibility(View.GONE);
    }

    protected View createFileItemView(int position, File f, View convertView,
                                      ViewGroup parent) {
        // Inflates only when there is no recycled view; attachToRoot is false because the GridView
        // adds the returned view itself.
        if (convertView == null) {
            convertView = getActivity().getLayoutInflater().inflate(
                R.layout.frag_file_item, parent, false);
        }

        setupListItem(f, convertView);
        setFileItemIcon(position, f, convertView);

        return convertView;
    }

    protected View createGalleryItemView(int position, File f,
                                         View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getActivity().getLayoutInflater().inflate(
                R.layout.frag_gallery_item, parent, false);
        }

        setupListItem(f, convertView);
        setGalleryItemIcon(position, f, convertView);

        return convertView;
    }

    protected List<File> sort(List<File> files) {
        // Sorts in place with the comparator stored for this location and returns the same list
        // object.
        Collections.sort(files, app.getFileComparator(getLocationId()));
        return files;
    }

    protected void load() {
        // Adds a new AsyncFileList to tasks and executes the object that add returns.
        tasks.add(new AsyncFileList()).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.frag_files, container, false);

        list = (GridView)rv.findViewById(R.id.filelist);
        list.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (onFileClicked != null) {
                    File f = (File)parent.getAdapter().getItem(position);
                    onFileClicked.onFileClicked(f);
                }
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Returning true consumes the long press, so the click listener does not also fire
                // for it.
                return true;
            }
        });

        viewsGroup = (ToggleGroup)rv.findViewById(R.id.views_group);
        // The grid has no adapter yet at this point, so setGalleryMode builds one even when the
        // mode is unchanged.
        setGalleryMode(galleryMode);

        viewsGroup
            .setOnCheckedChangeListener(new ToggleGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(ToggleGroup group, int checkedId) {
                    if (checkedId == R.id.switch_gallery) {
                        setGalleryMode(true);
                    } else if (checkedId == R.id.switch_file_list) {
                        setGalleryMode(false);
                    }
                }
            });

        return rv;
    }

    /**
     * Maps each selected file to its position in the current adapter and marks it checked,
     * skipping files that are not in the list.
     */
    protected void setCheckedItemsFromSelection() {
        for (File f : selected) {
            int p = ((AFilesAdapter)list.getAdapter()).getItemPosition(f);
            if (p >= 0) {
                list.setItemChecked(p, true);
            }
        }
    }

    /**
     * Takes the current adapter's files so that switching views does not reload them. The early
     * return applies only when the mode is unchanged and an adapter already exists.
     */
    protected void setGalleryMode(boolean galleryMode) {
        List<File> files;
        if (list.getAdapter() != null) {
            files = ((AFilesAdapter)list.getAdapter()).files();
        } else {
            files = new ArrayList<File>();
        }
        if (this.galleryMode == galleryMode && list.getAdapter() != null)
            return;

        this.galleryMode = galleryMode;

        if (galleryMode) {
            // Gallery packs as many columns as fit; list mode uses a single column.
            list.setNumColumns(GridView.AUTO_FIT);
            list.setAdapter(new GalleryListAdapter(files));
            viewsGroup.check(R.id.switch_gallery);
        } else {
            list.setNumColumns(1);
            list.setAdapter(new FileListAdapter(files));
            viewsGroup.check(R.id.switch_file_list);
        }

        setCheckedItemsFromSelection();

        // Stored per location. onStart compares with VIEW_MODE_GALLERY.
        if (galleryMode) {
            app().prefs().setViewMode(getLocationId(), Preferences.VIEW_MODE_GALLERY);
        } else {
            app().prefs().setViewMode(getLocationId(), Preferences.VIEW_MODE_LIST);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applies the view mode read from preferences for this location; any value other than the
        // gallery one selects list mode.
        setGalleryMode(app().prefs().getViewMode(getLocationId()).equals(Preferences.VIEW_MODE_GALLERY));
    }

    @Override
    public void onResume() {
        // Loads only until one load has succeeded; later resumes keep the current list.
        if (!loaded) {
            load();
        }
        super.onResume();
    }

    @Override
    protected void onAttachDo(Context activity) {
        if (activity instanceof OnFileClicked) {
            onFileClicked = (OnFileClicked)activity;
        }
        if (activity instanceof Multiselector) {
            multiselector = (Multiselector)activity;
        }

        // Registers for preference changes so onSharedPreferenceChanged can re-sort; onDetach
        // removes the listener.
        app.getPrefs().registerListener(this);

        this.timeAgo = new TimeAgo(getActivity());
    }

    @Override
    public void onDetach() {
        onFileClicked = null;
        app.getPrefs().unregisterListener(this);
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected Multiselector multiselector;

    public FilesFragment() {
        // Starts unloaded with an empty selection.
        loaded = false;
        selected = new HashSet<File>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Re-sorts only when the changed key is this location's sort key, so each fragment reacts
        // just to its own location.
        if (key.equals(app().prefs().getSortKeyFromLocation(getLocationId()))) {
            ((AFilesAdapter)list.getAdapter()).resort();
        }
    }
}
