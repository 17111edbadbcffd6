/*
 * Converts stored-info objects to and from a JSON envelope of the form {"type": ..., "data":
 * {...}}, choosing the concrete parser or class by the type string. The three type names,
 * "single", "batch" and "split", must agree between parse and serialize for a value to round-trip.
 */
package com.miui.cloudbackup.infos.appdata;

import org.json.JSONException;
import org.json.JSONObject;

public interface AppDataServerStoredInfo {
    static AppDataServerStoredInfo parse(String content) throws TransformFailedException {
        AppDataServerStoredInfo storedInfo;
        try {
            JSONObject contentObj = new JSONObject(content);
            // A missing "type" or "data" field raises JSONException, which is wrapped below. An
            // unrecognised type raises IllegalArgumentException instead, which is not caught and
            // reaches the caller directly.
            String type = contentObj.getString("type");
            JSONObject dataObj = contentObj.getJSONObject("data");
            if ("single".equals(type)) {
                storedInfo = AppDataStoredInfo.SingleStoredInfoParser.parse(dataObj);
            } else if ("batch".equals(type)) {
                storedInfo = AppStoredInfo.BatchStoredInfoParser.parse(dataObj);
            } else if ("split".equals(type)) {
                storedInfo = SplitAppDataStoredInfo.SplitStoredInfoParser.parse(dataObj);
            } else {
                throw new IllegalArgumentException("unknown app data stored info type " + type);
            }
            return storedInfo;
        } catch (AppDataPath.BadContentException | JSONException e) {
            throw new TransformFailedException(e);
        }
    }

    static String serialize(AppDataServerStoredInfo info) throws TransformFailedException {
        JSONObject contentObj = new JSONObject();
        try {
            // The "data" object is whatever the concrete class's getData returns, and the matching
            // parser must accept that same shape.
            if (info instanceof AppDataStoredInfo) {
                AppDataStoredInfo singleInfo = (AppDataStoredInfo) info;
                contentObj.put("data", singleInfo.getData());
                contentObj.put("type", "single");
            } else if (info instanceof AppStoredInfo) {
                AppStoredInfo batchInfo = (AppStoredInfo) info;
                contentObj.put("data", batchInfo.getData());
                contentObj.put("type", "batch");
            } else if (info instanceof SplitAppDataStoredInfo) {
                SplitAppDataStoredInfo splitInfo = (SplitAppDataStoredInfo) info;
                contentObj.put("data", splitInfo.getData());
                contentObj.put("type", "split");
            } else {
                throw new IllegalArgumentException("unknown app data stored info " + info);
            }
            return contentObj.toString();
        } catch (JSONException e) {
            throw new TransformFailedException(e);
        }
    }

    /**
     * Declared inside an interface, so it is implicitly public and static.
     */
    public class TransformFailedException extends Exception {
        public TransformFailedException(Throwable cause) {
            super(cause);
        }
    }
}
