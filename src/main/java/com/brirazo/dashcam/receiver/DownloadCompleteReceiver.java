/*
 * Turns the system's download-complete broadcast into a callback. The listener given to the
 * constructor is kept in a static field, and onReceive forwards only ACTION_DOWNLOAD_COMPLETE to
 * it, ignoring every other action.
 */
package com.brirazo.dashcam.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brirazo.dashcam.util.Logger;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    /**
     * Because this field is static, constructing any new receiver replaces the listener that all
     * instances call.
     */
    private static DownloadListener listener;
    
    public DownloadCompleteReceiver(DownloadListener listener) {
        DownloadCompleteReceiver.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug("onReceive > action : "+action, true);

        if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)){
            Logger.debug("ACTION_DOWNLOAD_COMPLETE", true);

            if(listener != null) {
                Logger.debug("LISTENER NOT NULL", true);
                // The listener gets the action string, not the finished download's id.
                listener.onComplete(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            }
        }
    }
    

    public interface DownloadListener {
        void onComplete(String action);
    }
}
