package common;

import android.accounts.Account;
import android.content.Context;
import android.os.Environment;

import com.miui.cloudbackup.infos.appdata.AppDataRegion;
import com.miui.cloudbackup.utils.CloudBackupUtils;

/**
 * Where app data comes from, and which of it this device can handle. WeChat is the only app whose
 * data is backed up.
 */
public enum AppDataSource {
    DEFAULT;

    /**
     * Internal data can always be reached; external data only while shared storage is mounted.
     */
    public static boolean canOperate(Context context, Account account, AppDataRegion region) {
        return region != AppDataRegion.EXTERNAL
                || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAppDataBackupVisible(Context context, Account account) {
        return CloudBackupUtils.isPkgInstalled(context, "com.tencent.mm");
    }
}
