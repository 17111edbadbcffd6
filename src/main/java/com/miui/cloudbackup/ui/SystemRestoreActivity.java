/*
 * Runs the system restore flow in one activity by swapping fragments into android.R.id.content and
 * receiving their callbacks through the listener interfaces it implements. On creation it queries
 * this device's own id, and once that is known it shows the self-device page. Choosing a pack
 * there stores it in tempInfo and shows the detail page. Once flags are chosen, the flow either
 * shows the pack list or runs the network check, which opens a plain confirmation dialog when the
 * free network can be attached and otherwise runs an async size query followed by a size dialog.
 * Confirming starts the restore, opens CloudBackupDetailActivity and finishes; tempInfo is the
 * shared state and survives recreation through the saved bundle.
 */
package com.miui.cloudbackup.ui;

import launcherprogress.LauncherProgressState;
import restoretask.LauncherProgressListener;
import launcherprogress.LauncherProgressBackup;

import units.ByteUnits;

import restorepage.RestoreDetailFragment;
import restorepage.SelfDeviceFragment;
import restorepage.PackListFragment;

import restorelistener.RestoreFinishListener;
import restorelistener.RestoreConfirmListener;
import restorelistener.RestoreDetailListener;
import restorelistener.RestorePackListener;

import android.accounts.Account;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Formatter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import common.BackupSuccessRecorder;
import util.BackupSyncManager;
import common.ToastHelper;
import util.FragmentHelper;
import util.PageTracker;
import restorehelper.RestoreCheck;

import com.miui.cloudbackup.CloudBackupApp;
import com.miui.cloudbackup.exception.UnsupportedHomeException;
import com.miui.cloudbackup.infos.DeviceId;
import com.miui.cloudbackup.manager.NetworkManager;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.task.query.DeviceIdQuerier;
import com.miui.cloudbackup.task.query.QueryPackSizeAndConfirmMeteredRestoreTask;
import com.miui.cloudbackup.utils.CloudBackupUtils;

import java.util.List;

import miuix.appcompat.app.AlertDialog;

import com.miui.cloudbackup.R;

import helper.AccountHelper;
import core.LauncherProgressProvider;

import protocol.RestorePackTempInfo;
import protocol.RestoreParams;
import protocol.RestorePackInfo;

import logging.Logger;

import base.BaseActivity;
import navigation.BackHandler;

/**
 * 系统恢复界面
 */
