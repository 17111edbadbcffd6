package backupmodel;

/**
 * Options of a backup start request; a backup started today takes the defaults.
 */
public class BackupRequestOptions {
    private BackupRequestOptions() {
    }

    public static BackupRequestOptions create() {
        return new BackupRequestOptions();
    }
}
