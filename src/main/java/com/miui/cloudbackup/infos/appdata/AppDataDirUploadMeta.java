/*
 * Carries the upload record of one tar of small app data files and turns it to and from JSON.
 * getData writes appName, dirName, storageInfo and the fileInfos array, and
 * BatchUploadMetaParser.parse reads the same four keys back, so the two must change together. The
 * static array helpers are also used by BatchScanResult, so both keep the same per-file layout.
 */
package com.miui.cloudbackup.infos.appdata;

import backupinfo.BackupFileInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A tar of small app data files (fileInfos, each entry named by its encoded path).
 */
public class AppDataDirUploadMeta extends AppDataUploadMeta {
    public final List<AppDataFileInfo> fileInfos;

    public AppDataDirUploadMeta(String appName, String dirName, BackupFileInfo storageInfo,
            List<AppDataFileInfo> fileInfos) {
        super(appName, dirName, storageInfo);
        this.fileInfos = fileInfos;
    }

    public JSONObject getData() throws JSONException {
        return new JSONObject().put("appName", appName).put("dirName", dirName)
                .put("storageInfo", storageInfo.toJson()).put("fileInfos", toJsonArray(fileInfos));
    }

    /**
     * Keeps list order, so element i of the array is the toJson of element i of fileInfos; an
     * empty list gives an empty array.
     */
    static JSONArray toJsonArray(List<AppDataFileInfo> fileInfos) throws JSONException {
        JSONArray array = new JSONArray();
        for (AppDataFileInfo fileInfo : fileInfos) {
            array.put(fileInfo.toJson());
        }
        return array;
    }

    /**
     * Builds a new list in array order; one element whose path cannot be parsed aborts the whole
     * list with BadContentException.
     */
    static List<AppDataFileInfo> fromJsonArray(JSONArray array) throws JSONException, AppDataPath.BadContentException {
        List<AppDataFileInfo> fileInfos = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            fileInfos.add(AppDataFileInfo.JsonFactory.fromJson(array.getJSONObject(i)));
        }
        return fileInfos;
    }

    public static class BatchUploadMetaParser {
        /**
         * A missing key or a value of the wrong type throws JSONException from the getters before
         * any object is built.
         */
        public static AppDataDirUploadMeta parse(JSONObject data) throws JSONException, AppDataPath.BadContentException {
            return new AppDataDirUploadMeta(data.getString("appName"), data.getString("dirName"),
                    BackupFileInfo.fromJson(data.getJSONObject("storageInfo")), fromJsonArray(data.getJSONArray("fileInfos")));
        }
    }
}
