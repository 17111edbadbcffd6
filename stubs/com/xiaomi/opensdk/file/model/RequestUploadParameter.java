// Stand-in for the platform maker's open SDK (not served by any registry): what an upload request says about the
// file: its SHA-1 and, block by block (KssDef.BLOCKSIZE), SHA-1, MD5 and size.
package com.xiaomi.opensdk.file.model;

import cn.kuaipan.kss.KssDef;
import cn.kuaipan.kss.utils.Encode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestUploadParameter {
    private final String mFileSHA1;
    private final JSONArray mBlockInfos;

    private RequestUploadParameter(String fileSHA1, JSONArray blockInfos) {
        mFileSHA1 = fileSHA1;
        mBlockInfos = blockInfos;
    }

    public static RequestUploadParameter create(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest whole = MessageDigest.getInstance("SHA1");
            MessageDigest blockSha1 = MessageDigest.getInstance("SHA1");
            MessageDigest blockMd5 = MessageDigest.getInstance("MD5");
            JSONArray blocks = new JSONArray();
            byte[] buf = new byte[KssDef.CHUNKSIZE_MIN];
            long blockSize = 0;
            for (int n; (n = in.read(buf)) > 0 || blockSize > 0; ) {
                if (n > 0) {
                    whole.update(buf, 0, n);
                    blockSha1.update(buf, 0, n);
                    blockMd5.update(buf, 0, n);
                    blockSize += n;
                }
                if (n <= 0 || blockSize >= KssDef.BLOCKSIZE) {
                    blocks.put(new JSONObject().put("sha1", Encode.byteArrayToHexString(blockSha1.digest()))
                            .put("md5", Encode.byteArrayToHexString(blockMd5.digest())).put("size", blockSize));
                    blockSize = 0;
                }
            }
            return new RequestUploadParameter(Encode.byteArrayToHexString(whole.digest()), blocks);
        } catch (NoSuchAlgorithmException | JSONException e) {
            throw new IOException(e);
        }
    }

    public String getFileSHA1() {
        return mFileSHA1;
    }

    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("kss", new JSONObject().put("block_infos", mBlockInfos));
    }
}
