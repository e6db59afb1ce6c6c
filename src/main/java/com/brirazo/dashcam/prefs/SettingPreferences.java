/*
 * Wraps the app's private "SETTING_PREFERENCES" store: reads go straight to the SharedPreferences
 * instance, and writes go through one editor that is created at construction and reused, with each
 * saveValue committing its own change.
 */
package com.brirazo.dashcam.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public final class SettingPreferences {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public SettingPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app, and every instance opens the same
        // named store.
        this.prefs = context.getSharedPreferences("SETTING_PREFERENCES", Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * Only String, Integer, Boolean and Long values are stored. Any other type, or null, matches
     * no branch, yet commit still runs with nothing new in the editor.
     */
    public void saveValue(String key, Object value) {
        if (value instanceof String) {
            editor.putString(key, (String) value);
        }

        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        }

        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        }

        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }

        // commit writes synchronously, so the value is saved by the time saveValue returns; its
        // boolean result is dropped.
        editor.commit();
    }

    public boolean getBooleanDefault(String key) {
        return prefs.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public int getIntDefault(String key) {
        return prefs.getInt(key, 0);
    }

    public String getStringDefault(String key) {
        return prefs.getString(key, "");
    }

}
