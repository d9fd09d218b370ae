package com.braviren.JaberAlBaqara;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, and tells on the main thread whether it
 * went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteListener {
		void onDeleted(boolean success);
	}

	private final DeleteListener listener;

	public FileDeleteTask(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; the task needs at least one.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// Runs on the main thread; the listener must not be null.
		listener.onDeleted(success);
	}
}
