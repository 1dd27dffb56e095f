/*
 * Formats sizes with one decimal from B up to TB, dividing by 1024 per step, e.g. 1536 gives 1.5
 * KB.
 */
package net.bradalin.android.foundation.util;

public class SizeFormatter {

	private static final String[] UNITS = new String[] { "B", "KB", "MB", "GB", "TB" };

	public static String format(long size) {
		return format(size, 0);
	}

	public static String format(double size, int pos) {
		while (size >= 1024 && pos < UNITS.length - 1) {
			pos++;
			size = size / 1024;
		}

		return String.format("%.1f %s", size, UNITS[pos]);
	}

	/**
	 * The input is taken as megabytes: 2048 gives 2.0 GB.
	 */
	public static String formatMB(long size) {
		return format(size, 2);
	}

}
