/*
 * Reuses the upload/download requestor but sends the request-upload step to the replace endpoint
 * of an existing file, together with the version the replacement is based on. Commit, download and
 * all response handling are inherited unchanged.
 */
package com.miui.cloudbackup.kuaipan;

import android.accounts.Account;
import android.content.Context;

import com.xiaomi.opensdk.file.model.RequestUploadParameter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class KuaipanBackupReplaceRequestor extends KuaipanBackupDownloadUploadRequestor {

    private final static String TAG = "KuaipanBackupReplaceRequestor";

    public KuaipanBackupReplaceRequestor(Context context, Account account) {
        super(context, account);
    }

    @Override
    protected String getRequestUploadURL(CloudBackupSyncItem remoteInfo,
                                         RequestUploadParameter params) {
        // The existing file id fills %s, so the FileStat must already hold its server id.
        return String.format(KuaipanBackupMaster.URL_CLOUD_BACKUP_REPLACE, remoteInfo.getSyncedFileInfo().id);
    }

    @Override
    protected Map<String, String> getRequestUploadParams(CloudBackupSyncItem remoteInfo,
                                                         RequestUploadParameter params) throws JSONException {
        final Map<String, String> postps = new HashMap<String, String>();
        postps.put("parent_id", remoteInfo.getSyncedFileInfo().parentid);
        postps.put("name", remoteInfo.getSyncedFileInfo().sha1);
        postps.put("sha1", params.getFileSHA1());
        // base_ver carries FileStat.ver. Unlike a fresh upload, this step sends no mutable flag.
        postps.put("base_ver", remoteInfo.getSyncedFileInfo().ver);
        if (remoteInfo.getSyncedFileInfo().background) {
            postps.put("priority", "idle");
        }
        postps.put("data", params.toJsonObject().toString());
        return postps;
    }
}
