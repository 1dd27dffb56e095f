/*
 * Handles the camera's new-picture and new-video broadcasts. Each broadcast first records in
 * preferences that such broadcasts arrive on this device, which makes MediaWatchService skip or
 * stop its file watcher. When media upload is enabled, it then looks up the media store row for
 * the broadcast's URI and queues that file path for upload. A failure anywhere in the lookup is
 * logged, not thrown.
 */
package net.bradalin.android.app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.util.Log;

import net.bradalin.android.app.BradalinApp;

public class NewMediaReceiver extends BroadcastReceiver {
	private static final String TAG = NewMediaReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		BradalinApp app = (BradalinApp)context.getApplicationContext();
		// Set before the enabled check, so the flag is recorded even while uploads are off.
		app.prefs().setMediaBroadcastWorking(true);
		if (!app.prefs().isMediaUploadEnabled()) return;
		
		try {
			if (intent.getAction().equals("android.hardware.action.NEW_PICTURE") || intent.getAction().equals("com.android.camera.NEW_PICTURE")) { // Picture
				// Only the file path from DATA is queued; the name and type are only logged.
				final String CONTENT_PROJECTION[] = { Media.DATA, Media.DISPLAY_NAME, Media.MIME_TYPE, Media.SIZE };
				Cursor c = context.getContentResolver().query(intent.getData(), CONTENT_PROJECTION, null, null, null);
				
				try {
					// An empty result just logs a warning and queues nothing.
					if (!c.moveToFirst()) {
						Log.w(TAG, "Couldn't resolve given uri: " + intent.getDataString());
					} else {
						String filePath = c.getString(c.getColumnIndex(Media.DATA));
						String fileName = c.getString(c.getColumnIndex(Media.DISPLAY_NAME));
						String mimeType = c.getString(c.getColumnIndex(Media.MIME_TYPE));
						Log.d(TAG, "New picture: " + filePath + " | " + fileName + " | " + mimeType);
						app.addMediaUpload(filePath);
					}
				} finally {
					// The cursor is closed on both branches, even when reading a column throws.
					c.close();
				}
			} else if (intent.getAction().equals("android.hardware.action.NEW_VIDEO")) { // Video
				// Same lookup as for pictures, using the video table's column names.
				final String CONTENT_PROJECTION[] = { Video.Media.DATA, Video.Media.DISPLAY_NAME, Video.Media.MIME_TYPE, Video.Media.SIZE };
				Cursor c = context.getContentResolver().query(intent.getData(), CONTENT_PROJECTION, null, null, null);
				
				try {
					if (!c.moveToFirst()) {
						Log.w(TAG, "Couldn't resolve given uri: " + intent.getDataString());
					} else {
						String filePath = c.getString(c.getColumnIndex(Video.Media.DATA));
						String fileName = c.getString(c.getColumnIndex(Video.Media.DISPLAY_NAME));
						String mimeType = c.getString(c.getColumnIndex(Video.Media.MIME_TYPE));
						Log.d(TAG, "New video: " + filePath + " | " + fileName + " | " + mimeType);
						app.addMediaUpload(filePath);
					}
				} finally {
					c.close();
				}
			} 
		} catch (Exception ex) {
			Log.w(TAG, "Problem capturing new picture/video broadcast.", ex);
		}
	}

}
