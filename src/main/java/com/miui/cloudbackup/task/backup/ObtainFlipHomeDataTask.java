/*
 * Turns the data of the active flip-home package into one packed backup file and records it as an
 * InstalledAppInfo. runTaskAtStep drives two steps in order: first the cache and temp directories
 * are created, then every bundle from the operator is copied from its file descriptor into the
 * temp directory. The temp directory is then packed into a single file in the cache directory and
 * emptied. The packed file's path and hash are stored under the active package name in the map
 * that getInstalledAppInfoMap returns.
 */
package com.miui.cloudbackup.task.backup;

import libcore.io.IoUtils;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import common.BackupFileNames;
import files.DirPacker;
import common.FileUtils;

import com.miui.cloudbackup.helper.FlipHomeBackupRestoreOperator;
import com.miui.cloudbackup.task.CloudBackupTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.Logger;

import backupinfo.BackupAppInfo;
import backupinfo.BackupFileInfo;
import backupinfo.InstalledAppInfo;

public class ObtainFlipHomeDataTask extends CloudBackupTask {
    private static final String TAG = "ObtainFlipHomeDataTask";

    /**
     * Holds the packed output file; this task creates it but never clears it.
     */
    private final File mCacheDir;
    private final String mActiveFlipHomePkgName;
    /**
     * Staging area for the copied files; it is packed as a whole, so whatever sits in it goes into
     * the package.
     */
    private final File mTempDir;

    private Map<String, InstalledAppInfo> mInstalledAppInfoMap;

    public static class MakeDirFailedException extends Exception {
        public MakeDirFailedException(Throwable cause) {
            super(cause);
        }
    }

    public static class ObtainFlipHomeDataTaskStep extends RunTaskStep {
        public ObtainFlipHomeDataTaskStep(String label) {
            super(label);
        }

        public static final ObtainFlipHomeDataTaskStep INIT_OBTAIN_DATA =
                new ObtainFlipHomeDataTaskStep("INIT_OBTAIN_DATA");
        public static final ObtainFlipHomeDataTaskStep OBTAIN_FLIP_HOME_DATA =
                new ObtainFlipHomeDataTaskStep("OBTAIN_FLIP_HOME_DATA");
    }



    public ObtainFlipHomeDataTask(
        TaskContext context,
        String activeFlipHomePkgName,
        File cacheDir,
        File tempDir) {
        super(context);
        mActiveFlipHomePkgName = activeFlipHomePkgName;
        mCacheDir = cacheDir;
        mTempDir = tempDir;
    }

    private void initObtainData() {
        // step 1：初始化目录
        try {
            // mkdirs returns false when the directory already exists, so the isDirectory check
            // lets an existing directory through and only a real failure throws.
            if (!mCacheDir.mkdirs() && !mCacheDir.isDirectory()) {
                throw new IOException("make dir failed, path: " + mCacheDir.getAbsolutePath());
            }
            if (!mTempDir.mkdirs() && !mTempDir.isDirectory()) {
                throw new IOException("make dir failed, path: " + mTempDir.getAbsolutePath());
            }
        } catch (Exception e) {
            // Both failures are wrapped in MakeDirFailedException before being handed to
            // breakTaskByException.
            breakTaskByException(new MakeDirFailedException(e));
        }
    }

