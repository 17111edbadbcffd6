/*
 * Turns the status JSON into a Storage of total and used bytes. fromJson returns null when there
 * is no storage object, but throws JSONException when total or used is missing or cannot be read
 * as a number.
 */
package statusinfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud status of an account: its storage, in bytes.
 */
public class MiCloudStatusInfo {
    private final Storage mStorage;

    private MiCloudStatusInfo(Storage storage) {
        mStorage = storage;
    }

    public Storage getStorage() {
        return mStorage;
    }

    /**
     * Null when the status holds no storage part.
     */
    public static MiCloudStatusInfo fromJson(JSONObject status) throws JSONException {
        JSONObject storage = status.optJSONObject("storage");
        if (storage == null) {
            return null;
        }
        return new MiCloudStatusInfo(new Storage(storage.getLong("total"), storage.getLong("used")));
    }

    public static class Storage {
        public final long total;
        public final long used;

        public Storage(long total, long used) {
            this.total = total;
            this.used = used;
        }

        public boolean isFull() {
            // Used equal to total counts as full, e.g. 100 of 100, as does more used than total.
            return used >= total;
        }
    }
}
