/*
 * Installs one app as a two-step task: INIT checks that the APK file exists, and INSTALL_APK
 * performs the install. The checker decides which path runs first. If it reports the package as
 * already existing, the APK install runs first, with installExistingPackage as the fallback.
 * Otherwise the order is reversed. Failures are wrapped in the nested exception types and passed
 * to breakTaskByException. onFinish deletes the APK file whatever the outcome.
 */
package com.miui.cloudbackup.task.restore;

import common.ApkInstaller;
import common.FileUtils;

import com.miui.cloudbackup.task.CloudBackupTask;

import java.io.File;
import java.io.IOException;

import miui.cloud.app.ExistingPackageInstaller;

import logging.Logger;

import restoredata.ExistingPackageChecker;

public class InstallApkTask extends CloudBackupTask implements RestoreApkTask {
    private final File mApkFile;
    private final String mPackageName;

    public InstallApkTask(CloudBackupTask.TaskContext taskContext, String pkgName, File apkFile) {
        super(taskContext);
        this.mPackageName = pkgName;
        this.mApkFile = apkFile;
    }

    private void initInstall() {
        if (FileUtils.notExists(this.mApkFile)) {
            Logger.warn(this.mPackageName + " does not exist");
            // A missing file is reported as InstallFileNotExistException.
            breakTaskByException(new InstallFileNotExistException("Apk file of " + this.mPackageName + " does not exist"));
        }
    }

    /**
     * Example: when the checker says the package exists but installPackageByApk throws
     * TaskException, installPackageIfExist is tried. If that also returns false, the task breaks
     * with InstallFailedException.
     */
    private void installApk() throws CloudBackupTask.TaskException {
        if (ExistingPackageChecker.getInstance().isPackageExisting(getContext(), this.mPackageName)) {
            try {
                installPackageByApk();
            } catch (CloudBackupTask.TaskException e) {
                if (!installPackageIfExist()) {
                    breakTaskByException(new InstallFailedException("installPackage : " + this.mPackageName + " NotFound."));
                }
            }
        } else if (!installPackageIfExist()) {
            installPackageByApk();
        }
    }

    private void installPackageByApk() throws CloudBackupTask.TaskException {
        Logger.info("start install package by apk");
        try {
            int status = ApkInstaller.install(getContext(), this.mPackageName, this.mApkFile);
            // Status 0 counts as success, and status 2 is logged as a time out and broken with
            // InstallTimeOutException. Any other value, for example 1, breaks with
            // InstallFailedException.
            if (status != 0) {
                if (status != 2) {
                    Logger.info("installPackage : " + this.mPackageName + " failed.");
                    breakTaskByException(new InstallFailedException("installPackage : " + this.mPackageName + " failed."));
                    return;
                }
                Logger.info("installPackage : " + this.mPackageName + " time out and need retry.");
                breakTaskByException(new InstallTimeOutException("installPackage : " + this.mPackageName + " time out."));
                return;
            }
            Logger.info("installPackage : " + this.mPackageName + " success.");
        } catch (InterruptedException e) {
            Logger.info("Interrupted");
            breakTaskByException(e);
        }
    }

    /**
     * Returns true on success. A failed install first breaks the task and then returns false.
     * Package not found is only logged before returning false. Either way the caller chooses what
     * to do next.
     */
    private boolean installPackageIfExist() {
        try {
            Logger.info("start install package if exist");
            ExistingPackageInstaller.installExistingPackage(getContext(), this.mPackageName);
            return true;
        } catch (ExistingPackageInstaller.InstallPackageFailedException e) {
            breakTaskByException(e);
            return false;
        } catch (ExistingPackageInstaller.InstallPackageNotFoundException e2) {
            Logger.error(e2);
            return false;
        }
    }

    @Override
    public String getPackageName() {
        return this.mPackageName;
    }

    @Override
    public String getTaskName() {
        // Appends the package name to the base task name, separated by " : ".
        return super.getTaskName() + " : " + this.mPackageName;
    }

    @Override
    protected void onFinish(boolean isBreak) {
        // The APK is deleted whether or not the task broke. A delete failure is logged rather than
        // thrown.
        try {
            FileUtils.delete(this.mApkFile);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    @Override
    protected CloudBackupTask.RunTaskStep runTaskAtStep(CloudBackupTask.RunTaskStep step) throws CloudBackupTask.TaskException {
        // A null step starts at INIT, INIT leads to INSTALL_APK, and returning null after
        // INSTALL_APK ends the task.
        if (step == null) {
            return InstallApkTaskStep.INIT;
        }
        if (InstallApkTaskStep.INIT == step) {
            initInstall();
            return InstallApkTaskStep.INSTALL_APK;
        } else if (InstallApkTaskStep.INSTALL_APK == step) {
            installApk();
            return null;
        } else {
            throw new IllegalStateException("should not reach here");
        }
    }

    public static class InstallFailedException extends Exception {
        public InstallFailedException(String message) {
            super(message);
        }
    }

    public static class InstallFileNotExistException extends Exception {
        public InstallFileNotExistException(String message) {
            super(message);
        }
    }

    /**
     * Only these two step constants exist, and they are compared by reference in runTaskAtStep.
     */
    public static final class InstallApkTaskStep extends CloudBackupTask.RunTaskStep {
        public static final InstallApkTaskStep INIT = new InstallApkTaskStep("INIT");
        public static final InstallApkTaskStep INSTALL_APK = new InstallApkTaskStep("INSTALL_APK");

        private InstallApkTaskStep(String stepName) {
            super(stepName);
        }
    }

    public static class InstallTimeOutException extends Exception {
        public InstallTimeOutException(String message) {
            super(message);
        }
    }
}
