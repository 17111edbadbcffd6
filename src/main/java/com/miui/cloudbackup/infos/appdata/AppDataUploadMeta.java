/*
 * Base for upload metadata, recording an app name, a directory name and a BackupFileInfo. Its
 * static helpers convert a subclass instance to and from a JSON envelope {"type": ..., "data":
 * {...}}. parse picks the subclass parser by the type string, and serialize picks the type string
 * by the runtime class. In both directions "single", "split" and "batch" pair with
 * AppDataFileUploadMeta, AppDataSplitUploadMeta and AppDataDirUploadMeta.
 */
package com.miui.cloudbackup.infos.appdata;

import backupinfo.BackupFileInfo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppDataUploadMeta {
    public final String appName;
    public final String dirName;
    public final BackupFileInfo storageInfo;

    public AppDataUploadMeta(String appName, String dirName, BackupFileInfo storageInfo) {
        this.appName = appName;
        this.dirName = dirName;
        this.storageInfo = storageInfo;
    }

    public static class TransformFailedException extends Exception {
        public TransformFailedException(Throwable cause) {
            super(cause);
        }
    }

    public static AppDataUploadMeta parse(String key) throws TransformFailedException {
        AppDataUploadMeta appDataUploadMeta;
        try {
            JSONObject contentObj = new JSONObject(key);
            // Read as a plain Object, so a non-string type such as a number fails all three equals
            // checks and is reported as unknown. A missing "type" raises JSONException, which is
            // wrapped.
            Object type = contentObj.get("type");
            JSONObject dataObj = contentObj.getJSONObject("data");
            if ("single".equals(type)) {
                appDataUploadMeta = AppDataFileUploadMeta.SingleUploadMetaParser.parse(dataObj);
            } else if ("split".equals(type)) {
                appDataUploadMeta = AppDataSplitUploadMeta.SplitUploadMetaParser.parse(dataObj);
            } else if ("batch".equals(type)) {
                appDataUploadMeta = AppDataDirUploadMeta.BatchUploadMetaParser.parse(dataObj);
            } else {
                // Not caught below, so this IllegalArgumentException reaches the caller unwrapped,
                // unlike JSON and path errors.
                throw new IllegalArgumentException("unknown upload meta type " + type);
            }
            return appDataUploadMeta;
        } catch (AppDataPath.BadContentException | JSONException e) {
            throw new TransformFailedException(e);
        }
    }

    public static String serialize(AppDataUploadMeta meta) throws TransformFailedException {
        JSONObject contentObj = new JSONObject();
        try {
            if (meta instanceof AppDataFileUploadMeta) {
                AppDataFileUploadMeta singleFileMeta = (AppDataFileUploadMeta) meta;
                contentObj.put("data", singleFileMeta.getData());
                contentObj.put("type", "single");
            } else if (meta instanceof AppDataSplitUploadMeta) {
                AppDataSplitUploadMeta multiFileMeta = (AppDataSplitUploadMeta) meta;
                contentObj.put("data", multiFileMeta.getData());
                contentObj.put("type", "split");
            } else if (meta instanceof AppDataDirUploadMeta) {
                AppDataDirUploadMeta batchMeta = (AppDataDirUploadMeta) meta;
                contentObj.put("data", batchMeta.getData());
                contentObj.put("type", "batch");
            } else {
                // A null meta also lands here, because instanceof is false for null.
                throw new IllegalArgumentException("unknown upload meta " + meta);
            }
            return contentObj.toString();
        } catch (JSONException e) {
            throw new TransformFailedException(e);
        }
    }
}
