package notification;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.ui.AlertDialogActivity;

import utils.NotificationPoster;

/**
 * Builds the notifications of the app's foreground services.
 */
public abstract class NotificationFactory {

    public static Notification createBackupNotification(Context context) {
        return createBuilder(context, context.getString(R.string.back_up_task_in_process))
                .setOngoing(true)
                .build();
    }

    /**
     * The backup notification with how far the backup's steps have come.
     */
    public static Notification createBackupNotification(Context context, int progress) {
        return createBuilder(context, context.getString(R.string.back_up_task_in_process))
                .setOngoing(true)
                .setProgress(100, progress, false)
                .build();
    }

    public static Notification createBackupResultNotification(Context context, boolean success) {
        return createBuilder(context, context.getString(success
                ? R.string.backup_finished_notification_content : R.string.back_up_task_unfinished)).build();
    }

    /**
     * The restore notification with how far the restore's steps have come.
     */
    public static Notification createRestoreNotification(Context context, int progress) {
        return createBuilder(context, context.getString(R.string.process_whole_recovery))
                .setOngoing(true)
                .setProgress(100, progress, false)
                .setContentIntent(AlertDialogActivity.createAlertIntent(context, 0, "action_alert_restore_progress", null))
                .build();
    }

    /**
     * A failed restore's notification opens the alert that offers to restart it.
     */
    public static Notification createRestoreResultNotification(Context context, boolean success) {
        return createBuilder(context, context.getString(success
                ? R.string.restore_finished_notification_content : R.string.restore_error_message))
                .setContentIntent(success ? null
                        : AlertDialogActivity.createAlertIntent(context, 1, "action_alert_restore_error", null))
                .build();
    }

    /**
     * A restore waiting for a network: its alert offers to go on over the network there is
     * (paused, with the bytes still to come, or -1) or says there is none (unconnected).
     */
    public static Notification createRestorePausedNotification(Context context, boolean paused, long needFluxBytes) {
        Bundle data = new Bundle();
        data.putLong("key_long_restore_continue_need_flux_bytes", needFluxBytes);
        return createBuilder(context, context.getString(R.string.restore_paused_message))
                .setContentIntent(AlertDialogActivity.createAlertIntent(context, 2, paused
                        ? "action_alert_restore_network_paused" : "action_alert_restore_network_unconnected", data))
                .build();
    }

    public static Notification createDumpingNotification(Context context) {
        return createBuilder(context, context.getString(R.string.app_data_record_dumping)).build();
    }

    public static Notification createDumpFinishedNotification(Context context, String zipPath) {
        return createBuilder(context, context.getString(R.string.app_data_record_dumped, zipPath)).build();
    }

    public static Notification createEmptyRecordNotification(Context context) {
        return createBuilder(context, context.getString(R.string.app_data_record_empty)).build();
    }

    private static Notification.Builder createBuilder(Context context, String text) {
        return new Notification.Builder(context, NotificationPoster.CHANNEL_BACKUP)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text);
    }
}
