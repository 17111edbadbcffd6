/*
 * Supplies the URLs, form parameters and response parsing that the MiCloudRequestorRef base uses
 * to upload, commit and download backup files described by a CloudBackupSyncItem. Upload is split
 * into a request step and a commit step. The request step either fills in the server file id at
 * once or gets back an upload_id, and the commit step sends that upload_id and stores the returned
 * id in the wrapped FileStat. The download URL is built from that stored id. Every handler treats
 * code 0 as success and passes any other code to handleErrorResponse; malformed JSON becomes an
 * UnretriableException.
 */
package com.miui.cloudbackup.kuaipan;

import android.accounts.Account;
import android.content.Context;

import com.xiaomi.micloudsdk.kuaipan.MiCloudRequestorRef;
import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;
import com.xiaomi.opensdk.file.model.CommitParameter;
import com.xiaomi.opensdk.file.model.RequestUploadParameter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KuaipanBackupDownloadUploadRequestor extends MiCloudRequestorRef<CloudBackupSyncItem> {
    private final static String TAG = "KuaipanBackupDownloadUploadRequestor";

    protected Account mAccount;

    /**
     * The only server code treated as transient; handleErrorResponse throws a RetriableException
     * for it and an UnretriableException for every other non-zero code.
     */
    private final static int ERROR_RETRY_CODE = 50010;

    public KuaipanBackupDownloadUploadRequestor(Context context, Account account) {
        super(context);
        mAccount = account;
    }

    @Override
    protected String getRequestUploadURL(CloudBackupSyncItem remoteInfo,
                                         RequestUploadParameter params) {
        return KuaipanBackupMaster.URL_CLOUD_BACKUP_UPLOAD;
    }

    @Override
    protected Map<String, String> getRequestUploadParams(CloudBackupSyncItem remoteInfo,
                                                         RequestUploadParameter params) throws JSONException {
        final Map<String, String> postps = new HashMap<String, String>();
        postps.put("parent_id", remoteInfo.getSyncedFileInfo().parentid);
        // The FileStat's sha1 is sent as the file name, while the sha1 field comes from the
        // parameters computed for the file actually being uploaded.
        postps.put("name", remoteInfo.getSyncedFileInfo().sha1);
        postps.put("sha1", params.getFileSHA1());
        // Background items ask the server for idle priority; for other items no priority key is
        // sent at all.
        if (remoteInfo.getSyncedFileInfo().background) {
            postps.put("priority", "idle");
        }
        // mutable is the inverse of FileStat.immutable, sent as the text "true" or "false".
        postps.put("mutable", !remoteInfo.getSyncedFileInfo().immutable + "");
        postps.put("data", params.toJsonObject().toString());
        return postps;
    }

    @Override
    protected CloudBackupSyncItem handleRequestUploadResultJson(CloudBackupSyncItem remoteInfo,
                                                                JSONObject rstJson) throws UnretriableException, RetriableException,
            AuthenticationException {
        CloudBackupSyncItem uploadInfo = null;
        try {
            // A response without a code makes getInt throw JSONException, which is reported as
            // unretriable.
            int code = rstJson.getInt("code");
            if (code == 0) {// code == 0
                JSONObject data = rstJson.getJSONObject("data");
                if(data.has("upload_id")){
                    // an upload id was issued: no file info to return yet
                    remoteInfo = null;
                } else {
                    // Without an upload_id, data.info.id is written into the FileStat, so the item
                    // comes back with its server id already filled in.
                    JSONObject info = data.getJSONObject("info");
                    remoteInfo.getSyncedFileInfo().id = info.getString("id");
                }

            } else {// code != 0,抛出异常
                handleErrorResponse(code, rstJson);
            }
            // Reached only when nothing was thrown, because handleErrorResponse always throws; the
            // result is null in the upload_id case.
            uploadInfo = remoteInfo;
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
        return uploadInfo;
    }

    @Override
    protected String getCommitUploadURL(CloudBackupSyncItem remoteInfo, CommitParameter params) {
        return KuaipanBackupMaster.URL_CLOUD_BACKUP_UPLOAD_COMMIT;
    }

    @Override
    protected Map<String, String> getCommitUploadParams(CloudBackupSyncItem remoteInfo,
                                                        CommitParameter params) throws JSONException {
        final Map<String, String> postps = new HashMap<String, String>();
        postps.put("upload_id", params.getUploadId());
        // The commit names the upload only by its upload_id and sends the mutable flag again;
        // parent and name are not repeated.
        postps.put("mutable", !remoteInfo.getSyncedFileInfo().immutable + "");
        postps.put("data", params.toJsonObject().toString());
        return postps;
    }

    @Override
    protected CloudBackupSyncItem handleCommitUploadResult(CloudBackupSyncItem remoteInfo,
                                                           JSONObject responceRst) throws UnretriableException, RetriableException,
            AuthenticationException {
        CloudBackupSyncItem uploadInfo = null;
        try {
            int code = responceRst.getInt("code");
            if (code == 0) {// code == 0
                JSONObject data = responceRst.getJSONObject("data");
                JSONObject info = data.getJSONObject("info");
                // The committed file's server id is stored in the wrapped FileStat, so later
                // downloads or replaces through the same FileStat can address it.
                remoteInfo.getSyncedFileInfo().id = info.getString("id");
            } else {
                handleErrorResponse(code, responceRst);
            }
            uploadInfo = remoteInfo;
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
        return uploadInfo;
    }

    @Override
    protected String getRequestDownloadURL(CloudBackupSyncItem remoteInfo) {
        // The FileStat id replaces %s, so id 123 produces a URL ending in /file/123/storage.
        return String.format(KuaipanBackupMaster.URL_CLOUD_BACKUP_DOWNLOAD, remoteInfo.getSyncedFileInfo().id);
    }

    @Override
    protected Map<String, String> getRequestDownloadParams(CloudBackupSyncItem remoteInfo) throws JSONException {

        final Map<String, String> postps = new HashMap<String, String>();
        // parent_id is always the root directory and ns is always the applist namespace, whichever
        // item is downloaded; retry is always sent as 0.
        postps.put("parent_id", KuaipanBackupMaster.ROOT_DIR);
        postps.put("ns", KuaipanBackupMaster.NAME_SPACE_APPLIST);
        postps.put("fileId", remoteInfo.getSyncedFileInfo().id);
        postps.put("retry", String.valueOf(0));

        // restoreInfo is forwarded as-is in the extra field, so a null restoreInfo goes into the
        // map as null.
        String extraInfo = remoteInfo.getSyncedFileInfo().restoreInfo;
        postps.put("extra", extraInfo);
        return postps;
    }

    @Override
    protected boolean handleRequestDownloadResultJson(CloudBackupSyncItem remoteInfo,
                                                      JSONObject rstJson) throws UnretriableException, RetriableException,
            AuthenticationException {
        try {
            int code = rstJson.getInt("code");
            if (code == 0) {// code == 0
                return true;
            } else {// code != 0,抛出异常
                handleErrorResponse(code, rstJson);
            }
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
        // Only reachable if handleErrorResponse returned, which it never does; the line satisfies
        // the compiler's need for a return value.
        return false;
    }

    /**
     * Never returns normally. Any code other than ERROR_RETRY_CODE throws UnretriableException
     * with result, reason and description from the response, each empty when absent.
     * ERROR_RETRY_CODE throws RetriableException carrying data.retryAfter.
     */
    private CloudBackupSyncItem handleErrorResponse(int code, JSONObject rstJson)
            throws UnretriableException, RetriableException {
        if (code != ERROR_RETRY_CODE) {
            String result = rstJson.optString("result");
            String reason = rstJson.optString("reason");
            String description = rstJson.optString("description");
            throw new UnretriableException("code:" + code + " result:" + result + " reason:"
                    + reason + " description:" + description);
        } else {
            int retryAfterSeconds = 0;
            JSONObject data = rstJson.optJSONObject("data");
            if (data != null) {
                retryAfterSeconds = data.optInt("retryAfter");
            }
            if (retryAfterSeconds == 0) {
                // A missing data object or a retryAfter of 0 falls back to this value, so a
                // response holding only {"code":50010} yields 300000.
                retryAfterSeconds = 300000;

            }
            throw new RetriableException("Retry After Seconds", retryAfterSeconds);
        }
    }
}
