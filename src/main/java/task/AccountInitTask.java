package task;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;

import com.miui.cloudbackup.exception.UnsupportedHomeException;
import com.miui.cloudbackup.infos.DeviceId;
import com.miui.cloudbackup.server.RemoteServiceException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;

import common.BackupSuccessRecorder;

import logging.Logger;

import model.UserDeviceSummary;

import request.PackPageFetcher;

/**
 * First run for an account on this device: takes the time this device last backed up from the
 * server, so the backup records and reminders start from it.
 */
public class AccountInitTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "AccountInitTask";

    private final Context mContext;
    private final Account mAccount;

    public AccountInitTask(Context context, Account account) {
        mContext = context;
        mAccount = account;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            String deviceId = DeviceId.createWithFallback(mContext).toString();
            UserDeviceSummary summary = PackPageFetcher.fetchUserDeviceSummary(
                    CloudBackupNetwork.createAnyQueryNetwork(mContext), true, deviceId);
            BackupSuccessRecorder.saveLastBackupTime(mContext, mAccount, summary.lastBackupTime);
        } catch (UnsupportedHomeException | RemoteServiceException | InterruptedException
                | CloudBackupNetwork.NetworkNotAvailableException e) {
            // The next start tries again, as the account is still not recorded.
            Logger.warn(TAG, "query last backup time failed: " + e);
        }
        return null;
    }
}
