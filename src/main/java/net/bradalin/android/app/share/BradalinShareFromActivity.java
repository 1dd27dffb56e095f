package net.bradalin.android.app.share;

import android.content.Intent;
import android.os.Bundle;

import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.app.Constants;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.api.v2.resources.Link;

/**
 * Share action of the upload notification (ACTION_UPLOAD_SHARE): shows the share dialog for the
 * uploaded file and finishes when the share ends, whatever its outcome.
 */
public class BradalinShareFromActivity extends BradalinActivity<ABradalinApp>
        implements ShareAppsDialog.OnShareListener {
    private static final String TAG = BradalinShareFromActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        String mount = i.getStringExtra(Constants.ARG_MOUNT);
        String path = i.getStringExtra(Constants.ARG_PATH);

        ShareAppsDialog.newForDownload(this, mount, path, this).show();
    }

    @Override
    public void onShareFailed(Exception err) {
        finish();
    }

    @Override
    public void onShareSuccessful(Link link) {
        finish();
    }
}
