package settingsclient;

import com.miui.cloudbackup.CloudBackupApp;
import com.miui.cloudbackup.internal.BackupSettingsClient;

/**
 * The settings client of the app; none before the app has its context.
 */
public class BackupSettingsClientHolder {
    private static final BackupSettingsClientHolder sInstance = new BackupSettingsClientHolder();

    public static BackupSettingsClientHolder getInstance() {
        return sInstance;
    }

    public BackupSettingsClient getClient() {
        return CloudBackupApp.getAppContext() == null ? null : new BackupSettingsClient(CloudBackupApp.getAppContext());
    }
}
