/*
 * Server steps go through PackPageFetcher.query, and the file bytes through a plain
 * HttpURLConnection. The public upload methods reduce to upload, which resolves the folder, asks
 * for the file by name and hash, sends through send only when the answer carries an upload_id, and
 * then commits the upload; the app-data methods afterwards post the serialized meta to the commit
 * URL. Downloads first get a KSS download URL from the server, then stream it into a file. Server,
 * JSON and stream errors all surface as SFSFileTransferException.
 */
package transfer;

import android.content.Context;

import backupmodel.AppUploadInfo;

import cn.kuaipan.android.kss.transferclient.exception.SFSFileTransferException;

import com.miui.cloudbackup.infos.appdata.AppDataDirUploadMeta;
import com.miui.cloudbackup.infos.appdata.AppDataFileUploadMeta;
import com.miui.cloudbackup.infos.appdata.AppDataSplitUploadMeta;
import com.miui.cloudbackup.infos.appdata.AppDataUploadMeta;
import com.miui.cloudbackup.server.RemoteServiceException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.utils.Coder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import request.PackPageFetcher;

/**
 * Uploads the files of a newer backup into the account's SFS namespace "backup", under
 * /(device id)/(working id)/(kind)/(name). The folder is made, the upload is requested with the
 * file's SHA-1 (content the namespace already holds is stored at once and not sent again),
 * otherwise the bytes go to the upload URL of the answer and the upload is committed. App data goes to
 * /(device id)/(working id)/appdata/(package)/(SHA-1), and its upload meta is then handed to the backup,
 * which keeps what to restore from it. Downloads fetch a file of a backup by its id, the content's SHA-1.
 */
public class SfsUploadHelper {
    private static final String TAG = "SfsUploadHelper";
    private static final String URL_NAMESPACE = "https://backup.example/mic/sfs/v2/user/ns/backup/";
    private static final String URL_APP_DATA_COMMIT = "https://backup.example/v2/appdata/commit";
    private static final String URL_DOWNLOAD = "https://backup.example/v2/file/download";
    /**
     * Both send and download move bytes in chunks of 65,536, so a listener hears at most once per
     * chunk.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Gets the bytes done so far and the total; upload and send call it without a null check,
     * while download accepts a null listener.
     */
    public interface ProgressListener {
        void onProgress(long numBytes, long totalBytes);
    }

    public static void uploadApk(Context context, CloudBackupNetwork network, ProgressListener listener,
            AppUploadInfo info, String deviceId, long workingId, boolean isAutoBackup, boolean isBackground)
            throws InterruptedException, SFSFileTransferException {
        // With working id 42 and package a.b, the folder is /(device id)/42/apk and the file name
        // a.b.apk.
        upload(network, listener, new File(info.filePath), deviceId, workingId + "/apk",
                info.appInfo.packageName + ".apk", isBackground);
    }

    /**
     * The settings of the device's apps, kept per device (not per backup) as /(device id)/settings.
     */
    public static void uploadSettings(Context context, CloudBackupNetwork network, File file, String deviceId,
            boolean isBackground) throws InterruptedException, SFSFileTransferException {
        // A listener that ignores progress, needed because upload and send report to their
        // listener without checking it.
        upload(network, new ProgressListener() {
            @Override
            public void onProgress(long numBytes, long totalBytes) {
            }
        }, file, deviceId, "settings", "settings.json", isBackground);
    }

    /**
     * Fetches the device's settings (see uploadSettings) to the file.
     */
    public static void downloadSettings(Context context, CloudBackupNetwork network, File file, String deviceId,
            boolean isBackground) throws InterruptedException, SFSFileTransferException,
            CloudBackupNetwork.NetworkNotAvailableException {
        try {
            Map<String, String> params = new HashMap<>();
            // The device id is URL-encoded as one path segment, giving the same folder and name
            // that uploadSettings stores under.
            params.put("path", "/" + URLEncoder.encode(deviceId, "UTF-8") + "/settings/settings.json");
            // The namespace's info call yields the stored file's SHA-1, which is then passed to
            // download as the file id.
            String sha1 = PackPageFetcher.query(network, isBackground, true, URL_NAMESPACE + "info", params)
                    .getJSONObject("info").getString("sha1");
            // Passes backup id 0 and no listener.
            download(network, null, file.getPath(), sha1, deviceId, 0, isBackground, false);
        } catch (RemoteServiceException | IOException | JSONException e) {
            // Server, stream and JSON errors are wrapped with the device id in the message.
            throw new SFSFileTransferException("download settings of " + deviceId + " failed", e);
        }
    }

    /**
     * The three app-data kinds take the same path through uploadAppData; only the meta type
     * differs.
     */
    public static void uploadFile(Context context, CloudBackupNetwork network, ProgressListener listener,
            AppDataFileUploadMeta meta, String deviceId, long workingId, boolean isAutoBackup, boolean isBackground)
            throws InterruptedException, SFSFileTransferException, CloudBackupNetwork.NetworkNotAvailableException {
        uploadAppData(network, listener, meta, deviceId, workingId, isBackground);
    }

    public static void uploadSplit(Context context, CloudBackupNetwork network, ProgressListener listener,
            AppDataSplitUploadMeta meta, String deviceId, long workingId, boolean isAutoBackup, boolean isBackground)
            throws InterruptedException, SFSFileTransferException, CloudBackupNetwork.NetworkNotAvailableException {
        uploadAppData(network, listener, meta, deviceId, workingId, isBackground);
    }

