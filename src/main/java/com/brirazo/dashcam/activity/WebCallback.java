/*
 * Keeps the WebActivity passed in at construction in a final field and declares no methods.
 */
package com.brirazo.dashcam.activity;

import com.brirazo.dashcam.receiver.NoopReceiver;

/**
 * Callback for WebActivity.
 */
public final class WebCallback implements NoopReceiver.CallbackListener {

    private final WebActivity activity;

    public WebCallback(WebActivity activity) {
        this.activity = activity;
    }
}
