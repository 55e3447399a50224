package com.garrorel.base.utils;

import android.os.Bundle;
import android.util.Log;

/**
 * Logging to android.util.Log. The message parts are joined with spaces, so callers may pass any
 * values after the first text: LogHelper.d(TAG, "isPurchased", productId, true).
 */
public class LogHelper {

    public static void d(String tag, Object... messages) {
        Log.d(tag, join(messages));
    }

    public static void i(String tag, Object... messages) {
        Log.i(tag, join(messages));
    }

    public static void e(String tag, Object... messages) {
        Log.e(tag, join(messages));
    }

    /**
     * Logs every key and value of the bundle, one line each. A null bundle logs nothing.
     */
    public static void extras(String tag, Bundle extras) {
        if (extras == null)
            return;
        for (String key : extras.keySet()) {
            d(tag, "extra", key, "=", extras.get(key));
        }
    }

    private static String join(Object... messages) {
        StringBuilder sb = new StringBuilder();
        for (Object m : messages) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(m);
        }
        return sb.toString();
    }

}
