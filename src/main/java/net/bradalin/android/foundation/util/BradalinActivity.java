/*
 * Fragment-activity base that binds the application object as A and owns a TaskManager, cancelling
 * every task it holds in onPause.
 */
package net.bradalin.android.foundation.util;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import net.bradalin.android.foundation.app.ABradalinApp;

public class BradalinActivity<A extends ABradalinApp> extends FragmentActivity implements IBradalinActivity {

	@SuppressWarnings("unused")
	private static final String TAG = BradalinActivity.class.getName();

	protected A app;

	protected TaskManager tasks = new TaskManager();

	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so app() already works in callbacks that super.onCreate
		// triggers.
		this.app = (A) this.getApplicationContext();
		super.onCreate(savedInstanceState);
	}

	public void onPause() {
		tasks.cancel();
		super.onPause();
	}

	public A app() {
		return app;
	}

	public TaskManager tasks() {
		return tasks;
	}

}
