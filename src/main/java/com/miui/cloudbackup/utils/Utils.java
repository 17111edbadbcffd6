/*
 * Static helpers with no shared state. The stream helpers read a stream to its end into a byte
 * buffer, string or JSON object, and none of them closes the stream. getUploadBody hashes a stream
 * block by block for upload metadata. The remaining helpers format byte counts as MB/GB text and
 * convert dp to pixels.
 */
package com.miui.cloudbackup.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;

import cn.kuaipan.kss.KssDef;
import cn.kuaipan.kss.utils.Encode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import miui.cloud.common.XLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    static final String TAG = "Utils";

    public static JSONObject toJSONObject(InputStream in) throws JSONException, IOException {
        return new JSONObject(toString(in));
    }

    public static String toString(InputStream in) throws IOException {

        ByteArrayOutputStream out = toByteArrayOutputStream(in);

        if (out != null)
            return out.toString();

        return null;
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = toByteArrayOutputStream(in);

        if (out != null)
            return out.toByteArray();

        return null;
    }

    /**
     * Reads 512 bytes at a time until read returns -1, and always returns a non-null buffer; an
     * empty stream gives an empty one.
     */
    public static ByteArrayOutputStream toByteArrayOutputStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buf = new byte[512];
        int size = 0;

        while ((size = in.read(buf)) != -1) {
            out.write(buf, 0, size);
        }

        return out;
    }

    /**
     * Splits the stream into blocks of up to KssDef.BLOCKSIZE bytes and stores each block's hex
     * SHA1, hex MD5 and size in j under "kss" then "block_infos". It returns the hex SHA1 of the
     * whole stream, or null on an empty stream.
     */
    public static String getUploadBody(InputStream in, JSONObject j) throws NoSuchAlgorithmException, IOException, JSONException {
        JSONArray jsonBlockArr = new JSONArray();
        boolean eOS = false;
        MessageDigest blockDigestSHA1 = MessageDigest.getInstance("SHA1");
        MessageDigest blockDigestMD5 = MessageDigest.getInstance("MD5");
        MessageDigest digestSHA1 = MessageDigest.getInstance("SHA1");
        byte[] buf = new byte[KssDef.CHUNKSIZE_MIN];
        while (!eOS) {

            int blockSize = 0;
            int len;
            for (blockSize = 0; blockSize < KssDef.BLOCKSIZE; blockSize += len) {
                len = in.read(buf, 0, buf.length);
                // A read of zero bytes is treated like end of stream, which ends both loops.
                if (len > 0) {
                    blockDigestSHA1.update(buf, 0, len);
                    blockDigestMD5.update(buf, 0, len);
                    digestSHA1.update(buf, 0, len);
                } else {
                    eOS = true;
                    break;
                }
            }

            // When the data ends exactly on a block boundary, the next pass reads nothing; this
            // skips adding an empty block entry.
            if (blockSize == 0)
                break;

            JSONObject jo = new JSONObject();

            // digest() also resets the per-block digests, so each block is hashed on its own while
            // digestSHA1 keeps running over every byte.
            String blockSHA1String =  Encode.byteArrayToHexString(blockDigestSHA1.digest());
            String blockMD5String =  Encode.byteArrayToHexString(blockDigestMD5.digest());
            if (TextUtils.isEmpty(blockSHA1String) || TextUtils.isEmpty(blockMD5String)) {
                XLogger.loge("blockSHA1String:" + blockSHA1String + " or blockMD5String:" + blockMD5String + " error");
                return null;
            }
            jo.put("sha1", blockSHA1String);
            jo.put("md5", blockMD5String);
            jo.put("size", blockSize);
            jsonBlockArr.put(jo);
        }
        String sha1String =  Encode.byteArrayToHexString(digestSHA1.digest());
        // An empty stream leaves the array empty, so null is returned and j is not changed.
        if (jsonBlockArr.length() == 0 || TextUtils.isEmpty(sha1String)) {
            XLogger.loge("jsonBlockArr:" + jsonBlockArr + " or sha1String:" + sha1String + " error.");
            return null;
        }
        JSONObject block_info = new JSONObject();
        block_info.put("block_infos", jsonBlockArr);
        j.put("kss", block_info);
        return sha1String;
    }

    public static String getQuantityStringWithUnit(long quantity) {

        // For example, 52428800 bytes is above 104857.6, is divided by 1024 twice and gives
        // "50.00MB". Any positive count up to 104857.6 reports "0.1MB", and zero or negative
        // reports "0MB".
        String quantityStr = "0MB";
        float f = quantity;

        // thresholds are 0.1 GB and 0.1 MB
        if (f > 1.07374184E08F) {
            f /= 1024;
            f /= 1024;
            f /= 1024;
            // String.format uses the default locale, so the decimal separator may be a comma.
            quantityStr = String.format("%1$.2fGB", f);
        } else if (f > 104857.6F) {
            f /= 1024;
            f /= 1024;
            quantityStr = String.format("%1$.2fMB", f);
        } else if (f > 0) {
            quantityStr = "0.1MB";
        }

        return quantityStr;
    }

    public static int dp2px(Context context, int dp) {
        Resources r = context.getResources();
        // applyDimension scales by screen density and the cast truncates, so 3 dp at density 1.5
        // gives 4.5, returned as 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
}
