/*
 * On each connectivity broadcast, stores in Settings.hasInternet whether the active network is
 * connected and sets StartService.ConnectionChange. When the device is online, it starts SIP
 * registration on a new thread.
 */
package com.dalnodex.callcard.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalnodex.callcard.Settings;
import com.dalnodex.callcard.service.StartService;
import com.dalnodex.callcard.util.VnetLog;

/**
 * Hears connectivity changes; when a network is connected again the SIP account registers anew.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
	private static final String TAG = "ConnectionChangeReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, which counts as offline.
		NetworkInfo info = manager.getActiveNetworkInfo();
		Settings.hasInternet = info != null && info.isConnected();
		// Set on every broadcast, whether connected or not.
		StartService.ConnectionChange = true;
		VnetLog.d(TAG, TAG + ": connected = " + Settings.hasInternet);
		if (Settings.hasInternet) {
			// onReceive runs on the main thread, so connSipServer runs elsewhere; every connected
			// broadcast starts another thread, repeated broadcasts included.
			new Thread(new Runnable() {
				public void run() {
					StartService.connSipServer();
				}
			}).start();
		}
	}
}
