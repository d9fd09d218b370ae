package com.braviren.JaberAlBaqara;

/**
 * Cancelled from one thread, read on the thread doing the work.
 */
public class CancelFlag implements CancelSignal {
	/**
	 * Volatile, so a cancel from the main thread reaches the working thread without a lock. Once
	 * set, it is never cleared.
	 */
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
