/*
 * Checks under Robolectric that ExtraAccountManager.getXiaomiAccount gives null while the device
 * has no account of type "com.xiaomi", still gives null when only an account of another type
 * ("com.google") is present, and gives the "com.xiaomi" account itself once it is added.
 */
package miui.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExtraAccountManagerTest {
    @Test
    public void findsTheAccountOfTypeComXiaomi() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(ExtraAccountManager.getXiaomiAccount(context));

        Account other = new Account("someone@example.com", "com.google");
        Account account = new Account("1234567", "com.xiaomi");
        // The account of the other type goes in first, so the null below shows that the lookup
        // filters by account type rather than returning any account it finds.
        shadowOf(AccountManager.get(context)).addAccount(other);
        assertNull(ExtraAccountManager.getXiaomiAccount(context));
        shadowOf(AccountManager.get(context)).addAccount(account);

        assertEquals(account, ExtraAccountManager.getXiaomiAccount(context));
    }
}
