package com.braviren.JaberAlBaqara;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether a network is connected. AudioCacheService hands it a Context when it is created.
 */
public final class NetworkStatus {
	/**
	 * The application context, so no Activity is held.
	 */
	private static Context context;

	private NetworkStatus() {
	}

	static void init(Context context) {
		NetworkStatus.context = context.getApplicationContext();
	}

	public static boolean isAvailable() {
		// Before init, no network is reported.
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no default network.
		return info != null && info.isConnected();
	}
}
