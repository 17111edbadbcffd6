/*
 * Defines the contract for listing an app's files, querying its scan info and copying its data by
 * package name. Its three checked exceptions keep three outcomes apart: an operation that failed,
 * one that produced no result, and a file-change case.
 */
package com.miui.cloudbackup.helper;

import scan.ScanInfo;

import android.content.Context;

public interface AppDataOperator {
    String[] listAppFiles(Context context, String packageName) throws OperateFailedException, OperateNoResultException;

    ScanInfo queryAppInfo(Context context, String packageName) throws OperateFailedException, OperateNoResultException;

    /**
     * Declaring InterruptedException allows implementations to block during the copy. backupSize
     * is an int.
     */
    void copyAppData(Context context, String packageName, String backupFilename, String backupName, String localName, int backupSize, boolean isInternal) throws OperateFailedException, InterruptedException, FileChangedException, OperateNoResultException;

    public class OperateFailedException extends Exception {
        public OperateFailedException(Throwable throwable) {
            super(throwable);
        }
    }

    public class OperateNoResultException extends Exception {
        public OperateNoResultException(String s) {
            super(s);
        }

        public OperateNoResultException(Throwable throwable) {
            super(throwable);
        }
    }

    public class FileChangedException extends Exception {
        public FileChangedException(String message) {
            super(message);
        }
    }
}
