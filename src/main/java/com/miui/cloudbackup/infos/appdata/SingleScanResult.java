/*
 * Scan result for one file handled on its own, pairing the result's name with that file's info.
 * getData writes "name" and "fileInfo", and NormalScanResultParser.parse reads them back, failing
 * with BadContentException if the stored path does not parse.
 */
package com.miui.cloudbackup.infos.appdata;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file of the app that is obtained and uploaded on its own (large files).
 */
public class SingleScanResult extends ScanResult {
    public final AppDataFileInfo fileInfo;

    public SingleScanResult(String name, AppDataFileInfo fileInfo) {
        super(name);
        this.fileInfo = fileInfo;
    }

    public JSONObject getData() throws JSONException {
        return new JSONObject().put("name", name).put("fileInfo", fileInfo.toJson());
    }

    public static class NormalScanResultParser {
        public static SingleScanResult parse(JSONObject data) throws JSONException, AppDataPath.BadContentException {
            return new SingleScanResult(data.getString("name"),
                    AppDataFileInfo.JsonFactory.fromJson(data.getJSONObject("fileInfo")));
        }
    }
}
