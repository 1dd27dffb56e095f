package net.bradalin.android.foundation.cache;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.Executor;

import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.api.v2.StorageApiException;
import net.bradalin.api.v2.transfer.ProgressListener;

import org.apache.commons.codec.binary.Hex;

/**
 * Disk cache keyed by mount, path, size and mtime. A changed size or mtime yields a new name, so
 * an old copy is never returned for a changed file. The old copy stays on disk until clean() trims
 * by age.
 */
public class BradalinCache {

	private static final String TAG = BradalinCache.class.getName();
	protected ABradalinApp app;
	int maxSize;
	String cacheRoot;
	/**
	 * One digest shared by all callers. hash() is synchronized so concurrent callers cannot
	 * interleave updates on it.
	 */
	MessageDigest hash;
	// thread pool used for async fetching
	protected Executor executor;

	/**
	 * Initialize the cache.
	 * 
	 * @param app
	 *            Bradalin app.
	 * @param subcache
	 *            Name of the subdir to be used for this cache.
	 * @param maxSize
	 *            Maximum size of this cache.
	 * @param executor
	 *            Thread pool used for asynchronous fecthing.
	 * @throws NoSuchAlgorithmException
	 */
	public BradalinCache(ABradalinApp app, String subcache, int maxSize,
			Executor executor) throws NoSuchAlgorithmException {
		this.app = app;
		this.maxSize = maxSize;
		this.cacheRoot = getCacheDir(subcache);
		this.hash = MessageDigest.getInstance("MD5");
		this.executor = executor;
	}

