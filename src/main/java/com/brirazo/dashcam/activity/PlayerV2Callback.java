/*
 * Stores the PlayerActivityV2 passed to its constructor in a final field; no methods are declared
 * here.
 */
package com.brirazo.dashcam.activity;

import com.brirazo.dashcam.receiver.NoopReceiver;

/**
 * Callback for PlayerActivityV2.
 */
public final class PlayerV2Callback implements NoopReceiver.CallbackListener {

    private final PlayerActivityV2 activity;

    public PlayerV2Callback(PlayerActivityV2 activity) {
        this.activity = activity;
    }
}
