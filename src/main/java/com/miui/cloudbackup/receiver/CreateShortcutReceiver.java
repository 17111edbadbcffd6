/*
 * Creates the app's shortcut through ShortcutHelper whenever a broadcast arrives, checking first
 * so that an existing shortcut is not created again.
 */
package com.miui.cloudbackup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import util.ShortcutHelper;

public class CreateShortcutReceiver extends BroadcastReceiver {
    public CreateShortcutReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
        if (!ShortcutHelper.hasShortcut(context)) {
            ShortcutHelper.createShortcut(context);
        }

    }
}
