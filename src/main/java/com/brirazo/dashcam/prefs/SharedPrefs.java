/*
 * Uses the same storing scheme as the settings store, but over a store whose name the caller
 * picks. Only saving and boolean reads are offered, through one reused editor that commits on
 * every save.
 */
package com.brirazo.dashcam.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPrefs {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public SharedPrefs(Context context, String prefName) {
        prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * A null value or an unsupported type is skipped silently and an empty commit follows; for
     * example, a Float writes nothing.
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

        editor.commit();
    }
    
    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }
}
