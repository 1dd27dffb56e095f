/*
 * Keeps new photos and videos flowing into the app's upload queue and drains that queue on a
 * schedule. When the device has not yet shown that camera broadcasts arrive, the service builds a
 * file watcher over camera folders on every plausible storage root and queues image or video files
 * once they are written or moved in. The watcher shuts itself down as soon as a broadcast is
 * recorded. Separately, a single-thread executor starts MediaUploaderTask every 60 seconds, and a
 * local receiver drops a queued file once a path-change notice places it in the configured upload
 * folder.
 */
package net.bradalin.android.app.media;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.app.Constants;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.RecursiveFileObserver;

public class MediaWatchService extends Service {
	private final static String TAG = MediaWatchService.class.getName();
	
	private interface MediaWatcher {
		public void start();
		public void stop();
	}
	
	private class MediaWatcherFiles implements MediaWatcher {
		private final int FILE_WAIT_DURATION = 4000;
		/**
		 * Candidate storage roots; several may lead to the same storage, and these aliases
		 * collapse later through canonical paths.
		 */
		private final String potentialMediaRoots[] = {
			Environment.getExternalStorageDirectory().getAbsolutePath(),
			"/storage/emulated/0",
			"/storage/emulated/1",
			"/storage/emulated/legacy",
			"/mnt/sdcard",
			"/mnt/sdcard0",
			"/mnt/sdcard1",
			"/mnt/extSdCard",
			"/storage/extSdCard",
			"/storage/sdcard",
			"/storage/sdcard0",
			"/storage/sdcard1",
			"/mnt/sdcard/external_sd",
			"/storage/sdcard/external_sd",
			"/storage/emulated/0/external_sd",
		};
		private final String potentialMediaPaths[] = {
			"DCIM",
			"Pictures",
			"Camera",
		};
		BradalinApp app;
		
		public MediaWatcherFiles(BradalinApp app) {
			super();
			this.app = app;
			observers = new ArrayList<RecursiveFileObserver>();
			for (String path : this.getUniquePotentialMediaPaths())
				try { this.addObserver(path); }
				catch (Exception e) { Log.w(TAG, "Failed to add observer for path: " + path); };
		}
		
		/**
		 * Crosses every root with every folder name, trying the name as written and then in lower
		 * case. It keeps canonical paths, so a folder reached through several roots, e.g.
		 * /mnt/sdcard/DCIM and /storage/emulated/0/DCIM pointing to one place, is watched once.
		 * Roots whose path can't be resolved are skipped silently.
		 */
		private Set<String> getUniquePotentialMediaPaths() {
			Set<String> rv = new HashSet<String>();
			for (String root : potentialMediaRoots)
				for (String path : potentialMediaPaths)
					try {
						File f = new File(PathUtils.join(root, path));
						if (f.isDirectory()) {
							rv.add(f.getCanonicalPath());
						} else {
							// Tried only when the original-case name is not a directory, so a
							// lower-case "dcim" is used where "DCIM" is absent.
							f = new File(PathUtils.join(root, path.toLowerCase()));
							if (f.isDirectory())
								rv.add(f.getCanonicalPath());
						}
					} catch (IOException e) {}
			return rv;
		}
		
