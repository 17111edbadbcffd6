// Stand-in for the KSS file-transfer SDK (not served by any registry): hex text of digests.
package cn.kuaipan.kss.utils;

public class Encode {
    /** Lower-case hex, two digits a byte. */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
