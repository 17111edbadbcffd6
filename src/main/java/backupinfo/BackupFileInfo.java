/*
 * Describes one file as its name, size and SHA-1. The description can be built from a path on disk
 * and round-tripped through JSON under the keys name, size and hash.
 */
package backupinfo;

import com.miui.cloudbackup.utils.Coder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Name, size and SHA-1 of a local file that is uploaded, or of one that a download must match.
 */
public class BackupFileInfo {
    public final String name;
    public final long size;
    public final String hash;

    public BackupFileInfo(String name, long size, String hash) {
        this.name = name;
        this.size = size;
        this.hash = hash;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("size", size);
        json.put("hash", hash);
        return json;
    }

    /**
     * Every field is required: a missing name, size or hash throws JSONException instead of taking
     * a default.
     */
    public static BackupFileInfo fromJson(JSONObject json) throws JSONException {
        return new BackupFileInfo(json.getString("name"), json.getLong("size"), json.getString("hash"));
    }

    public static class BackupFileInfoFactory {
        public static BackupFileInfo create(String path) throws IOException {
            File file = new File(path);
            // A missing path or a directory is rejected before any hashing. Only the last path
            // segment is kept as the name.
            if (!file.isFile()) {
                throw new IOException("not a file: " + path);
            }
            return new BackupFileInfo(file.getName(), file.length(), Coder.sha1(file));
        }
    }
}
