/*
 * Stores a MainActivity reference and implements NoopReceiver.CallbackListener without overriding
 * any of its methods.
 */
package com.brirazo.dashcam.activity;

import com.brirazo.dashcam.receiver.NoopReceiver;

public final class MainUsbListener implements NoopReceiver.CallbackListener {

    private final MainActivity activity;

    public MainUsbListener(MainActivity activity) {

        this.activity = activity;
    }


}
