// Stand-in for the cloud SDK's privacy helper (not served by any registry): has the user agreed to
// the cloud service's privacy policy? Read from the secure setting the cloud service keeps (agreed unless set to 0).
package com.xiaomi.micloudsdk.utils;

import android.content.Context;
import android.provider.Settings;

public class PrivacyUtils {
    private static final String KEY_PRIVACY_AGREED = "micloud_privacy_agreed";

    public static boolean isPrivacyAgreed(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), KEY_PRIVACY_AGREED, 1) != 0;
    }
}
