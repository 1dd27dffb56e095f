/*
 * Lists the entries of one local folder through FilesFragment, with optional multiple selection.
 * onStart takes the folder from ARG_PATH and throws if it is missing. files() then lists that
 * directory with java.io.File.listFiles and converts the entries with File.fromJavaFiles. When the
 * hosting multiselector allows it, onCreateView switches the list to modal multiple choice. The
 * inner listener then mirrors check changes into the selection, reports the start and end of the
 * action mode to the multiselector, and clears the selection when the mode ends.
 */
package net.bradalin.android.app.files;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;

import net.bradalin.android.foundation.app.Constants;
import net.bradalin.android.foundation.util.Thumbnailer;
import net.bradalin.app.R;

public class LocalFilesFragment extends FilesFragment {
    private static final String TAG = LocalFilesFragment.class.getName();

    protected String path;

    @Override
    protected String getLocationId() {
        // The folder is part of the id, so each folder gets its own location id.
        return "local:" + path;
    }

    @Override
    protected List<File> files() throws Exception {
        // listFiles returns null when the path is not a directory or cannot be read. Arrays.asList
        // then throws a NullPointerException, which leaves files().
        return File.fromJavaFiles(Arrays.asList(new java.io.File(path).listFiles()));
    }

    @Override
    protected void setFileIcon(int position, File file, View root, boolean large) {
        ImageView icon = (ImageView) root.findViewById(R.id.file_item_icon);
        ImageView check = (ImageView) root.findViewById(R.id.file_item_check);
        String thumbSize = (large)? Thumbnailer.THUMB_SIZE_LARGE : Thumbnailer.THUMB_SIZE_SMALL;

        if (file == null) {
            file = (File)list.getAdapter().getItem(position);
        }

        icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setImageDrawable(fileTypeIcon(file, large));

        if (Thumbnailer.isThumbnailable(file.name)) {
            // The thumbnail source is this fragment's folder and the entry name joined with a
            // single slash.
            Thumbnailer.setLocal(icon, path + "/" + file.name, thumbSize, tasks);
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
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Multiselect is switched on only when a multiselector exists and allows it. Otherwise the
        // list keeps the choice mode it already has.
        if (multiselector != null && multiselector.multiselectAllowed()) {
            list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            list.setMultiChoiceModeListener(new FilesMultiChoiceModeListener());
        }
        return view;
    }

    @Override
    public void onStart() {
        Bundle args = getArguments();
        if (args != null) {
            path = args.getString(Constants.ARG_PATH);
        }
        // A missing folder is fatal, and the throw comes before super.onStart, so no listing is
        // attempted.
        if (path == null) {
            Log.e(TAG, "Invalid path (" + path + ").");
            throw new IllegalStateException("Invalid path (" + path + ").");
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private class FilesMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            File file = (File)list.getAdapter().getItem(position);
            setSelected(file, position, checked);
            // The title shows the size of the selected set after setSelected has run, for example
            // 3 after a third row is checked.
            mode.setTitle(getResources().getString(R.string.multiselect_title, selected.size()));
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (multiselector != null) {
                multiselector.startMultiselect(mode);
            }
            multiselectMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false leaves the action mode's menu unchanged. No action items are handled
            // here; the activity's floating button does the upload.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (multiselector != null) {
                multiselector.endMultiselect(mode);
            }
            // The selection is dropped after endMultiselect has been called, so the next action
            // mode starts empty.
            selected.clear();
        }
    }
}
