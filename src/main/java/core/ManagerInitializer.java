package core;

import android.content.Context;

import com.miui.cloudbackup.manager.CloudDataCenter;

import logging.Logger;

/**
 * Creates the app's managers (task manager, metadata, icons, state) once the clauses are agreed,
 * so the screens find them before CloudBackupService is bound.
 */
public class ManagerInitializer {
    public static void init(Context appContext) {
        if (!CloudDataCenter.init(appContext)) {
            Logger.warn("ManagerInitializer", "device id not available yet");
        }
    }
}
