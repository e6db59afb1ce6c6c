package com.brirazo.dashcam.activity;

import com.brirazo.dashcam.helper.CallbackHelper;

/**
 * Callback for PlayPhotoActivity.
 */
public final class PlayPhotoCallback implements CallbackHelper.CallbackListener {

    private final PlayPhotoActivity activity;

    /**
     * Binds the callback to the photo activity that creates it.
     */
    public PlayPhotoCallback(PlayPhotoActivity activity) {
        this.activity = activity;
    }
}
