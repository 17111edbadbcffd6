/*
 * Reports whether auto backup is enabled for the signed-in account by uploading that state as
 * device info in the background. doInBackground looks up the account and its encrypted user id. It
 * then fetches an auth token, parses it into token and secret, and uploads the switch state built
 * by getReportData. An auth failure invalidates the token and retries, for up to three attempts in
 * total; other upload errors end the task at once with false. The result is the upload's boolean,
 * or false on any abort.
 */
package com.miui.cloudbackup.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.cloudbackup.exception.UnsupportedHomeException;
import com.miui.cloudbackup.infos.DeviceId;
import com.miui.cloudbackup.infos.DeviceInfo;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.micloudsdk.utils.DeviceIdUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import miui.accounts.ExtraAccountManager;

import auth.ExtendedAuthToken;

import deviceinfo.DeviceInfoUploader;

import logging.Logger;

import core.AutoBackupPolicy;

public class ReportAutoBackupStatusTask extends AsyncTask<Void, Void, Boolean> {
  private static final String AUTH_TOKEN_TYPE = "deviceinfo";
  private static final int MAX_RETRY_TIMES = 3;
  private static final long RETRY_INTERVAL_MILLIS = 8000L;
  private static final String TAG = "ReportAutoBackupStatusTask_Log";

  /**
   * A shared executor with one thread, so tasks submitted to it run one after another.
   */
  public static final Executor SINGLE_EXECUTOR = Executors.newSingleThreadExecutor();

  private final Context mContext;

  public ReportAutoBackupStatusTask(Context context) {
    this.mContext = context;
  }

  /**
   * Blocks on the AccountManager future. Any failure, including a missing bundle or a missing
   * token, yields null rather than an exception.
   */
  private String getAuthToken(Account account) {
    String authToken = null;
    try {
      AccountManagerFuture future = AccountManager.get(this.mContext)
          .getAuthToken(account, AUTH_TOKEN_TYPE, null, true,null, null);
      Bundle result = (Bundle) future.getResult();
      if (result != null) {
        authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
        if (authToken == null) {
          Logger.warn(TAG, "authToken is null.");
        }
      }
    } catch (AuthenticatorException | IOException | OperationCanceledException exception) {
      Logger.error(TAG, "getAuthToken error %s", exception);
    }
    return authToken;
  }

  /**
   * Builds the upload payload, e.g. {backup_switch={status=true}} when auto backup is enabled for
   * that account name.
   */
  private Map<String, Object> getReportData(String account) {
    String statusStr = String.valueOf(AutoBackupPolicy.isEnabled(this.mContext, account));
    Map<String, String> dataDetailMap = new HashMap<>();
    dataDetailMap.put("status", statusStr);
    Map<String, Object> dataMap = new HashMap<>();
    dataMap.put("backup_switch", dataDetailMap);
    return dataMap;
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    String authToken;
    Account account = ExtraAccountManager.getXiaomiAccount(this.mContext);
    if (account == null) {
      Logger.warn(TAG, "account is null, ABORT");
      return false;
    }
    String accountName = account.name;

    String encryptedUserId = AccountManager.get(this.mContext)
        .getUserData(account, "encrypted_user_id");
    // The encrypted user id is a required upload argument, so an empty or missing one stops the
    // task before any token request.
    if (TextUtils.isEmpty(encryptedUserId)) {
      Logger.warn(TAG, "encryptedUserId is null, ABORT");
      return false;
    }
    int retryIndex = 0;
    while (retryIndex < MAX_RETRY_TIMES) {
      // Reset on each pass so that the catch below invalidates only the token fetched in this
      // attempt.
      authToken = null;
      try {
        authToken = getAuthToken(account);
        ExtendedAuthToken extendedAuthToken = ExtendedAuthToken.parse(authToken);
        // An unparsable token is raised as AuthenticatorException so that it takes the
        // invalidate-and-retry path instead of the final one.
        if (extendedAuthToken == null) {
          throw new AuthenticatorException("extendedAuthToken is null");
        }
        boolean result = DeviceInfoUploader.uploadDeviceInfo(accountName, encryptedUserId,
            extendedAuthToken.token, extendedAuthToken.secret,
            DeviceIdUtils.encode(DeviceId.create(this.mContext).toString()),
            getReportData(accountName));
        Logger.info(TAG, "uploadDeviceInfo result :", result);
        return result;
      } catch (IOException | AccessDeniedException
          | CipherException | AuthenticationFailureException
          | InvalidResponseException | UnsupportedHomeException | DeviceInfo.UnknownDeviceInfoException e) {
        // These errors are treated as final: there is no retry, and the result is false.
        Logger.error(TAG, "uploadDeviceInfo failed.", e);
        return false;
      } catch (AuthenticatorException e) {
        Logger.error(TAG, "uploadDeviceInfo failed.", e);
        // Drop the stale token so the next attempt fetches a fresh one.
        AccountManager.get(this.mContext).invalidateAuthToken("com.xiaomi", authToken);
        // There is no pause before the second attempt; the second and third failures each wait 8
        // s. For example, three auth failures spend 16 s sleeping before the loop ends.
        if (retryIndex > 0) {
          try {
            Thread.sleep(RETRY_INTERVAL_MILLIS);
          } catch (InterruptedException ie) {
            // An interrupt only cuts the wait short, and the loop goes on to the next attempt.
            ie.printStackTrace();
          }
        }
        retryIndex++;
      }
    }
    // Reached only after three AuthenticatorException failures.
    return false;
  }
}
