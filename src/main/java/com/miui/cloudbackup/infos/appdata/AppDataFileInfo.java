package com.miui.cloudbackup.infos.appdata;

import backupinfo.BackupFileInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One app data file: where it lies and its name, size and hash. Two infos are equal when path and
 * content are, which is how the server's list of files it lacks is matched.
 */
public class AppDataFileInfo {
    public final AppDataPath path;
    public final BackupFileInfo fileInfo;

    public AppDataFileInfo(AppDataPath path, BackupFileInfo fileInfo) {
        this.path = path;
        this.fileInfo = fileInfo;
    }

    /**
     * Names and strings only, which JSONObject always takes.
     */
    public JSONObject toJson() {
        try {
            return new JSONObject().put("path", path.getEncoded()).put("fileInfo", fileInfo.toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class JsonFactory {
        public static AppDataFileInfo fromJson(JSONObject json) throws JSONException, AppDataPath.BadContentException {
            return new AppDataFileInfo(AppDataPath.parse(json.getString("path")),
                    BackupFileInfo.fromJson(json.getJSONObject("fileInfo")));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppDataFileInfo)) {
            return false;
        }
        AppDataFileInfo other = (AppDataFileInfo) o;
        return path.getEncoded().equals(other.path.getEncoded()) && fileInfo.size == other.fileInfo.size
                && fileInfo.hash.equals(other.fileInfo.hash);
    }

    @Override
    public int hashCode() {
        return path.getEncoded().hashCode() * 31 + fileInfo.hash.hashCode();
    }

    @Override
    public String toString() {
        return path + " " + fileInfo.size;
    }
}
