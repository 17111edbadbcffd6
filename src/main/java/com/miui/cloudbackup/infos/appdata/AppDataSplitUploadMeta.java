/*
 * Upload record of one part of a large app data file that is sent in several pieces. Besides the
 * common fields it keeps the whole file's info, so every part names the file it belongs to, and
 * the part's position in the group. getData and SplitUploadMetaParser.parse use the same six keys.
 */
package com.miui.cloudbackup.infos.appdata;

import backupinfo.BackupFileInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part index (from 0) of groupSize parts of one large app data file (originInfo).
 */
public class AppDataSplitUploadMeta extends AppDataUploadMeta {
    public final AppDataFileInfo originInfo;
    /**
     * For a file sent in three parts, groupSize is 3 in each part's record and index runs 0, 1, 2;
     * both are stored as passed.
     */
    public final int groupSize;
    public final int index;

    public AppDataSplitUploadMeta(String appName, String dirName, BackupFileInfo storageInfo,
            AppDataFileInfo originInfo, int groupSize, int index) {
        super(appName, dirName, storageInfo);
        this.originInfo = originInfo;
        this.groupSize = groupSize;
        this.index = index;
    }

    public JSONObject getData() throws JSONException {
        return new JSONObject().put("appName", appName).put("dirName", dirName)
                .put("storageInfo", storageInfo.toJson()).put("originInfo", originInfo.toJson())
                .put("groupSize", groupSize).put("index", index);
    }

    public static class SplitUploadMetaParser {
        /**
         * groupSize and index are read with getInt, so a value that is not a number throws
         * JSONException.
         */
        public static AppDataSplitUploadMeta parse(JSONObject data) throws JSONException, AppDataPath.BadContentException {
            return new AppDataSplitUploadMeta(data.getString("appName"), data.getString("dirName"),
                    BackupFileInfo.fromJson(data.getJSONObject("storageInfo")),
                    AppDataFileInfo.JsonFactory.fromJson(data.getJSONObject("originInfo")),
                    data.getInt("groupSize"), data.getInt("index"));
        }
    }
}
