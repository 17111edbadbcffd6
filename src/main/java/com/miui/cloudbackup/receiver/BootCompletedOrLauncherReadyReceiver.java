/*
 * Relays a boot-completed or launcher-progress-ready broadcast to the LauncherProgressListener
 * held by LauncherProgressProvider by calling its onLauncherReady method.
 */
package com.miui.cloudbackup.receiver;

import restoretask.LauncherProgressListener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import logging.Logger;

import core.LauncherProgressProvider;

public class BootCompletedOrLauncherReadyReceiver extends BroadcastReceiver {
    public BootCompletedOrLauncherReadyReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
        Logger.debug("receive=" + intent);
        if (intent != null) {
            String action = intent.getAction();
            // A null intent or any other action is logged and then ignored.
            if (!"launcher_progress_manager_ready".equals(action) && !"android.intent.action.BOOT_COMPLETED".equals(action)) {
                return;
            }

            LauncherProgressListener listener = LauncherProgressProvider.getListener();
            // When no listener is registered, the broadcast is dropped rather than kept for later.
            if (listener != null) {
                listener.onLauncherReady();
            }
        }

    }
}
