/*
 * Action-bar activity base that binds the application object as A and owns a TaskManager whose
 * tasks are all cancelled in onPause, which also dismisses any progress dialogs they show.
 */
package net.bradalin.android.foundation.util;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.bradalin.android.foundation.app.ABradalinApp;

public class BradalinActionBarActivity<A extends ABradalinApp> extends AppCompatActivity implements IBradalinActivity {

	@SuppressWarnings("unused")
	private static final String TAG = BradalinActionBarActivity.class.getName();

	protected A app;

	protected TaskManager tasks = new TaskManager();

	protected void onCreate(Bundle savedInstanceState) {
		this.app = (A) this.getApplicationContext();
		super.onCreate(savedInstanceState);
		// Removes the action bar's shadow.
		getSupportActionBar().setElevation(0);
	}

	public void onPause() {
		tasks.cancel();
		super.onPause();
	}

	public ABradalinApp app() {
		return app;
	}

	public TaskManager tasks() {
		return tasks;
	}

}
