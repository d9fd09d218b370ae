/*
 * Runs one HTTP download per intent into a side file named TO_PATH plus .part, and renames it to
 * TO_PATH only when the body was read fully and not cancelled. It first broadcasts DOWNLOADING,
 * then throttled PROGRESS while reading, and finally exactly one of ERROR with a message,
 * CANCELLED or DOWNLOADED.
 */
package com.braviren.JaberAlBaqara;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH. Every broadcast carries the request's extras; the file appears at
 * TO_PATH only when it is whole.
 */
public class FileDownloader extends CancellableIntentService {

	public FileDownloader() {
		super("FileDownloader", 0);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		CancelSignal signal = newSignal();
		String toPath = intent.getStringExtra("com.example.recitation.extra.TO_PATH");
		File partFile = new File(toPath + ".part");
		broadcastManager.sendBroadcast(reply("DOWNLOADING").putExtras(intent));
		String errorMessage;
		try {
			errorMessage = download(intent, partFile, signal);
			// A cancelled read also returns null, so this cancel check keeps a partial body from
			// being renamed into place.
			if (errorMessage == null && !signal.isCancelled() && !partFile.renameTo(new File(toPath))) {
				errorMessage = "Unable to write " + toPath;
			}
		} catch (IOException e) {
			errorMessage = e.toString();
		}
		// After a rename this finds nothing to delete; after an error or a cancel it removes the
		// partial body.
		partFile.delete();
		if (errorMessage != null) {
			broadcastManager.sendBroadcast(reply("ERROR").putExtras(intent)
					.putExtra("com.example.recitation.extra.ERROR_MESSAGE", errorMessage));
		} else {
			broadcastManager.sendBroadcast(reply(signal.isCancelled() ? "CANCELLED" : "DOWNLOADED").putExtras(intent));
		}
	}

	/**
	 * Reads the response into partFile until it ends or the signal is cancelled.
	 * @return why the response was refused, or null
	 */
	private String download(Intent intent, File partFile, CancelSignal signal) throws IOException {
		URL url = new URL(intent.getStringExtra("com.example.recitation.extra.FROM_URI"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			String accept = intent.getStringExtra("com.example.recitation.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Responses of 400 and above are refused without reading the body; a 404, for example,
			// gives HTTP 404 Not Found.
			if (code >= 400) {
				return "HTTP " + code + " " + connection.getResponseMessage();
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.recitation.extra.UNACCEPTABLE_MIME_TYPES");
			// Compares only the media type: audio/mpeg; charset=x is checked as audio/mpeg.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				return "Unacceptable content type " + type;
			}
			// Stays -1 when the server sends no length, and is passed on as it is.
			long total = connection.getContentLength();
			long loaded = 0;
			long lastProgressTime = 0;
			byte[] buffer = new byte[8192];
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try {
				for (int n; !signal.isCancelled() && (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					loaded += n;
					long now = System.currentTimeMillis();
					// Since lastProgressTime starts at 0, the first chunk always reports; after
					// that there is at most one PROGRESS every 250 ms.
					if (now - lastProgressTime >= 250) {
						lastProgressTime = now;
						broadcastManager.sendBroadcast(reply("PROGRESS").putExtras(intent)
								.putExtra("com.example.recitation.extra.PROGRESS_BYTES", loaded)
								.putExtra("com.example.recitation.extra.TOTAL_BYTES", total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return null;
		} finally {
			connection.disconnect();
		}
	}
}
