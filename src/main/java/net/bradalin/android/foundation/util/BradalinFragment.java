/*
 * Fragment base that binds the application object as A on attach, runs the subclass hook
 * onAttachDo once per attach on both older and newer platform versions, and cancels its own tasks
 * on pause.
 */
package net.bradalin.android.foundation.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;

import net.bradalin.android.foundation.app.ABradalinApp;

public abstract class BradalinFragment<A extends ABradalinApp> extends Fragment {

	private static final String TAG = BradalinFragment.class.getName();

	protected A app;

	protected TaskManager tasks = new TaskManager();

	public void onPause() {
		tasks.cancel();
		super.onPause();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onAttach(Context activity) {
		super.onAttach(activity);
		this.app = (A) activity.getApplicationContext();
		onAttachDo(activity);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// From API M the platform calls onAttach(Context), and its super call reaches this method;
		// the version check keeps onAttachDo from running twice there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			this.app = (A) activity.getApplicationContext();
			onAttachDo(activity);
		}
	}

	protected abstract void onAttachDo(Context activity);

	public A app() {
		return app;
	}

	public TaskManager tasks() {
		return tasks;
	}

	/**
	 * True only while the fragment is attached to a host activity.
	 */
	protected boolean isSafe() {
		return (getActivity() != null && isAdded());
	}

}
