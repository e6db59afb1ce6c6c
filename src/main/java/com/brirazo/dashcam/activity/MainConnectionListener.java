/*
 * Reacts to HTTP responses for MainActivity through its ConnectionHandler: a success rechecks the
 * Wi-Fi SSID only while AppState is disabled, and an error marks the dialog dismissed and hides
 * fragments only while it is enabled.
 */
package com.brirazo.dashcam.activity;

import com.brirazo.dashcam.network.HttpHelper;
import com.brirazo.dashcam.state.AppState;

/**
 * Connection listener for MainActivity.
 */
class MainConnectionListener implements HttpHelper.ResponseListener {
    final MainActivity.ConnectionHandler holder;

    MainConnectionListener(MainActivity.ConnectionHandler holder) {
        this.holder = holder;
    }

    @Override
    public void onSuccess(String msg) {
        if (!AppState.getInstance().isEnabled()) {
            holder.activity.checkWifiSsid();
        }
    }

    @Override
    public void onError(String err) {
        if (AppState.getInstance().isEnabled()) {
            holder.activity.markDialogDismissed();
            holder.activity.hideFragments();
        }
    }
}