    private void obtainFlipHomeData() {
        List<Bundle> flipHomesData = null;
        try {
            // The map is created only here, so getInstalledAppInfoMap returns null if this step
            // has not run.
            mInstalledAppInfoMap = new HashMap<>();
            FlipHomeBackupRestoreOperator flipHomeOperator = new FlipHomeBackupRestoreOperator(getContext());
            // step 2：拉取 Flip Home
            flipHomesData = flipHomeOperator.getFlipHomes();

            for (Bundle bundle : flipHomesData) {
                String fileName = null;
                File outFile = null;
                ParcelFileDescriptor fd = null;
                FileInputStream fis = null;
                FileOutputStream fos = null;
                try {
                    fileName = bundle.getString("fileName");
                    // The file name comes from the bundle, so the resolved path is checked against
                    // the temp directory before anything is created.
                    outFile = new File(mTempDir, fileName);
                    if (!isInsideDir(mTempDir, outFile)) {
                        throw new IOException("invalid file name: " + fileName);
                    }
                    // createNewFile returns false when the name already exists, for example when
                    // two bundles carry the same file name.
                    if (!outFile.createNewFile()) {
                        breakTaskByException(new IOException("create file failed, path: " + outFile.getAbsolutePath()));
                    }
                    fd = (ParcelFileDescriptor) bundle.getParcelable("parcelFileDescriptor");
                    Logger.info(TAG, "read file: " + fileName);
                    fis = new FileInputStream(fd.getFileDescriptor());
                    fos = new FileOutputStream(outFile);
                    android.os.FileUtils.copy(fis, fos);
                } finally {
                    IoUtils.closeQuietly(fis);
                    IoUtils.closeQuietly(fos);
                    IoUtils.closeQuietly(fd);
                }
            }
            // All copied files go into one package whose name BackupFileNames gives for
            // "flipHome", and the temp directory is emptied once they are packed.
            File flipHomePackageFile = new File(mCacheDir, BackupFileNames.getFileName("flipHome"));
            DirPacker.pack(mTempDir, flipHomePackageFile);
            FileUtils.clearDir(mTempDir);
            BackupFileInfo flipHomeFileInfo =
                    BackupFileInfo.BackupFileInfoFactory.create(flipHomePackageFile.getAbsolutePath());
            BackupAppInfo backupAppInfo =
                    new BackupAppInfo(
                            mActiveFlipHomePkgName,
                            mActiveFlipHomePkgName,
                            "1.0.0",
                            100,
                            flipHomeFileInfo.hash);
            mInstalledAppInfoMap.put(
                    mActiveFlipHomePkgName,
                    new InstalledAppInfo(
                            backupAppInfo,
                            flipHomeFileInfo,
                            false,
                            flipHomePackageFile.getAbsolutePath(),
                            false));
        } catch (InterruptedException e) {
            breakTaskByException(e);
        } catch (FlipHomeBackupRestoreOperator.FlipHomeOperationException e) {
            breakTaskByException(e);
        } catch (RemoteException e) {
            breakTaskByException(e);
        } catch (IOException e) {
            breakTaskByException(e);
        } finally {
            // Closes the descriptor of every bundle again, which also covers bundles the loop
            // never reached because an earlier copy threw.
            if (flipHomesData != null) {
                for (Bundle bundle : flipHomesData) {
                    IoUtils.closeQuietly((ParcelFileDescriptor) bundle.getParcelable("parcelFileDescriptor"));
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. Example: dir /d/tmp and
     * name "../x" give /d/x, which lacks the prefix "/d/tmp/" and returns false. Adding the
     * separator also rejects /d/tmp2/x, which a bare "/d/tmp" prefix would accept.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    public Map<String, InstalledAppInfo> getInstalledAppInfoMap() {
        return mInstalledAppInfoMap;
    }

    @Override
    protected RunTaskStep runTaskAtStep(RunTaskStep step) {
        // Maps null to the first step and each step to the next one, returning null after
        // OBTAIN_FLIP_HOME_DATA. Any other step object is rejected.
        if (step == null) {
            return ObtainFlipHomeDataTaskStep.INIT_OBTAIN_DATA;
        } else if (ObtainFlipHomeDataTaskStep.INIT_OBTAIN_DATA == step) {
            initObtainData();
            return ObtainFlipHomeDataTaskStep.OBTAIN_FLIP_HOME_DATA;
        } else if (ObtainFlipHomeDataTaskStep.OBTAIN_FLIP_HOME_DATA == step) {
            obtainFlipHomeData();
            return null;
        } else {
            throw new IllegalStateException("should not reach here");
        }
    }
}
