/*
 * Builds the app's authorization settings screen in code: one row for each runtime permission the
 * app asks for, followed by a checkbox for the terms agreement. The permission rows show each
 * permission's state as read when the screen is built. A tap only opens the system editor, so a
 * row's text changes only when the screen is built again. Toggling the checkbox writes the new
 * agreement state through at once.
 */
package fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.ui.CustomizedTalkbackCheckBoxPreference;
import com.miui.cloudbackup.ui.PermissionPreferenceItem;
import com.miui.cloudbackup.utils.PermissionUtils;

import common.BackupSuccessRecorder;

import java.util.Map;

import permission.PermissionInfo;

/**
 * The app's permissions, each with whether it is allowed (a tap opens the permission editor),
 * and the agreement to the app's terms, which can be revoked here.
 */
public class AuthorizationManageFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        final Context context = getPreferenceManager().getContext();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        // Labels are looked up by permission name, so a permission missing from the map gets a
        // null title and a null label.
        Map<String, String> labels = PermissionUtils.getPermissionLabelMap(context);
        for (String permission : PermissionUtils.getRuntimePermissions(context)) {
            PermissionPreferenceItem item = new PermissionPreferenceItem(context,
                    new PermissionInfo(permission, labels.get(permission)));
            // Each permission is checked on its own, so a row reads as allowed only when that
            // single permission is held.
            boolean granted = !PermissionUtils.hasMissingPermissions(context, new String[] {permission});
            item.setTitle(labels.get(permission));
            item.setText(getString(granted ? R.string.permission_allowed : R.string.permission_not_allowed));
            item.setItemEnabled(granted);
            item.setOnPreferenceClickListener(preference -> {
                PermissionUtils.jumpToPermissionEditor(context);
                return true;
            });
            screen.addPreference(item);
        }
        CustomizedTalkbackCheckBoxPreference agreement = new CustomizedTalkbackCheckBoxPreference(context);
        agreement.setKey("agreement");
        agreement.setTitle(R.string.authorization_agreement);
        agreement.setSummary(R.string.cta_all_purpose);
        // The box starts checked when the recorder reports the agreement as either agreed or
        // blocked.
        agreement.setChecked(BackupSuccessRecorder.isCtaAgreedOrBlocked(context));
        agreement.setOnPreferenceChangeListener((preference, newValue) -> {
            // newValue is the Boolean the checkbox reports, and returning true lets the checkbox
            // keep that value.
            PermissionUtils.setCtaAgreed(context, (Boolean) newValue);
            return true;
        });
        screen.addPreference(agreement);
        setPreferenceScreen(screen);
    }
}
