/*
 * Server record of one app data file kept whole: the path it came from and the stored file's info.
 * getData writes the path in its encoded form next to the file info, and
 * SingleStoredInfoParser.parse reverses that.
 */
package com.miui.cloudbackup.infos.appdata;

import backupinfo.BackupFileInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server record of one app data file that was uploaded whole.
 */
public class AppDataStoredInfo implements AppDataServerStoredInfo {
    /**
     * Written to JSON under the key "path" in its encoded form.
     */
    public final AppDataPath dataInfo;
    public final BackupFileInfo fileInfo;

    public AppDataStoredInfo(AppDataPath dataInfo, BackupFileInfo fileInfo) {
        this.dataInfo = dataInfo;
        this.fileInfo = fileInfo;
    }

    public JSONObject getData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("path", dataInfo.getEncoded());
        data.put("fileInfo", fileInfo.toJson());
        return data;
    }

    public static class SingleStoredInfoParser {
        /**
         * Throws BadContentException when the stored path text does not parse.
         */
        public static AppDataStoredInfo parse(JSONObject data)
                throws JSONException, AppDataPath.BadContentException {
            return new AppDataStoredInfo(AppDataPath.parse(data.getString("path")),
                    BackupFileInfo.fromJson(data.getJSONObject("fileInfo")));
        }
    }
}