    public static void uploadDir(Context context, CloudBackupNetwork network, ProgressListener listener,
            AppDataDirUploadMeta meta, String deviceId, long workingId, boolean isAutoBackup, boolean isBackground)
            throws InterruptedException, SFSFileTransferException, CloudBackupNetwork.NetworkNotAvailableException {
        uploadAppData(network, listener, meta, deviceId, workingId, isBackground);
    }

    private static void uploadAppData(CloudBackupNetwork network, ProgressListener listener, AppDataUploadMeta meta,
            String deviceId, long workingId, boolean isBackground) throws InterruptedException, SFSFileTransferException {
        // The bytes are read from meta.dirName and stored as /(device id)/(working
        // id)/appdata/(app name)/(storage hash), e.g. /(device id)/42/appdata/a.b/(hash).
        upload(network, listener, new File(meta.dirName), deviceId, workingId + "/appdata/" + meta.appName,
                meta.storageInfo.hash, isBackground);
        // upload throws when it fails, so a meta is committed only after its content is stored.
        try {
            Map<String, String> params = new HashMap<>();
            params.put("deviceId", deviceId);
            params.put("workingId", String.valueOf(workingId));
            params.put("packageName", meta.appName);
            // The whole meta travels serialized as one parameter; when it cannot be serialized the
            // transfer fails before the commit request.
            params.put("meta", AppDataUploadMeta.serialize(meta));
            PackPageFetcher.query(network, isBackground, true, URL_APP_DATA_COMMIT, params);
        } catch (RemoteServiceException | AppDataUploadMeta.TransformFailedException e) {
            throw new SFSFileTransferException("commit app data " + meta.dirName + " failed", e);
        }
    }

    /**
     * Fetches the file fileId of the device's backup backupId to path, telling the listener (when there
     * is one) after each buffer.
     */
    public static void download(CloudBackupNetwork network, ProgressListener listener, String path, String fileId,
            String deviceId, long backupId, boolean isBackground, boolean isV1)
            throws InterruptedException, SFSFileTransferException, CloudBackupNetwork.NetworkNotAvailableException {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("deviceId", deviceId);
            params.put("backupId", String.valueOf(backupId));
            params.put("fileId", fileId);
            // The answer's kss.download_url is then fetched directly, outside PackPageFetcher.
            String url = PackPageFetcher.query(network, isBackground, true, URL_DOWNLOAD, params)
                    .getJSONObject("kss").getString("download_url");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(path)) {
                // Content length is -1 when the server gives none, and the listener then gets -1
                // as the total.
                long total = conn.getContentLengthLong();
                byte[] buf = new byte[BUFFER_SIZE];
                long received = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    received += n;
                    if (listener != null) {
                        listener.onProgress(received, total);
                    }
                }
            } finally {
                // Runs after the streams close, whether reading succeeded or failed.
                conn.disconnect();
            }
        } catch (RemoteServiceException | IOException | JSONException e) {
            throw new SFSFileTransferException("download " + fileId + " failed", e);
        }
    }

    private static void upload(CloudBackupNetwork network, ProgressListener listener, File file, String deviceId,
            String dir, String name, boolean isBackground)
            throws InterruptedException, SFSFileTransferException {
        try {
            Map<String, String> params = new HashMap<>();
            // The dir call gets the full folder path, e.g. /(device id)/42/apk, with recursive
            // set, and the id in its info answer becomes the file's parent_id.
            params.put("path", "/" + URLEncoder.encode(deviceId, "UTF-8") + "/" + dir);
            params.put("recursive", "true");
            JSONObject folder = PackPageFetcher.query(network, isBackground, true, URL_NAMESPACE + "dir", params);
            // A new map, so path and recursive are not sent with the file request.
            params = new HashMap<>();
            params.put("parent_id", folder.getJSONObject("info").getString("id"));
            params.put("name", name);
            // Hashing reads the whole file before any byte is sent.
            params.put("sha1", Coder.sha1(file));
            JSONObject answer = PackPageFetcher.query(network, isBackground, true, URL_NAMESPACE + "file", params);
            // send throws on any non-2xx answer, so the file/storage call that commits the upload
            // id runs only after the bytes were accepted.
            if (answer.has("upload_id")) {
                send(answer.getJSONObject("kss").getString("upload_url"), file, listener);
                params = new HashMap<>();
                params.put("upload_id", answer.getString("upload_id"));
                PackPageFetcher.query(network, isBackground, true, URL_NAMESPACE + "file/storage", params);
            } else {
                Logger.info(TAG, name + " is already stored");
                // Reports the file as done in one step, e.g. 1000 of 1000 bytes, so progress still
                // reaches its end.
                listener.onProgress(file.length(), file.length());
            }
        } catch (RemoteServiceException | IOException | JSONException e) {
            throw new SFSFileTransferException("upload " + dir + "/" + name + " failed", e);
        }
    }

    /**
     * Sends the file's bytes with PUT, telling the listener after each buffer.
     */
    private static void send(String url, File file, ProgressListener listener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            // Declares the length up front so the body is streamed rather than buffered in memory.
            conn.setFixedLengthStreamingMode(file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                byte[] buf = new byte[BUFFER_SIZE];
                long sent = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    sent += n;
                    listener.onProgress(sent, file.length());
                }
            }
            // Any status outside 200 to 299, e.g. 403 / 100 = 4, becomes an IOException that
            // upload wraps as a transfer failure.
            if (conn.getResponseCode() / 100 != 2) {
                throw new IOException("upload answered " + conn.getResponseCode());
            }
        } finally {
            conn.disconnect();
        }
    }
}
