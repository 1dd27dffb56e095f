/*
 * A started service that downloads remote files one at a time into the public Downloads directory.
 * onStartCommand either queues a mount and path or, for the cancel action, clears the queue and
 * raises the cancel flag of the item in flight. A single Downloader thread, started in onCreate,
 * takes items from dlQueue under its monitor and waits while it is empty, then downloads outside
 * the lock. Progress and completion refresh one ongoing notification, each failure posts its own
 * tappable notification, and each success is registered with the system DownloadManager.
 */
package net.bradalin.android.foundation.services;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.app.Constants;
import net.bradalin.android.foundation.util.IdGenerator;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.v2.StorageApiException;
import net.bradalin.api.v2.transfer.ProgressListener;

/**
 * Download service.
 */
public class DownloadService extends Service {

	private static final String TAG = DownloadService.class.getName();
	/**
	 * Upper bound in ms on each wait in the downloader loop, so it re-checks live even if no
	 * notify arrives.
	 */
	private static final long WAIT_PERIOD = 5000;
	/**
	 * Fixed id, so each progress update replaces the previous notification instead of adding one.
	 */
	private static final int NOTIFICATION_ID = 42;
	private boolean live;
	private ABradalinApp app;
	private Queue<Item> dlQueue = new LinkedList<Item>();
	/**
	 * The item being downloaded, or null while waiting; set and cleared by the downloader thread,
	 * read by notify and by the cancel action.
	 */
	private Item current;
	private NotificationManager notificationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		app = (ABradalinApp) getApplication();
		live = true;
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		new Thread(new Downloader()).start();
	}

	@Override
	public void onDestroy() {
		// Cleared before the notify below, so the woken downloader sees it and leaves its wait
		// loop instead of waiting again.
		live = false;
		synchronized (dlQueue) {
			dlQueue.notify();
		}
		super.onDestroy();
	}

	public void enqueue(String mount, String path) {
		synchronized (dlQueue) {
			dlQueue.add(new Item(mount, path));
			// Wakes the downloader if it is waiting on an empty queue.
			dlQueue.notify();
		}
	}

	/**
	 * bytes -> percentage mapping.
	 */
	private class DownloadProgressListener implements ProgressListener {

		private long total = 0;
		private int progress = 0;
		private String name;
		private boolean canceled = false;

		public DownloadProgressListener(String name) {
			this.name = name;
		}

		@Override
		public void transferred(long bytes) {
			// Example: with total 2000, 30 bytes gives 1.5, rounded to 2, so an update is posted;
			// 35 bytes gives 1.75, also 2, so nothing new is posted.
			int currentProgress = ((int) Math.round(bytes * 100.0 / total));
			if (currentProgress - progress >= 1) {
				// push an update each percentage
				progress = currentProgress;
				DownloadService.this.notify(name, currentProgress);
			}
		}

		@Override
		public void setTotal(long bytes) {
			total = bytes;
		}

		@Override
		public boolean isCanceled() {
			return canceled;
		}

		public void cancel() {
			// Only raises the flag returned by isCanceled; nothing here interrupts the transfer
			// directly.
			canceled = true;
		}
	}

	protected void failure(String mount, String path) {
		// Tapping the failure notification launches the intent from app.downloadFailIntent for
		// this file, and auto-cancel then dismisses it.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				app.downloadFailIntent(mount, path), 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this);
		builder.setContentTitle(
				getResources()
						.getString(R.string.download_note_failure_title))
				.setSmallIcon(R.drawable.ic_notification_download)
				.setPriority(NotificationCompat.PRIORITY_HIGH).setOngoing(false)
				.setWhen(new Date().getTime())
				.setContentText(
						getResources().getString(
								R.string.download_note_failure,
								PathUtils.last(path)))
				.setContentIntent(pendingIntent).setAutoCancel(true);

		// A fresh id per failure, so several failures stack and never replace the progress
		// notification.
		notificationManager.notify(IdGenerator.getInstance().generate(),
				builder.build());
	}

	protected void notify(String filename, int percentage) {
		// Nothing queued and nothing in flight, so the ongoing notification is removed; this is
		// how finishing the last item clears it.
		if (dlQueue.size() == 0 && current == null) {
			notificationManager.cancel(NOTIFICATION_ID);
		} else {
			// The cancel button sends the cancel action back into onStartCommand.
			Intent targetIntent = new Intent(this, DownloadService.class);
			targetIntent.setAction(Constants.ACTION_DOWNLOAD_CANCEL);
			PendingIntent cancelIntent = PendingIntent.getService(this, 0,
					targetIntent, 0);
	
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this);
			// The count in the title is the queued items plus the one in flight, if any.
			builder.setContentTitle(
					getResources().getString(R.string.download_note_title,
							dlQueue.size() + (current != null ? 1 : 0)))
					.setSmallIcon(R.drawable.ic_notification_download)
					.setPriority(NotificationCompat.PRIORITY_LOW).setOngoing(true)
					.setWhen(new Date().getTime())
					.addAction(android.R.drawable.ic_menu_close_clear_cancel,
							getResources().getString(R.string.notification_action_cancel),
							cancelIntent);

			// A null filename means the downloader is between items, so an empty bar and the
			// waiting text are shown.
			if (filename != null) {
				builder.setContentText(
						getResources().getString(R.string.download_note_current,
								filename)).setProgress(100, percentage, false);
			} else {
				builder.setContentText(
						getResources().getString(R.string.download_note_waiting))
						.setProgress(0, 0, false);
			}

			notificationManager.notify(NOTIFICATION_ID, builder.build());
		}
	}

	protected void success(String localPath) {
		File localFile = new File(localPath);
		String name = localFile.getName();
		String mime = MimeUtils.getMimeType(localPath);
		// The final true makes the DownloadManager show its own completion notification for the
		// file.
		DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		dm.addCompletedDownload(
				name,
				getResources().getString(R.string.download_note_success, name),
				true, mime, localPath, localFile.length(), true);
	}

	/**
	 * Download the specified file.
	 * 
	 * @throws StorageApiException
	 */
	protected void download(String mount, String path)
			throws StorageApiException {
		String name = PathUtils.last(path);
		// Stored on current so the cancel action in onStartCommand can reach it while this
		// download runs.
		current.listener = new DownloadProgressListener(name);
		notify(name, 0);
		String downloadLocation = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				.getAbsolutePath();
		File f = new File(downloadLocation);
		if (!f.exists()) {
			f.mkdirs();
		}
		// Any exception here propagates to the Downloader, which posts the failure notification.
		String localPath = app.api().filesDownload(mount, path,
				downloadLocation, current.listener);
		success(localPath);
	}

	private class Item {
		public String mount;
		public String path;
		public DownloadProgressListener listener;

		public Item(String mount, String path) {
			this.mount = mount;
			this.path = path;
		}
	}

	private class Downloader implements Runnable {

		@Override
		public void run() {
			current = null;
			while (live) {
				// The lock is held only while picking an item; the download runs outside it, so
				// enqueue and cancel are not blocked meanwhile.
				synchronized (dlQueue) {
					// kick next item from the queue
					try {
						// Polls until an item arrives or the service is destroyed. It wakes on notify
						// from enqueue or onDestroy, or after WAIT_PERIOD ms.
						while (live && current == null) {
							current = dlQueue.poll();
							if (current == null) {
								// wait until next query
								dlQueue.wait(WAIT_PERIOD);
							}
						}
					} catch (Exception ex) {
						Log.w(TAG, "Unexpected exception.", ex);
						// Skips to the next pass, which re-checks live.
						continue;
					}
				}

				if (current != null) {
					// download
					try {
						download(current.mount, current.path);
					} catch (Exception ex) {
						Log.w(TAG, "Failed to download " + current.mount + ":"
								+ current.path, ex);
						failure(current.mount, current.path);
					}

					// next pls
					current = null;
					// Refreshes the notification: removed if nothing is left, otherwise shown in
					// the waiting state.
					DownloadService.this.notify(null, 0);
				}
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && Constants.ACTION_DOWNLOAD_CANCEL.equals(intent.getAction())) {
			// Drops every queued item and stops the one in flight through its listener.
			synchronized (dlQueue) {
				dlQueue.clear();
				Item item = current;
				// The listener is null until download assigns it, so there may be nothing to
				// cancel yet.
				if (item != null && item.listener != null) {
					item.listener.cancel();
				}
			}
		} else if (intent != null) {
			String mount = intent.getStringExtra(Constants.ARG_MOUNT);
			String path = intent.getStringExtra(Constants.ARG_PATH);
			if (mount != null && path != null) {
				enqueue(mount, path);
			} else {
				Log.w(TAG, "Bad download request: " + mount + "," + path);
			}
		}

		// START_STICKY lets the system restart the service after it is killed, possibly with a
		// null intent, which the checks above allow for.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


}
