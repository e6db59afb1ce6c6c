/*
 * Wraps android.util.Log with two switches: a class-wide enabled flag that starts false, and a
 * per-call flag on most methods, while the Always variants check only the class-wide flag. Each
 * message is prefixed with the caller's file, method and line. Every method returns Log's result,
 * or 0 when nothing is logged.
 */
package com.brirazo.dashcam.util;

import android.util.Log;

public class Logger {

    private static boolean enabled;

    /* ------------------------------------------------------------- */
    /* ------------------- Android Default Logging ----------------- */
    /* ------------------------------------------------------------- */

    @SuppressWarnings("all")
    public static int debugTagged(final String TAG, String message, boolean enabled) {
        // The parameter named enabled hides the field, so the field has to be reached as
        // Logger.enabled.
        if (!Logger.enabled) {
            return 0;
        }

        // debug log control on/off
        if (!enabled) {
            return 0;
        }

        message = formatMessage(message);

        return Log.d(TAG, message);
    }

    public static int debug(final String message, boolean enabled) {
        if (!Logger.enabled) {
            return 0;
        }

        // debug log control on/off
        if (!enabled) {
            return 0;
        }

        String m = formatMessage(message);
        return Log.d("VehicleCam", m);
    }


    // Prefixes the message with the caller's file, method and line
    private static String formatMessage(String message) {
        // Index 4 is counted for a call made straight from a public Logger method, so the frame
        // read is that method's caller; routing formatMessage through one more helper would report
        // the wrong frame.
        StackTraceElement traceElement = Thread.currentThread().getStackTrace()[4];
        return "[" + traceElement.getFileName() + " > " + traceElement.getMethodName() + " > line." + traceElement.getLineNumber() + "] " + message;
    }

    public static int debugAlways(String message) {
        // There is no parameter here, so enabled refers to the class-wide field.
        if (!enabled) {
            return 0;
        }

        String m = formatMessage(message);
        return Log.d("VehicleCam", m);
    }

    public static int errorTagged(final String TAG, String message, boolean enabled) {
        if (!Logger.enabled) {
            return 0;
        }

        // debug log control on/off
        if (!enabled) {
            return 0;
        }

        message = formatMessage(message);

        return Log.e(TAG, message);
    }

    public static int error(final String message, boolean enabled) {
        if (!Logger.enabled) {
            return 0;
        }

        // debug log control on/off
        if (!enabled) {
            return 0;
        }

        String m = formatMessage(message);
        return Log.e("VehicleCam", m);
    }

    public static int errorAlways(String message) {
        if (!enabled) {
            return 0;
        }

        String m = formatMessage(message);
        return Log.e("VehicleCam", m);
    }
}