		List<RecursiveFileObserver> observers;
		private void addObserver(String path) {
			Log.i(TAG, "Observing path " + path + " dir " + new File(path).isDirectory());
			if (new File(path).isDirectory()) {
				RecursiveFileObserver o = new RecursiveFileObserver(path, android.os.FileObserver.CLOSE_WRITE | android.os.FileObserver.MOVED_TO){
					@Override
					public void onEvent(int event, String path) {
						// Once the broadcast flag is set, the next event stops every observer and
						// clears the service's watcher under the same monitor that onStartCommand
						// and onDestroy use. Because onStartCommand also checks the flag, no new
						// watcher is created afterwards.
						if (app.prefs().isMediaBroadcastWorking()) {
							Log.d(TAG, "Media broadcasts working. Stopping file watcher.");
							synchronized(MediaWatchService.this) {
								MediaWatcherFiles.this.stop();
								MediaWatchService.this.watcher = null;
							}
							return;
						}
						// These substrings are matched anywhere in the path, so a file inside a
						// folder whose name contains them is skipped too.
						if (path.contains("thumb")) return;
						if (path.contains(".probe")) return;
						if (path.contains(".tmp")) return;
						// Compared with exact equality, so an event carrying any extra flag bits
						// is ignored.
						if (event != android.os.FileObserver.CLOSE_WRITE && event != android.os.FileObserver.MOVED_TO) return;
						// give the writer a moment to finish before inspecting the file
						try { Thread.sleep(FILE_WAIT_DURATION); } catch (Exception e) {}
						String type = MimeUtils.getMimeType(path);
						if (type.startsWith("image/") || type.startsWith("video/"))
							app.addMediaUpload(path);
					}
				};
				observers.add(o);
			}
		}
		
		/**
		 * An observer that fails to start is logged and skipped so the rest still run.
		 */
		@Override
		public void start() {
			for (RecursiveFileObserver o : observers)
				try { o.startWatching(); }
				catch (Exception e) { Log.w(TAG, "Failed to start observer for path: " + o.getPath()); };
		}
		
		@Override
		public void stop() {
			for (RecursiveFileObserver o : observers)
				try { o.stopWatching(); }
				catch (Exception e) { Log.w(TAG, "Failed to stop observer for path: " + o.getPath()); };
		}
	}
	
	protected class UploadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			BradalinApp app = (BradalinApp)MediaWatchService.this.getApplication();
			String changeMount = intent.getStringExtra(Constants.ARG_MOUNT),
					changePath = intent.getStringExtra(Constants.ARG_PATH),
					localPath = intent.getStringExtra(Constants.ARG_LOCAL_PATH);
			// A notice missing any of the three extras is ignored.
			if (changeMount == null || changePath == null || localPath == null) return;
			String changeDir = PathUtils.parent(changePath);
			
			// Matches on the parent folder of the changed path. A change to a file inside the
			// configured upload folder on the configured mount removes localPath from the upload
			// queue.
			if (changeMount.equals(app.prefs().getMediaUploadMount()) && changeDir.equals(app.prefs().getMediaUploadPath()))
				app.removeMediaUpload(localPath);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		BradalinApp app = (BradalinApp)getApplication();
		
		synchronized(this) {
			// A repeated start command, including a sticky restart, reuses the existing watcher
			// and executor instead of creating duplicates.
			if (watcher == null) {
				if (!app.prefs().isMediaBroadcastWorking()) {
					watcher = new MediaWatcherFiles((BradalinApp)getApplication());
					watcher.start();
				} else Log.i(TAG, "Device supports media capture intents. Not starting file watcher.");
			}
			if (executor == null) {
				executor = Executors.newSingleThreadScheduledExecutor();
				// Runs at once and then every 60 seconds on the executor's one thread until
				// onDestroy shuts it down.
				executor.scheduleAtFixedRate(new Runnable() {
					@Override
					public void run() {
						MediaUploaderTask.start((BradalinApp)getApplication());
					}
				}, 0, 60, TimeUnit.SECONDS);
			}
		}
		
		// The system recreates the service after it is killed and calls onStartCommand again; the
		// intent is not read here.
		return START_STICKY;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Paired with the unregister in onDestroy, so the receiver lives exactly as long as the
		// service.
		LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, new IntentFilter(Constants.ACTION_PATH_CHANGED));
	}
	
	@Override
	public void onDestroy() {
		synchronized(this) {
			if (watcher != null) {
				watcher.stop();
				watcher = null;
			}
			if (executor != null) {
				// Interrupts an upload start that is still running and cancels later runs.
				executor.shutdownNow();
				executor = null;
			}
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
		super.onDestroy();
	}

	MediaWatcher watcher;
	ScheduledExecutorService executor;
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}
	
	UploadReceiver uploadReceiver = new UploadReceiver();
}
