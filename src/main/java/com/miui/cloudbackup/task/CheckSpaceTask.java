/*
 * Queries the account's cloud status on a background thread and turns it into an int code. NOSAPCE
 * means the storage is full and HAVESPACE means it is not. NULLCLOUDINFO means no status was
 * returned, and HAVEEXCEPTION means one of the four caught exception types was thrown. Callers
 * override onPostExecute to act on the code.
 */
package com.miui.cloudbackup.task;

import android.accounts.Account;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;

import java.util.Locale;

import logging.Logger;

import statusinfo.MiCloudStatusInfo;

import statusquery.MiCloudStatusQuerier;

import event.DownloadStatEvent;

import stat.BackupSessionStat;

public class CheckSpaceTask extends AsyncTask<Void, Void, Integer>{
    private static final String TAG = "CheckSpaceTask";

    public static final int NOSAPCE = 0;
    public static final int HAVESPACE = 1;
    public static final int HAVEEXCEPTION = 2;
    public static final int NULLCLOUDINFO = 3;


    private final Account mAccount;

    public CheckSpaceTask(Account account) {
        mAccount = account;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Exception exception = null;
        try {
            // The default locale's string form is passed along with the account name. The middle
            // argument is null.
            MiCloudStatusInfo cloudStatusInfo = MiCloudStatusQuerier.getMiCloudStatusInfo(mAccount.name, null, Locale.getDefault().toString());
            if (cloudStatusInfo != null) {
                return cloudStatusInfo.getStorage().isFull()? NOSAPCE: HAVESPACE;
            } else {
                return NULLCLOUDINFO;
            }
        } catch (RetriableException ex) {
            exception = ex;
        } catch (UnretriableException ex) {
            exception = ex;
        } catch (AuthenticationException ex) {
            exception = ex;
        } catch (IllegalArgumentException ex) {
            exception = ex;
        }
        // All four caught exception types end up here. Any other exception is not caught and
        // propagates out of doInBackground.
        String errorMessage = "CheckSpaceTask - getMiCloudStatusInfo failed: " + exception;
        Logger.warn(errorMessage);
        // An IllegalArgumentException whose message contains "port out of range" is also reported
        // as a download stat event. Every other exception is only logged.
        if (exception instanceof IllegalArgumentException) {
            String throwableMessage = exception.getMessage();
            if (!TextUtils.isEmpty(throwableMessage)
                    && throwableMessage.contains("port out of range")) {
                DownloadStatEvent.PORT_OUT_OF_RANGE.report(BackupSessionStat.REQUEST_MI_CLOUD_STATUS_INFO, exception, errorMessage);
            }
        }
        return HAVEEXCEPTION;
    }
}
