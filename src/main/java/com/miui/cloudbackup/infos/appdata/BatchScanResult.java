/*
 * Scan result that groups small files of one app for a single tar under a name. It writes its file
 * list with the same array helpers as AppDataDirUploadMeta, so both share one per-file JSON
 * layout, and BatchScanResultParser reads "name" and "fileInfos" back in list order.
 */
package com.miui.cloudbackup.infos.appdata;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Small files of the app that are packed into one tar.
 */
public class BatchScanResult extends ScanResult {
    public final List<AppDataFileInfo> fileInfos;

    public BatchScanResult(String name, List<AppDataFileInfo> fileInfos) {
        super(name);
        this.fileInfos = fileInfos;
    }

    public JSONObject getData() throws JSONException {
        return new JSONObject().put("name", name).put("fileInfos", AppDataDirUploadMeta.toJsonArray(fileInfos));
    }

    public static class BatchScanResultParser {
        public static BatchScanResult parse(JSONObject data) throws JSONException, AppDataPath.BadContentException {
            return new BatchScanResult(data.getString("name"),
                    AppDataDirUploadMeta.fromJsonArray(data.getJSONArray("fileInfos")));
        }
    }
}
