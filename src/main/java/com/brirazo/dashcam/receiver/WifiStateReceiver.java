/*
 * Translates Wi-Fi network-state broadcasts into four listener callbacks, choosing one from the
 * connection flag in the broadcast and the shared AppState status and state values. When the
 * status is 1, the not-connected case is split by state; any other status reports either an idle
 * connection or readiness. Only NETWORK_STATE_CHANGED_ACTION is handled. The listener is optional,
 * and each callback is skipped while it is unset.
 */
package com.brirazo.dashcam.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.brirazo.dashcam.state.AppState;
import com.brirazo.dashcam.util.Logger;

public class WifiStateReceiver extends BroadcastReceiver {

    private WifiStateListener listener;

    public void setListener(WifiStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts without an action are dropped before anything is logged.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        Logger.error(">>>>>>>>>>>>> registerActionReceiver : android.net.wifi.STATE_CHANGE", true);
        String action = intent.getAction();

        switch (action) {
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                Logger.error("BroadcastFilter.ACTION_WIFI_STATE_CHANGE", true);
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (AppState.getInstance().getStatus() == 1) {

                    if (networkInfo.isConnected()) {
                        if(listener != null) {
                            listener.onConnected();
                        }
                    } else {
                        // When not connected while the status is 1, state 0 reports a disconnect,
                        // state 2 reports ready, and any other state calls nothing.
                        if(AppState.getInstance().getState() == 0) {
                            if(listener != null) {
                                listener.onDisconnected();
                            }
                        } else if(AppState.getInstance().getState() == 2) {
                            if(listener != null) {
                                listener.onReady();
                            }
                        }
                    }
                } else {

                    // In this branch a missing network-info extra counts as not connected, so it
                    // reports ready.
                    if (networkInfo != null && networkInfo.isConnected()) {
                        if(listener != null) {
                            listener.onConnectedIdle();
                        }
                    } else {
                        if(listener != null) {
                            listener.onReady();
                        }
                    }
                }
                break;
        }

    }

    public interface WifiStateListener {
        void onConnected();
        void onDisconnected();
        void onConnectedIdle();
        void onReady();
    }
}
