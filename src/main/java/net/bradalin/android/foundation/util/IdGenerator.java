/*
 * Process-wide counter handing out increasing int ids from 1001; generate is synchronized, so
 * concurrent callers get distinct values within a cycle.
 */
package net.bradalin.android.foundation.util;

public class IdGenerator {

	private static final int INITIAL = 1001;

	private static IdGenerator instance = new IdGenerator();

	private int nextId = INITIAL;

	private IdGenerator() {
		;
	}

	public synchronized int generate() {
		// wrap around before reaching integer overflow
		if (nextId > Integer.MAX_VALUE - 42)
			nextId = INITIAL;
		return nextId++;
	}

	public static IdGenerator getInstance() {
		return instance;
	}

}
