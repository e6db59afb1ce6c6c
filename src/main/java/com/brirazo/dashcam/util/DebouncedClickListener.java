/*
 * Filters view clicks so that onDebouncedClick runs only when more than intervalMillis have passed
 * since the previous click.
 */
package com.brirazo.dashcam.util;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {
    private long lastClickTime;
    private long intervalMillis;

    public DebouncedClickListener(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public abstract void onDebouncedClick(View v);

    @Override
    public final void onClick(View v) {
        long clickTime = SystemClock.uptimeMillis();
        long timeIntervalSinceLastClick = clickTime - lastClickTime;

        // Set even for suppressed clicks, so with 500 ms, taps 400 ms apart keep restarting the
        // window and none after the first fires.
        lastClickTime = clickTime;

        if(timeIntervalSinceLastClick <= intervalMillis) {
            return;
        }

        onDebouncedClick(v);
    }
}
