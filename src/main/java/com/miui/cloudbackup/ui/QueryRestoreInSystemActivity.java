/*
 * Activity that runs the restore flow from inside the system. It needs a Xiaomi account and closes
 * at once when there is none. The intent action picks the start point: the restore action goes
 * straight to step 2, and the choose_cover action starts at the step 1 chooser. The activity
 * registers itself as the step listener. onFinishStep1 clears the anti-cover backup state, then
 * swaps in step 2 or finishes. onBack pops fragments and cancels restore tasks at one stack depth.
 */
package com.miui.cloudbackup.ui;

import android.accounts.Account;
import android.os.Bundle;

import com.miui.cloudbackup.task.CloudTaskManager;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.FriendlyFragmentUtils;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import miui.accounts.ExtraAccountManager;
import miui.cloud.common.XLogger;

public class QueryRestoreInSystemActivity extends QueryRestoreBaseActivity {
    public static final String TAG = "CloudBackupQueryRestoreActivity";

    private static final String ACTION_RESTORE = "com.miui.cloudbackup.restore";
    private static final String RESTORE_IN_SYSTEM = "进入系统恢复";

    private QueryRestoreInSystemStep1Fragment mCloudBackupQueryRestoreFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Account account = ExtraAccountManager.getXiaomiAccount(this);
        if (account != null) {
            // With any action other than these two, no fragment is added.
            if (ACTION_RESTORE.equals(getIntent().getAction())) {
                MiStatInterface.recordCountEvent("点击按钮", RESTORE_IN_SYSTEM);
                QueryRestoreInSystemStep2Fragment queryRestoreInSystemStep2Fragment = new QueryRestoreInSystemStep2Fragment();
                queryRestoreInSystemStep2Fragment.setCloudQueryRestoreStep2Listener(this);
                FriendlyFragmentUtils.addFragment(getFragmentManager(), android.R.id.content, queryRestoreInSystemStep2Fragment);
            } else if ("com.miui.cloudbackup.choose_cover".equals(getIntent().getAction())) {
                mCloudBackupQueryRestoreFragment = new QueryRestoreInSystemStep1Fragment(account);
                mCloudBackupQueryRestoreFragment.setCloudQueryRestoreStep1Listener(this);
                FriendlyFragmentUtils.addFragment(getFragmentManager(), android.R.id.content, mCloudBackupQueryRestoreFragment);
            }
        } else {
            XLogger.logv("account is null ,finish");
            finish();
        }
    }

    @Override
    public void onFinishStep1(boolean recover, QueryRestoreStep2BaseFragment mQueryRestoreStep2Fragment) {
        XLogger.logv("clear anti cover state");
        // Runs for both choices, before the branch. The value 202 and TAG are passed as they are
        // to the utility.
        CloudBackupUtils.clearAntiCoverBackupState(getApplicationContext(), 202, TAG);
        if (recover) {
            // Step 2 reports back to this activity, so the activity is registered before the
            // fragment is swapped in.
            mQueryRestoreStep2Fragment.setCloudQueryRestoreStep2Listener(this);
            replaceFragment(mQueryRestoreStep2Fragment, android.R.id.content, false, true);
        } else {
            finish();
        }
    }

    @Override
    public void onBack() {
        // Pops one fragment when the back stack has entries. If exactly two entries remain
        // afterwards, all restore tasks are cancelled; going from three entries to two triggers
        // the cancel.
        if(getFragmentManager().getBackStackEntryCount() > 0) {
            popupFragment();
            if(getFragmentManager().getBackStackEntryCount() == 2) {
                CloudTaskManager.getInstance().cancelAllRestoreTask();
            }
        } else {
            // With an empty back stack, the default back behaviour applies.
            onBackPressed();
        }
    }

}
