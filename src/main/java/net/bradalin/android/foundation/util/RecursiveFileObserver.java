/*
 * Extends FileObserver, but the overridden startWatching never calls the inherited watch. Instead
 * it walks the folder tree depth-first and starts one inner SingleFileObserver per folder. Each
 * inner observer forwards its events to the outer onEvent with the event's name joined onto its
 * folder. The observer list is the shared state: null means not watching, and the synchronized
 * start and stop check it before acting.
 */
package net.bradalin.android.foundation.util;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Watches a folder and every folder below it (as they are at startWatching) with one FileObserver
 * per folder. onEvent gets the full path of the file the event is about.
 */
public abstract class RecursiveFileObserver extends FileObserver {

	private final String path;
	private final int mask;
	private List<SingleFileObserver> observers;

	public RecursiveFileObserver(String path, int mask) {
		super(path, mask);
		this.path = path;
		this.mask = mask;
	}

	@Override
	public synchronized void startWatching() {
		// A second start while watching does nothing, so no folder is observed twice.
		if (observers != null) {
			return;
		}
		observers = new ArrayList<SingleFileObserver>();
		List<String> dirs = new ArrayList<String>();
		dirs.add(path);
		while (!dirs.isEmpty()) {
			// Taking from the end makes the list a depth-first stack instead of recursion. The
			// root gets an observer even when it cannot be listed.
			String dir = dirs.remove(dirs.size() - 1);
			observers.add(new SingleFileObserver(dir));
			File[] children = new File(dir).listFiles();
			// listFiles gives null for an unreadable folder or a non-folder, which then simply has
			// no children.
			if (children != null) {
				for (File child : children) {
					if (child.isDirectory()) {
						dirs.add(child.getPath());
					}
				}
			}
		}
		// Observers start only once the whole tree has been listed.
		for (SingleFileObserver o : observers) {
			o.startWatching();
		}
	}

	@Override
	public synchronized void stopWatching() {
		if (observers == null) {
			return;
		}
		for (SingleFileObserver o : observers) {
			o.stopWatching();
		}
		// Resetting to null lets a later startWatching rescan the tree.
		observers = null;
	}

	public String getPath() {
		return path;
	}

	private class SingleFileObserver extends FileObserver {
		private final String dir;

		SingleFileObserver(String dir) {
			super(dir, mask);
			this.dir = dir;
		}

		@Override
		public void onEvent(int event, String name) {
			// A null name means the event is about the folder itself, so the folder's path is
			// reported. For example, dir /sd/a with name x.txt gives /sd/a/x.txt.
			RecursiveFileObserver.this.onEvent(event, name == null ? dir : PathUtils.join(dir, name));
		}
	}
}
