// Stand-in for the cloud SDK's file requestor base (not served by any registry): the app says where and with what
// to request an upload, its commit and a download, and reads the answers; MiCloudFileMasterRef drives these hooks.
package com.xiaomi.micloudsdk.kuaipan;

import android.content.Context;

import cn.kuaipan.android.kss.KssMaster;

import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;
import com.xiaomi.opensdk.file.model.CommitParameter;
import com.xiaomi.opensdk.file.model.RequestUploadParameter;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MiCloudRequestorRef<T extends KssMaster.IRemote> {
    public MiCloudRequestorRef(Context context) {
    }

    protected abstract String getRequestUploadURL(T remote, RequestUploadParameter params);

    protected abstract Map<String, String> getRequestUploadParams(T remote, RequestUploadParameter params)
            throws JSONException;

    /** Returns the finished item, or null when the answer carries an upload_id: the content must then be sent. */
    protected abstract T handleRequestUploadResultJson(T remote, JSONObject result)
            throws UnretriableException, RetriableException, AuthenticationException;

    protected abstract String getCommitUploadURL(T remote, CommitParameter params);

    protected abstract Map<String, String> getCommitUploadParams(T remote, CommitParameter params) throws JSONException;

    protected abstract T handleCommitUploadResult(T remote, JSONObject result)
            throws UnretriableException, RetriableException, AuthenticationException;

    protected abstract String getRequestDownloadURL(T remote);

    protected abstract Map<String, String> getRequestDownloadParams(T remote) throws JSONException;

    protected abstract boolean handleRequestDownloadResultJson(T remote, JSONObject result)
            throws UnretriableException, RetriableException, AuthenticationException;
}
