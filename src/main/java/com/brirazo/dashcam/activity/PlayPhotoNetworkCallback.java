/*
 * Closes PlayPhotoActivity in response to CameraApi results, but only when its isBbFile flag is
 * set: a success finishes it while AppState is disabled, and an error finishes it while AppState
 * is enabled. Otherwise both results do nothing.
 */
package com.brirazo.dashcam.activity;

import com.brirazo.dashcam.state.AppState;
import com.brirazo.dashcam.util.CameraApi;

/**
 * Network callback for PlayPhotoActivity.
 */
class PlayPhotoNetworkCallback implements CameraApi.ResultCallback {
    final PlayPhotoActivity.ConnectionHandler holder;

    PlayPhotoNetworkCallback(PlayPhotoActivity.ConnectionHandler holder) {
        this.holder = holder;
    }

    @Override
    public void onSuccess() {
        if (!AppState.getInstance().isEnabled()) {
            if (holder.activity.isBbFile) {
                holder.activity.finish();
            }
        }
    }

    @Override
    public void onError() {
        if (AppState.getInstance().isEnabled()) {
            if (holder.activity.isBbFile) {
                holder.activity.finish();
            }
        }
    }
}
