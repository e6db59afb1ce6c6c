/*
 * Closes PlayerActivityV2 on CameraApi results through its ConnectionHandler.
 */
package com.brirazo.dashcam.activity;

import com.brirazo.dashcam.state.AppState;
import com.brirazo.dashcam.util.CameraApi;

/**
 * Network callback for PlayerActivityV2.
 */
class PlayerNetworkCallback implements CameraApi.ResultCallback {
    final PlayerActivityV2.ConnectionHandler connectionHandler;

    PlayerNetworkCallback(PlayerActivityV2.ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    @Override
    public void onSuccess() {
        // A success finishes the activity whenever AppState is disabled, with no isBlackBox check.
        if (!AppState.getInstance().isEnabled()) {
            connectionHandler.activity.finish();
        }
    }

    @Override
    public void onError() {
        // An error finishes it only while AppState is enabled and the activity's isBlackBox flag
        // is set.
        if (AppState.getInstance().isEnabled()) {
            if (connectionHandler.activity.isBlackBox) {
                connectionHandler.activity.finish();
            }
        }
    }
}
