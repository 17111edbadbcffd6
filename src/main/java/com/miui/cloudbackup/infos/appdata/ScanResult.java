/*
 * Base for scan results identified by a name. Its static helpers convert a subclass to and from
 * the JSON envelope {"type": ..., "data": {...}}. In both directions type "normal" pairs with
 * SingleScanResult and "batch" with BatchScanResult.
 */
package com.miui.cloudbackup.infos.appdata;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ScanResult {
    public final String name;

    public static class TransformFailedException extends Exception {
        public TransformFailedException(Throwable cause) {
            super(cause);
        }
    }

    public ScanResult(String name) {
        this.name = name;
    }

    public static ScanResult parse(String content) throws TransformFailedException {
        ScanResult scanResult;
        try {
            JSONObject contentObj = new JSONObject(content);
            // A missing field raises JSONException, which is wrapped; an unknown type string
            // raises IllegalArgumentException, which escapes unwrapped.
            String type = contentObj.getString("type");
            JSONObject dataObj = contentObj.getJSONObject("data");
            if ("normal".equals(type)) {
                scanResult = SingleScanResult.NormalScanResultParser.parse(dataObj);
            } else if ("batch".equals(type)) {
                scanResult = BatchScanResult.BatchScanResultParser.parse(dataObj);
            } else {
                throw new IllegalArgumentException("unknown scan result type " + type);
            }
            return scanResult;
        } catch (AppDataPath.BadContentException | JSONException e) {
            // Path decoding errors from the subclass parsers are wrapped in the same exception as
            // JSON errors.
            throw new TransformFailedException(e);
        }
    }

    public static String serialize(ScanResult result) throws TransformFailedException {
        JSONObject contentObj = new JSONObject();
        try {
            if (result instanceof SingleScanResult) {
                SingleScanResult singleResult = (SingleScanResult) result;
                contentObj.put("data", singleResult.getData());
                contentObj.put("type", "normal");
            } else if (result instanceof BatchScanResult) {
                BatchScanResult batchResult = (BatchScanResult) result;
                contentObj.put("data", batchResult.getData());
                contentObj.put("type", "batch");
            } else {
                // A null result also lands here, since instanceof is false for null.
                throw new IllegalArgumentException("unknown scan result " + result);
            }
            return contentObj.toString();
        } catch (JSONException e) {
            throw new TransformFailedException(e);
        }
    }
}
