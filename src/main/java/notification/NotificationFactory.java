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
}
