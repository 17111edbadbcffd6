/*
 * Answers storage space questions. ensureSpace throws NoEnoughSpaceException unless the filesystem
 * holding the backup root directory has more free bytes than requested, and both the restore and
 * backup checks request 52,428,800 bytes (50 MiB). The other helpers read external storage
 * availability and totals through StatFs.
 */
package com.miui.cloudbackup.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStatVfs;

import utils.BackupDirectory;

import java.io.File;

import storage.StorageChecker;

import logging.Logger;

public abstract class DiskSpaceUtils {
    /**
     * size in Byte
     */
    private static boolean hasEnoughSpace(Context context, long requiredBytes) {
        // Unavailable storage counts as not enough space.
        if (!StorageChecker.isAvailable()) {
            return false;
        }

        boolean flag;
        File backupDirectory = BackupDirectory.getRootDir(context);
        // Creates the directory so statvfs has an existing path; the mkdirs result is not checked,
        // and a failing statvfs is caught below.
        backupDirectory.mkdirs();
        try {
            StructStatVfs statVfs = Os.statvfs(backupDirectory.getPath());
            // Fragment size times blocks available to unprivileged callers gives the free bytes.
            // The requirement must be strictly below that, so 50 MiB needed with exactly 50 MiB
            // free fails.
            flag = requiredBytes < (statVfs.f_frsize * statVfs.f_bavail);
        } catch (ErrnoException e) {
            Logger.error("stat cache failed. ", e);
            flag = false;
        }
        return flag;
    }

    public static void checkSpaceForRestore(Context context) throws NoEnoughSpaceException {
        ensureSpace(context, 52428800L);
    }

    public static void checkSpaceForBackup(Context context) throws NoEnoughSpaceException {
        ensureSpace(context, 52428800L);
    }

    public static void ensureSpace(Context context, long acquireSpaceSize) throws NoEnoughSpaceException {
        if (!hasEnoughSpace(context, acquireSpaceSize)) {
            throw new NoEnoughSpaceException(acquireSpaceSize);
        }
    }


    public static class NoEnoughSpaceException extends Exception {
        /**
         * The byte count that was requested, which lets callers report how much space was needed.
         */
        public final long spaceSize;

        public NoEnoughSpaceException(long acquireSpaceSize) {
            super("don't have enough space, acquireSpaceSize: " + acquireSpaceSize);
            spaceSize = acquireSpaceSize;
        }
    }

    public static long getAvailableSizeMb(Context context) {
        if (!StorageChecker.isAvailable()) {
            return 0;
        }
        // Integer division truncates, so 1,572,863 bytes gives 1. The result is 0 when storage is
        // unavailable or unmounted.
        long fSize = getExternalAvailableBytes() / (1024 * 1024);
        return fSize;
    }


    public static long getExternalAvailableBytes() {
        String state = Environment.getExternalStorageState();
        long externalAvailableBytes = 0;
        // Any state other than mounted yields 0 rather than an exception.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File externalDir = Environment.getExternalStorageDirectory();
            final StatFs statFs = new StatFs(externalDir.getPath());
            long fBlocks = statFs.getBlockSizeLong();
            long fAvailBlocks = statFs.getAvailableBlocksLong();
            externalAvailableBytes = fAvailBlocks * fBlocks;
        }
        return externalAvailableBytes;
    }

    public static long getExternalTotalBytes() {
        StatFs statFs;
        String path = Environment.getExternalStorageDirectory().getPath();
        statFs = new StatFs(path);
        long fBlocks = statFs.getBlockSizeLong();
        return statFs.getBlockCountLong() * fBlocks;
    }


    public static boolean isGapAtLeastOneGb(long availableBytes,long totalBytes) {
        // The difference is used space; 1024*1024*1024 = 1,073,741,824 still fits in an int.
        return (totalBytes - availableBytes) >= (1024*1024*1024);
    }


}
