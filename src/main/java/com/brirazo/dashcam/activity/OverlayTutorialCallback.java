package com.brirazo.dashcam.activity;

import com.brirazo.dashcam.helper.CallbackHelper;

/**
 * Callback for OverlayTutorialActivity.
 */
public final class OverlayTutorialCallback implements CallbackHelper.CallbackListener {

    /**
     * Keeps the activity this callback was created for; one instance serves one activity.
     */
    private final OverlayTutorialActivity activity;

    public OverlayTutorialCallback(OverlayTutorialActivity activity) {
        this.activity = activity;
    }
}
