/*
 * Tests that BackupSuccessRecorder keeps its values per account. Two accounts share the
 * application context, and whatever is set for one must not show for the other. The tests cover a
 * recorded backup success, a last backup time saved on its own, clearing one account's record, and
 * the per-account app data backup switch.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupSuccessRecorderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Account first = new Account("1001", "com.xiaomi");
    private final Account second = new Account("1002", "com.xiaomi");

    @Test
    public void recordsBackupSuccessPerAccount() {
        // A fresh Robolectric app holds no record, so isRecorded starts false.
        assertFalse(BackupSuccessRecorder.isRecorded(context, first));
        BackupSuccessRecorder.recordBackupSuccess(context, first, 1234L);

        assertTrue(BackupSuccessRecorder.hasBackupSuccessRecord(context, first));
        assertTrue(BackupSuccessRecorder.isRecorded(context, first));
        // The default -1 comes back only when nothing was recorded, as the second account shows
        // below.
        assertEquals(1234L, BackupSuccessRecorder.getLastBackupSuccessTime(context, first, -1));
        // recordBackupSuccess also sets the last backup time, so both getters give 1234.
        assertEquals(1234L, BackupSuccessRecorder.getLastBackupTime(context, first));

        assertFalse(BackupSuccessRecorder.hasBackupSuccessRecord(context, second));
        assertFalse(BackupSuccessRecorder.isRecorded(context, second));
        assertEquals(-1L, BackupSuccessRecorder.getLastBackupSuccessTime(context, second, -1));
        // getLastBackupTime takes no default and gives -1 when nothing is stored.
        assertEquals(-1L, BackupSuccessRecorder.getLastBackupTime(context, second));
    }

    @Test
    public void serverTimeAndClearStayWithTheirAccount() {
        BackupSuccessRecorder.recordBackupSuccess(context, first, 1234L);
        // saveLastBackupTime alone makes isRecorded true but leaves hasBackupSuccessRecord false,
        // so the two checks read different stored values.
        BackupSuccessRecorder.saveLastBackupTime(context, second, 5678L);

        assertTrue(BackupSuccessRecorder.isRecorded(context, second));
        assertFalse(BackupSuccessRecorder.hasBackupSuccessRecord(context, second));
        // Saving the second account's time leaves the first account's time at 1234.
        assertEquals(1234L, BackupSuccessRecorder.getLastBackupTime(context, first));

        // Clearing the second account must not touch the first account's success time.
        BackupSuccessRecorder.clearRecord(context, second);
        assertFalse(BackupSuccessRecorder.isRecorded(context, second));
        assertEquals(1234L, BackupSuccessRecorder.getLastBackupSuccessTime(context, first, -1));
    }

    @Test
    public void appDataSwitchIsPerAccount() {
        BackupSuccessRecorder.setAppDataBackupEnabled(context, first, true);

        assertTrue(BackupSuccessRecorder.isAppDataBackupEnabled(context, first));
        // The switch is off for an account it was never set for.
        assertFalse(BackupSuccessRecorder.isAppDataBackupEnabled(context, second));
    }
}
