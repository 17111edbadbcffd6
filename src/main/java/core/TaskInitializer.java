package core;

import android.content.Context;

import util.BackupSyncManager;

/**
 * Arms the backup alarm; its receiver, BackupAlarmUpdatePoster, refreshes the sync state and
 * arms the next one.
 */
public class TaskInitializer {
    public static void initialize(Context context) {
        BackupSyncManager.scheduleNext(context);
    }
}
