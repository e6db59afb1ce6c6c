/*
 * Asks ConnectivityManager for a cellular network with internet capability or a Wi-Fi network.
 * When one becomes available, it binds the whole process to that network so later connections use
 * it. It then calls the listener and unregisters itself, so only the first available network is
 * bound. The listener field is overwritten by each requestNetwork call, and a type other than
 * mobile or Wi-Fi registers nothing and never calls the listener.
 */
package com.brirazo.dashcam.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.brirazo.dashcam.util.Logger;

public class MultiNetworkHelper extends ConnectivityManager.NetworkCallback {

	public interface NetworkCallbackListener {
		void onFinished();
	}

	/**
	 * Static, so it is shared by all instances and reassigned by each new instance.
	 */
	private static ConnectivityManager connectivityManager;
	
	/**
	 * Result of the bind call; it is only logged.
	 */
	private boolean connected;
	private NetworkCallbackListener listener;

	public static MultiNetworkHelper create(Context context) {
		return new MultiNetworkHelper(context);
	}

	private MultiNetworkHelper(Context context) {
		connectivityManager = (ConnectivityManager)context.getSystemService(context.CONNECTIVITY_SERVICE);
	}

	public void requestNetwork(int type, NetworkCallbackListener listener) {

		this.listener = listener;

		switch (type) {
			case ConnectivityManager.TYPE_MOBILE:
				NetworkRequest networkRequest = new NetworkRequest.Builder()
						.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
						.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
						.build();
				connectivityManager.registerNetworkCallback(networkRequest, this);
				break;
			case ConnectivityManager.TYPE_WIFI:
				networkRequest = new NetworkRequest.Builder()
						.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
						.build();
				// If registration fails, the listener is told at once, because no onAvailable will
				// ever arrive.
				try {
					connectivityManager.registerNetworkCallback(networkRequest, this);
				} catch (Exception ex) {
					if(listener != null) {
						listener.onFinished();
					}
				}
				break;
		}
	}

	@Override
	public void onAvailable(final Network network) {
		super.onAvailable(network);
		
		try {
			// Below API 23 the static setProcessDefaultNetwork is used; from API 23 on,
			// bindProcessToNetwork is used instead. Both return whether the binding succeeded.
			connected = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ?
					ConnectivityManager.setProcessDefaultNetwork(network) :
					connectivityManager.bindProcessToNetwork(network);

			Logger.debugTagged("MultiNetworkHelper", "isConnected : " + connected, true);
		} catch(IllegalStateException ise) {
			ise.printStackTrace();
			Logger.errorTagged("MultiNetworkHelper", "ConnectivityManager.NetworkCallback.onAvailable: " + ise.getMessage(), true);
		} finally {
			// Runs whether binding succeeded or threw. Unregistering stops later networks from
			// rebinding the process.
			if(listener != null) {
				listener.onFinished();
			}

			try {
				if (connectivityManager != null) {
					connectivityManager.unregisterNetworkCallback(this);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
