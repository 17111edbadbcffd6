/*
 * Server record of one large app data file kept in several parts: the file's path plus one entry
 * per stored part, in part order. getData writes each entry as an object holding only "fileInfo",
 * and SplitStoredInfoParser.parse unwraps them in the same index order, so the part order survives
 * a round trip.
 */
package com.miui.cloudbackup.infos.appdata;

import backupinfo.BackupFileInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Server record of one large app data file that was uploaded in parts, the entries in order.
 */
public class SplitAppDataStoredInfo implements AppDataServerStoredInfo {
    public final AppDataPath dataInfo;
    public final List<SplitFileEntry> entries;

    public SplitAppDataStoredInfo(AppDataPath dataInfo, List<SplitFileEntry> entries) {
        this.dataInfo = dataInfo;
        this.entries = entries;
    }

    public static class SplitFileEntry {
        public final BackupFileInfo fileInfo;

        public SplitFileEntry(BackupFileInfo fileInfo) {
            this.fileInfo = fileInfo;
        }
    }

    /**
     * Entries are wrapped one by one in list order; an empty list yields an empty "entries" array,
     * which parses back to an empty list.
     */
    public JSONObject getData() throws JSONException {
        JSONArray entriesArray = new JSONArray();
        for (SplitFileEntry entry : entries) {
            entriesArray.put(new JSONObject().put("fileInfo", entry.fileInfo.toJson()));
        }
        JSONObject data = new JSONObject();
        data.put("path", dataInfo.getEncoded());
        data.put("entries", entriesArray);
        return data;
    }

    public static class SplitStoredInfoParser {
        public static SplitAppDataStoredInfo parse(JSONObject data)
                throws JSONException, AppDataPath.BadContentException {
            // The entries array is read before the path, so a missing "entries" key fails first
            // with JSONException.
            JSONArray entriesArray = data.getJSONArray("entries");
            List<SplitFileEntry> entries = new ArrayList<>();
            for (int i = 0; i < entriesArray.length(); i++) {
                // Entry i of the list is the part at array index i; a malformed entry stops the
                // whole parse.
                entries.add(new SplitFileEntry(BackupFileInfo.fromJson(
                        entriesArray.getJSONObject(i).getJSONObject("fileInfo"))));
            }
            return new SplitAppDataStoredInfo(AppDataPath.parse(data.getString("path")), entries);
        }
    }
}