public class SystemRestoreActivity extends BaseActivity implements
        RestorePackListener,
        RestoreDetailListener,
        RestoreConfirmListener,
        RestoreFinishListener,
        QueryPackSizeAndConfirmMeteredRestoreTask.OnSizeQueryDoneListener {

    /**
     * Account read in onCreate. When it is null, setup stops there. It is rechecked in onResume
     * before the app is initialised, and passed to the detail and self-device pages and to
     * startRestore.
     */
    private Account account;
    /**
     * The pack chosen for restore. Null until a pack is selected, and null again after
     * onRestoreReset. Saved in onSaveInstanceState and read back in onCreate and again once the
     * device id query completes.
     */
    private RestorePackTempInfo tempInfo;

    /**
     * Non-null only while a device id query is pending; cancelDeviceIdQuery clears it after the
     * result is handled or on destroy.
     */
    private DeviceIdQuerier deviceIdQuerier;
    /**
     * Set only by a successful device id query; until then showRestoreChoice does nothing, so the
     * self-device page cannot appear earlier.
     */
    private DeviceId selfDeviceId;
    /**
     * Kept so that onPause can cancel the running size query; it is cleared on cancel.
     */
    private QueryPackSizeAndConfirmMeteredRestoreTask sizeQueryTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = AccountHelper.getAccount(this);
        // Returning here leaves the activity with no page and no device query; onDestroy then
        // finds a null querier and skips the cancel.
        if (account == null) {
            return;
        }

        getCompatActionBar().hide();

        // savedInstanceState is also handed to the query callback, which reads the saved state
        // again once the device id is known.
        if (savedInstanceState != null) {
            // Read here so tempInfo is set as soon as onCreate returns; onDeviceIdQueried reads
            // the same key again. A missing key gives null.
            tempInfo = (RestorePackTempInfo) savedInstanceState.getSerializable("restore_pack_temp_info");
        }
        queryDeviceId(savedInstanceState);
        BackupSyncManager.register(this);
        PageTracker.trackPage("system_restore", this);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.navigationBar));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener before cancelling means a late result has no callback to reach;
        // onDeviceIdQueried also checks isFinishing and isDestroyed.
        cancelDeviceIdQuery();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause drops an in-flight size query; checkNetworkBeforeRestore starts a new one
        // when it is needed again.
        cancelSizeQuery();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A failed account check skips app initialisation for this resume.
        if (!AccountHelper.checkAccount(this, account)) {
            return;
        }
        CloudBackupApp.init(this,true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pack is saved only after one has been chosen, so after a reset or before any
        // selection nothing is written.
        if (tempInfo != null) {
            outState.putSerializable("restore_pack_temp_info", tempInfo);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestorePackSelected(RestorePackInfo packInfo) {
        // Replaces any earlier choice with a fresh copy of the selected pack's device id, version
        // flag, backup time and content.
        tempInfo = new RestorePackTempInfo(packInfo.deviceId, packInfo.isV1, packInfo.backupTime, packInfo.restoreContent);

        // 恢复所有包
        tempInfo.setPackFlags(65535);
        showRestoreDetail();
    }

    /**
     * Builds a new RestoreDetailFragment from the account and tempInfo fields and replaces the
     * current page; tempInfo must be non-null. Reached from pack selection and from
     * onRestoreDetailRequested.
     */
    private void showRestoreDetail() {
        Fragment restoreDetailFragment = new RestoreDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("account", account);
        args.putInt("restore_flag", tempInfo.getPackFlags());
        args.putString("deviceId", tempInfo.getDeviceId());
        args.putLong("backup_time", tempInfo.getBackupTime());
        args.putBoolean("isV1", tempInfo.isV1());
        restoreDetailFragment.setArguments(args);

        FragmentHelper.replace(getSupportFragmentManager(), android.R.id.content, restoreDetailFragment);
    }

    @Override
    public void onPageDismissed() {
    }

    @Override
    public void onSelfDeviceRequested() {
        showRestoreChoice();
    }

    @Override
    public void onPackFlagsChosen(int restoreFlags, List noPermApps) {
        // The user's flags overwrite the all-packs value set at selection. Bit 2 is passed as
        // restoreContact, and RestoreCheck uses it with the no-permission apps to decide whether
        // the pack list page comes before the network check.
        tempInfo.setPackFlags(restoreFlags);
        boolean restoreContact =  (restoreFlags & 2) != 0;
        if (RestoreCheck.shouldShowPackList(restoreContact, noPermApps)) {
            showPackList(noPermApps);
        } else {
            checkNetworkBeforeRestore();
        }
    }

    @Override
    public void onFinishRequested() {
        finish();
    }

    @Override
    public void checkNetworkBeforeRestore() {
        // Attaching any network is the first gate: if none is available, a toast is shown and
        // nothing else happens.
        CloudBackupNetwork network = CloudBackupNetwork.createAnyNetwork(this);
        CloudBackupNetwork freeNetwork = CloudBackupNetwork.createFreeNetwork(this);
        try {
            NetworkManager.getInstance().attachNetwork(network);
        } catch (CloudBackupNetwork.NetworkNotAvailableException e) {
            ToastHelper.showToast(this, R.string.networkUnavailable);
            return;
        }
        // When bit 4 of the flags is set and the checked package is installed, the restore is
        // refused with a toast before any dialog.
        if ((tempInfo.getPackFlags() & 4) != 0) {
            if (CloudBackupUtils.isPkgInstalled(this, "com.tencent.mm")) {
                ToastHelper.showToast(this, R.string.wechatInstalled);
                return;
            }
        }
        // Whether the free network attaches picks the path. On success the plain confirmation
        // follows, restoring with dataSize 0. On NetworkNotAvailableException the pack size is
        // queried first, so the user confirms a size.
        try {
            NetworkManager.getInstance().attachNetwork(freeNetwork);
            showSelfDeviceConfirm();
        } catch (CloudBackupNetwork.NetworkNotAvailableException e) {
            startSizeQuery();
        }
    }

    /**
     * Runs on the shared thread pool with tempInfo's device id, version flag and flags; the result
     * arrives in onSizeQueryDone.
     */
    private void startSizeQuery() {
        sizeQueryTask = new QueryPackSizeAndConfirmMeteredRestoreTask(this, this,
                tempInfo.getDeviceId(), tempInfo.isV1(), tempInfo.getPackFlags(), false);
        sizeQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSizeQueryDone(long size) {
        showSizeConfirm(size);
    }

    /**
     * Returns to the starting page. It is used after dismissals and resets, and after a fresh
     * device id query.
     */
    private void showRestoreChoice() {
        if (selfDeviceId == null) {
            return;
        }
        Fragment  selfDeviceFragment = new SelfDeviceFragment();
        Bundle args = new Bundle();
        args.putParcelable("device_id", selfDeviceId);
        args.putParcelable("account", account);
        selfDeviceFragment.setArguments(args);
        FragmentHelper.replace(getSupportFragmentManager(), android.R.id.content, selfDeviceFragment);
    }

    private void showPackList(List noPermApps) {
        Fragment fragment = PackListFragment.newInstance(noPermApps);
        FragmentHelper.replace(getSupportFragmentManager(), android.R.id.content, fragment);
    }

    /**
     * The positive button starts the restore with dataSize 0; the negative button only records the
     * click.
     */
    private void showSelfDeviceConfirm() {
        PageTracker.trackDialogShow("pop_restore_self_device");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.selfRestoreDialogTitle));
        builder.setMessage(getString(R.string.selfRestoreDialogMessage));
        builder.setPositiveButton(getString(R.string.startRestore), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PageTracker.trackClick("pop_start_restore_confirm");
                restoreFromActivity(0);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PageTracker.trackClick("pop_start_restore_cancel");
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    private void showSizeConfirm(final long dataSize) {
        // The converted value is both formatted into the message and passed as the restore's data
        // size if the user confirms.
        final long megaSize = ByteUnits.convertSize(dataSize);
        // The formatted size fills the resource's format pattern, and the result is parsed as HTML
        // so markup in the string is rendered.
        Spanned message = Html.fromHtml(String.format(
                getString(R.string.meteredRestoreMessage),
                Formatter.formatFileSize(this, megaSize)));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.meteredRestoreTitle);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.startRestore), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                restoreFromActivity(megaSize);
            }
        });
        // A null listener makes cancel just dismiss the dialog.
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setCancelable(true);
        builder.show();
    }

    @Override
    public void onRestoreDetailRequested() {
        showRestoreDetail();
    }

    @Override
    public void onRestartHomeRequested(String homeDeviceId) {
        // The completion mark and RESULT_OK are set before finish. finish does not return from
        // this method, so the home intent below is still sent. Each of the three failures only
        // logs and shows a toast.
        BackupSuccessRecorder.markRestoreCompleted(this, true);
        setResult(RESULT_OK);
        finish();
        try {
            Logger.verbose("send restart intent to home");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // parseHome can throw the format and unsupported-home exceptions caught below, each
            // with its own toast.
            String pkgName = DeviceId.parseHome(homeDeviceId).nsHash;
            intent.setPackage(pkgName);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("Error starting home ActivityNotFoundException : " + e);
            ToastHelper.showToast(this, R.string.startHomeFailed);
        } catch (DeviceId.DeviceIdErrorFormatException e){
            Logger.error("Error starting home DeviceIdErrorFormatException : " + e);
            ToastHelper.showToast(this, R.string.startHomeFailed);
        } catch (UnsupportedHomeException e) {
            Logger.error("Error starting home UnsupportedHomeException : " + e);
            ToastHelper.showToast(this, R.string.unsupportedHome);
        }
    }

    @Override
    public void onRestoreDismissed() {
        showRestoreChoice();
    }

    @Override
    public void onRestoreReset() {
        // Dropping tempInfo also stops it from being saved on later recreation.
        tempInfo = null;
        showRestoreChoice();
    }

    private void queryDeviceId(Bundle savedInstanceState) {
        deviceIdQuerier = new DeviceIdQuerier();
        // The lambda captures savedInstanceState so the callback can tell a fresh start from a
        // recreation.
        deviceIdQuerier.setListener(() -> onDeviceIdQueried(savedInstanceState));
        deviceIdQuerier.startQuery(this);
    }

    private void cancelDeviceIdQuery() {
        if (deviceIdQuerier != null) {
            deviceIdQuerier.setListener(null);
            deviceIdQuerier.cancelQuery();
            deviceIdQuerier = null;
        }
    }

    private void cancelSizeQuery() {
        if (sizeQueryTask != null) {
            sizeQueryTask.cancel(true);
            sizeQueryTask = null;
        }
    }

    private void onDeviceIdQueried(Bundle savedInstanceState) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Ignores calls while the query is still running or after the querier was cleared, so only
        // the final result is handled once.
        if (deviceIdQuerier == null || deviceIdQuerier.isQuerying()) {
            return;
        }

        DeviceIdQuerier.QueryResult queryResult = deviceIdQuerier.getQueryResult();
        // On success the id is stored for showRestoreChoice; on failure an error toast is shown
        // and the activity finishes.
        if (queryResult instanceof DeviceIdQuerier.QuerySuccessResult) {
            Logger.info("SystemRestoreActivity_Log", "init selfDeviceId");
            selfDeviceId = ((DeviceIdQuerier.QuerySuccessResult) queryResult).deviceId;
        } else if (queryResult instanceof DeviceIdQuerier.QueryFailResult) {
            Logger.error("SystemRestoreActivity_Log",
                    "get selfDeviceId err : " + ((DeviceIdQuerier.QueryFailResult) queryResult).error);
            ToastHelper.showErrorToast(this, (Exception) ((DeviceIdQuerier.QueryFailResult) queryResult).error);
            finish();
        }

        // On recreation the fragment manager brings the previous page back, so only tempInfo is
        // restored; a fresh start shows the self-device page.
        if (savedInstanceState != null) {
            // 界面重建时取回之前保存的恢复包信息
            tempInfo = (RestorePackTempInfo) savedInstanceState.getSerializable("restore_pack_temp_info");
        } else {
            showRestoreChoice();
        }
        // Releases the querier; any later callback stops at the null check above.
        cancelDeviceIdQuery();
    }


    /**
     * Refuses to start while the current launcher progress state is one of the two types mapped to
     * the in-progress toasts, returning to the self-device page instead. Otherwise it starts the
     * restore from tempInfo with dataSize, which is 0 from the plain dialog or the converted size
     * from the size dialog, then opens the detail activity.
     */
    private void restoreFromActivity(long dataSize) {
        Logger.debug("SystemRestoreActivity_Log", "restore for " + tempInfo);
        LauncherProgressState processState = LauncherProgressProvider.getCurrentState();
        if (processState instanceof LauncherProgressListener) {
            ToastHelper.showToast(this, R.string.restoreInProgress);
            onRestoreDismissed();
            return;
        } else if (processState instanceof LauncherProgressBackup) {
            ToastHelper.showToast(this, R.string.backupInProgress);
            onRestoreDismissed();
            return;
        }

        if ((tempInfo.getPackFlags() & 4) != 0) {
            PageTracker.trackEvent("wechat_restore");
        }

        RestoreParams params = new RestoreParams(tempInfo.getPackFlags(), tempInfo.getRestoreContent());
        LauncherProgressProvider.startRestore(
                this, account, tempInfo.getDeviceId(), tempInfo.isV1(), false,
                params, dataSize, false);

        Intent intent = new Intent(this, CloudBackupDetailActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings back an existing detail activity in the task and clears
        // the activities above it, rather than stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("from_system_restore_activity", true);
        intent.putExtra("stat_key_source", "back_from_system_restore");
        startActivity(intent);
        finish();
    }

    /**
     * 返回键交给当前页面处理，没有页面时按默认方式返回
     */
    @Override
    public void onBackPressed() {
        // A fragment placed in content must implement BackHandler, because the cast below is
        // unchecked.
        Fragment top = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (top == null) {
            super.onBackPressed();
        } else {
            ((BackHandler) top).handleBackPressed();
        }
    }
}
