/*
 * Fetches profile pictures through StorageApi, caches them in memory by user and size, and puts
 * them into ImageViews. setImageViewBitmap sets a cached bitmap at once. Otherwise it cancels any
 * fetch still tagged on the view, starts a ProfilePictureAsync on the single-thread media executor
 * and tags the view with it. The task calls the synchronized getBitmap, which fetches, decodes and
 * caches the picture.
 */
package net.bradalin.android.foundation.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.api.v2.StorageApi;
import net.bradalin.api.v2.StorageApiException;

public class ProfilePicture {

	private static final String TAG = ProfilePicture.class.getName();

	static ProfilePicture instance = new ProfilePicture();

	/**
	 * Capacity is 4 MiB (4194304 bytes), measured by each bitmap's byte count.
	 */
	LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(1024 * 1024 * 4) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private ProfilePicture() {
	}

	public static ProfilePicture getInstance() {
		return instance;
	}

	private String getBitmapKey(String userId, int size) {
		// One key per user and pixel size, e.g. user 42 at size 64 gives 42@64.
		return userId + "@" + String.valueOf(size);
	}

	private Bitmap getCachedBitmap(String userId, int size) {
		return bitmapCache.get(getBitmapKey(userId, size));
	}

	/**
	 * Synchronized, so fetches run one at a time, and a waiting caller for the same key then hits
	 * the cache.
	 */
	public synchronized Bitmap getBitmap(StorageApi api, String userId, int size) {
		Bitmap rv = getCachedBitmap(userId, size);
		if (rv == null) {
			InputStream in = null;
			try {
				in = api.getProfilePicture(userId);
				rv = BitmapFactory.decodeStream(in);
			} catch (Exception ex) {
				Log.e(TAG, "Failed to fetch profile picture for " + userId, ex);
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (Exception ex) {
				}
			}
			if (rv == null) {
				// On failure a blank size-by-size bitmap is cached instead, so that user is not
				// fetched again at that size while it stays cached; at size 64 it takes 64*64*4 =
				// 16384 bytes.
				rv = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			}
			bitmapCache.put(getBitmapKey(userId, size), rv);
		}
		return rv;
	}

	private class ProfilePictureAsync extends BradalinTask<String, Bitmap> {

		private ImageView view;
		private int size;
		private ABradalinApp app;

		public ProfilePictureAsync(IBradalinActivity parent, ImageView view, int size) {
			super(parent.tasks());
			this.view = view;
			this.size = size;
			this.app = parent.app();
		}

		@Override
		protected Bitmap doWork(String... params) throws StorageApiException {
			// Locks the view so this cannot interleave with setImageViewBitmap replacing the
			// view's task tag; the download runs outside the lock.
			synchronized (view) {
				// Once the task is running it is no longer tagged on the view, so a later request
				// for that view will not cancel it.
				this.view.setTag(R.id.tag_profile_fetch_task, null);
			}
			return ProfilePicture.getInstance().getBitmap(app.api(), params[0], size);
		}

		@Override
		protected void onSuccess(Bitmap result) {
			this.view.setImageBitmap(result);
		}

		@Override
		protected void onError(Exception err) {
		};
	}

	public void setImageViewBitmap(IBradalinActivity parent, ImageView view, String userId, int size) {
		synchronized (view) {
			Bitmap bm = getCachedBitmap(userId, size);
			if (bm != null) {
				view.setImageBitmap(bm);
			} else {
				if (view.getTag(R.id.tag_profile_fetch_task) != null) {
					((ProfilePictureAsync) view.getTag(R.id.tag_profile_fetch_task)).cancel();
				}
				view.setTag(R.id.tag_profile_fetch_task,
						parent.tasks().add(new ProfilePictureAsync(parent, view, size))
								.executeOnExecutor(TaskManager.EXECUTOR_MEDIA_CACHE, userId));
			}
		}
	}
}
