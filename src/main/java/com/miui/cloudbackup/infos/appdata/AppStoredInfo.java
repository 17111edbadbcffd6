/*
 * Server record of one tar of small app data files, holding only the tar's file info under
 * "tarInfo". getData and BatchStoredInfoParser.parse are inverses; this parser needs no path
 * parsing and so throws only JSONException.
 */
package com.miui.cloudbackup.infos.appdata;

import backupinfo.BackupFileInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server record of a tar that holds many small app data files of one app.
 */
public class AppStoredInfo implements AppDataServerStoredInfo {
    public final BackupFileInfo tarInfo;

    public AppStoredInfo(BackupFileInfo tarInfo) {
        this.tarInfo = tarInfo;
    }

    public JSONObject getData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("tarInfo", tarInfo.toJson());
        return data;
    }

    public static class BatchStoredInfoParser {
        public static AppStoredInfo parse(JSONObject data) throws JSONException {
            return new AppStoredInfo(BackupFileInfo.fromJson(data.getJSONObject("tarInfo")));
        }
    }
}
