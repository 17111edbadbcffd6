/*
 * Sends the app data requests of a device's backup through PackPageFetcher.query and parses the
 * JSON answers. fetch and fetchAppDataSizes read the summary's apps array into a map from package
 * name to AppDataInfo. uploadFileInfos sends a package's file list and returns the entries the
 * server lists under notExist. fetchPage reads one page of stored entries together with its
 * hasMore flag and next offset. A JSONException, or a parse error of one of the info types, is
 * rethrown as ProtocolBadContentException.
 */
package request;

import android.content.Context;

import appdata.AppDataInfo;

import com.miui.cloudbackup.server.RemoteServiceException;
import com.miui.cloudbackup.server.protocol.ProtocolBadContentException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;

import com.miui.cloudbackup.infos.appdata.AppDataFileInfo;
import com.miui.cloudbackup.infos.appdata.AppDataPath;
import com.miui.cloudbackup.infos.appdata.AppDataServerStoredInfo;
import com.miui.cloudbackup.server.protocol.ipc.CloudBackupOperationFailedException;
import com.miui.cloudbackup.server.transport.RequestBadResponseException;
import com.miui.cloudbackup.server.transport.RequestIOException;
import com.miui.cloudbackup.server.transport.RequestServiceNotAvailableException;

import common.AppDataSource;
import common.PageResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app data that a device's backup holds, per package.
 */
public class AppDataFetcher {
    private static final String URL_SUMMARY = "https://backup.example/v2/appdata/summary";
    private static final String URL_FILES = "https://backup.example/v2/appdata/files";
    private static final String URL_PAGE = "https://backup.example/v2/appdata/page";

    public static Map<String, AppDataInfo> fetch(Context context, CloudBackupNetwork network, boolean isBackground,
            String deviceId, AppDataSource source)
            throws InterruptedException, CloudBackupNetwork.NetworkNotAvailableException, RemoteServiceException {
        // Passes null as the package set, so every package in the summary is kept.
        return fetchAppDataSizes(context, network, isBackground, deviceId, null);
    }

    /**
     * The same for the packages asked for (all when null).
     */
    public static Map<String, AppDataInfo> fetchAppDataSizes(Context context, CloudBackupNetwork network,
            boolean isBackground, String deviceId, Set<String> packageNames) throws InterruptedException,
            RequestIOException, RequestServiceNotAvailableException, RequestBadResponseException,
            ProtocolBadContentException, CloudBackupOperationFailedException {
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        JSONObject data = PackPageFetcher.query(network, isBackground, false, URL_SUMMARY, params);
        try {
            Map<String, AppDataInfo> infos = new HashMap<>();
            // A missing apps array or field throws JSONException, which becomes
            // ProtocolBadContentException below, so one bad entry fails the whole answer.
            JSONArray apps = data.getJSONArray("apps");
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                // With packageNames {a} and apps a and b, only a is put; a package listed twice
                // keeps its later entry, because put overwrites.
                if (packageNames == null || packageNames.contains(app.getString("packageName"))) {
                    infos.put(app.getString("packageName"), new AppDataInfo(app.getString("packageName"), app.getLong("dataSize")));
                }
            }
            return infos;
        } catch (JSONException e) {
            throw new ProtocolBadContentException(e);
        }
    }

    /**
     * Tells the server which files of the package the backup holds; it answers with those whose
     * content it does not have yet.
     */
    public static List<AppDataFileInfo> uploadFileInfos(Context context, CloudBackupNetwork network, boolean isBackground,
            String deviceId, long workingId, String packageName, List<AppDataFileInfo> fileInfos)
            throws InterruptedException, CloudBackupNetwork.NetworkNotAvailableException, RequestBadResponseException,
            RequestIOException, ProtocolBadContentException, RequestServiceNotAvailableException,
            CloudBackupOperationFailedException {
        try {
            JSONArray files = new JSONArray();
            // Each file is sent as its toJson object, and the whole list goes as one JSON string
            // in the files parameter, so an empty list is sent as [].
            for (AppDataFileInfo fileInfo : fileInfos) {
                files.put(fileInfo.toJson());
            }
            Map<String, String> params = new HashMap<>();
            params.put("deviceId", deviceId);
            params.put("workingId", String.valueOf(workingId));
            params.put("packageName", packageName);
            params.put("files", files.toString());
            // workingId is sent as decimal text; an answer without notExist throws JSONException.
            JSONArray notExist = PackPageFetcher.query(network, isBackground, true, URL_FILES, params).getJSONArray("notExist");
            List<AppDataFileInfo> result = new ArrayList<>();
            for (int i = 0; i < notExist.length(); i++) {
                // A file whose path cannot be parsed throws BadContentException, which is also
                // turned into ProtocolBadContentException.
                result.add(AppDataFileInfo.JsonFactory.fromJson(notExist.getJSONObject(i)));
            }
            return result;
        } catch (JSONException | AppDataPath.BadContentException e) {
            throw new ProtocolBadContentException(e);
        }
    }

    /**
     * One page of the stored app data of the package in the backup; an empty offset is the first page.
     */
    public static PageResult<AppDataServerStoredInfo> fetchPage(CloudBackupNetwork network, boolean isBackground,
            String deviceId, long backupId, String packageName, String offset, int limit)
            throws InterruptedException, CloudBackupNetwork.NetworkNotAvailableException, RemoteServiceException {
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("backupId", String.valueOf(backupId));
        params.put("packageName", packageName);
        params.put("offset", offset);
        // limit is sent as decimal text, just as backupId is.
        params.put("limit", String.valueOf(limit));
        JSONObject data = PackPageFetcher.query(network, isBackground, false, URL_PAGE, params);
        try {
            List<AppDataServerStoredInfo> items = new ArrayList<>();
            JSONArray array = data.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                // Each item is a string parsed by AppDataServerStoredInfo.parse; one item that
                // fails to parse fails the whole page.
                items.add(AppDataServerStoredInfo.parse(array.getString(i)));
            }
            // hasMore is required and throws when missing, while nextOffset is optional: optString
            // returns an empty string when it is absent.
            return new PageResult<>(items, data.getBoolean("hasMore"), data.optString("nextOffset"));
        } catch (JSONException | AppDataServerStoredInfo.TransformFailedException e) {
            throw new ProtocolBadContentException(e);
        }
    }
}
