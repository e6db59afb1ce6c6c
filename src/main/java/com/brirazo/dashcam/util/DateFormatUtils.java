package com.brirazo.dashcam.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date and time formats that follow the phone's locale and its 12/24-hour setting.
 */
public class DateFormatUtils {

    /**
     * Styles: 1 date only, 2 time only, 3 date and time, 4 time with seconds (a file row under
     * its date header).
     */
    public static DateFormat getDateFormat(Context context, int style) {
        boolean is24Hour = android.text.format.DateFormat.is24HourFormat(context);
        String skeleton;
        switch (style) {
            case 1:
                skeleton = "yyyyMMdd";
                break;
            case 2:
                skeleton = is24Hour ? "Hm" : "hm";
                break;
            case 4:
                skeleton = is24Hour ? "Hms" : "hms";
                break;
            default:
                skeleton = is24Hour ? "yyyyMMddHm" : "yyyyMMddhm";
                break;
        }
        Locale locale = Locale.getDefault();
        return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton), locale);
    }
}
