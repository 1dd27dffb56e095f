package net.bradalin.android.app.files;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.io.Serializable;

import net.bradalin.android.foundation.app.Constants;
import net.bradalin.app.R;

/**
 * Folder picker. Browses places and folders like the files screen, without multi-select. The
 * confirm action, labelled and iconed from ARG_TEXT_ID and ARG_ICON_ID, returns the folder shown
 * as ARG_MOUNT and ARG_PATH, together with the ARG_FILE_LIST it was given.
 */
public class BradalinPathSelectActivity extends ABradalinFilesActivity {
    private static final String TAG = BradalinPathSelectActivity.class.getName();

    protected int textId;
    protected int iconId;
    protected Serializable fileList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bradalin_files);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        Intent intent = getIntent();
        textId = intent.getIntExtra(Constants.ARG_TEXT_ID, 0);
        iconId = intent.getIntExtra(Constants.ARG_ICON_ID, 0);
        fileList = intent.getSerializableExtra(Constants.ARG_FILE_LIST);

        // Starts where the caller is, or where the user was before recreation.
        Bundle src = savedInstanceState != null ? savedInstanceState : intent.getExtras();
        if (src != null) {
            mount = src.getString(Constants.ARG_MOUNT);
            path = src.getString(Constants.ARG_PATH);
            placeName = src.getString(Constants.ARG_PLACE_NAME);
        }

        if (path == null) {
            setPlacesFragment();
        } else {
            if (placeName == null) {
                placeName = getResources().getString(R.string.app_name);

                resolvePlaceName();
            }

            setFilesFragment(mount, path);
        }
    }

    @Override
    public boolean multiselectAllowed() {
        return false;
    }

    /**
     * The confirm action is offered only while a folder is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (path != null) {
            menu.add(Menu.NONE, R.id.menu_select_path, Menu.NONE, textId)
                .setIcon(iconId)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_select_path) {
            Intent data = new Intent();

            data.putExtra(Constants.ARG_MOUNT, mount);
            data.putExtra(Constants.ARG_PATH, path);
            data.putExtra(Constants.ARG_FILE_LIST, fileList);

            setResult(Activity.RESULT_OK, data);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
