package com.brirazo.dashcam.dialog.toast;

import android.annotation.SuppressLint;
import android.app.Activity;

public class ToastManager {
    /**
     * A single tracked toast shared by all instances, so a new toast can cancel the one shown
     * before it.
     */
    private static volatile ToastManager current;
    private CustomToast customToast;

    private ToastManager(CustomToast toast) {
        this.customToast = toast;
    }

    @SuppressLint("ShowToast")
    public static ToastManager create(Activity context, String message) {
        return new ToastManager(new CustomToast(context, message));
    }

    /**
     * Cancel this toast
     */
    public void cancel() {
        customToast.cancel();
    }

    /**
     * Display the toast
     *
     * @param replaceCurrent TRUE to replace the current toast otherwise FALSE.
     */
    public void display(boolean replaceCurrent) {
        // With replaceCurrent false, the earlier toast keeps showing but is no longer tracked, so
        // a later display cannot cancel it.
        if (replaceCurrent && current != null)
            current.cancel();
        current = this;
        customToast.show();
    }

    /**
     * Display the toast and replace the current toast if any
     */
    public void show() {
        display(true);
    }

}
