/*
 * Handles CameraApi results for MainActivity through its ConnectionHandler; successes act only
 * while AppState is disabled, errors only while it is enabled.
 */
package com.brirazo.dashcam.activity;

import com.brirazo.dashcam.state.AppState;
import com.brirazo.dashcam.util.CameraApi;

/**
 * Network callback for MainActivity.
 */
class MainNetworkCallback implements CameraApi.ResultCallback {
    final MainActivity.ConnectionHandler holder;

    MainNetworkCallback(MainActivity.ConnectionHandler holder) {
        this.holder = holder;
    }

    @Override
    public void onSuccess() {
        // Runs on every success, before the AppState check, so checkWifiSsid sees the freshly read
        // SSID.
        holder.activity.ssid = holder.activity.prefs.getStringDefault("wifi_ap_ssid");
        if (!AppState.getInstance().isEnabled()) {
            holder.activity.checkWifiSsid();
        }
    }

    @Override
    public void onError() {
        if (AppState.getInstance().isEnabled()) {
            holder.activity.markDialogDismissed();
            holder.activity.hideFragments();
        }
    }
}