	/**
	 * Get the cache dir name.
	 * 
	 * @param subcache
	 *            Which cache.
	 * @return Cache dir name.
	 */
	protected String getCacheDir(String subcache) {
		// try to use external cache dir
		File cacheDir = app.getExternalCacheDir();
		if (cacheDir == null) {
			// fall back to internal
			cacheDir = app.getCacheDir();
		}

		File dir = new File(cacheDir.getAbsolutePath() + "/" + "bradalin-cache"
				+ "/" + subcache);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * Hash a file specification.
	 * 
	 * @param mount
	 *            The hosting mount id.
	 * @param path
	 *            File path inside the mount.
	 * @param size
	 *            File size.
	 * @param mtime
	 *            Last file modification time.
	 * @return String hash of the file.
	 */
	protected synchronized String hash(String mount, String path, long size,
			long mtime) {
		hash.reset();
		// The key text, e.g. "m1:/a/b.jpg:2048:99", becomes 32 lowercase hex chars. getBytes()
		// uses the platform default charset.
		return new String(Hex.encodeHex(hash.digest((mount + ":" + path + ":"
				+ size + ":" + mtime).getBytes())));
	}

	/**
	 * Compose the cached file name.
	 * 
	 * @param mount
	 *            The hosting mount id.
	 * @param path
	 *            File path inside the mount.
	 * @param size
	 *            File size.
	 * @param mtime
	 *            Last file modification time.
	 * @param thumbSize
	 *            Null if not cached thumb, otherwise thumb size.
	 */
	protected String getCacheName(String mount, String path, long size,
			long mtime, String thumbSize) {
		String ext = PathUtils.getExtension(path);
		// Example: thumbSize "128" and extension "jpg" give "<hash>-128.jpg". Each thumb size and
		// the full file are therefore separate entries. A path without an extension yields a bare
		// name.
		String cacheName = hash(mount, path, size, mtime);
		if (thumbSize != null) {
			cacheName += "-" + thumbSize;
		}
		if (ext != null && ext.length() > 0) {
			cacheName += "." + ext;
		}
		return cacheName;
	}

	/**
	 * Remove a particular file from cache.
	 * 
	 * @param mount
	 *            The hosting mount id.
	 * @param path
	 *            File path inside the mount.
	 * @param size
	 *            File size.
	 * @param mtime
	 *            Last file modification time.
	 * @param thumbSize
	 *            Null if not cached thumb, otherwise thumb size.
	 */
	public void remove(String mount, String path, long size, long mtime,
			String thumbSize) {
		String cachePath = PathUtils.join(cacheRoot,
				getCacheName(mount, path, size, mtime, thumbSize));
		File cacheFile = new File(cachePath);
		cacheFile.delete();
	}

	/**
	 * Get absolute filesystem path to the cached file.
	 * 
	 * @param mount
	 *            The hosting mount id.
	 * @param path
	 *            File path inside the mount.
	 * @param size
	 *            File size.
	 * @param mtime
	 *            Last file modification time.
	 * @param thumbSize
	 *            Null if not cached thumb, otherwise thumb size.
	 * @param listener
	 *            Download progress listener.
	 * @throws IOException
	 * @throws StorageApiException
	 */
	protected String getPath(String mount, String path, long size, long mtime,
			String thumbSize, SilentProgressListener listener) throws IOException,
			StorageApiException {
		// A hit is decided by existence alone. The cached file's length is not compared with size.
		String cachePath = PathUtils.join(cacheRoot,
				getCacheName(mount, path, size, mtime, thumbSize));
		String cacheName = PathUtils.last(cachePath);
		File cacheFile = new File(cachePath);

		if (!cacheFile.exists()) {
			// up to the fetching
			Log.d(TAG, "No cached file (" + cachePath + "). Fetching.");
			// Downloads straight into cacheRoot under cacheName, so the result lands at cachePath.
			String cpath = app.api().filesDownload(mount, path, cacheRoot,
					listener, thumbSize, cacheName);
			if (cpath == null) {
				// cache fetch failed
				Log.w(TAG, "Cache fetch failed.");
				// A null result becomes an IOException, so callers see one failure type.
				throw new IOException("Cache fetch failed.");
			} else if (!cpath.equals(cachePath)) {
				Log.w(TAG, "Unexpected cache path.");
			}
		}
		// offer the fetched file
		return cacheFile.getAbsolutePath();
	}

	/**
	 * Get absolute path without listener.
	 * 
	 * @param mount
	 *            The hosting mount id.
	 * @param path
	 *            File path inside the mount.
	 * @param size
	 *            File size.
	 * @param mtime
	 *            Last file modification time.
	 * @param thumbSize
	 *            Null if not cached thumb, otherwise thumb size.
	 * @throws IOException
	 * @throws StorageApiException
	 */
	public String getPath(String mount, String path, long size, long mtime,
			String thumbSize) throws IOException, StorageApiException {
		return getPath(mount, path, size, mtime, thumbSize,
				new SilentProgressListener());
	}

	/**
	 * Get file object of the cached/fetched version.
	 * 
	 * @param mount
	 *            The hosting mount id.
	 * @param path
	 *            File path inside the mount.
	 * @param size
	 *            File size.
	 * @param mtime
	 *            Last file modification time.
	 * @param thumbSize
	 *            Null if not cached thumb, otherwise thumb size.
	 * @throws IOException
	 * @throws StorageApiException
	 */
	public File getFile(String mount, String path, long size, long mtime,
			String thumbSize) throws IOException, StorageApiException {
		return new File(getPath(mount, path, size, mtime, thumbSize));
	}

	/**
	 * Get InputStream of the cached/fetched file representation.
	 * 
	 * @param mount
	 *            The hosting mount id.
	 * @param path
	 *            File path inside the mount.
	 * @param size
	 *            File size.
	 * @param mtime
	 *            Last file modification time.
	 * @param thumbSize
	 *            Null if not cached thumb, otherwise thumb size.
	 * @param listener
	 *            Download progress listener.
	 * @throws IOException
	 * @throws StorageApiException
	 */
	protected InputStream get(String mount, String path, long size, long mtime,
			String thumbSize, SilentProgressListener listener) throws IOException,
			StorageApiException {
		// The caller owns the returned stream and must close it.
		return new FileInputStream(getPath(mount, path, size, mtime, thumbSize,
				listener));
	}

	/**
	 * Get InputStream of the cached/fetched file representation.
	 * 
	 * @param mount
	 *            The hosting mount id.
	 * @param path
	 *            File path inside the mount.
	 * @param size
	 *            File size.
	 * @param mtime
	 *            Last file modification time.
	 * @param thumbSize
	 *            Null if not cached thumb, otherwise thumb size.
	 * @throws IOException
	 * @throws StorageApiException
	 */
	public InputStream get(String mount, String path, long size, long mtime,
			String thumbSize) throws IOException, StorageApiException {
		return new FileInputStream(getPath(mount, path, size, mtime, thumbSize));
	}

	/**
	 * Asynchronously get File representation of the (possibly fetched) cache
	 * file.
	 * 
	 * @param mount
	 *            The hosting mount id.
	 * @param path
	 *            File path inside the mount.
	 * @param size
	 *            File size.
	 * @param mtime
	 *            Last file modification time.
	 * @param thumbSize
	 *            Null if not cached thumb, otherwise thumb size.
	 * @param tasks
	 *            Task manager to regsiter this task.
	 * @param cb
	 *            Fetch callback.
	 */
	public BradalinTask<Void, File> getFileAsync(final String mount,
			final String path, final long size, final long mtime,
			final String thumbSize, TaskManager tasks,
			final FetchCallback<File> cb) {
		BradalinTask<Void, File> rv = new BradalinTask<Void, File>(tasks) {

			@Override
			protected File doWork(Void... params) throws Exception {
				return BradalinCache.this.getFile(mount, path, size, mtime, thumbSize);
			}

			@Override
			protected void onSuccess(File result) {
				cb.onSuccess(result);
			}

			@Override
			protected void onError(Exception err) {
				cb.onError(err);

			}

		};
		// Registered with tasks before it starts, then run on this cache's executor.
		tasks.add(rv).executeOnExecutor(executor);
		return rv;
	}

	/**
	 * Asynchronously get the InputStream of the (possibly fetched) cache file.
	 * 
	 * @param mount
	 *            The hosting mount id.
	 * @param path
	 *            File path inside the mount.
	 * @param size
	 *            File size.
	 * @param mtime
	 *            Last file modification time.
	 * @param thumbSize
	 *            Null if not cached thumb, otherwise thumb size.
	 * @param tasks
	 *            Task manager to regsiter this task.
	 * @param cb
	 *            Fetch callback.
	 */
	public BradalinTask<Void, InputStream> getAsync(final String mount,
			final String path, final long size, final long mtime,
			final String thumbSize, TaskManager tasks,
			final FetchCallback<InputStream> cb) {
		BradalinTask<Void, InputStream> rv = new BradalinTask<Void, InputStream>(
				tasks) {

			// Cancelling the task makes the download see isCanceled() as true, so an in-flight
			// fetch can stop. getFileAsync uses the always-false listener instead.
			SilentProgressListener listener = new SilentProgressListener() {
				@Override
				public boolean isCanceled() {
					return isCancelled();
				}
			};

			@Override
			protected InputStream doWork(Void... params) throws Exception {
				return BradalinCache.this.get(mount, path, size, mtime, thumbSize, listener);
			}

			@Override
			protected void onSuccess(InputStream result) {
				cb.onSuccess(result);
			}

			@Override
			protected void onError(Exception err) {
				cb.onError(err);
			}

		};
		tasks.add(rv).executeOnExecutor(executor);
		return rv;
	}

	/**
	 * Clean the cache dir, deleting the oldest files until it fits the
	 * maximum size.
	 */
	public void clean() {
		File dir = new File(cacheRoot);

		// Null when the directory is missing or unreadable; nothing is cleaned then.
		File[] files = dir.listFiles();

		if (files != null && files.length > 0) {
			Log.i(TAG, "Commencing cache cleaning.");

			// Ordered by lastModified, so poll() yields the oldest file first.
			PriorityQueue<File> q = new PriorityQueue<File>(files.length,
					new Comparator<File>() {
						@Override
						public int compare(File lhs, File rhs) {
							long diff = lhs.lastModified()
									- rhs.lastModified();
							// Returns the sign of the difference, because casting a long
							// difference to int could overflow.
							return diff < 0 ? -1 : (diff > 0 ? 1 : 0);

						}
					});
			long removedSpace = 0;
			long removedFiles = 0;
			long total = 0;

			if (files != null) {
				for (File file : files) {
					q.add(file);
					total += file.length();
				}

				// Deletes the oldest files until the total fits maxSize bytes. Example: maxSize
				// 100 and files of 60, 50 and 30 bytes (oldest first) total 140. Removing the 60
				// leaves 80 and stops.
				while (total > maxSize) {
					File file = q.poll();
					if (file == null) {
						// An empty queue means every file has already been taken.
						break;
					}
					removedSpace += file.length();
					removedFiles += 1;
					total -= file.length();
					file.delete();
				}
			}

			Log.i(TAG, "Cache cleaning done: removed " + removedFiles
					+ " files amounting to " + removedSpace + "b.");
		}
	}

	/**
	 * Progress listener that is silent.
	 */
	private class SilentProgressListener implements ProgressListener {

		@Override
		public void transferred(long l) {

		}

		@Override
		public void setTotal(long l) {

		}

		@Override
		public boolean isCanceled() {
			return false;
		}
	}
}
