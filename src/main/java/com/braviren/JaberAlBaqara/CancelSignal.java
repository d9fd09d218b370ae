/*
 * Lets one thread ask a job running elsewhere to stop.
 */
package com.braviren.JaberAlBaqara;

public interface CancelSignal {
	void cancel();

	boolean isCancelled();
}
