/*
 * Keeps the PlayPhotoActivity given to its constructor in a final field and declares no methods.
 */
package com.brirazo.dashcam.activity;

import com.brirazo.dashcam.receiver.NoopReceiver;

/**
 * Callback for PlayPhotoActivity.
 */
public final class PlayPhotoCallback implements NoopReceiver.CallbackListener {

    private final PlayPhotoActivity activity;

    public PlayPhotoCallback(PlayPhotoActivity activity) {
        this.activity = activity;
    }
}
