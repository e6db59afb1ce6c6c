package com.brirazo.dashcam.activity;

import com.brirazo.dashcam.state.AppState;
import com.brirazo.dashcam.util.CameraApi;

/**
 * Network callback for PlayerActivityV2.
 */
class PlayerNetworkCallback implements CameraApi.ResultCallback {
    final PlayerActivityV2.ConnectionHandler holder;

    PlayerNetworkCallback(PlayerActivityV2.ConnectionHandler holder) {
        this.holder = holder;
    }

    /**
     * On success the activity finishes whenever the state is not enabled, whatever kind of file is
     * playing.
     */
    @Override
    public void onSuccess() {
        if (!AppState.getInstance().isEnabled()) {
            holder.activity.finish();
        }
    }

    /**
     * On error the activity finishes only when the state is enabled and the file is a black box
     * file.
     */
    @Override
    public void onError() {
        if (AppState.getInstance().isEnabled()) {
            if (holder.activity.isBlackBox) {
                holder.activity.finish();
            }
        }
    }
}
