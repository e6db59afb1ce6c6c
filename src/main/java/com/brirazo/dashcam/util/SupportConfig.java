/*
 * Fixed support settings: a table from language index to a two-letter language code, and a model
 * check that passes only for one fixed value unless support is forced.
 */
package com.brirazo.dashcam.util;

import java.util.HashMap;

public class SupportConfig {
    public static final Boolean forceSupport = false;
    public static final Boolean defaultSupport = true;

    public static HashMap<Integer, String> languageCodes = new HashMap<>();

    static {

        languageCodes.put(0, "en");
        languageCodes.put(1, "zh");
        languageCodes.put(2, "cs");
        languageCodes.put(3, "fr");
        languageCodes.put(4, "de");
        languageCodes.put(5, "it");
        languageCodes.put(6, "ja");
        languageCodes.put(7, "ko");
        languageCodes.put(8, "nl");
        languageCodes.put(9, "nb");
        languageCodes.put(10, "ru");
        languageCodes.put(11, "es");
        languageCodes.put(12, "sv");
    }

    /**
     * Because forceSupport is false, the result is true exactly when hvIndex equals the fixed
     * number, and defaultSupport becomes the result only for that match.
     */
    public static boolean isModelSupported(int hvIndex) {

        boolean result = false;

        if (forceSupport) {
            Logger.debugAlways("is Support Model forced true");
            return true;
        }

        boolean isSupport = defaultSupport;
        Logger.debugAlways("is Support Model " + (1245858098 == hvIndex));


        if (1245858098 != hvIndex) {
            isSupport = false;
        }

        result = isSupport;

        return result;
    }
}
