/*
 * Chooses onLoginIntent before the base login activity's onCreate runs. Share actions are
 * forwarded to the share-to activity with the original action and extras. A reauthorize request
 * sets no follow-up intent. Any other action, or no action, leads to the file browser.
 */
package net.bradalin.android.app;

import android.content.Intent;
import android.os.Bundle;

import net.bradalin.android.app.files.BradalinFilesActivity;
import net.bradalin.android.app.share.BradalinShareToActivity;
import net.bradalin.android.foundation.app.ALoginActivity;
import net.bradalin.android.foundation.app.Constants;

public class LoginActivity extends ALoginActivity {

    private static final String TAG = LoginActivity.class.getName();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Intent i = getIntent();
        String action = i.getAction();
        if(action != null) {
            if(action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                // Copying the incoming intent keeps the shared data and extras; setClass only
                // changes which activity receives them.
                onLoginIntent = new Intent(i);
                onLoginIntent.setClass(this, BradalinShareToActivity.class);
            } else if(action.equals(Constants.ACTION_REAUTHORIZE)){
                onLoginIntent = null;
            } else {
                onLoginIntent = new Intent(this, BradalinFilesActivity.class);
            }
        } else {
            onLoginIntent = new Intent(this, BradalinFilesActivity.class);
        }
        // Called last so that onLoginIntent is already set when the base class takes over.
        super.onCreate(savedInstanceState);
    }

}
