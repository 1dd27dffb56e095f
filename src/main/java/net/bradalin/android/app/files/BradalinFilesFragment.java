/*
 * Lists one directory of a remote mount and runs file actions on it. files() makes one API call
 * for the directory's path info. It turns the child entries into File rows and keeps the mount
 * info, so onFilesLoaded can raise quota warnings. Actions picked in the multiselect action mode
 * run as BradalinTask subclasses added to tasks. Copy and move first pass through a path picker
 * whose result comes back in onActivityResult. onStart must fill mount and path from the arguments
 * before calling super.onStart, because every API call and thumbnail request joins file names onto
 * them.
 */
package net.bradalin.android.app.files;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.bradalin.android.app.share.ShareAppsDialog;
import net.bradalin.android.foundation.app.Constants;
import net.bradalin.android.foundation.services.DownloadService;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.Thumbnailer;
import net.bradalin.api.v2.resources.Mount;
import net.bradalin.api.v2.resources.PathInfo;
import net.bradalin.app.R;

/**
 * File list for one directory of a Bradalin mount, addressed by the mount and path read from the
 * fragment arguments in onStart. It reloads itself when a path-changed broadcast names this
 * directory, and offers batch actions through a contextual action mode when the multiselector
 * allows it.
 */
public class BradalinFilesFragment extends FilesFragment {
    private static final String TAG = BradalinFilesFragment.class.getName();

    /**
     * Mount identifier passed to every API call, service intent and share dialog this fragment
     * makes.
     */
    protected String mount;
    /**
     * Directory shown, set to "/" in onStart when the arguments give none; file names are joined
     * onto it to address entries.
     */
    protected String path;
    /**
     * Null until a files() call gets path info that carries the directory's own entry, and kept as
     * it is when a later call carries none.
     */
    protected Mount mountInfo;
    /**
     * Created and registered in onAttachDo, then unregistered and set to null in onDetach.
     */
    protected UploadReceiver uploadReceiver;

    /**
     * The batch menu items are looked up in onCreateActionMode, and their visibility changes on
     * each checked-state change, so they are only set once an action mode has been created.
     */
    protected MenuItem itemShare;
    protected MenuItem itemRename;
    protected MenuItem itemDelete;
    protected MenuItem itemCopy;
    protected MenuItem itemMove;
    protected MenuItem itemDownload;
    protected MenuItem itemReceive;
    protected MenuItem itemBookmark;

    /**
     * Warnings are shown only when the host is a BradalinFilesActivity and the mount is "hosted" with
     * both used and total space known. Being over quota takes precedence. For example, with a
     * total of 100, a used value of 101 warns over quota, while 90 to 100 warns almost over quota,
     * since exactly 100 is not greater than the total.
     */
    protected void showQuotaMessage(Mount mi) {
        // Null while the fragment is not attached, so no warning is shown then.
        final Activity act = getActivity();

        if (act != null && act instanceof BradalinFilesActivity) {
            if (mi.getOrigin().equals(Place.ORIGIN_HOSTED) && mi.getSpaceUsed() != null && mi.getSpaceTotal() != null) {
                // Both values were null-checked just above, so unboxing them for the comparison
                // cannot throw.
                if ((mi.getSpaceUsed() > mi.getSpaceTotal())) {
                    ((BradalinFilesActivity) act).warnOverQuota();
                } else if (mi.getSpaceUsed() >= 0.9 * mi.getSpaceTotal()) {
                    // warn once 90% of the space is used
                    ((BradalinFilesActivity) act).warnAlmostOverQuota();
                }
            }
        }
    }

    @Override
    protected void onFilesLoaded(List<File> l) {
        // The loaded list is ignored; the check uses whatever mountInfo the latest files() call
        // stored.
        if (mountInfo != null) { showQuotaMessage(mountInfo); }
    }

    @Override
    protected List<File> files() throws Exception {
        // A single request returns both the directory's own entry and its children.
        PathInfo pi = app.api().getPathInfo(mount, path);

        // When no own entry comes back, mountInfo keeps its earlier value rather than being
        // cleared.
        if (pi.getFile() != null) {
            mountInfo = pi.getFile().getMount();
        }
        // A missing child list becomes an empty list, so callers always get a list they can
        // iterate.
        if (pi.getFiles() != null) {
            return File.fromBradalinFiles(pi.getFiles()); 
        } else {
            return new ArrayList<File>();
        }
    }

