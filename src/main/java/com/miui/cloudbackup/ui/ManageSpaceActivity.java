/*
 * Lists the account's cloud backup packs and lets the user delete one. Each onStart runs a
 * device-id query first; once it ends, whether or not it succeeded, the list adapter is created
 * once and a shared query network drives a user-device summary query and a paged pack query. The
 * listeners of those queries push results into the adapter and into the loading/retry panel. A
 * delete goes through a confirm dialog and a background RemoveBackupTask, with at most one task
 * held in removeTask. onStop cancels all queries, the task and the dialog.
 */
package com.miui.cloudbackup.ui;

import account.AccountInfo;

import adapter.PackAdapter;

import android.accounts.Account;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import base.BaseActivity;

import binder.SummaryBinder;

import com.miui.cloudbackup.CloudBackupApp;
import com.miui.cloudbackup.infos.DeviceId;
import com.miui.cloudbackup.server.RemoteServiceException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.task.query.DeviceIdQuerier;
import com.miui.cloudbackup.task.query.OnQueryStateChangedListener;
import com.miui.cloudbackup.task.query.PagePackUiSummaryQuerier;
import com.miui.cloudbackup.task.query.UserDeviceSummaryQuerier;

import decoration.ListDecoration;

import helper.AccountHelper;
import core.LauncherProgressProvider;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import restoretask.LauncherProgressListener;

import logging.Logger;

import miuix.animation.Folme;
import miuix.appcompat.app.AlertDialog;
import miuix.recyclerview.widget.RecyclerView;

import progress.ProgressNotifier;

import request.BackupRequestClient;

import com.miui.cloudbackup.R;

import summary.PackUiSummary;

import common.BackupSuccessRecorder;
import util.BackupSyncManager;
import util.BackupViewHelper;
import util.PageTracker;
import common.ToastHelper;

