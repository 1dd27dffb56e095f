/*
 * doInBackground wraps doWork and stores any thrown exception in err instead of letting it
 * propagate. onPostExecute then routes the outcome to onError or onSuccess on the main thread, and
 * the task drops itself from its TaskManager.
 */
package net.bradalin.android.foundation.util;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import net.bradalin.android.foundation.ui.MinimalProgressDialog;

/**
 * Runs doWork in the background and reports through onSuccess or onError; the IBradalinActivity
 * constructor also shows a progress dialog while running.
 */
public abstract class BradalinTask<P, R> extends AsyncTask<P, Void, R> {

	private static final String TAG = BradalinTask.class.getName();

	protected Exception err;

	protected TaskManager taskManager;
	protected MinimalProgressDialog progress;
	protected FragmentActivity activity;

	protected abstract R doWork(P... params) throws Exception;

	protected abstract void onError(Exception err);

	protected abstract void onSuccess(R result);

	public BradalinTask(TaskManager tasks) {
		this.err = null;
		this.taskManager = tasks;
		this.activity = null;
	}

	public BradalinTask(IBradalinActivity activity) {
		this.err = null;
		this.taskManager = activity.tasks();
		this.activity = (FragmentActivity) activity;
	}

	@Override
	protected R doInBackground(P... params) {
		R rv = null;
		// A task cancelled before it starts skips doWork and yields null.
		if (isCancelled()) {
			rv = null;
		} else {
			try {
				rv = doWork(params);
			} catch (Exception ex) {
				Log.w(TAG, "Task failed: " + this, ex);
				this.err = ex;
			}
		}
		return rv;
	}

	@Override
	protected void onPreExecute() {
		if (activity != null) {
			// Pressing back in the progress dialog cancels the task and then passes the back press
			// on to the activity.
			progress = new MinimalProgressDialog(activity) {
				@Override
				public void onBackPressed() {
					BradalinTask.this.cancel();
					BradalinTask.this.activity.onBackPressed();
				}
			};
			progress.show();
		}
	}

	@Override
	protected void onPostExecute(R result) {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
		if (isCancelled()) {
			onError(null);
		} else {
			// A null result counts as failure even without an exception, so onError must cope with
			// a null argument.
			if (err != null || result == null) {
				onError(err);
			} else {
				onSuccess(result);
			}
			taskManager.remove(this);
		}
	}

	@Override
	protected void onCancelled() {
		Log.d(TAG, "Task cancelled: " + this);
		// The dialog is dismissed even while the activity is finishing, so its window is not leaked.
		if (progress != null && progress.isShowing())
			try {
				progress.dismiss();
			} catch (Exception ex) {
				Log.d(TAG, "Progress dialog dismissal problem.", ex);
			} finally {
				progress = null;
			}
	}

	public void cancel() {
		// Unregisters first so TaskManager no longer holds the task, then cancel(true) may
		// interrupt the worker thread.
		taskManager.remove(this);
		cancel(true);
	}

	/**
	 * Hook that TaskManager.cancel calls before cancelling; does nothing by default.
	 */
	public void cleanup() {
	}
}
