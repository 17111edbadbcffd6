/*
 * Wraps TransportService operations on remote files (upload or replace, download, info lookup,
 * directory listing and batch delete) in retry loops of at most MAX_RETRY_TIME attempts, and also
 * reads the server clock. Every loop first checks the backup condition and stops once it no longer
 * holds; pushFile, pullFile, getInfo and listDir then return -10002. A RetriableException pauses
 * DEFAULT_SLEEP_TIME before the next attempt, while UnretriableException and
 * AuthenticationException end the loop. In pushFile, getInfo and listDir, codes that
 * isUnretriableResult accepts, including 0, end the loop, and any other code pauses for
 * CloudUtils.getRetryInterval before trying again.
 */
package com.miui.cloudbackup.utils;

import android.accounts.Account;

import com.miui.cloudbackup.CloudBackupCondition;
import com.miui.cloudbackup.network.FileStat;
import com.miui.cloudbackup.network.TransportService;
import com.miui.cloudbackup.task.TaskFileInfo;
import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import miui.cloud.common.XLogger;
import miui.cloud.net.XHttpClient;
import miui.cloud.net.XJSONProcessor;
import miui.cloud.net.XUrlencodedProcessor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NetworkUtils
 */
public class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    /**
     * The pause after a retriable exception or an interrupted transfer, passed to
     * CloudBackupUtils.sleep.
     */
    public static final long DEFAULT_SLEEP_TIME = 10 * 1000;
    /**
     * With the post-increment test retryCnt++ < 15, the body runs at most 15 times: counts 0
     * through 14 pass, and 15 stops the loop.
     */
    private static final int MAX_RETRY_TIME = 15;
    private static final int FAIL = 100002;

    public static int pushFile(TaskFileInfo remoteFile) throws InterruptedException {
        // Keeps -10000 only if no attempt sets a code; otherwise the caller gets the last code
        // from TransportService, -10002, or 504501.
        int result = -10000;
        int retryCnt = 0;
        while (retryCnt++ < MAX_RETRY_TIME) {
            if (!remoteFile.getCondition().meetBackupCondition()) {
                result = -10002;
                break;
            }
            
            TransportService ts = TransportService.getInstance();
            try {
                // isReplace picks replace over backupData when the remote file is to be
                // overwritten.
                if (remoteFile.isReplace()) {
                    XLogger.logv(" file Exists, replace");
                    result = ts.replace(remoteFile);
                } else {
                    result = ts.backupData(remoteFile);
                }
            } catch (InterruptedException e) {
                result = 504501;
                XLogger.loge("InterruptedException when pushFile", e);
                // Only an interrupt whose cause is InterruptedIOException counts as a failed
                // attempt; any other interrupt is rethrown, so interrupting the caller's thread
                // still ends the loop.
                if (!(e.getCause() instanceof InterruptedIOException)) {
                    throw e;
                }
                try {
                    // If the interrupt status is still set, Thread.sleep throws at once and clears
                    // it, so this short sleep resets the flag before the longer pause below.
                    Thread.sleep(1);
                } catch (InterruptedException e1) {
                    // do nothing
                }
                CloudBackupUtils.sleep(DEFAULT_SLEEP_TIME);
                continue;
            } catch (RetriableException ee) {
                CloudBackupUtils.sleep(DEFAULT_SLEEP_TIME);
                continue;
            } catch (UnretriableException e) {
                XLogger.loge("UnretriableException when pushFile", e);
                break;
            } catch (AuthenticationException e) {
                XLogger.loge("AuthenticationException when pushFile", e);
                break;
            }
            // 0 is among the final codes, so success leaves the loop here and returns 0; a code
            // such as 503 is not, so it is logged and retried after the 2000 ms from
            // getRetryInterval.
            if (isUnretriableResult(result)) {
                break;
            }
            
            XLogger.loge(new Object[]{"[pushFile] file[" + remoteFile.getRemoteFilePath() + "] result[" + result
                    + "] retryCnt[" + retryCnt + "]"});
            int interval = CloudUtils.getRetryInterval(result, remoteFile.getCondition().getRetryIntervalLevel());
            if (interval <= 0) {
                break;
            }
            CloudBackupUtils.sleep(interval);
        }
        return result;
    }

    /**
     * Unlike pushFile, any code returned by restoreData, success or not, ends the loop at the
     * break below; only interrupted I/O and RetriableException lead to another attempt.
     * Unretriable and authentication failures are reported as -10006 and -10007.
     */
    public static int pullFile(TaskFileInfo remoteFile) throws InterruptedException {
        // stays -10005 when all retries are used up
        int retryCnt = 0, result = -10005;
        while (retryCnt++ < MAX_RETRY_TIME) {
            if (!remoteFile.getCondition().meetBackupCondition()) {
                result = -10002;
                return result;
            }
            // Sets the file stat's restoreInfo on each attempt, before restoreData is called.
            addExtraRestoreInfo(remoteFile);

            TransportService ts = TransportService.getInstance();
            try {
                result = ts.restoreData(remoteFile);
                if (result != 0) {
                    XLogger.loge("Error, result code: ", result);
                }
            } catch (InterruptedException e) {
                if (!(e.getCause() instanceof InterruptedIOException)) {
                    throw e;
                }

                CloudBackupUtils.sleep(DEFAULT_SLEEP_TIME);
                continue;
            } catch (RetriableException e) {
                XLogger.loge("RetriableException", e);
                CloudBackupUtils.sleep(DEFAULT_SLEEP_TIME);
                continue;
            } catch (UnretriableException e) {
                XLogger.loge("UnretriableException", e);
                result = -10006;
                break;
            } catch (AuthenticationException e) {
                XLogger.loge("AuthenticationException", e);
                result = -10007;
                break;
            }

            break;
        }

        return result;
    }

    /**
     * Stores {"appListRestoreId": <hashed IMEI>} as a JSON string in the file stat; if building
     * the JSON fails, restoreInfo keeps its previous value.
     */
    private static void addExtraRestoreInfo(TaskFileInfo remoteFile) {
        JSONObject json = new JSONObject();
        try {
            json.put("appListRestoreId", CloudBackupUtils.getHashedIMEI(remoteFile.getCondition().getContext()));
            remoteFile.getFileStat().restoreInfo = json.toString();
        } catch (JSONException e) {
            XLogger.loge("JSONException");
        }
    }

    /**
     * Same retry pattern as pushFile, but no InterruptedException is caught here, so any interrupt
     * reaching this method goes straight to the caller.
     */
    public static int getInfo(TaskFileInfo remoteFile) throws InterruptedException {
        int retryCnt = 0, result = -10000;
        while (retryCnt++ < MAX_RETRY_TIME) {
            if (!remoteFile.getCondition().meetBackupCondition()) {
                result = -10002;
                break;
            }

            TransportService ts = TransportService.getInstance();
            try {
                result = ts.getFileInfo(remoteFile);
            } catch (UnretriableException e) {
                XLogger.loge("UnretriableException when getInfo", e);
                break;
            } catch (AuthenticationException e) {
                XLogger.loge("AuthenticationException when getInfo", e);
                break;
            } catch (RetriableException ee) {
                CloudBackupUtils.sleep(DEFAULT_SLEEP_TIME);
                continue;
            }

            if (isUnretriableResult(result)) {
                break;
            }

            XLogger.loge(new Object[]{"[getInfo] dir[" + remoteFile.getRemoteFilePath() + "] result[" + result
                    + "] retryCnt[" + retryCnt + "]"});
            int interval = CloudUtils.getRetryInterval(result, remoteFile.getCondition().getRetryIntervalLevel());
            if (interval <= 0) {
                break;
            }
           CloudBackupUtils.sleep(interval);
        }
        return result;
    }

    /**
     * files is passed unchanged to TransportService.listDir on every attempt, and the exits match
     * getInfo.
     */
    public static int listDir(Account mAccount, String rootDir, List<FileStat> files, CloudBackupCondition condition)
            throws InterruptedException {
        int retryCnt = 0, result = -10000;
        while (retryCnt++ < MAX_RETRY_TIME) {
            if (!condition.meetBackupCondition()) {
                result = -10002;
                break;
            }
            TransportService ts = TransportService.getInstance();
            try {
                result = ts.listDir(mAccount, rootDir, files);
            } catch (UnretriableException e) {
                XLogger.loge("UnretriableException when listDir", e);
                break;
            } catch (AuthenticationException e) {
                XLogger.loge("AuthenticationException when listDir", e);
                break;
            } catch (RetriableException ee) {
                CloudBackupUtils.sleep(DEFAULT_SLEEP_TIME);

                continue;
            }
            if (isUnretriableResult(result)) {
                break;
            }

            XLogger.loge(new Object[]{"[listDir] dir[" + rootDir + "] result[" + result + "] retryCnt[" + retryCnt
                    + "]"});
            int interval = CloudUtils.getRetryInterval(result, condition.getRetryIntervalLevel());
            if (interval <= 0) {
                break;
            }
            CloudBackupUtils.sleep(interval);

        }

        return result;

    }

    /**
     * Deletes ids in chunks of at most 10, and each chunk is retried up to MAX_RETRY_TIME times;
     * 23 ids go out as 10, 10 and 3. A chunk is cleared only when batchRemove returns 0, and if
     * one is left over after its attempts, the outer loop stops, so later ids are not sent.
     * Returns the last code from TransportService, or -10000 if it was never called.
     */
    public static int batchRemove(Account mAccount, List<String> removeList, CloudBackupCondition condition)
            throws InterruptedException {
        // An empty list counts as success without any network call.
        if (removeList.isEmpty()) {
            XLogger.log("remove id list is empty");
            return 0;
        }
        int index = 0, result = -10000;

        List<String> tmp = new ArrayList<String>();
        while (index < removeList.size()) {
            // Fills tmp to 10 ids while advancing index; tmp is empty here because a chunk is
            // cleared before the next one starts.
            while (tmp.size() < 10 && index < removeList.size()) {
                XLogger.log("remote file id: " + removeList.get(index));
                tmp.add(removeList.get(index++));
            }
            int retryCnt = 0;
            while (retryCnt++ < MAX_RETRY_TIME) {
                if (!condition.meetBackupCondition()) {
                    break;
                }
                TransportService ts = TransportService.getInstance();
                try {
                    result = ts.batchRemove(mAccount, tmp);
                    // A nonzero code starts the next attempt at once, with no pause, and uses up
                    // one of the 15 tries.
                    if (result != 0) {
                        continue;
                    }
                } catch (UnretriableException e) {
                    XLogger.loge("UnretriableException when batchRemove", e);
                    break;
                } catch (AuthenticationException e) {
                    XLogger.loge("AuthenticationException when batchRemove", e);
                    break;
                } catch (RetriableException ee) {
                    CloudBackupUtils.sleep(DEFAULT_SLEEP_TIME);
                    continue;
                }

                XLogger.logv("ok in batchRemove");
                tmp.clear();
                break;
            }
            // tmp is still full when its chunk could not be deleted, which ends the whole batch.
            if (!tmp.isEmpty()) {
                break;
            }
        }

        return result;
    }

    /**
     * One client shared by all callers; serverTimeNow installs its processor factory on it on each
     * call.
     */
    private static XHttpClient sXHttpClient = new XHttpClient();
    /**
     * Asks the time service for the current server timestamp and falls back to
     * System.currentTimeMillis() when the request fails, the status is not 200, or the reply
     * cannot be parsed.
     */
    public static long serverTimeNow() {
        String cKey = UUID.randomUUID().toString();
        String url = "http://findapi.micloud.xiaomi.net/mic/find/v3/anonymous/time?ckey=" + cKey;
        try {
            // ckey is a random UUID
            sXHttpClient.setDataProcessorFactor(new XHttpClient.DataProcessorFactor() {

                @Override
                public XHttpClient.ISendDataProcessor getSendDataProcessor(String encoding, Object data) {
                  return new XUrlencodedProcessor(encoding); 
                }

                @Override
                public XHttpClient.IReceiveDataProcessor getReceiveDataProcessor(Map<String, List<String>> header,
                        InputStream data) {
                  return new XJSONProcessor("utf-8");
                }
          
            });
            XHttpClient.HttpResponse rsp = sXHttpClient.syncGet(url);
            if (rsp.error != null || rsp.stateCode != 200) {
                XLogger.log("get server time failed, ", rsp);
            } else {
                // Expects a body of the form {"data":{"timestamp":"<digits>"}}; a missing key
                // throws JSONException and non-digits throw NumberFormatException, and both end in
                // the local time.
                JSONObject content = (JSONObject) rsp.content;
                JSONObject data = content.getJSONObject("data");
                String timeStamp = data.getString("timestamp");
                return Long.parseLong(timeStamp);
            }
        } catch (InterruptedException e) {
            XLogger.loge("return local time", e);
        } catch (JSONException e) {
            XLogger.loge("return local time", e);
        } catch (NumberFormatException e) {
            XLogger.loge("return local time", e);
        }
        return System.currentTimeMillis();
    }

    /**
     * Lists the codes that end a retry loop at once, success 0 among them; pushFile, getInfo and
     * listDir break on true, and on false they pause and retry.
     */
    private static boolean isUnretriableResult(int errorCode) {
        switch (errorCode) {
        case 0:
        case -1:
        case 503000:
        case 50202:
        case -6:
        case -11:
            return true;
        default:
            return false;
        }
    }
}
