package notification;

import android.app.Notification;
import android.content.Context;

import com.miui.cloudbackup.R;

import utils.NotificationPoster;

/**
 * Builds the notifications of the app's foreground services.
 */
public abstract class NotificationFactory {

    public static Notification createBackupNotification(Context context) {
        return new Notification.Builder(context, NotificationPoster.CHANNEL_BACKUP)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.back_up_task_in_process))
                .setOngoing(true)
                .build();
    }

    public static Notification createDumpingNotification(Context context) {
        return createDumpNotification(context, context.getString(R.string.app_data_record_dumping));
    }

    public static Notification createDumpFinishedNotification(Context context, String zipPath) {
        return createDumpNotification(context, context.getString(R.string.app_data_record_dumped, zipPath));
    }

    public static Notification createEmptyRecordNotification(Context context) {
        return createDumpNotification(context, context.getString(R.string.app_data_record_empty));
    }

    private static Notification createDumpNotification(Context context, String text) {
        return new Notification.Builder(context, NotificationPoster.CHANNEL_BACKUP)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .build();
    }
}
