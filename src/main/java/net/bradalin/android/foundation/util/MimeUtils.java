/*
 * Maps file extensions to MIME types by asking the platform MimeTypeMap first, then a small
 * built-in table, and finally falling back to application/octet-stream, so getMimeTypeFromExt
 * never returns null.
 */
package net.bradalin.android.foundation.util;

import android.util.Log;
import android.webkit.MimeTypeMap;

import java.util.Hashtable;

public class MimeUtils {

	private static final String TAG = MimeUtils.class.getName();

	private static MimeTypeMap mime = MimeTypeMap.getSingleton();

	private static String[] imageTypesArray = new String[] { "image/gif", "image/jpeg", "image/png" };

	/**
	 * Flat list of pairs: each even index is an extension and the next entry is its MIME type. The
	 * static block loads them into mimeTypesHash.
	 */
	private static String[] mimeTypesArray = new String[] { "flv", "video/x-flv", "mp4", "video/mp4", "3gp",
			"video/3gpp", "mov", "video/quicktime", "avi", "video/x-msvideo", "wmv", "video/x-ms-wmv", "mkv",
			"video/x-matroska", "gif", "image/gif", "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png" };
	private static Hashtable<String, String> mimeTypesHash = new Hashtable<String, String>();
	static {
		for (int i = 0; i < mimeTypesArray.length; i += 2) {
			mimeTypesHash.put(mimeTypesArray[i], mimeTypesArray[i + 1]);
		}
	}

	private MimeUtils() {
		;
	}

	public static String getMimeType(String path) {
		String ext = PathUtils.getExtension(path);
		return getMimeTypeFromExt(ext);
	}

	public static String getMimeTypeFromExt(String ext) {
		String result = null;
		if (ext == null || ext.length() == 0) {
			return "application/octet-stream";
		}
		// Lowercased first so both lookups match. For example, MKV becomes mkv and, if the
		// platform map has no entry, resolves to video/x-matroska from the table.
		ext = ext.toLowerCase();
		try {
			result = mime.getMimeTypeFromExtension(ext);
		} catch (Exception ex) {
			Log.w(TAG, "Failed to get mime type. Using fallback.", ex);
		}
		if (result == null)
			result = mimeTypesHash.get(ext);
		if (result == null)
			result = "application/octet-stream";
		return result;
	}

	public static String getExtFromMimeType(String mimeType) {
		return mime.getExtensionFromMimeType(mimeType);
	}

	public static boolean isImageType(String mimeType) {
		for (String imageType : imageTypesArray) {
			// Exact, case-sensitive match against the gif, jpeg and png types; mimeType must not
			// be null.
			if (mimeType.equals(imageType)) {
				return true;
			}
		}
		return false;
	}

}
