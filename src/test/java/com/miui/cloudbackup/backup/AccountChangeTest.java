/*
 * Checks that account broadcasts reach the backup state. A signed-in user opens cloud backup,
 * which arms a backup alarm. The account is then removed and the account-change broadcast is
 * delivered twice, once from an unrelated package and once from the account app. A second user
 * then signs in, and the service's account_changed command must arm the alarm again.
 */
package com.miui.cloudbackup.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.database.Cursor;

import com.miui.cloudbackup.Host;
import com.miui.cloudbackup.receiver.AccountChangedReceiver;
import com.miui.cloudbackup.service.CloudBackupService;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountChangeTest extends BackupTestBase {
    /**
     * One intent instance is reused for every delivery; only the sending package passed to
     * Host.deliver changes.
     */
    private static final Intent CHANGED = new Intent("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED");

    @Test
    public void signOutFromTheAccountAppClearsTheBackupStateAndSignInRearmsIt() throws Exception {
        CloudBackupService service = service();
        CloudBackupUtils.openCloudBackup(app, "test");
        // The condition holds at once and the wait is 0, so this call only settles pending work
        // before the alarm is read.
        Host.runUntil(app, () -> true, 0);
        assertNotEquals(0, backupAlarm());
        AccountManager.get(app).removeAccountExplicitly(new Account(USER, "com.xiaomi"));

        // From another package the user's row survives (count stays 1); from com.xiaomi.account
        // the row and the alarm both go (0 and 0).
        Host.deliver(app, new AccountChangedReceiver(), CHANGED, "com.example.other");
        assertEquals(1, rows(USER));
        Host.deliver(app, new AccountChangedReceiver(), CHANGED, "com.xiaomi.account");
        assertEquals(0, rows(USER));
        assertEquals(0, backupAlarm());

        // A different user id signs in, so backup is opened afresh for it rather than for the
        // removed user.
        AccountManager.get(app).addAccountExplicitly(new Account("10002", "com.xiaomi"), null, null);
        CloudBackupUtils.openCloudBackup(app, "test");
        Host.runUntil(app, () -> true, 0);
        service.onStartCommand(new Intent("com.miui.cloudbackup.account_changed"), 0, 3);
        // The alarm is not rearmed synchronously; it is polled for, up to 20000.
        assertTrue(Host.runUntil(app, () -> backupAlarm() != 0, 20000));
    }

    /**
     * Counts backup-info rows whose account_name matches; try-with-resources closes the cursor
     * even when the count is read.
     */
    private int rows(String account) {
        try (Cursor cursor = app.getContentResolver().query(CloudConstants.URI_CLOUD_BACKUP_INFO, null,
                "account_name=?", new String[] {account}, null)) {
            return cursor.getCount();
        }
    }
}
