/*
 * Produces image thumbnails for ImageViews, either from a BradalinCache for remote files or by
 * scaling a local file in a BradalinTask. Each view keeps its pending task under the
 * tag_thumb_fetch_task tag. setRemote and setLocal cancel that task before starting a new one, the
 * callbacks clear the tag when done, and clear cancels it outright. Named sizes map to pixel sizes
 * through getNumSize and getStringSize.
 */
package net.bradalin.android.foundation.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.cache.FetchCallback;
import net.bradalin.android.foundation.cache.BradalinCache;

public class Thumbnailer {
	public static final String THUMB_SIZE_SMALL = "small";
	public static final String THUMB_SIZE_SHMEDIUM = "shmedium";
	public static final String THUMB_SIZE_MEDIUM = "medium";
	public static final String THUMB_SIZE_LARGE = "large";
	public static final String THUMB_SIZE_HUGE = "huge";

	private static final String TAG = Thumbnailer.class.getName();
	private static String[] thumbnailableTypes = new String[] { "image/gif", "image/jpeg", "image/png" };

	private Thumbnailer() {
	}

	public static boolean isThumbnailable(String path) {
		return isThumbnailableExt(PathUtils.getExtension(path));
	}

	/**
	 * MimeUtils never returns null here, so unknown or empty extensions resolve to
	 * application/octet-stream and give false.
	 */
	public static boolean isThumbnailableExt(String ext) {
		String type = MimeUtils.getMimeTypeFromExt(ext);
		for (String thumbnailableType : thumbnailableTypes) {
			if (type.equals(thumbnailableType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when the cache has no path or the lookup throws; the failure is logged without
	 * its stack trace.
	 */
	public static File getFile(String mount, String path, long size, long mtime, String thumbSize, BradalinCache cache) {
		File tmpFile = null;
		try {
			String thumbPath = cache.getPath(mount, path, size, mtime, thumbSize);
			if (thumbPath != null) {
				tmpFile = new File(thumbPath);
			}
		} catch (Exception ex) {
			Log.w(TAG, "Failed to download thumbnail " + mount + ":" + path);
		}
		return tmpFile;
	}

	public static void setRemote(final ImageView view, String mount, String path, long size, long mtime,
			String thumbSize, TaskManager tasks, BradalinCache cache) {
		// Cancels any fetch still pending for this view before starting the new one.
		if (view.getTag(R.id.tag_thumb_fetch_task) != null) {
			BradalinTask<?, ?> task = (BradalinTask<?, ?>) view.getTag(R.id.tag_thumb_fetch_task);
			task.cancel();
		}

		BradalinTask<?, ?> task = cache.getAsync(mount, path, size, mtime, thumbSize, tasks,
				new FetchCallback<InputStream>() {
					public void onSuccess(InputStream stream) {
						try {
							Bitmap bitmap = BitmapFactory.decodeStream(stream);
							view.setTag(R.id.tag_thumb_fetch_task, null);
							view.setScaleType(ScaleType.CENTER_CROP);
							view.setImageBitmap(bitmap);
						} catch (Exception ex) {
							Log.w(Thumbnailer.TAG, "Failed to set bitmap.", ex);
						} finally {
							try {
								// The stream is closed even when decoding fails; errors on close
								// are ignored.
								stream.close();
							} catch (Exception ex) {
							}
						}
					}

					@Override
					public void onError(Exception ex) {
						Log.w(Thumbnailer.TAG, "Failed to fetch remote bitmap.", ex);
						view.setTag(R.id.tag_thumb_fetch_task, null);
					}
				});

		// Stored so that a later call or clear on the same view can cancel this fetch.
		view.setTag(R.id.tag_thumb_fetch_task, task);
	}

	public static void clear(ImageView view) {
		if (view.getTag(R.id.tag_thumb_fetch_task) != null) {
			BradalinTask<?, ?> task = (BradalinTask<?, ?>) view.getTag(R.id.tag_thumb_fetch_task);
			task.cancel();
			view.setTag(R.id.tag_thumb_fetch_task, null);
		}
	}

	public static int getNumSize(String size) {
		// Unknown names fall back to 512, the large size; size must not be null.
		int numSize = 512;
		if (size.equals(THUMB_SIZE_SMALL))
			numSize = 64;
		else if (size.equals(THUMB_SIZE_SHMEDIUM))
			numSize = 128;
		else if (size.equals(THUMB_SIZE_MEDIUM))
			numSize = 256;
		else if (size.equals(THUMB_SIZE_LARGE))
			numSize = 512;
		else if (size.equals(THUMB_SIZE_HUGE))
			numSize = 1024;
		return numSize;
	}

	public static String getStringSize(int size) {
		// Rounds up to the next named size. For example, 200 gives medium, which getNumSize maps
		// back to 256; anything above 512 is huge.
		return (size <= 64 ? THUMB_SIZE_SMALL : (size <= 128 ? THUMB_SIZE_SHMEDIUM : (size <= 256 ? THUMB_SIZE_MEDIUM
				: (size <= 512 ? THUMB_SIZE_LARGE : THUMB_SIZE_HUGE))));
	}

	public static void setLocal(final ImageView view, final String path, final String thumbSize, TaskManager tasks) {
		// Cancels the view's pending task first, as setRemote does.
		if (view.getTag(R.id.tag_thumb_fetch_task) != null) {
			BradalinTask<Void, Bitmap> task = (BradalinTask<Void, Bitmap>) view.getTag(R.id.tag_thumb_fetch_task);
			task.cancel();
		}

		// Built with the TaskManager constructor, so no progress dialog appears.
		BradalinTask<Void, Bitmap> task = new BradalinTask<Void, Bitmap>(tasks) {

			@Override
			protected Bitmap doWork(Void... params) throws Exception {
				InputStream inputStream = null;
				try {
					inputStream = new FileInputStream(path);
					Bitmap source = BitmapFactory.decodeStream(inputStream);
					int nsize = getNumSize(thumbSize);
					// Scales so the shorter side equals nsize and keeps the aspect ratio. A
					// 4000x3000 image at medium becomes 341x256, since 4000/3000*256 = 341.3 is
					// truncated.
					if (source.getWidth() > source.getHeight())
						return Bitmap.createScaledBitmap(source, (int) ((double) source.getWidth()
								/ source.getHeight() * nsize), nsize, true);
					else
						return Bitmap.createScaledBitmap(source, nsize, (int) ((double) source.getHeight()
								/ source.getWidth() * nsize), true);
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (Exception ex) {
						}
					}
				}
			}

			@Override
			protected void onSuccess(Bitmap result) {
				view.setScaleType(ScaleType.CENTER_CROP);
				view.setImageBitmap(result);
				view.setTag(R.id.tag_thumb_fetch_task, null);
			}

			@Override
			protected void onError(Exception err) {
				Log.w(Thumbnailer.TAG, "Failed to fetch local bitmap.", err);
				view.setTag(R.id.tag_thumb_fetch_task, null);
			}
		};

		// Tagged before execute so the view holds the task as soon as it is registered.
		view.setTag(R.id.tag_thumb_fetch_task, task);
		tasks.add(task).execute();
	}
}
