/*
 * Computes MD5 and SHA-1 digests of strings and files and renders them as hex through toHex. Files
 * are streamed through digestFile in 8192-byte blocks, so file size does not bound memory; a
 * missing digest algorithm becomes IllegalStateException.
 */
package com.miui.cloudbackup.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests as lowercase hex. The encode methods for files return null when the file cannot be
 * read; sha1 throws instead.
 */
public class Coder {

    public static String encodeMD5(String text) {
        // The string is hashed as its UTF-8 bytes, so the same text gives the same digest whatever
        // the platform's default charset.
        return toHex(getDigest("MD5").digest(text.getBytes(StandardCharsets.UTF_8)), "");
    }

    public static String encodeMD5(File file) {
        try {
            return digestFile(file, "MD5");
        } catch (IOException e) {
            return null;
        }
    }

    public static String encodeSHA1(File file) {
        try {
            return sha1(file);
        } catch (IOException e) {
            return null;
        }
    }

    public static String sha1(File file) throws IOException {
        return digestFile(file, "SHA-1");
    }

    /**
     * Two hex digits per byte, joined by separator.
     */
    public static String toHex(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            // Masking lifts a negative byte into 0..255, so -1 prints as "ff"; the bytes 0x0a,
            // 0xff with ":" give "0a:ff", and an empty array gives "".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String digestFile(File file, String algorithm) throws IOException {
        MessageDigest digest = getDigest(algorithm);
        // try-with-resources closes the stream even when a read fails.
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                digest.update(buf, 0, len);
            }
        }
        return toHex(digest.digest(), "");
    }

    private static MessageDigest getDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // MD5 and SHA-1 must be provided by every Java platform, so this is not expected for
            // the names used in this class.
            throw new IllegalStateException(e);
        }
    }
}
