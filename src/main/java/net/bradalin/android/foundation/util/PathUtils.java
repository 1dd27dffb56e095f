package net.bradalin.android.foundation.util;

/**
 * Helpers for slash-separated paths, both mount paths ("/a/b") and local file system paths.
 */
public class PathUtils {

	private PathUtils() {
	}

	/**
	 * join("/", "a") gives "/a" and join("/a/", "/b") gives "/a/b": exactly one slash between the
	 * parts.
	 */
	public static String join(String path, String name) {
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		while (name.startsWith("/")) {
			name = name.substring(1);
		}
		return path + "/" + name;
	}

	/**
	 * parent("/a/b") gives "/a" and parent("/sdcard") gives "/". Null for "/" (and for a null,
	 * empty or slash-less path), so going back from a place's root leaves the place.
	 */
	public static String parent(String path) {
		path = stripTrailingSlash(path);
		if (path == null) {
			return null;
		}
		int i = path.lastIndexOf('/');
		if (i < 0) {
			return null;
		}
		return (i == 0) ? "/" : path.substring(0, i);
	}

	/**
	 * last("/a/b") gives "b". Null for "/" (and for a null or empty path), so titles can fall back
	 * to the place name.
	 */
	public static String last(String path) {
		path = stripTrailingSlash(path);
		if (path == null) {
			return null;
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The file name without its extension: "report.pdf" gives "report", "README" stays "README".
	 */
	public static String getBaseName(String path) {
		String name = name(path);
		int i = name.lastIndexOf('.');
		return (i < 0) ? name : name.substring(0, i);
	}

	/**
	 * The extension without the dot: "report.pdf" gives "pdf", and a name with no dot gives "".
	 */
	public static String getExtension(String path) {
		String name = name(path);
		int i = name.lastIndexOf('.');
		return (i < 0) ? "" : name.substring(i + 1);
	}

	private static String name(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** Null for null, "" and "/"; otherwise the path without trailing slashes. */
	private static String stripTrailingSlash(String path) {
		if (path == null) {
			return null;
		}
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return (path.length() == 0) ? null : path;
	}
}
