/*
 * Each save or remove opens an editor, changes one key and commits it, so the value is written
 * before the call returns; getString returns null for a missing key.
 */
package com.miui.cloudbackup.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values in the "sp" preferences file, the file CloudBackupUtils.getBackupInterval reads "isVIP"
 * from directly.
 */
public class PrefUtils {
    private static final String PREFS_NAME = "sp";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        // commit writes synchronously, and its success flag is discarded here.
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    public static long getLong(Context context, String key, long defValue) {
        return getPrefs(context).getLong(key, defValue);
    }

    public static void saveLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).commit();
    }

    public static String getString(Context context, String key) {
        return getPrefs(context).getString(key, null);
    }

    public static void remove(Context context, String key) {
        getPrefs(context).edit().remove(key).commit();
    }
}
