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

    public static void startForegroundForBackup(Service service, Notification notification) {
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_BACKUP,
                service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        service.startForeground(NOTIFICATION_ID_BACKUP, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
