/*
 * Mutable holder that bundles what one file transfer needs: the account, the local file, its
 * remote path and FileStat, a transport callback, the network condition and a replace flag. Every
 * field starts as null or false and is changed only through its setter. The setters store the
 * given reference without validation. Getters return that same reference, so a caller that mutates
 * a returned File or condition object affects every other holder of it.
 */
package com.miui.cloudbackup.task;

import android.accounts.Account;

import com.miui.cloudbackup.CloudBackupCondition;
import com.miui.cloudbackup.IBackupRestoreTransport;
import com.miui.cloudbackup.network.FileStat;

import java.io.File;

public class TaskFileInfo {
    private Account mAccount;
    private File mFile;
    private String mRemoteFilePath;
    private FileStat mFileStat;
    private IBackupRestoreTransport.Callback mCallback;
    private CloudBackupCondition mCondition;
    private boolean mReplace;

    public Account getAccount() {
        return mAccount;
    }

    public void setAccount(Account account) {
        mAccount = account;
    }

    public File getFile() {
        return mFile;
    }

    public void setFile(File file) {
        mFile = file;
    }

    public String getRemoteFilePath() {
        return mRemoteFilePath;
    }

    public void setRemoteFilePath(String remoteFilePath) {
        mRemoteFilePath = remoteFilePath;
    }

    public FileStat getFileStat() {
        return mFileStat;
    }

    public void setFileStat(FileStat fileStat) {
        mFileStat = fileStat;
    }

    public IBackupRestoreTransport.Callback getCallback() {
        return mCallback;
    }

    public void setCallback(IBackupRestoreTransport.Callback callback) {
        mCallback = callback;
    }

    public CloudBackupCondition getCondition() {
        return mCondition;
    }

    public void setCondition(CloudBackupCondition condition) {
        mCondition = condition;
    }

    public boolean isReplace() {
        return mReplace;
    }

    public void setReplace(boolean replace) {
        mReplace = replace;
    }
}
