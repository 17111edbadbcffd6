/*
 * Serves the reminder classes of this package. show posts a notification under the caller's id;
 * tapping it opens CloudBackupDetailActivity in a new task and removes the notification.
 * getPreferences returns the private file that holds the reminder timestamps.
 */
package reminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.ui.CloudBackupDetailActivity;

import utils.NotificationPoster;

/**
 * Posts the reminders of this package, each under its own id, on the app's notification channel;
 * a tap opens the backup screen.
 * The reminders keep their state in one private SharedPreferences file.
 */
class ReminderNotification {
    private static final String PREFS_NAME = "reminder";

    static void show(Context context, int id, String title, String text) {
        Intent intent = new Intent(context, CloudBackupDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The id is also the request code, so each reminder gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes an existing one with this intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every call; creating it again with the same id leaves the
        // existing channel in place.
        nm.createNotificationChannel(new NotificationChannel(NotificationPoster.CHANNEL_BACKUP,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // Posting again under an id that is already shown replaces that notification.
        nm.notify(id, new Notification.Builder(context, NotificationPoster.CHANNEL_BACKUP)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());
    }

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
