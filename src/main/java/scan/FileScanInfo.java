package scan;

import backupinfo.BackupFileInfo;

/**
 * A file with its name, size and hash.
 */
public class FileScanInfo extends ScanInfo {
    public final BackupFileInfo info;

    public FileScanInfo(BackupFileInfo info) {
        this.info = info;
    }
}
