package utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.ServiceInfo;

import com.miui.cloudbackup.R;

/**
 * Puts services in the foreground with their notification, on the channel the notification names.
 */
public abstract class NotificationPoster {
    public static final String CHANNEL_BACKUP = "backup";

    private static final int NOTIFICATION_ID_BACKUP = 204;
    private static final int NOTIFICATION_ID_FOREGROUND = 208;
    private static final int NOTIFICATION_ID_RESULT = 209;

    public static void startForegroundForBackup(Service service, Notification notification) {
        startForeground(service, NOTIFICATION_ID_BACKUP, notification);
    }

    /**
     * Replaces the backup's foreground notification, e.g. with its progress.
     */
    public static void updateBackup(Context context, Notification notification) {
        createChannel(context).notify(NOTIFICATION_ID_BACKUP, notification);
    }

    /**
     * The restore's notification, under the id the older restore also shows its progress with.
     */
    public static void startForegroundForRestore(Service service, Notification notification) {
        startForeground(service, R.string.process_whole_recovery, notification);
    }

    public static void updateRestore(Context context, Notification notification) {
        createChannel(context).notify(R.string.process_whole_recovery, notification);
    }

    /**
     * For other services than the backup; its notification goes when the service leaves the
     * foreground.
     */
    public static void startForeground(Service service, Notification notification) {
        startForeground(service, NOTIFICATION_ID_FOREGROUND, notification);
    }

    /**
     * Shows the outcome of a service's work; it stays after the service leaves the foreground.
     */
    public static void post(Context context, Notification notification) {
        createChannel(context).notify(NOTIFICATION_ID_RESULT, notification);
    }

    private static void startForeground(Service service, int id, Notification notification) {
        createChannel(service);
        service.startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    private static NotificationManager createChannel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_BACKUP,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        return nm;
    }
}
