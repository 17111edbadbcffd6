/*
 * Upload record of one app data file sent on its own, converted to and from JSON. getData stores
 * the path in its encoded form under "path", and SingleUploadMetaParser.parse rebuilds it with
 * AppDataPath.parse, so an encoded path the parser rejects surfaces as BadContentException.
 */
package com.miui.cloudbackup.infos.appdata;

import backupinfo.BackupFileInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One app data file uploaded whole: the local copy at dirName and the path it came from.
 */
public class AppDataFileUploadMeta extends AppDataUploadMeta {
    public final AppDataPath path;

    public AppDataFileUploadMeta(String appName, String dirName, BackupFileInfo storageInfo, AppDataPath path) {
        super(appName, dirName, storageInfo);
        this.path = path;
    }

    public JSONObject getData() throws JSONException {
        return new JSONObject().put("appName", appName).put("dirName", dirName)
                .put("storageInfo", storageInfo.toJson()).put("path", path.getEncoded());
    }

    public static class SingleUploadMetaParser {
        /**
         * Reads the four keys getData writes; any missing one throws JSONException.
         */
        public static AppDataFileUploadMeta parse(JSONObject data) throws JSONException, AppDataPath.BadContentException {
            return new AppDataFileUploadMeta(data.getString("appName"), data.getString("dirName"),
                    BackupFileInfo.fromJson(data.getJSONObject("storageInfo")), AppDataPath.parse(data.getString("path")));
        }
    }
}
