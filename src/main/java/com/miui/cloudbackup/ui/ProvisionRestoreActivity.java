/*
 * Runs the restore step of device setup. It starts on a main fragment, and the fragments' listener
 * callbacks swap the content view to a restore list, a restore progress fragment or an unconnected
 * screen. Starting a restore first attaches a free-download network. If that fails, the request is
 * parked in pendingRestore and a dialog offers Wi-Fi settings; the result from that screen retries
 * the restore. Every way out of the flow goes through cancelRunnable, completeRunnable or
 * onRestoreFinished, each of which finishes the activity and tracks the time since the last
 * onResume.
 */
package com.miui.cloudbackup.ui;

import settings.SettingsHelper;

import provision.ProvisionBaseActivity;
import provision.RestoreListFragment;
import provision.MainFragment;
import provision.RestoreFragment;
import provision.UnconnectedFragment;

import callback.ProvisionNavigator;
import callback.RestoreFlowCallback;
import callback.RestoreSelectionListener;
import callback.WifiStateListener;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import actionbar.ActionBarController;

import androidx.fragment.app.Fragment;

import util.BackupListChecker;
import common.BackupSuccessRecorder;
import util.FragmentHelper;
import util.HuanjiHelper;
import util.PageTracker;

import com.miui.cloudbackup.manager.NetworkManager;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;

import java.util.List;

import logging.Logger;

import miui.os.Build;

import miuix.appcompat.app.AlertDialog;

import com.miui.cloudbackup.R;

import common.BackPressHandler;

import model.RestoreItem;

public class ProvisionRestoreActivity extends ProvisionBaseActivity implements RestoreSelectionListener, ProvisionNavigator, RestoreFlowCallback, WifiStateListener {
    private static final String TAG = "ProvisionRestoreActivity_Log";

