/*
 * Holds an InformationActivity reference as a NoopReceiver callback listener, and overrides no
 * callback methods here.
 */
package com.brirazo.dashcam.activity;

import com.brirazo.dashcam.receiver.NoopReceiver;

public final class InformationUsbListener implements NoopReceiver.CallbackListener {

    private final InformationActivity activity;

    public InformationUsbListener(InformationActivity activity) {

        this.activity = activity;
    }

}
