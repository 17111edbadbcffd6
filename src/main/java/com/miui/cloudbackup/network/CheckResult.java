/*
 * Static helpers that read cloud JSON replies shaped as {"code", "data": {"info" | "list"}}, where
 * code 0 means success. Some return a flag, code or id; others fill a FileStat or list supplied by
 * the caller. getFileId reads the same data.info path that checkExist tests, so it is meant to run
 * after checkExist returns true. Missing required keys raise JSONException, which is passed on to
 * the caller.
 */
package com.miui.cloudbackup.network;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckResult {

    /**
     * True only when code is 0 and data holds an "info" object; for example, {"code":0,"data":{}}
     * gives false.
     */
    public static boolean checkExist(JSONObject object) throws JSONException {
        boolean checkResult = false;
        if (object.has("code") && object.has("data")) {
            JSONObject data = object.getJSONObject("data");
            if (data != null && data.has("info") && object.getInt("code") == 0) {
                JSONObject info = data.getJSONObject("info");
                if (info != null)
                    checkResult = true;
            }

        }
        return checkResult;
    }


    /**
     * Throws JSONException if data, info or id is absent.
     */
    public static String getFileId(JSONObject object) throws JSONException {
        return object.getJSONObject("data").getJSONObject("info").getString("id");
    }


    /**
     * A reply without "code" maps to UNKNOWN_ERROR (-10000); otherwise the server's own code is
     * returned unchanged, including 0 for success.
     */
    public static int checkCode(JSONObject response) throws JSONException {
        if (response.has("code")) {
            return response.getInt("code");
        } else {
            return ErrorCode.UNKNOWN_ERROR;
        }
    }

    /**
     * Appends to result without clearing it; a non-zero code leaves the list unchanged. If an
     * entry lacks a key, the JSONException stops the loop and any entries already parsed stay in
     * the list.
     */
    public static void checkListFilesInfo(JSONObject object, List<FileStat> result) throws JSONException {
        if (object.has("code") && object.getInt("code") == 0) {
            if (object.has("data") && object.getJSONObject("data") != null) {
                JSONObject data = object.getJSONObject("data");
                if (data != null && data.has("list") && data.getJSONArray("list") != null) {
                    JSONArray dataArray = data.getJSONArray("list");
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject fileObject = dataArray.getJSONObject(i);
                        FileStat fileInfo = new FileStat();
                        fileInfo.name = fileObject.getString("name");
                        // Any type other than "dir" counts as a file, which then must carry "size"
                        // and "sha1".
                        fileInfo.isDir = "dir".equals(fileObject.getString("type")) ? true : false;
                        if (fileInfo.isDir) {
                            // Directories get size 0 and a null sha1, so callers can tell them
                            // apart without reading isDir.
                            fileInfo.size = 0;
                            fileInfo.sha1 = null;
                        } else {
                            fileInfo.size = fileObject.getLong("size");
                            fileInfo.sha1 = fileObject.getString("sha1");
                        }
                        fileInfo.createTime = fileObject.getLong("create_time");
                        fileInfo.modifyTime = fileObject.getLong("modify_time");
                        fileInfo.id = fileObject.getString("id");
                        fileInfo.ver = fileObject.getString("ver");
                        result.add(fileInfo);
                    }
                }
            }
        }
    }

    /**
     * Fills result in place from data.info; a non-zero code or missing info leaves every field as
     * it was.
     */
    public static void checkFilesInfo(JSONObject object, FileStat result) throws JSONException {
        if (object.has("code") && object.getInt("code") == 0) {
            if (object.has("data") && object.getJSONObject("data") != null) {
                JSONObject data = object.getJSONObject("data");
                if (data != null && data.has("info") && data.getJSONObject("info") != null) {
                    JSONObject fileObject = data.getJSONObject("info");
                    result.name = fileObject.getString("name");
                    result.isDir = "dir".equals(fileObject.getString("type")) ? true : false;
                    if (result.isDir) {
                        result.size = 0;
                        result.sha1 = null;
                    } else {
                        result.size = fileObject.getLong("size");
                        result.sha1 = fileObject.getString("sha1");
                    }
                    result.createTime = fileObject.getLong("create_time");
                    result.modifyTime = fileObject.getLong("modify_time");
                    result.id = fileObject.getString("id");
                    result.ver = fileObject.getString("ver");
                }
            }
        }
    }

}
