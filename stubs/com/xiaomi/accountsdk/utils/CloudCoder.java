// Stand-in for the platform's account SDK (not served by any registry): one-way digests of data and device ids.
package com.xiaomi.accountsdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CloudCoder {
    /** Lower-case hex MD5 of the data. */
    public static String getDataMd5Digest(byte[] data) {
        return hex(digest("MD5", data));
    }

    /** Lower-case hex SHA-1 of the device id (IMEI), so the id itself never leaves the device. */
    public static String hashDeviceInfo(String deviceInfo) {
        return hex(digest("SHA-1", deviceInfo.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
