package sync;

import android.content.ContentResolver;
import android.content.Context;

import com.miui.cloudbackup.provider.CloudBackupProvider;

/**
 * Tells the apps that show the backup state (the cloud service app) to read it again from
 * CloudBackupProvider.
 */
public class CloudSyncUtils {
    public static void refresh(Context context) {
        ContentResolver resolver = context.getContentResolver();
        resolver.notifyChange(CloudBackupProvider.AUTHORITY_URI.buildUpon().appendPath("cloud_backup_info").build(), null);
        resolver.notifyChange(CloudBackupProvider.CLOUD_BACKUP_STATUS_INFO_URI, null);
    }
}