    /**
     * No code in this class assigns it, so it keeps the int default of zero for both the Wi-Fi
     * settings launch and the check in onActivityResult.
     */
    private static int WIFI_SETTINGS_REQUEST_CODE;
    /**
     * Holds the restore that could not start for lack of a network. It is set in startRestore's
     * catch block and cleared only after retryPendingRestore manages to show the restore fragment.
     */
    private RestoreRequest pendingRestore;
    /**
     * Reset on every onResume, so each tracked duration covers only the time since the latest
     * resume, not since creation.
     */
    private long resumeTimeMillis;
    /**
     * Finishes without setting a result code, unlike completeRunnable.
     */
    private Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            ProvisionRestoreActivity.this.finish();
            PageTracker.trackDuration(System.currentTimeMillis() - ProvisionRestoreActivity.this.resumeTimeMillis);
        }
    };
    private Runnable completeRunnable = new Runnable() {
        @Override
        public void run() {
            // -1 is Activity.RESULT_OK, which tells the caller the setup step is done.
            ProvisionRestoreActivity.this.setResult(-1);
            ProvisionRestoreActivity.this.finish();
            PageTracker.trackDuration(System.currentTimeMillis() - ProvisionRestoreActivity.this.resumeTimeMillis);
        }
    };

    /**
     * Immutable restore arguments, kept so a start that failed for lack of a network can be
     * replayed unchanged later.
     */
    private static class RestoreRequest {
        public final String deviceId;
        public final boolean isV1;
        public final boolean restoreWechatAppData;

        public RestoreRequest(String deviceId, boolean isV1, boolean restoreWechatAppData) {
            this.deviceId = deviceId;
            this.isV1 = isV1;
            this.restoreWechatAppData = restoreWechatAppData;
        }
    }

    /**
     * Returns true only when the network attaches and the restore fragment is shown. On failure
     * the request stays parked, so a later return from Wi-Fi settings can try again.
     */
    private boolean retryPendingRestore() {
        RestoreRequest restoreRequest = this.pendingRestore;
        if (restoreRequest == null) {
            return false;
        }
        try {
            NetworkManager.getInstance().attachNetwork(CloudBackupNetwork.createFreeDownloadNetwork(this));
            showRestoreFragment(this.pendingRestore);
            this.pendingRestore = null;
            return true;
        } catch (CloudBackupNetwork.NetworkNotAvailableException e) {
            return false;
        }
    }

    private void showRestoreList(List list, RestoreItem item, boolean restoreWechatAppData) {
        FragmentHelper.replace(getSupportFragmentManager(), android.R.id.content, RestoreListFragment.newInstance(list, item, restoreWechatAppData));
    }

    /**
     * Acts only on a null bundle, because after recreation the fragment manager restores the
     * previous fragment and replacing it would lose that screen. Callbacks pass null to force a
     * return to the main screen.
     */
    private void showMainFragment(Bundle bundle) {
        if (bundle == null) {
            Fragment mainFragment = new MainFragment();
            mainFragment.setArguments(new Bundle());
            FragmentHelper.replace(getSupportFragmentManager(), android.R.id.content, mainFragment);
        }
    }

    /**
     * RestoreFragment receives the request through the argument keys device_id, is_v1 and
     * restore_wechat_app_data. Replacing the content discards whatever fragment was showing.
     */
    private void showRestoreFragment(RestoreRequest restoreRequest) {
        Logger.info(TAG, "restore for " + restoreRequest.deviceId);
        Fragment restoreFragment = new RestoreFragment();
        Bundle bundle = new Bundle();
        bundle.putString("device_id", restoreRequest.deviceId);
        bundle.putBoolean("is_v1", restoreRequest.isV1);
        bundle.putBoolean("restore_wechat_app_data", restoreRequest.restoreWechatAppData);
        restoreFragment.setArguments(bundle);
        FragmentHelper.replace(getSupportFragmentManager(), android.R.id.content, restoreFragment);
    }

    private void showUnconnectedFragment() {
        Logger.info(TAG, "unconnect fragment");
        FragmentHelper.replace(getSupportFragmentManager(), android.R.id.content, new UnconnectedFragment());
    }

    /**
     * Uses the setup-wizard Wi-Fi screen when SettingsHelper reports it exists, otherwise the
     * general Wi-Fi settings activity. The extras mark the launch as setup-wizard use and set a
     * blank title.
     */
    private void openWifiSettings() {
        String SETTINGS_WIFI_PROVISION_SETTINGS_ACTIVITY_CLASS;
        if (SettingsHelper.hasWifiProvisionSettings()) {
            SETTINGS_WIFI_PROVISION_SETTINGS_ACTIVITY_CLASS = "com.android.settings.wifi.WifiProvisionSettingsActivity";
        } else {
            SETTINGS_WIFI_PROVISION_SETTINGS_ACTIVITY_CLASS = "com.android.settings.Settings$WifiSettingsActivity";
        }
        Intent intent = new Intent();
        intent.setClassName("com.android.settings", SETTINGS_WIFI_PROVISION_SETTINGS_ACTIVITY_CLASS);
        intent.putExtra("wifi_setup_wizard", true);
        intent.putExtra(":android:show_fragment_title", " ");
        // The result arrives in onActivityResult, which retries the pending restore.
        startActivityForResult(intent, WIFI_SETTINGS_REQUEST_CODE);
    }

    @Override
    public void autoSkip() {
        boolean toNext;
        Bundle extras = getIntent().getExtras();
        // Missing extras and a missing extra_to_next both count as true, so only an explicit false
        // cancels. For example, no extras completes the flow, while {extra_to_next=false} cancels
        // it.
        if (extras == null || extras.getBoolean("extra_to_next", true)) {
            toNext = true;
        } else {
            toNext = false;
        }
        Logger.info(TAG, "autoSkip extras = " + extras);
        if (toNext) {
            completeFlow();
        } else {
            cancelFlow();
        }
    }

    @Override
    public void cancelFlow() {
        // The base activity's handleCancel gets the first say; the runnable runs here only when
        // that returns false.
        if (!handleCancel(this.cancelRunnable)) {
            this.cancelRunnable.run();
        }
    }

    @Override
    public void completeFlow() {
        // Same pattern as cancelFlow: the runnable runs directly only when handleComplete returns
        // false.
        if (!handleComplete(this.completeRunnable)) {
            this.completeRunnable.run();
        }
    }

    @Override
    public void onCompleteRequested() {
        this.completeRunnable.run();
    }

    @Override
    public void onRestoreSelected(RestoreItem selectedSet, boolean restoreWechatAppData, List backups) {
        // When hasRestorable(true, backups) holds, the user first picks from the list. Otherwise
        // the restore starts at once with the chosen set's device id and version flag.
        if (BackupListChecker.hasRestorable(true, backups)) {
            showRestoreList(backups, selectedSet, restoreWechatAppData);
        } else {
            startRestore(selectedSet.deviceId, selectedSet.isV1, restoreWechatAppData);
        }
    }

    @Override
    public void startRestore(String deviceId, boolean isV1, boolean restoreWechatAppData) {
        RestoreRequest restoreRequest = new RestoreRequest(deviceId, isV1, restoreWechatAppData);
        // If no network can be attached, a dialog appears. Its positive button opens Wi-Fi
        // settings and its negative button completes the flow without restoring. Dismissing the
        // dialog leaves pendingRestore set.
        try {
            NetworkManager.getInstance().attachNetwork(CloudBackupNetwork.createFreeDownloadNetwork(this));
            showRestoreFragment(restoreRequest);
        } catch (CloudBackupNetwork.NetworkNotAvailableException e) {
            // Keep the request so it can be retried after returning from the Wi-Fi settings
            this.pendingRestore = restoreRequest;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // International builds use the Global variants of the dialog title and message
            // strings.
            boolean isInternational = Build.IS_INTERNATIONAL_BUILD;
            builder.setTitle(getString(isInternational ? R.string.networkDialogTitleGlobal : R.string.networkDialogTitle));
            builder.setMessage(getString(isInternational ? R.string.networkDialogMessageGlobal : R.string.networkDialogMessage));
            builder.setPositiveButton(getString(R.string.networkDialogPositive), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    ProvisionRestoreActivity.this.openWifiSettings();
                }
            });
            builder.setNegativeButton(getString(R.string.networkDialogNegative), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    ProvisionRestoreActivity.this.completeFlow();
                }
            });
            builder.setCancelable(true);
            builder.show();
        }
    }

    @Override
    public void onDialogCancel() {
        this.cancelRunnable.run();
    }

    @Override
    public void onNetworkLost() {
        showMainFragment(null);
    }

    @Override
    public void onReturnToMain() {
        showMainFragment(null);
    }

    @Override
    public void onRestoreError(Exception exc) {
        // Attaching an any-query network works as a probe. If it succeeds, the failure was not
        // connectivity, so the flow auto-skips and the stack trace is logged. If it fails, the
        // unconnected screen is shown.
        try {
            NetworkManager.getInstance().attachNetwork(CloudBackupNetwork.createAnyQueryNetwork(this));
            autoSkip();
            Logger.error(TAG, "Network available, other error occurs.", Log.getStackTraceString(exc));
        } catch (CloudBackupNetwork.NetworkNotAvailableException e) {
            showUnconnectedFragment();
            Logger.info(TAG, "Network is unavailable.");
        }
    }

    @Override
    public void onRestoreFinished(String deviceId) {
        // Records both the restore-completed and provision-restored flags before finishing with
        // RESULT_OK; completeRunnable records neither.
        BackupSuccessRecorder.markRestoreCompleted(this, true);
        BackupSuccessRecorder.markProvisionRestored(this, true);
        setResult(-1);
        finish();
        PageTracker.trackDuration(System.currentTimeMillis() - this.resumeTimeMillis);
    }

    @Override
    public void onRetryRequested() {
        showMainFragment(null);
    }

    @Override
    public void onStartMain() {
        showMainFragment(null);
    }

    @Override
    public void onConfirmRequested() {
        this.completeRunnable.run();
    }

    @Override
    public void onWifiChanged() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Fragment findFragmentById = getSupportFragmentManager().findFragmentById(android.R.id.content);
        boolean restarted = false;
        // Only a result for the Wi-Fi request code can restart a restore. If the restore list is
        // still showing and nothing restarted, the list's back handling runs, as if the user had
        // pressed back.
        if (requestCode == WIFI_SETTINGS_REQUEST_CODE) {
            restarted = retryPendingRestore();
        }
        if (findFragmentById instanceof RestoreListFragment) {
            if (!restarted) {
                ((RestoreListFragment) findFragmentById).handleBack();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is delegated to the current fragment, which is cast to BackPressHandler. The
        // default back behaviour runs only when the content view holds no fragment.
        Fragment findFragmentById = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (findFragmentById == null) {
            super.onBackPressed();
        } else {
            ((BackPressHandler) findFragmentById).handleBack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarController actionBar = getActionBarController();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Passing savedInstanceState keeps the restored fragment on recreation instead of
        // resetting to the main screen.
        showMainFragment(savedInstanceState);
        PageTracker.trackPage("provision_backup_list", this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumeTimeMillis = System.currentTimeMillis();
        // Checked on every resume, so returning to this screen can also end the flow through
        // autoSkip.
        if (HuanjiHelper.shouldSkip(this)) {
            Logger.info(TAG, "onResume, skip huanji.");
            autoSkip();
        }
    }
}
