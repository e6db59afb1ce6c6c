/*
 * Calls onDoubleClick when a click follows the previous one within 250 ms of uptime; single clicks
 * do nothing.
 */
package com.brirazo.dashcam.util;

import android.os.SystemClock;
import android.view.View;

public abstract class DoubleClickListener implements View.OnClickListener {

    private static final long DOUBLE_CLICK_TIME_DELTA = 250;//milliseconds
    private long lastClickTime;

    public abstract void onDoubleClick(View v);

    @Override
    public final void onClick(View v) {
        long clickTime = SystemClock.uptimeMillis();
        long timeSinceLastClick = clickTime - lastClickTime;
        // Every quick click pairs with the one before it, so three taps 100 ms apart fire twice.
        lastClickTime = clickTime;

        if (timeSinceLastClick <= DOUBLE_CLICK_TIME_DELTA) {
            onDoubleClick(v);
        }
    }
}
