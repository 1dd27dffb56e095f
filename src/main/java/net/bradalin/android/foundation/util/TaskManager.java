/*
 * Holds the running BradalinTasks of one activity or fragment so they can all be cancelled
 * together. It also offers shared single-thread executors that run submitted tasks one at a time
 * in order.
 */
package net.bradalin.android.foundation.util;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskManager
{
	public static Executor EXECUTOR_MEDIA_CACHE = Executors.newSingleThreadExecutor();
	public static Executor EXECUTOR_GALLERY = Executors.newSingleThreadExecutor();
	public static Executor EXECUTOR_SAF = Executors.newSingleThreadExecutor();

	private ArrayList<BradalinTask<?, ?>> tasks;

	public TaskManager()
	{
		tasks = new ArrayList<BradalinTask<?, ?>>();
	}

	public synchronized <A, C> BradalinTask<A, C> add(BradalinTask<A, C> task)
	{
		tasks.add(task);
		return task;
	}

	public synchronized <A, B, C> void remove(AsyncTask<A, B, C> task)
	{
		tasks.remove(task);
	}

	public synchronized void cancel()
	{
		Iterator<BradalinTask<?, ?>> it = tasks.iterator();
		while (it.hasNext())
		{
			BradalinTask<?, ?> task = it.next();
			task.cleanup();
			// Uses AsyncTask.cancel(true) rather than BradalinTask.cancel, which would remove the
			// task from the list during iteration; the list is cleared afterwards.
			task.cancel(true);
		}
		tasks.clear();
	}

	public void pause()
	{

	}
}
