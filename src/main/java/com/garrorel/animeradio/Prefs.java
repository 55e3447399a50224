package com.garrorel.animeradio;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one preferences file of the app, named Dependence.APP_NAME. Float arrays are stored one
 * value per key: prefix + index, e.g. "pref_eq_preset_0", "pref_eq_preset_1", ...
 */
public class Prefs {

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(Dependence.APP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Missing entries get defValue, so an array never stored comes back filled with it.
     */
    public static float[] getFloatArray(SharedPreferences prefs, String prefix, int count, float defValue) {
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = prefs.getFloat(prefix + i, defValue);
        }
        return values;
    }

    public static void putFloatArray(SharedPreferences prefs, String prefix, float[] values) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < values.length; i++) {
            editor.putFloat(prefix + i, values[i]);
        }
        editor.apply();
    }

}
