/*
 * Static helpers for screens: unit and number formatting, app version and user-agent strings,
 * serialising media items to JSON, a gradient fill on text, a touch hit test, firmware version
 * checks against fixed minimum strings, and lookups between language codes and their keys in
 * SupportConfig.languageCodes. No method keeps state of its own. The firmware checks read stored
 * version strings from SettingPreferences and compare them as plain strings.
 * applyGradientTextColor changes the paint of the view it is given.
 */
package com.brirazo.dashcam.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.model.MediaItem;
import com.brirazo.dashcam.prefs.SettingPreferences;
import com.brirazo.dashcam.view.FontTextView;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewUtils {


    /**
     * Rounds to the nearest pixel using the screen density, so 8 dp at density 2.75 gives 22 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String formatSignedFloat(float value, int decimalCount) {
        StringBuilder str = new StringBuilder();
        // Zero counts as positive. The sign is written here and the magnitude below, so -1.25 with
        // two decimals gives "-1.25" and 0 gives "+0.00".
        if (value >= 0) {
            str.append("+");
        } else {
            str.append("-");
        }

        // String.format without a Locale uses the default locale, so the decimal separator can be
        // a comma.
        str.append(String.format("%." + decimalCount + "f", Math.abs(value)));
        return str.toString();
    }

    public static String formatDuration(int second) {
        // Splits total seconds into hours, minutes and seconds: 3725 gives hour 1, minute 2 and
        // remainder 5, shown as "01:02:05". Hours are not capped, so 360000 seconds prints
        // "100:00:00".
        int hour = second / 3600;
        int minute = ((second / 60) - (hour * 60));
        int secondRem = second - (hour * 3600) - (minute * 60);

        String l_strHour = (hour < 10) ? "0" + String.valueOf(hour) : String.valueOf(hour);
        String l_strMin = (minute < 10) ? "0" + String.valueOf(minute) : String.valueOf(minute);
        String l_strSec = (secondRem < 10) ? "0" + secondRem : String.valueOf(secondRem);
        return l_strHour + ":" + l_strMin + ":" + l_strSec;
    }

    public static String getAppVersionName(Context context) {
        // Stays empty when the package lookup fails; the error is logged.
        String versionName = "";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("NameNotFoundException e : " + e.toString(), true);
        }

        return versionName;
    }

    public static String buildUserAgent(Context context, String extraString) {

        PackageInfo l_PackageInfo = null;
        // "?" ends up in the string when the lookup fails, because the exception is swallowed.
        String l_VersionName = "?";

        try {
            String name = context.getPackageName();
            l_PackageInfo = context.getPackageManager().getPackageInfo(name, 0);
            l_VersionName = l_PackageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // The result has the form extra/version (Linux;Android release), followed by a fixed
        // player library token.
        return extraString + "/" + l_VersionName + " (Linux;Android " + Build.VERSION.RELEASE + ") " + "ExoPlayerLib/2.11.4";
    }

    public static String toJsonArray(List<MediaItem> items) {

        // Builds one JSON object per item, in list order. An empty list gives "[]", and any
        // JSONException discards the whole result and returns null.
        JSONArray array = new JSONArray();
        for (MediaItem item : items) {
            JSONObject object = new JSONObject();
            try {
                object.put("recMode", item.getEventType());

                object.put("fileName", item.getFileName());
                object.put("fileUrl", item.getFileUrl());
                object.put("fileImageRearUrl", item.getRearFileUrl());
                object.put("imageSize", item.getImageSize());
                object.put("latitude", item.getLatitude());
                object.put("longitude", item.getLongitude());

                object.put("contentUri", item.getThumbnail());
                object.put("imageRearContentUri", item.getUrl());

                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return array.toString();
    }

    public static void applyGradientTextColor(boolean bgLight, FontTextView textView) {
        // The text width in pixels becomes the far x of the gradient on light backgrounds.
        float width = textView.getPaint().measureText(textView.getText().toString());

        String lang = Locale.getDefault().toLanguageTag();

        // Two-stop colour pairs; the dark background uses the same two colours in reverse order.
        String[] colorsForLight = new String[]{"0c121c", "f0f0f0"};
        String[] colorsForDark = new String[]{"f0f0f0", "0c121c"};

        int[] colors = new int[2];
        for (int i = 0; i < 2; i++) {
            String color = "#" + (bgLight ? colorsForLight[i] : colorsForDark[i]);
            colors[i] = Color.parseColor(color);
        }

        // Language tags starting with "ar" get a flat colour instead of the gradient and return
        // before any shader is set.
        if (!TextUtils.isEmpty(lang) && lang.startsWith("ar")) {
            textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.color_7e7e7e));
            return;
        }

        // The gradient runs from (180, 0) to (text width or 0, text size). CLAMP extends the end
        // colours beyond that span.
        LinearGradient textShader = new LinearGradient(180f, 0f, bgLight ? width : 0f, textView.getTextSize(), colors, null, Shader.TileMode.CLAMP);
        textView.getPaint().setShader(textShader);
    }

    public static boolean isTouchWithinView(View v, int touchX, int touchY) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);

        // The horizontal test uses the view's exact screen bounds, while the vertical test widens
        // them by 20 px above and below. For a view at screen y 100 with height 50, any touch y
        // from 80 to 170 counts.
        if (touchX < location[0] || touchX > location[0] + v.getWidth()
                || touchY < (location[1] - 20) || touchY > (location[1] + v.getHeight() + 20)) {
            return false;
        }

        return true;
    }

    /**
     * Returns true at the first component found below its minimum, checking main firmware, then
     * micom, then front and rear radar. Empty stored values are skipped, and missing keys fall
     * back to the low defaults shown.
     */
    public static boolean checkFirmwareUpdate(SettingPreferences settingInfo) {
        String fw_version = settingInfo.getString("fw_version", "0.000");
        String micom_version = settingInfo.getString("micom_version", "0.00");
        String radar_front_version = settingInfo.getString("radar_front_version", "0.00");
        String radar_rear_version = settingInfo.getString("radar_rear_version", "0.00");

        boolean needUpdate = false;
        if (!TextUtils.isEmpty(fw_version)) {
            // Commas become dots, so "1,02" compares like "1.02".
            String firmware = fw_version.replaceAll(",", ".");

            if (isFirmwareOutdated(firmware)) {
                Logger.debugAlways("new firmware available");
                return true;
            }
        }

        if (!TextUtils.isEmpty(micom_version)) {
            String ucomNeeds = "1.01".replaceAll(",", ".");  // 1.01
            String ucom = micom_version.replaceAll(",", ".");

            // Plain character-by-character string comparison: a micom version of "1.00" sorts
            // below "1.01" and needs an update, while "1.01" or "1.10" does not.
            if (ucomNeeds.compareTo(ucom) > 0) {
                Logger.debugAlways("new ucom available");
                return true;
            }
        }

        if (!TextUtils.isEmpty(radar_front_version)) {
            String frontNeeds = "4.b4".replaceAll(",", ".");  // 4.b4
            String front = radar_front_version.replaceAll(",", ".");

            // The letter compares by character code, so "4.a9" sorts below "4.b4" and triggers an
            // update, while "4.b5" does not.
            if (frontNeeds.compareTo(front) > 0) {
                Logger.debugAlways("new front radar available");
                return true;
            }
        }

        if (!TextUtils.isEmpty(radar_rear_version)) {
            String rearNeeds = "4.b4".replaceAll(",", ".");  // 4.b4
            String rear = radar_rear_version.replaceAll(",", ".");

            if (rearNeeds.compareTo(rear) > 0) {
                Logger.debugAlways("new rear radar available");
                return true;
            }
        }

        return needUpdate;
    }

    /**
     * Compares as strings against "1.03". Input longer than four characters is judged by its first
     * four, which must be strictly greater; shorter input passes if it is equal or greater. For
     * example, "1.045" gives "1.04" and is up to date, while "0.99" is outdated. Null input
     * throws.
     */
    public static boolean isFirmwareOutdated(String inFirmwareVersion) {
        boolean needUpdate = true;
        if (inFirmwareVersion.length() > 4) {
            if ("1.03".compareTo(inFirmwareVersion.substring(0, 4)) < 0) {
                needUpdate = false;
            }
        } else {
            if ("1.03".compareTo(inFirmwareVersion) <= 0) {
                needUpdate = false;
            }
        }
        return needUpdate;
    }

    public static String getLanguageCode(int index) {
        return SupportConfig.languageCodes.get(index);
    }


    public static String removeCharBeforeDot(String val) {
        String textForSpeedMeasureUnit;
        // Deletes the single character just before the first dot, so "12.5" becomes "1.5". A
        // string with no dot, or with the dot first, is returned unchanged.
        if (val.indexOf(".") < 1) {
            textForSpeedMeasureUnit = val;
        } else {
            textForSpeedMeasureUnit = new StringBuilder(val).delete(val.indexOf(".") - 1, val.indexOf(".")).toString();
        }

        return textForSpeedMeasureUnit;
    }

    public static int getLanguageIndex(String code) {

        // Reverse lookup by value: the first matching entry in the map's iteration order wins. An
        // unknown code returns 0, the same result as a code stored under key 0.
        for (Map.Entry<Integer, String> entry : SupportConfig.languageCodes.entrySet()) {
            if (Objects.equals(code, entry.getValue())) {
                return entry.getKey();
            }
        }
        return 0;
    }
}
