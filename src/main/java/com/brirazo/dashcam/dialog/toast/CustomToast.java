/*
 * Wraps one short-duration Toast that shows a message in the app's toast layout. The view and the
 * Toast are built once in the constructor, and show and cancel both act on that same Toast.
 */
package com.brirazo.dashcam.dialog.toast;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brirazo.dashcam.R;

public class CustomToast {
    private Toast toast;

    public CustomToast(Activity context, String message) {
        buildView(context, message);
    }

    /**
     * Inflate the toast view and set up the text
     */
    private void buildView(Activity context, String message) {
        LayoutInflater inflater = context.getLayoutInflater();
        // The inflater comes from the activity, and the toast_message text is filled in before the
        // view is handed to the Toast.
        View layout = inflater.inflate(R.layout.toast, context.findViewById(R.id.toast_parent));
        ((TextView) layout.findViewById(R.id.toast_message)).setText(message);

        // The Toast itself is created with the application context rather than the activity passed
        // in.
        toast = new Toast(context.getApplicationContext());
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
    }

    /**
     * Cancel this toast if it's showing
     */
    public void cancel() {
        toast.cancel();
    }

    /**
     * Show the toast
     */
    public void show() {
        toast.show();
    }

}
