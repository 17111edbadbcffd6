// Stand-in for the cloud SDK's file transfer master (not served by any registry): uploads and downloads files over
// plain HTTP to the stand-in server, through the requestor hooks the app implements.
package com.xiaomi.micloudsdk.kuaipan;

import android.content.Context;

import cn.kuaipan.android.kss.KssMaster;

import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.request.PlainTransport;
import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;
import com.xiaomi.opensdk.file.model.CommitParameter;
import com.xiaomi.opensdk.file.model.MiCloudFileListener;
import com.xiaomi.opensdk.file.model.RequestUploadParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MiCloudFileMasterRef<T extends KssMaster.IRemote> {
    private static final int BUFFER_SIZE = 64 * 1024;

    private final Context mContext;
    private final MiCloudRequestorRef<T> mRequestor;

    public MiCloudFileMasterRef(Context context, MiCloudRequestorRef<T> requestor) {
        mContext = context;
        mRequestor = requestor;
    }

    /**
     * Request upload; when the server does not know the content yet (answer has an upload_id), send the file to the
     * upload_url it gives and commit. The requestor writes the stored file id into the item.
     */
    public void upload(T remote, File file, MiCloudFileListener listener)
            throws RetriableException, UnretriableException, AuthenticationException, InterruptedException {
        try {
            RequestUploadParameter param = RequestUploadParameter.create(file);
            JSONObject result = post(mRequestor.getRequestUploadURL(remote, param),
                    mRequestor.getRequestUploadParams(remote, param));
            if (mRequestor.handleRequestUploadResultJson(remote, result) != null) {
                return;
            }
            JSONObject data = result.getJSONObject("data");
            HttpURLConnection conn = PlainTransport.open(data.getJSONObject("kss").getString("upload_url"), "PUT",
                    PlainTransport.userId(mContext), null);
            try {
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(file.length());
                try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                    copy(in, out, file.length(), listener, true);
                }
                PlainTransport.checkStatus(conn);
            } finally {
                conn.disconnect();
            }
            CommitParameter commit = new CommitParameter(data.getString("upload_id"), param.getFileSHA1());
            mRequestor.handleCommitUploadResult(remote, post(mRequestor.getCommitUploadURL(remote, commit),
                    mRequestor.getCommitUploadParams(remote, commit)));
        } catch (IOException e) {
            rethrow(e);
        } catch (CloudServerException e) {
            rethrow(e);
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }

    /** Request the download; once the requestor accepts the answer, fetch its download_url into file. */
    public void download(T remote, File file, MiCloudFileListener listener)
            throws RetriableException, UnretriableException, AuthenticationException, InterruptedException {
        try {
            JSONObject result = post(mRequestor.getRequestDownloadURL(remote), mRequestor.getRequestDownloadParams(remote));
            if (!mRequestor.handleRequestDownloadResultJson(remote, result)) {
                throw new UnretriableException("download refused: " + result);
            }
            String url = result.getJSONObject("data").getJSONObject("kss").getString("download_url");
            HttpURLConnection conn = PlainTransport.open(url, "GET", PlainTransport.userId(mContext), null);
            try {
                PlainTransport.checkStatus(conn);
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    copy(in, out, conn.getContentLengthLong(), listener, false);
                }
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            rethrow(e);
        } catch (CloudServerException e) {
            rethrow(e);
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }

    private JSONObject post(String url, Map<String, String> params)
            throws IOException, CloudServerException, JSONException {
        return new JSONObject(PlainTransport.call("POST", url, params, PlainTransport.userId(mContext)));
    }

    /** Reports progress after each buffer; a listener cancels by interrupting the thread. */
    private static void copy(InputStream in, OutputStream out, long total, MiCloudFileListener listener, boolean send)
            throws IOException, InterruptedException {
        byte[] buf = new byte[BUFFER_SIZE];
        long pos = 0;
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            pos += n;
            if (send) {
                listener.onDataSended(pos, total);
            } else {
                listener.onDataReceived(pos, total);
            }
            if (Thread.interrupted()) {
                throw new InterruptedException("transfer cancelled");
            }
        }
    }

    /** A timed-out transfer comes back as an InterruptedException caused by the InterruptedIOException. */
    private static void rethrow(IOException e) throws RetriableException, UnretriableException, InterruptedException {
        if (e instanceof InterruptedIOException) {
            InterruptedException interrupted = new InterruptedException(e.toString());
            interrupted.initCause(e);
            throw interrupted;
        }
        if (RetriableException.isRetriableException(e)) {
            throw new RetriableException(e.toString(), 10000L);
        }
        throw new UnretriableException(e);
    }

    /** 401 and 403 refuse the account; 5xx may pass; any other status will not. */
    private static void rethrow(CloudServerException e)
            throws RetriableException, UnretriableException, AuthenticationException {
        int status = e.getStatusCode();
        if (status == 401 || status == 403) {
            throw new AuthenticationException();
        }
        if (status / 100 == 5) {
            throw new RetriableException(e.toString(), e.retryTime);
        }
        throw new UnretriableException(e);
    }
}
