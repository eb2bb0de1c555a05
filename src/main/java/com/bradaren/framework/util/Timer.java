/*
 * Millisecond stopwatch: start resets it, stop records and returns the elapsed time, and time
 * repeats the last reading.
 */
package com.bradaren.framework.util;

public class Timer {
	private long start;
	private long end;

	public void start() {
		start = System.currentTimeMillis();
		// Setting end as well makes time() return 0 until stop is called.
		end = start;
	}

	public long stop() {
		end = System.currentTimeMillis();
		return (end - start);
	}

	public long time() {
		return (end - start);
	}
}
