/*
 * Stores per-type boolean overrides as strings in a private SharedPreferences file. A missing key
 * is reported as ConfigNotFoundException rather than false, so callers can tell "unset" apart from
 * "not supported".
 */
package com.miui.cloudbackup.cloudcontrol;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class WeChatBackupOverrideConfig {
    private static final String PREFS_OVERRIDE_CONFIG = "wechat_backup_override_config";

    public static boolean isSupported(Context context, String type) throws ConfigNotFoundException {
        SharedPreferences pref = getPreferences(context);
        String supported = pref.getString(supportedKey(type), null);
        if (supported != null) {
            // Boolean.valueOf gives true only for "true", ignoring case. Any other stored text
            // reads as false.
            return Boolean.valueOf(supported).booleanValue();
        }
        throw new ConfigNotFoundException("we chat backup support config not found. ");
    }

    public static void setSupported(Context context, String type, boolean supported) {
        SharedPreferences pref = getPreferences(context);
        // commit writes synchronously on the calling thread, and its success result is ignored.
        pref.edit().putString(supportedKey(type), String.valueOf(supported)).commit();
    }

    public static void clearSupported(Context context, String type) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().remove(supportedKey(type)).commit();
    }

    private static String supportedKey(String type) {
        // For example, type "msg" maps to the key "wechat_backup_supported_msg".
        return "wechat_backup_supported_" + type;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_OVERRIDE_CONFIG, Context.MODE_PRIVATE);
    }

    public static class ConfigNotFoundException extends Exception {
        public ConfigNotFoundException(String message) {
            super(message);
        }
    }
}
