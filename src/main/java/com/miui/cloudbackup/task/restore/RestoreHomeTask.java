/*
 * Restores the launcher home screen for one home package and device id by collecting content Uris
 * for the layout files in one shared directory and for the saved icons of apps placed on the
 * launcher, then passing both lists to a HomeBackupRestoreOperator. runOnNetworkAtStep drives a
 * single RESTORE_HOME_SCREEN step: a null step returns it, and running it returns null to finish.
 * Failures inside the operator call end the task through breakTaskByException. When mIgnoreError
 * is set, restoreHomeScreen catches the resulting TaskException and logs it instead.
 */
package com.miui.cloudbackup.task.restore;

import android.net.Uri;
import android.os.RemoteException;

import common.BackupFileNames;
import common.BackupSuccessRecorder;

import com.miui.cloudbackup.helper.HomeBackupRestoreOperator;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.task.CloudBackupRunOnNetworkTask;
import com.miui.cloudbackup.task.CloudBackupTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import event.DownloadStatEvent;
import logging.Logger;

import stat.BackupSessionStat;
import stat.ErrorDetail;

import restoreinfo.AppRestoreInfo;

public class RestoreHomeTask extends CloudBackupRunOnNetworkTask {
    private final String mDeviceId;
    private final String mHomePkgName;
    /**
     * Apps whose icons sit on the launcher, keyed by package name; only the keys are read when
     * collecting icon files.
     */
    private final Map<String, AppRestoreInfo> mIconOnLauncherApps;
    private final File mHomeSharedDir;
    private final File mIconSharedDir;
    /**
     * When true, a TaskException raised during the restore is logged and the step completes
     * normally.
     */
    private final boolean mIgnoreError;
    public RestoreHomeTask(NetworkTaskContext context, String deviceId, String homePkgName, Map<String, AppRestoreInfo> iconOnLauncherApps, File homeSharedDir, File iconSharedDir, boolean ignoreError) {
        super(context);
        mDeviceId = deviceId;
        mHomePkgName = homePkgName;
        mIconOnLauncherApps = iconOnLauncherApps;
        mHomeSharedDir = homeSharedDir;
        mIconSharedDir = iconSharedDir;
        mIgnoreError = ignoreError;
    }

    public static class RestoreHomeTaskStep extends RunTaskStep {
        public static final RestoreHomeTaskStep RESTORE_HOME_SCREEN = new RestoreHomeTaskStep("RESTORE_HOME_SCREEN");

        private RestoreHomeTaskStep(String name) {
            super(name);
        }
    }
    /**
     * The operator is built with the account, home package and device id and receives layout Uris
     * and icon Uris as two separate lists. Operator, interrupt and NullPointerException failures
     * break the task, while a RemoteException is only logged.
     */
    private void doRestoreHomeScreen() {
        try {
            HomeBackupRestoreOperator homeOperator = new HomeBackupRestoreOperator(getContext(), getAccount(), mHomePkgName, mDeviceId);
            homeOperator.setHomeItems(getHomeFileUris(), getIconOnLauncherUris());
        } catch (HomeBackupRestoreOperator.HomeOperationException e) {
            Logger.error("restore home files failed");
            breakTaskByException(e);
        } catch (InterruptedException e) {
            Logger.error("InterruptedException occurs when binding home service");
            breakTaskByException(e);
        } catch (NullPointerException e) {
            DownloadStatEvent.RESTORE_HOME_BINDER_FAILED.report(BackupSessionStat.RESTORE_SESSION_RESTORE_HOME_DO_RESTORE_HOME_SCREEN, ErrorDetail.ANDROID_SYSTEM_BINDER, e, "NullPointerException occurs when binding home service");
            Logger.error("NullPointerException occurs when binding home service");
            breakTaskByException(e);
        } catch (RemoteException e){
            // We do not process the restoration error caused by the remote end throwing a RemoteException,
            // but just log it.
            Logger.error("RemoteException, miui home will kill self");
        }
    }

    /**
     * mHomeSharedDir must be an existing directory, since listFiles returns null otherwise; files
     * without a Uri from BackupSuccessRecorder are left out.
     */
    private ArrayList<Uri> getHomeFileUris() {
        ArrayList<Uri> files = new ArrayList<>();
        for (File file : mHomeSharedDir.listFiles()) {
            Uri fileUri = BackupSuccessRecorder.getFileUri(getContext(), file);
            if (fileUri != null) {
                files.add(fileUri);
            }
        }
        return files;
    }

    /**
     * For each package key the icon is looked up by the name BackupFileNames gives for that
     * package inside mIconSharedDir. A missing file, or one with no Uri, is skipped, so the list
     * can be shorter than the map.
     */
    private ArrayList<Uri> getIconOnLauncherUris() {
        ArrayList<Uri> iconUris = new ArrayList<>();
        Set<String> pkgs = mIconOnLauncherApps.keySet();
        for (String pkgName : pkgs) {
            File iconFile = new File(mIconSharedDir, BackupFileNames.getIconFileName(pkgName));
            if (iconFile.exists()) {
                Uri iconUri = BackupSuccessRecorder.getFileUri(getContext(), iconFile);
                if (iconUri != null) {
                    iconUris.add(iconUri);
                }
            }
        }
        return iconUris;
    }

    /**
     * Only TaskException is caught here, so other runtime exceptions from the restore still
     * propagate even when mIgnoreError is true.
     */
    private void restoreHomeScreen() throws TaskException {
        try {
            // breakTaskByException throws TaskException without declaring it
            if (false) {
                throw (TaskException) null;
            }
            doRestoreHomeScreen();
        } catch (TaskException e) {
            if (mIgnoreError) {
                Logger.warn("restore home screen by error " + e + ", IGNORE.");
            }else {
                throw e;
            }
        }
    }

    @Override
    protected RunTaskStep runOnNetworkAtStep(CloudBackupNetwork network, RunTaskStep step) throws TaskException {
        if (step == null) {
            return RestoreHomeTaskStep.RESTORE_HOME_SCREEN;
        } else if (RestoreHomeTaskStep.RESTORE_HOME_SCREEN == step) {
            restoreHomeScreen();
            return null;
        } else {
            throw new IllegalStateException("should not reach here");
        }
    }
}
