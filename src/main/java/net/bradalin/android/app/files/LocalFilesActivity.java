/*
 * Lets the user browse local storage below a root folder and returns chosen file paths to the
 * caller as an activity result. The shared state is the current path. onCreate takes root and path
 * from the intent, or path from saved state, then asks for storage write permission and only after
 * it is granted installs a LocalFilesFragment for that path. Clicking a folder appends its name
 * and replaces the fragment, while back and up step to the parent until it would be shorter than
 * root. Clicking a file returns that one path. During multiselect, which the fragment reports
 * through startMultiselect and endMultiselect, the floating button returns every selected name
 * joined to the current path.
 */
package net.bradalin.android.app.files;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ActionMode;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.app.Constants;
import net.bradalin.android.foundation.util.BradalinActionBarActivity;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.PermissionExplanationDialog;
import net.bradalin.app.R;

public class LocalFilesActivity extends BradalinActionBarActivity<ABradalinApp> implements FilesFragment.OnFileClicked, FilesFragment.Multiselector {
    private static final String TAG = LocalFilesActivity.class.getName();
    /**
     * The current list fragment is added under this tag, so the upload button can find it and read
     * its selection.
     */
    public static final String TAG_FILES_FRAGMENT = LocalFilesActivity.class.getCanonicalName() + ".FILES";

    /**
     * The lowest folder that back and up will move to. back() compares it with the parent by
     * length only.
     */
    protected String root;
    protected String path;

    /**
     * Non-null while a multiselect action mode is open. back() ends that mode instead of
     * navigating.
     */
    protected ActionMode multiselectMode;

    protected FloatingActionButton uploadButton;

    /**
     * Each navigation builds a new fragment and replaces the old one in files_container. The
     * folder is passed through ARG_PATH, which LocalFilesFragment requires in onStart.
     */
    protected void setFilesFragment(String path) {
        Bundle args = new Bundle();
        args.putString(Constants.ARG_PATH, path);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        Fragment fragment = new LocalFilesFragment();
        fragment.setArguments(args);

        transaction.replace(R.id.files_container, fragment, TAG_FILES_FRAGMENT);
        transaction.commit();
    }

    protected void setPathTitle() {
        // When PathUtils.last gives null, the root title string is used instead. This runs when
        // multiselect ends.
        String title = PathUtils.last(path);
        if (title == null) {
            title = getResources().getString(R.string.local_files_root_title);
        }
        getSupportActionBar().setTitle(title);
    }

    /**
     * Returns true when it consumed the event, either by finishing multiselect or by moving up.
     * Example: with root "/sdcard" and path "/sdcard/Music", the parent "/sdcard" is not shorter
     * than root, so it navigates. At "/sdcard" a shorter parent makes it return false, and the
     * caller falls back to the default behaviour.
     */
    protected boolean back() {
        boolean handled = true;
        if (multiselectMode != null) {
            multiselectMode.finish();
        }
        else {
            String parent = PathUtils.parent(path);
            if (parent != null && parent.length() >= root.length()) {
                path = parent;
                setFilesFragment(path);
            }
            else {
                handled = false;
            }
        }
        return handled;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up falls through to the default handling only when back() had nothing to do.
        return (!back()) ? super.onSupportNavigateUp() : true;
    }

    @Override
    public void onBackPressed() {
        if (!back()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_local_files);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        FloatingActionButton button = (FloatingActionButton) findViewById(R.id.files_action_upload_local);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                FilesFragment frag = (FilesFragment) fm.findFragmentByTag(TAG_FILES_FRAGMENT);
                ArrayList<String> paths = new ArrayList<String>();
                // Each selected name is joined to the current path, so every returned path lies in
                // the folder being shown.
                for (File file : frag.getSelected()) {
                    paths.add(PathUtils.join(path, file.name));
                }
                // The result is set before finish so the caller receives the path list.
                result(paths);
                finish();
            }
        });
        // The upload button stays hidden until a multiselect starts.
        button.setVisibility(View.GONE);
        uploadButton = button;

        Intent intent = getIntent();
        root = intent.getStringExtra(Constants.ARG_ROOT);
        if (root == null) {
            // With no root given, back and up may climb to "/".
            root = "/";
        }
        // There is no default here. LocalFilesFragment throws in onStart if this path is null.
        // After recreation the folder shown last comes back.
        path = intent.getStringExtra(Constants.ARG_PATH);
        if (savedInstanceState != null) {
            path = savedInstanceState.getString(Constants.ARG_PATH);
        }

        // The list is shown only once write access to storage is granted. REQ_PM_EXTERNAL_STORAGE must
        // match the check in onRequestPermissionsResult.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // check if explanation should be shown first
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The request is made only from the dialog's Runnable, so the explanation comes
                // first.
                PermissionExplanationDialog.newInstance(this, R.string.permission_explanation_storage, new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(LocalFilesActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.REQ_PM_EXTERNAL_STORAGE);
                    }
                }).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.REQ_PM_EXTERNAL_STORAGE);
            }
        } else {
            setFilesFragment(path);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Anything but a grant for this request code closes the activity with no path list set.
        // That includes an empty result array from a cancelled request.
        if (requestCode == Constants.REQ_PM_EXTERNAL_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setFilesFragment(path);
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back in place of the intent's path.
        outState.putString(Constants.ARG_PATH, path);
    }

    @Override
    public void onFileClicked(File file) {
        // A folder navigates one level deeper. Any other type ends the picker with that single
        // file.
        if (file.type == File.DIR) {
            path = PathUtils.join(path, file.name);
            setFilesFragment(path);
        }
        else {
            ArrayList<String> paths = new ArrayList<String>();
            paths.add(PathUtils.join(path, file.name));
            result(paths);
            finish();
        }
    }

    protected void result(ArrayList<String> paths) {
        // The paths go under ARG_PATH_LIST with RESULT_OK; the caller reads them from this Intent.
        Intent data = new Intent();
        data.putStringArrayListExtra(Constants.ARG_PATH_LIST, paths);
        setResult(Activity.RESULT_OK, data);
    }

    @Override
    public boolean multiselectAllowed() {
        return true;
    }

    @Override
    public void startMultiselect(ActionMode mode) {
        // Shown for as long as the fragment's action mode lasts, and hidden again in
        // endMultiselect.
        uploadButton.setVisibility(View.VISIBLE);
        multiselectMode = mode;
    }

    @Override
    public void endMultiselect(ActionMode mode) {
        uploadButton.setVisibility(View.GONE);
        // Restores the folder name as the title once the selection mode is over.
        setPathTitle();
        multiselectMode = null;
    }
}