    @Override
    protected String getLocationId() {
        // For example, mount "home" and path "/docs" give "home:/docs", the key the sort dialog is
        // opened with.
        return mount + ":" + path;
    }

    @Override
    protected void setFileIcon(int position, File f, View row, boolean large) {
        ImageView icon = (ImageView) row.findViewById(R.id.file_item_icon);
        ImageView check = (ImageView) row.findViewById(R.id.file_item_check);
        String thumbSize = large ? Thumbnailer.THUMB_SIZE_LARGE : Thumbnailer.THUMB_SIZE_SMALL;

        // Callers may pass no File, in which case it is looked up in the adapter by row position.
        if (f == null) { f = (File) list.getAdapter().getItem(position); }
        // Final copy so the anonymous share listener below can capture it.
        final File file = f;

        icon.setScaleType(ImageView.ScaleType.CENTER);
        // The type icon goes in first and stays as the image for files that get no thumbnail.
        icon.setImageDrawable(fileTypeIcon(f, large));
        if (Thumbnailer.isThumbnailable(f.name)) {
            // The request gets the mount, the full joined path, size, modification time in
            // milliseconds, the size class, the fragment's task list and the app cache.
            Thumbnailer.setRemote(icon, mount, PathUtils.join(path, f.name), f.size, f.mtime.getTime(),
                thumbSize, tasks, app.cache());
        } else {
            // Row views can be reused for another file, so any thumbnail an earlier file set must
            // be cleared.
            Thumbnailer.clear(icon);
        }

        // The check mark follows the base class's selection state for this file.
        if (isSelected(f)) {
            check.setVisibility(View.VISIBLE);
        } else {
            check.setVisibility(View.GONE);
        }

        ImageButton shareButton = (ImageButton) row.findViewById(R.id.file_item_share);
        // The per-row share button only works outside multiselect. Inside it, the listener is
        // removed and the button hidden, and sharing goes through the batch menu.
        if (multiselectMode == null) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    shareFile(file, null);
                }
            });
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setOnClickListener(null);
            shareButton.setVisibility(View.GONE);
        }
    }

    /**
     * The picker starts at the current location. requestCode comes back to onActivityResult, where
     * REQ_COPY means copy and REQ_MOVE means move. The files list must be Serializable, such as an
     * ArrayList, or the cast throws at runtime.
     */
    protected void selectPath(int iconId, int textId, int requestCode, List<File> files) {
        Intent intent = new Intent(getActivity(), BradalinPathSelectActivity.class);

        intent.putExtra(Constants.ARG_MOUNT, mount);
        intent.putExtra(Constants.ARG_PATH, path);
        intent.putExtra(Constants.ARG_ICON_ID, iconId);
        intent.putExtra(Constants.ARG_TEXT_ID, textId);
        intent.putExtra(Constants.ARG_FILE_LIST, (Serializable)files);
        startActivityForResult(intent, requestCode);
    }
    /**
     * Copies each chosen file, keeping its name, from the current directory to the picked
     * destination, one API call per file. An exception stops the loop, so files copied before the
     * failure stay copied and later ones are skipped.
     */
    protected class CopyFilesTask extends BradalinTask<Bundle, Boolean> {
        public CopyFilesTask() {
            super((IBradalinActivity) getActivity());
        }

        protected Boolean doWork(Bundle... src) throws Exception {
            // The picker's result extras must carry the destination under the same keys selectPath
            // used for the starting location.
            String dstPath = src[0].getString(Constants.ARG_PATH);
            String dstMount = src[0].getString(Constants.ARG_MOUNT);
            @SuppressWarnings("unchecked")
            List<File> files = (List<File>) src[0].getSerializable(Constants.ARG_FILE_LIST);

            for (File f : files) {
                // For example, "a.txt" copied from "/docs" to "/backup" on another mount becomes
                // "/backup/a.txt" there.
                app.api().copyPath(mount, PathUtils.join(path, f.name), dstMount, PathUtils.join(dstPath, f.name));
            }
            return true;
        }

        @Override
        protected void onSuccess(Boolean success) {
            app.toast(getActivity(), R.string.copy_files_done);
            load();
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to copy files.", e);
            app.toast(getActivity(), R.string.copy_files_fail);
            // The list is reloaded after a failure too, so files copied before it show up.
            load();
        }
    }

    /**
     * Same flow as CopyFilesTask, but each call moves; a failure leaves the files moved before it
     * at the destination.
     */
    protected class MoveFilesTask extends BradalinTask<Bundle, Boolean> {
        public MoveFilesTask() {
            super((IBradalinActivity) getActivity());
        }

        protected Boolean doWork(Bundle... src) throws Exception {
            String dstPath = src[0].getString(Constants.ARG_PATH);
            String dstMount = src[0].getString(Constants.ARG_MOUNT);
            @SuppressWarnings("unchecked")
            List<File> files = (List<File>) src[0].getSerializable(Constants.ARG_FILE_LIST);

            for (File f : files) {
                app.api().movePath(mount, PathUtils.join(path, f.name), dstMount, PathUtils.join(dstPath, f.name));
            }
            return true;
        }

        @Override
        protected void onSuccess(Boolean success) {
            app.toast(getActivity(), R.string.move_files_done);
            load();
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to move files.", e);
            app.toast(getActivity(), R.string.move_files_fail);
            // Reloading after a failure shows which files have already left this directory.
            load();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, or any other request code, does nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.REQ_COPY) {
                // The task that tasks.add returns is executed with the whole result bundle as its
                // only parameter.
                tasks.add(new CopyFilesTask()).execute(data.getExtras());
            } else if (requestCode == Constants.REQ_MOVE) {
                tasks.add(new MoveFilesTask()).execute(data.getExtras());
            }
        }
    }

    /**
     * Removes each file of the list given as the single parameter; the first failing call stops
     * the rest.
     */
    protected class RemoveFilesTask extends BradalinTask<List<File>, Boolean> {
        public RemoveFilesTask() {
            super((IBradalinActivity) getActivity());
        }

        protected Boolean doWork(List<File>... src) throws Exception {
            for (File f : src[0]) {
                app.api().removePath(mount, PathUtils.join(path, f.name));
            }
            return true;
        }

        @Override
        protected void onSuccess(Boolean success) {
            app.toast(getActivity(), R.string.delete_files_done);
            load();
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to delete files.", e);
            app.toast(getActivity(), R.string.delete_files_fail);
            load();
        }
    }

    /**
     * Asks for confirmation before removing. The action mode is only finished when removal is
     * confirmed, so cancelling keeps the selection.
     */
    protected void removeFiles(final List<File> files, final ActionMode mode) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.dlg_files_remove_title);

        // One file is named in the message; for three files the plural message is formatted with
        // the count 3.
        if (files.size() == 1) {
            final File f = files.iterator().next();
            adb.setMessage(getResources().getString(R.string.dlg_files_remove_message, f.name));
        } else {
            adb.setMessage(getResources().getString(R.string.dlg_files_remove_multi_message, files.size()));
        }

        adb.setPositiveButton(R.string.dlg_files_remove_remove_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The mode is finished before the task starts.
                mode.finish();
                tasks.add(new RemoveFilesTask()).execute(files);
            }
        });
        adb.setNegativeButton(R.string.dlg_files_remove_cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Dismissing with back behaves like the cancel button: nothing is removed and the mode
        // stays open.
        adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        adb.show();
    }

    /**
     * The copy itself happens later, when the picker returns to onActivityResult with REQ_COPY.
     */
    protected void copyFiles(List<File> files, ActionMode mode) {
        app.toast(getActivity(), R.string.copy_files_intro);
        selectPath(R.drawable.ic_files_action_copy, R.string.files_action_copy_here, Constants.REQ_COPY, files);
        mode.finish();
    }

    /**
     * Like copyFiles but with REQ_MOVE, and mode may be null.
     */
    protected void moveFiles(List<File> files, ActionMode mode) {
        app.toast(getActivity(), R.string.move_files_intro);
        selectPath(R.drawable.ic_files_action_move, R.string.files_action_move_here, Constants.REQ_MOVE, files);
        if (mode != null) {
            mode.finish();
        }
    }

    /**
     * mode is null when called from a row's share button, so there is no action mode to finish.
     */
    protected void shareFile(File file, @Nullable ActionMode mode) {
        // Directories and plain files need different share dialogs, both addressed by the joined
        // path.
        if (file.type == File.DIR) {
            ShareAppsDialog.newForDownloadDir((IBradalinActivity) getActivity(), mount, PathUtils.join(path, file.name), null).show();
        } else {
            ShareAppsDialog.newForDownload((IBradalinActivity) getActivity(), mount, PathUtils.join(path, file.name), null).show();
        }
        if (mode != null) {
            mode.finish();
        }
    }

    /**
     * Only directories can receive uploads; for a plain file nothing happens and the action mode
     * stays open.
     */
    protected void receiveFilesFile(File file, ActionMode mode) {
        if (file.type == File.DIR) {
            ShareAppsDialog.newForUpload((IBradalinActivity) getActivity(), mount, PathUtils.join(path, file.name), null).show();
            if (mode != null) {
                mode.finish();
            }
        }
    }

    /**
     * Toggles a bookmark on one directory. When it already has one, the bookmark is deleted by its
     * stored path; otherwise one is added for the joined path with the file name as its label.
     */
    protected class BookmarkFileTask extends BradalinTask<File, Boolean> {
        /**
         * Both fields are set in doWork and read afterwards by onSuccess and onError.
         */
        File file;
        boolean remove = false;

        public BookmarkFileTask() {
            super((IBradalinActivity) getActivity());
        }

        protected Boolean doWork(File... src) throws Exception {
            this.file = src[0];

            if (file.bookmark != null) {
                // The flag is set before the delete call, so a failing delete is still reported as
                // a removal failure.
                remove = true;
                app.api().deleteBookmark(mount, file.bookmark.path);
            } else {
                app.api().addBookmark(mount, PathUtils.join(path, file.name), file.name);
            }
            return true;
        }

        @Override
        protected void onSuccess(Boolean success) {
            if (remove) {
                app.toast(getActivity(), R.string.remove_bookmark_done);
                // The in-memory File is updated without a reload, so the next checked-state change
                // picks the right bookmark icon.
                file.bookmark = null;
            } else {
                file.bookmark = new File.Bookmark(PathUtils.join(path, file.name), file.name);
                app.toast(getActivity(), R.string.add_bookmark_done);
            }
        }

        @Override
        protected void onError(Exception e) {
            if (remove) {
                Log.w(TAG, "Failed to remove bookmark.", e);
                app.toast(getActivity(), R.string.remove_bookmark_fail);
            } else {
                Log.w(TAG, "Failed to bookmark folder.", e);
                app.toast(getActivity(), R.string.add_bookmark_fail);
            }
        }
    }

    protected void bookmarkFile(File file, ActionMode mode) {
        // Plain files are ignored and the mode stays open.
        if (file.type == File.DIR) {
            tasks.add(new BookmarkFileTask()).execute(file);
            if (mode != null) {
                mode.finish();
            }
        }
    }

    protected void renameFile(final File file, ActionMode mode) {
        View renameDialog =
            getActivity().getLayoutInflater().inflate(R.layout.dlg_files_rename, null);

        final EditText text = (EditText) renameDialog.findViewById(R.id.rename_new_name);

        // Only the base name is edited; the extension is added back when the rename is confirmed.
        String baseName = PathUtils.getBaseName(file.name);

        text.setText(baseName);
        // The whole base name starts selected, so typing replaces it.
        text.setSelection(0, baseName.length());

        final AlertDialog adb = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dlg_files_rename_title)
            .setView(renameDialog)
            .setPositiveButton(R.string.dlg_files_rename_rename_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String newName = text.getText().toString();
                    // keep the original extension
                    String ext = PathUtils.getExtension(file.name);
                    if (ext.length() > 0) {
                        // For example, "report.pdf" shows "report"; typing "final" sends
                        // "final.pdf". A name without an extension is sent as typed.
                        newName = newName + "." + ext;
                    }
                    dialog.dismiss();
                    // The task receives the old name and the full new name, in that order.
                    tasks.add(new RenameFileTask()).execute(file.name, newName);
                }
            }).setNegativeButton(R.string.dlg_files_rename_cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
        // Shows the soft keyboard together with the dialog so the name can be typed at once.
        adb.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        adb.show();

        // An AlertDialog only creates its buttons when it is shown, so this lookup must come after
        // show().
        final Button renameButton = adb.getButton(DialogInterface.BUTTON_POSITIVE);

        // Keeps the rename button disabled while the field is empty. It only runs on edits, so the
        // button starts enabled.
        text.addTextChangedListener(new TextWatcher() {
            private void validate() {
                if (isValid()) {
                    renameButton.setEnabled(true);
                } else {
                    renameButton.setEnabled(false);
                }
            }

            private boolean isValid() {
                return text.getText().toString().length() > 0;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { validate(); }
            public void afterTextChanged(Editable s) { }
        });
    }

    /**
     * The old name is joined onto the current path to address the entry, and the new name is sent
     * as a bare name.
     */
    protected class RenameFileTask extends BradalinTask<String, Boolean> {
        public RenameFileTask() {
            super((IBradalinActivity) getActivity());
        }

        protected Boolean doWork(String... src) throws Exception {
            String oldName = src[0];
            String newName = src[1];

            app.api().renamePath(mount, PathUtils.join(path, oldName), newName);
            return true;
        }

        @Override
        protected void onSuccess(Boolean success) {
            app.toast(getActivity(), R.string.rename_file_done);
            load();
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to rename file.", e);
            app.toast(getActivity(), R.string.rename_file_fail);
            load();
        }
    }

    /**
     * Starts DownloadService once per selected file, each start carrying the mount and one path.
     */
    protected void downloadFiles(List<File> files, ActionMode mode) {
        for (File f : files) {
            String fullPath = PathUtils.join(path, f.name);

            // a trailing slash marks a directory download
            if (f.type == File.DIR) {
                // For example, folder "photos" in "/docs" is sent as "/docs/photos/", and a file
                // as "/docs/a.txt".
                fullPath = fullPath + "/";
            }

            Intent intent = new Intent(getActivity(), DownloadService.class);
            intent.putExtra(Constants.ARG_MOUNT, mount);
            intent.putExtra(Constants.ARG_PATH, fullPath);
            getActivity().startService(intent);
        }

        if (mode != null) {
            mode.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called for the search and sort items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Without a multiselector that allows it, the list has no modal choice mode, no action
        // mode is started, and every row keeps its share button.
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
            mount = args.getString(Constants.ARG_MOUNT);
            path = args.getString(Constants.ARG_PATH);
            // fileToShow is a base-class field filled from the same arguments.
            fileToShow = args.getString(Constants.ARG_FILE);
        }
        // A missing path means the mount's root.
        if (path == null) {
            path = "/";
        }

        if (mount == null || path == null) {
            Log.e(TAG, "Invalid mount ("+ mount +") and path ("+ path +").");
            // A missing mount is fatal, because no API call can be addressed without it.
            throw new IllegalStateException("Invalid mount ("+ mount +") and path ("+ path +").");
        }

        // Called last so the base class starts with mount and path already set.
        super.onStart();
    }

    /**
     * Listens for local path-changed broadcasts. Both a mount and a path extra are required, and
     * broadcasts lacking either are ignored.
     */
    protected class UploadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String changeMount = i.getStringExtra(Constants.ARG_MOUNT);
            String changePath = i.getStringExtra(Constants.ARG_PATH);

            if (changeMount == null || changePath == null) { return; }

            // For example, a change to "/docs/a.txt" has parent "/docs" and reloads only a
            // fragment showing "/docs"; changes deeper in subfolders do not.
            String changeDir = PathUtils.parent(changePath);

            // reload only when the change happened in the directory shown
            if (mount.equals(changeMount) && (path.equals(changeDir))) {
                load();
            }
        }
    }

    @Override
    protected void onAttachDo(Context activity) {
        super.onAttachDo(activity);

        uploadReceiver = new UploadReceiver();
        // Registration here is paired with unregistration in onDetach.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uploadReceiver,
            new IntentFilter(Constants.ACTION_PATH_CHANGED));
    }

    @Override
    public void onDetach() {
        // Unregistered before super.onDetach.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadReceiver);
        uploadReceiver = null;

        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.bradalin_files_option_menu, menu);

        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Queries go to BradalinSearchActivity. Losing focus collapses the search view.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(getActivity().getPackageName(), BradalinSearchActivity.class.getName())));
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    searchItem.collapseActionView();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item expands its action view, sort opens the sort dialog for this location's
        // id, and any other item goes to the base class.
        if (item.getItemId() == R.id.menu_search) {
            MenuItemCompat.expandActionView(item);
        } else if (item.getItemId() == R.id.menu_sort) {
            FilesSortDialog.newInstance((IBradalinActivity) getActivity(), getLocationId()).show();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Keeps the selection, the action-mode title and the batch menu items in step with the list's
     * modal multiple choice.
     */
    private class FilesMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            File f = (File) list.getAdapter().getItem(position);
            setSelected(f, position, checked);
            // The title shows the number of selected files, for example 3.
            mode.setTitle(getResources().getString(R.string.multiselect_title, selected.size()));
            // With more than one file selected, share and rename are hidden. Receive and bookmark
            // show only when exactly one directory is selected, with the bookmark icon showing
            // whether it is already bookmarked.
            if (selected.size() > 0) {
                final File first = selected.iterator().next();
                final boolean many = selected.size() > 1;
                itemShare.setVisible(! many);
                itemRename.setVisible(! many);
                itemReceive.setVisible(! many && first.type == File.DIR);
                itemBookmark.setVisible(! many && first.type == File.DIR);
                if (! many && first.type == File.DIR) {
                    if (first.bookmark != null) {
                        itemBookmark.setIcon(R.drawable.ic_menu_bookmark_full);
                    } else {
                        itemBookmark.setIcon(R.drawable.ic_menu_bookmark);
                    }
                }
            }
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.bradalin_files_batch_menu, menu);
            itemShare = menu.findItem(R.id.menu_share);
            itemRename = menu.findItem(R.id.menu_rename);
            itemDelete = menu.findItem(R.id.menu_share);
            itemCopy = menu.findItem(R.id.menu_copy);
            itemMove = menu.findItem(R.id.menu_move);
            itemDownload = menu.findItem(R.id.menu_download);
            itemReceive = menu.findItem(R.id.menu_receive);
            itemBookmark = menu.findItem(R.id.menu_bookmark);
            // The multiselector is told about the mode, and multiselectMode is set, which makes
            // rows hide their share buttons from then on.
            if (multiselector != null) {
                multiselector.startMultiselect(mode);
            }
            multiselectMode = mode;
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed here.
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The single-file actions act on the first selected file; the visibility rules above
            // only offer them when one file is selected.
            if (item.getItemId() == R.id.menu_share) {
                shareFile(selected.iterator().next(), mode);
            } else if (item.getItemId() == R.id.menu_delete) {
                removeFiles(getSelected(), mode);
            } else if (item.getItemId() == R.id.menu_rename) {
                renameFile(selected.iterator().next(), mode);
            } else if(item.getItemId() == R.id.menu_copy) {
                copyFiles(getSelected(), mode);
            } else if(item.getItemId() == R.id.menu_move) {
                moveFiles(getSelected(), mode);
            } else if (item.getItemId() == R.id.menu_download) {
                downloadFiles(getSelected(), mode);
            } else if (item.getItemId() == R.id.menu_receive) {
                receiveFilesFile(selected.iterator().next(), mode);
            } else if (item.getItemId() == R.id.menu_bookmark) {
                bookmarkFile(selected.iterator().next(), mode);
            } else {
                // False leaves items this listener does not know unhandled.
                return false;
            }
            return true;
        }

        /**
         * The multiselector is told the mode ended, and multiselectMode and the selection are
         * cleared, so rows show their share buttons again.
         */
        public void onDestroyActionMode(ActionMode mode) {
            if (multiselector != null) {
                multiselector.endMultiselect(mode);
            }
            multiselectMode = null;
            selected.clear();
        }
    }
}
