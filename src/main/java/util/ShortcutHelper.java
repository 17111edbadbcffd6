/*
 * hasShortcut scans the pinned shortcuts for SHORTCUT_ID. createShortcut asks the launcher to pin
 * a shortcut under that same id, labelled with the app name and icon and opening
 * CloudBackupDetailActivity with ACTION_MAIN. Because both use one id, a shortcut made here is the
 * one hasShortcut finds once the launcher has pinned it.
 */
package util;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.ui.CloudBackupDetailActivity;

import logging.Logger;

/**
 * The launcher shortcut pinned to the cloud backup screen, under one id.
 */
public abstract class ShortcutHelper {
    private static final String TAG = "ShortcutHelper";
    private static final String SHORTCUT_ID = "cloud_backup";

    public static boolean hasShortcut(Context context) {
        // Only pinned shortcuts are matched, so a dynamic shortcut with the same id does not
        // count.
        for (ShortcutInfoCompat shortcut : ShortcutManagerCompat.getShortcuts(context,
                ShortcutManagerCompat.FLAG_MATCH_PINNED)) {
            if (SHORTCUT_ID.equals(shortcut.getId())) {
                return true;
            }
        }
        return false;
    }

    public static void createShortcut(Context context) {
        Intent intent = new Intent(context, CloudBackupDetailActivity.class).setAction(Intent.ACTION_MAIN);
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, SHORTCUT_ID)
                .setShortLabel(context.getString(R.string.app_name))
                .setIcon(IconCompat.createWithResource(context, R.drawable.icon))
                .setIntent(intent)
                .build();
        // A false result is only logged: no other way is tried and the caller is not told.
        if (!ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)) {
            Logger.info(TAG, "launcher does not pin shortcuts");
        }
    }
}
