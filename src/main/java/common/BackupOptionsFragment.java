/*
 * Inflates the two switches from backup_options, sets their checked state from the stored values
 * of the account passed to newInstance, and writes each toggle straight back through
 * AutoBackupPolicy or BackupSuccessRecorder.
 */
package common;

import android.accounts.Account;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.miui.cloudbackup.R;

import core.AutoBackupPolicy;

/**
 * The newer backup's options of an account: the auto backup switch that job 1 reads
 * (AutoBackupPolicy) and the app data backup switch (BackupSuccessRecorder).
 */
public class BackupOptionsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    private static final String ARG_ACCOUNT = "account";
    private static final String KEY_AUTO_BACKUP = "auto_backup";
    private static final String KEY_APP_DATA_BACKUP = "app_data_backup";

    private Account mAccount;

    public static BackupOptionsFragment newInstance(Account account) {
        BackupOptionsFragment fragment = new BackupOptionsFragment();
        Bundle args = new Bundle();
        // The account travels in the fragment's arguments, which the framework keeps when it
        // re-creates the fragment.
        args.putParcelable(ARG_ACCOUNT, account);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // onCreatePreferences sets mAccount before any change callback can run, so
        // onPreferenceChange may use it without a null check.
        mAccount = requireArguments().getParcelable(ARG_ACCOUNT);
        setPreferencesFromResource(R.xml.backup_options, rootKey);
        TwoStatePreference autoBackup = findPreference(KEY_AUTO_BACKUP);
        autoBackup.setChecked(AutoBackupPolicy.isEnabled(requireContext(), mAccount.name));
        autoBackup.setOnPreferenceChangeListener(this);
        TwoStatePreference appDataBackup = findPreference(KEY_APP_DATA_BACKUP);
        appDataBackup.setChecked(BackupSuccessRecorder.isAppDataBackupEnabled(requireContext(), mAccount));
        appDataBackup.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Both switches are TwoStatePreference, so the new value is always a Boolean.
        boolean enabled = (Boolean) newValue;
        if (KEY_AUTO_BACKUP.equals(preference.getKey())) {
            AutoBackupPolicy.setEnabled(requireContext(), mAccount.name, enabled);
        } else {
            BackupSuccessRecorder.setAppDataBackupEnabled(requireContext(), mAccount, enabled);
        }
        // Returning true lets the switch keep its new state; false would flip it back.
        return true;
    }
}
