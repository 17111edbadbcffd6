// Stand-in for the platform maker's open SDK (not served by any registry): the commit of an upload whose content
// has been sent.
package com.xiaomi.opensdk.file.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CommitParameter {
    private final String mUploadId;
    private final String mFileSHA1;

    public CommitParameter(String uploadId, String fileSHA1) {
        mUploadId = uploadId;
        mFileSHA1 = fileSHA1;
    }

    public String getUploadId() {
        return mUploadId;
    }

    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("sha1", mFileSHA1);
    }
}
