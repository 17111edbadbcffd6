// Stand-in for the cloud SDK's device id helper (not served by any registry): one-way encoding of a device id.
package com.xiaomi.micloudsdk.utils;

import cn.kuaipan.kss.utils.Encode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceIdUtils {
    /** SHA-1 of the id, as lower-case hex. */
    public static String encode(String deviceId) {
        try {
            return Encode.byteArrayToHexString(
                    MessageDigest.getInstance("SHA1").digest(deviceId.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