public class ManageSpaceActivity extends BaseActivity
        implements View.OnClickListener, PackAdapter.Listener, ProgressNotifier.Callback {

    private View summaryView;
    private SummaryBinder summaryBinder;
    private TextView retryText;
    private RecyclerView recyclerView;
    private Account account;
    private PackAdapter adapter;
    private DeviceIdQuerier deviceIdQuerier;
    private PagePackUiSummaryQuerier pagePackQuerier;
    private UserDeviceSummaryQuerier userDeviceQuerier;
    /**
     * Null until the device-id query succeeds, and it stays null on failure. The adapter and the
     * delete message are built with whatever value it holds at that point.
     */
    private DeviceId selfDeviceId;
    private AlertDialog confirmDialog;
    /**
     * Non-null means a delete is in flight. startRemoveTask sets it, and it is cleared either by
     * the task when it finishes or by cancelRemoveTask.
     */
    private RemoveBackupTask removeTask;
    /**
     * Packs deleted during this activity's life. The whole set is passed to the adapter with every
     * pack list, and it is emptied whenever a new pack query starts.
     */
    private Set<PackUiSummary> removedItems;
    /**
     * Last padding level reported to onExtraPaddingLevelChanged, 0 until the first call. It is
     * kept so applyListLayout can apply it again when the adapter is first created.
     */
    private int displayMode;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        account = AccountHelper.getAccount(this);
        // Without an account, setContentView and every view lookup below are skipped, so all view
        // fields stay null.
        if (account == null) return;

        setContentView(R.layout.backup_activity_manage_list);

        getCompatActionBar().setTitle(getString(R.string.manage_space));
        getCompatActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.activity_background)));
        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.activity_background));
        // Created here, before any query exists that could clear it.
        removedItems = new HashSet<>();
        summaryView = findViewById(R.id.loading_layout);
        retryText = summaryView.findViewById(R.id.retry_text);
        recyclerView = findViewById(R.id.list_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setSpringEnabled(false);
        Folme.useAt(retryText)
                .touch()
                .handleTouchOf(retryText);
        // Drives the loading label, the retry text and the count label. Only updateProgressView
        // feeds it.
        summaryBinder = new SummaryBinder(summaryView.findViewById(R.id.label_loading_pkg),
                retryText,
                summaryView.findViewById(R.id.label_pkg_id_and_size));

        BackupSyncManager.register(this);
        PageTracker.trackPage("manage_backup_list", this);

        BackupViewHelper.bindHeader(findViewById(R.id.date_header), recyclerView);

        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.activity_background));
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!AccountHelper.checkAccount(this, account)) return;

        // onStop cancels and drops the device-id querier, so every start reruns the whole chain:
        // device id, then adapter setup, then the pack and user-device queries.
        startDeviceIdQuery();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!AccountHelper.checkAccount(this, account)) return;
        CloudBackupApp.init(this, true);
        LauncherProgressProvider.onActivityResumed(this);
        // Refreshes the header rows on each resume. It does nothing until the device-id query has
        // created the adapter.
        updateAdapterDevices();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LauncherProgressProvider.onActivityPaused(this);
        AccountHelper.checkAccount(this, account);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops all background work while the activity is hidden. onStart restarts the queries,
        // but a cancelled delete is not resumed.
        stopDeviceIdQuery();
        stopUserDeviceQuery();
        stopPagePackQuery();
        cancelRemoveTask();
        dismissDialog();
        AccountHelper.checkAccount(this, account);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AccountHelper.checkAccount(this, account);
    }

    @Override
    public void onExtraPaddingLevelChanged(final int id) {
        super.onExtraPaddingLevelChanged(id);

        displayMode = id;
        applyListLayout();
    }

    @Override
    public void onTaskStarted() { }

    @Override
    public void onTaskFinished() { }

    @Override
    public void onTaskProgressChanged() {
        // A progress change only refreshes the header rows, which read launcher progress state.
        updateAdapterDevices();
    }

    @Override
    public void onClick(final View v) {
        // The retry text has this listener only while the page query holds an exception. A tap
        // resumes the paged query and restarts the user-device query.
        if (v.getId() == R.id.retry_text) {
            continuePagePackQuery();
            refreshUserDevices();
        }
    }

    @Override
    public void onDeleteClick(final View v, final PackUiSummary item) {
        // Only one delete may run at a time, so a second tap shows a toast instead of a second
        // dialog.
        if (hasRunningRemoveTask()) {
            Logger.info("ManageSpaceActivity_Log", "remove task is running");
            ToastHelper.showToast(this, R.string.toast_local_task_running);
            return;
        }

        showDeleteDialog(item);
    }

    private void showDeleteDialog(final PackUiSummary item) {
        // Stored so that dismissDialog can cancel it in onStop.
        confirmDialog = new AlertDialog.Builder(this)
                .setMessage(buildDeleteMessage(item))
                .setPositiveButton(getString(R.string.button_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        PageTracker.trackEvent("delete_backup", "ManageSpaceActivity");
                        // The check in onDeleteClick ran when the dialog opened, so it is repeated
                        // at the moment the button is pressed.
                        if (isRemoving(ManageSpaceActivity.this)) {
                            Logger.warn("ManageSpaceActivity_Log", "there is a running remove task!");
                            return;
                        }

                        startRemove(ManageSpaceActivity.this, item);
                    }
                })
                .setNegativeButton(getString(R.string.button_cancel), null)
                .show();
    }

    private String buildDeleteMessage(final PackUiSummary item) {
        // A pack that matches this device gets a fixed self label in the message; any other pack
        // uses its own title.
        if (item.deviceId.matches(selfDeviceId, true)) {
            return String.format(getString(R.string.pack_delete_ok_msg), getString(R.string.msg_backup_self));
        } else {
            return String.format(getString(R.string.pack_delete_ok_msg), item.getTitle(this, true, selfDeviceId, true));
        }
    }

    private void startDeviceIdQuery() {
        deviceIdQuerier = new DeviceIdQuerier();
        // The listener only forwards. onDeviceIdQueried ignores calls that arrive while the query
        // is still running.
        deviceIdQuerier.setListener(() -> onDeviceIdQueried());
        deviceIdQuerier.startQuery(this);
    }

    private void stopDeviceIdQuery() {
        // The listener is detached first and the field is nulled, so any later callback returns
        // early in onDeviceIdQueried.
        if (deviceIdQuerier == null) return;

        deviceIdQuerier.setListener(null);
        deviceIdQuerier.cancelQuery();
        deviceIdQuerier = null;
    }

    private void onDeviceIdQueried() {
        // Returns when called after stopDeviceIdQuery. The next check skips intermediate state
        // changes that arrive while the query is still running.
        if (deviceIdQuerier == null) return;
        if (deviceIdQuerier.isQuerying()) return;

        final DeviceIdQuerier.QueryResult result = deviceIdQuerier.getQueryResult();
        if (result instanceof DeviceIdQuerier.QuerySuccessResult) {
            Logger.info("ManageSpaceActivity_Log", "init selfDeviceId");
            selfDeviceId = ((DeviceIdQuerier.QuerySuccessResult) result).deviceId;
        } else if (result instanceof DeviceIdQuerier.QueryFailResult) {
            Logger.error("ManageSpaceActivity_Log", "get selfDeviceId err : " + ((DeviceIdQuerier.QueryFailResult) result).error);
        }
        // Created once per activity instance. Later onStart runs reuse it, so the item decoration
        // is not added twice and the adapter keeps its first selfDeviceId.
        if (adapter == null) {
            adapter = new PackAdapter(this, selfDeviceId, this);
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new ListDecoration(this));
            applyListLayout();
        }

        // One network object is shared by both queries started below.
        final CloudBackupNetwork network = CloudBackupNetwork.createAnyQueryNetwork(getApplicationContext());
        startUserDeviceQuery(network);
        startPagePackQuery(network);
        updateAdapterDevices();

        // The device-id querier is released once its single result has been used.
        stopDeviceIdQuery();
    }

    private void startPagePackQuery(final CloudBackupNetwork network) {
        pagePackQuerier = new PagePackUiSummaryQuerier(network, false);
        pagePackQuerier.setListener(new OnQueryStateChangedListener() {
            @Override
            public void onQueryStateChanged() {
                // Skips UI updates once the activity is finishing or destroyed.
                if (isFinishing() || isDestroyed()) return;

                refreshPackList(ManageSpaceActivity.this);
                refreshProgress(ManageSpaceActivity.this);
            }
        });
        pagePackQuerier.startQuery(this);
        // A fresh pack query starts from an empty removed set.
        removedItems.clear();

        // Pushes the querier's initial state into the list and the panel right away, before any
        // callback arrives.
        updatePackList();
        updateProgressView();
    }

    private void continuePagePackQuery() {
        if (pagePackQuerier == null) return;

        // Resumes paged loading on the same querier; the retry tap is the only caller.
        pagePackQuerier.continueQuery(this);
        updateProgressView();
    }

    private void stopPagePackQuery() {
        if (pagePackQuerier == null) return;

        // The querier field is kept after the stop, so updateProgressView can still read its final
        // state.
        pagePackQuerier.cancelQuery();
        pagePackQuerier.setListener(null);
        updateProgressView();
    }

    private void startUserDeviceQuery(final CloudBackupNetwork network) {
        userDeviceQuerier = new UserDeviceSummaryQuerier(network, false);
        userDeviceQuerier.setListener(new OnQueryStateChangedListener() {
            @Override
            public void onQueryStateChanged() {
                refreshUserDeviceSummary(ManageSpaceActivity.this);
                refreshProgress(ManageSpaceActivity.this);
            }
        });
        userDeviceQuerier.startQuery(this);
        updateUserDeviceSummary();
    }

    /**
     * Cancels and restarts the same querier. It runs on retry and after a successful delete, so
     * the device summary is fetched again.
     */
    private void refreshUserDevices() {
        if (userDeviceQuerier == null) return;

        userDeviceQuerier.cancelQuery();
        userDeviceQuerier.startQuery(this);
        updateUserDeviceSummary();
    }

    private void stopUserDeviceQuery() {
        if (userDeviceQuerier == null) return;

        userDeviceQuerier.cancelQuery();
        userDeviceQuerier.setListener(null);
        updateUserDeviceSummary();
    }

    private void dismissDialog() {
        // Only a dialog that is still showing gets cancelled and cleared.
        if (confirmDialog == null) return;
        if (!confirmDialog.isShowing()) return;

        confirmDialog.cancel();
        confirmDialog = null;
    }

    private boolean hasRunningRemoveTask() {
        return removeTask != null;
    }

    /**
     * These static relays let the anonymous listeners and the static task call instance methods
     * through an activity reference.
     */
    private static void startRemove(final ManageSpaceActivity activity, final PackUiSummary item) {
        activity.startRemoveTask(item);
    }

    private void startRemoveTask(final PackUiSummary item) {
        // The task gets the application context and only a weak reference to the activity. The
        // local-delete flag is always false.
        removeTask = new RemoveBackupTask(getApplicationContext(),
                account,
                selfDeviceId,
                false,
                new WeakReference<>(this),
                item);
        // The thread pool executor runs the task in parallel, instead of on AsyncTask's default
        // serial executor.
        removeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelRemoveTask() {
        if (removeTask == null) return;

        // cancel(true) may interrupt the worker. A cancelled AsyncTask skips onPostExecute, so
        // removedItems is not updated. Clearing the field allows a new delete.
        removeTask.cancel(true);
        removeTask = null;
    }

    private static boolean isRemoving(final ManageSpaceActivity activity) {
        return activity.hasRunningRemoveTask();
    }

    private void applyListLayout() {
        BackupViewHelper.applyListPadding(getApplicationContext(), displayMode, recyclerView);
        BackupViewHelper.applyViewPadding(getApplicationContext(), displayMode, summaryView);
    }

    private void updateProgressView() {
        // The panel is hidden only when the query is idle and has no error. While querying it is
        // visible with no retry; with an error it is visible and the retry text is clickable.
        if (!pagePackQuerier.isQuerying() && (pagePackQuerier.getPageQueryException() == null)) {
            summaryView.setVisibility(View.GONE);
        } else {
            summaryView.setVisibility(View.VISIBLE);
            if (pagePackQuerier.getPageQueryException() != null) {
                retryText.setOnClickListener(this);
            } else {
                retryText.setOnClickListener(null);
            }
            summaryBinder.update(this,
                    pagePackQuerier.isQuerying(),
                    pagePackQuerier.getPackLoadedCount(),
                    pagePackQuerier.getPackTotalCount(),
                    pagePackQuerier.getPageQueryException() != null);
        }
    }

    private void updatePackList() {
        if (adapter == null) return;
        // Each call hands over the whole current list together with the removed set.
        adapter.setPackItems(pagePackQuerier.getPackUiSummaryList(), removedItems);
    }

    private void updateAdapterDevices() {
        if (adapter == null) return;

        // Each of the three header items stays null when its source is absent, and all three go to
        // the adapter together.
        PackAdapter.SummaryItem deviceItem = null;
        // The device row needs launcher progress to be enabled and the own device id to be known.
        if (LauncherProgressProvider.isEnabled()) {
            if (selfDeviceId != null) {
                deviceItem = new PackAdapter.SummaryItem(selfDeviceId.toString(), false);
            }
        }

        PackAdapter.SummaryItem accountItem = null;
        LauncherProgressListener listener = LauncherProgressProvider.getListener();
        if (listener != null) {
            final AccountInfo info = listener.getAccountInfo();
            accountItem = new PackAdapter.SummaryItem(info.getNickName(), info.getEmail());
        }

        PackAdapter.SummaryItem removeItem = null;
        // Describes the pack being deleted by its package name and version, for as long as
        // removeTask is set.
        if (hasRunningRemoveTask()) {
            removeItem = new PackAdapter.SummaryItem(
                    removeTask.getItem().packInfo.packageName, removeTask.getItem().packInfo.version);
        }

        adapter.setDeviceItems(deviceItem, accountItem, removeItem);
    }

    private void updateUserDeviceSummary() {
        if (adapter == null) return;
        // Passes both the querying flag and the current summary, so the adapter sees the loading
        // state as well as the data.
        adapter.setUserDeviceSummary(userDeviceQuerier.isQuerying(), userDeviceQuerier.getUserDeviceSummary());
    }

    /**
     * Deletes one pack on a worker thread. The result is the returned exception, where null means
     * success.
     */
    private static class RemoveBackupTask extends AsyncTask<Void, Void, Exception> {

        private final Context context;
        private final Account account;
        private final DeviceId deviceId;
        /**
         * Passed straight to BackupRequestClient.execute.
         */
        private final Boolean deleteLocalFlag;
        private final WeakReference<ManageSpaceActivity> activityRef;
        private final PackUiSummary item;

        public RemoveBackupTask(final Context context,
                                final Account account,
                                final DeviceId deviceId,
                                final Boolean deleteLocalFlag,
                                final WeakReference<ManageSpaceActivity> activityRef,
                                final PackUiSummary item) {
            this.context = context;
            this.account = account;
            this.deviceId = deviceId;
            this.deleteLocalFlag = deleteLocalFlag;
            this.activityRef = activityRef;
            this.item = item;
        }

        PackUiSummary getItem() {
            return item;
        }

        @Override
        protected void onPreExecute() {
            // removeTask is assigned before executeOnExecutor calls this on the UI thread, so the
            // refresh already shows the row for the pack being deleted.
            final ManageSpaceActivity activity = getActivity();
            if (activity != null) {
                refreshAdapterDevices(activity);
            }
        }

        @Override
        protected Exception doInBackground(final Void... params) {
            try {
                // Uses a download network, unlike the query network of the lists.
                final CloudBackupNetwork network = CloudBackupNetwork.createAnyDownloadNetwork(context);
                final String packageName = item.packInfo.packageName;
                BackupRequestClient.execute(network, deleteLocalFlag, packageName, item.packInfo.version);
                // If the pack's name parses to this device's id, the last-success record is
                // cleared. A name that fails to parse only skips that step, since the delete
                // has already run.
                if (deviceId != null && deviceId.matches(DeviceId.parse(packageName), true)) {
                    Logger.info("ManageSpaceActivity_Log", "clear last success backup time record");
                    BackupSuccessRecorder.clearRecord(context, account);
                }
            } catch (InterruptedException | CloudBackupNetwork.NetworkNotAvailableException e) {
                return e;
            } catch (RemoteServiceException e) {
                return e;
            } catch (DeviceId.DeviceIdErrorFormatException e) {
                Logger.warn("ManageSpaceActivity_Log", "pack name is not a device id");
            }
            return null;
        }

        private ManageSpaceActivity getActivity() {
            return activityRef.get();
        }

        @Override
        protected void onPostExecute(final Exception e) {
            onRemoveFinished(e);
        }

        private void onRemoveFinished(final Exception e) {
            // The weak reference may already be cleared if the activity has gone.
            final ManageSpaceActivity activity = getActivity();
            if (activity != null) {
                // The field is cleared before the refresh, so the delete row disappears and a new
                // delete is allowed.
                activity.setRemoveTask(null);
                refreshAdapterDevices(activity);
            }
            if (e != null) {
                // The application context lets the error toast show even when the activity has
                // gone.
                ToastHelper.showErrorToast(this.context, e);
            } else {
                if (activity != null) {
                    // On success the pack is marked removed, the list is refreshed, and the
                    // user-device summary is fetched again.
                    activity.getRemovedItems().add(this.item);
                    refreshPackList(activity);
                    reloadUserDevices(activity);
                }
                ToastHelper.showToast(activity, R.string.msg_done);
            }
        }
    }

    private Set<PackUiSummary> getRemovedItems() {
        return removedItems;
    }

    private void setRemoveTask(final RemoveBackupTask removeTask) {
        this.removeTask = removeTask;
    }

    private static void reloadUserDevices(final ManageSpaceActivity activity) {
        activity.refreshUserDevices();
    }

    private static void refreshProgress(final ManageSpaceActivity activity) {
        activity.updateProgressView();
    }

    private static void refreshPackList(final ManageSpaceActivity activity) {
        activity.updatePackList();
    }

    private static void refreshAdapterDevices(final ManageSpaceActivity activity) {
        activity.updateAdapterDevices();
    }

    private static void refreshUserDeviceSummary(final ManageSpaceActivity activity) {
        activity.updateUserDeviceSummary();
    }
}
