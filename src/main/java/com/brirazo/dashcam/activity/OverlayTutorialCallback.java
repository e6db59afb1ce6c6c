/*
 * Holds the OverlayTutorialActivity it was built with in a final field; it declares no methods of
 * its own.
 */
package com.brirazo.dashcam.activity;

import com.brirazo.dashcam.receiver.NoopReceiver;

/**
 * Callback for OverlayTutorialActivity.
 */
public final class OverlayTutorialCallback implements NoopReceiver.CallbackListener {

    private final OverlayTutorialActivity activity;

    public OverlayTutorialCallback(OverlayTutorialActivity activity) {
        this.activity = activity;
    }
}
