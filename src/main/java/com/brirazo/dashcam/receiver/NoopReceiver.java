/*
 * Receives broadcasts and does nothing with them; setListener discards its argument, and the
 * listener interface declares no methods.
 */
package com.brirazo.dashcam.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NoopReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
    
    public void setListener(CallbackListener listener) {
    }
    

    public interface CallbackListener {
    }
}
