package common;

import android.content.Context;
import android.provider.Settings;

/**
 * Whether the system's privacy clauses are agreed: the device is provisioned and the system
 * records the agreement in the secure setting clause_agreed (it then sends com.miui.clause_agreed).
 */
public class ClauseAgreementChecker {
    private static final String KEY_CLAUSE_AGREED = "clause_agreed";

    public static boolean isAgreed(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) != 0
                && Settings.Secure.getInt(context.getContentResolver(), KEY_CLAUSE_AGREED, 0) != 0;
    }
}
