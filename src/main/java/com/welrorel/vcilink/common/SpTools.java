/*
 * Both methods use the private preferences file named vcilink. A missing key reads as defValue.
 * apply makes a write visible to reads at once and saves it to disk in the background.
 */
package com.welrorel.vcilink.common;

import android.content.Context;

/**
 * Reads and writes strings in the app's SharedPreferences.
 */
public class SpTools {
    private static final String SP_NAME = "vcilink";

    public static String getStringFromSp(Context context, String key, String defValue) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putStringToSp(Context context, String key, String value) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
