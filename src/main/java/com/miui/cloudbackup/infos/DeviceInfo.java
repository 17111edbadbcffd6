/*
 * Reads the hardware identifiers that DeviceId hashes into its token: a security id from
 * FidSignatureManager, the wlan0 MAC address and the IMEI. Failures are logged and turned into
 * UnknownDeviceInfoException, which the @SneakyThrows methods let escape without declaring it. The
 * IMEI path is the exception and returns "" instead. The MAC is cached in a static field after its
 * first successful read.
 */
package com.miui.cloudbackup.infos;

import android.content.Context;
import android.text.TextUtils;

import com.miui.cloudbackup.utils.FidSignatureManager;

import common.LogUtils;

import java.net.NetworkInterface;
import java.net.SocketException;

import lombok.SneakyThrows;

import miui.telephony.exception.IllegalDeviceException;

import telephony.TelephonyUtils;

import com.miui.cloudbackup.utils.Coder;
import common.MainThreadChecker;

public abstract class DeviceInfo {

    /**
     * Holds only a MAC that passed every check; a failed read leaves it empty, so each later call
     * retries readMacAddress. volatile makes a stored value visible to other threads.
     */
    private static volatile String cachedMac;

    public static class UnknownDeviceInfoException extends Exception {
        public UnknownDeviceInfoException(String message) {
            super(message);
        }

        public UnknownDeviceInfoException(Throwable cause) {
            super(cause);
        }
    }

    @SneakyThrows
    public static String getSecurityDeviceId() {
        // An empty fid is treated the same as a signing failure, so callers never receive an empty
        // id.
        try {
            String fid = FidSignatureManager.getFid();
            if (TextUtils.isEmpty(fid)) {
                throw new UnknownDeviceInfoException("Unknown Error: null fid returned");
            }
            return fid;
        } catch (FidSignatureManager.FidSignException e) {
            // Restores the thread's interrupt flag when the signing call was interrupted, because
            // converting the exception would otherwise drop it.
            if (e.getCause() instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            String message = "getSecurityDeviceId exception: " + e.getMessage();
            LogUtils.log("DeviceInfo_Log", message);
            throw new UnknownDeviceInfoException(message);
        }
    }

    @SneakyThrows
    public static String getMacAddress() {
        if (TextUtils.isEmpty(cachedMac)) {
            cachedMac = readMacAddress();
            if (TextUtils.isEmpty(cachedMac)) {
                throw new UnknownDeviceInfoException("MAC is unknown.");
            }
        }
        return cachedMac;
    }

    private static String readMacAddress() throws UnknownDeviceInfoException {
        StringBuilder sb = new StringBuilder();
        sb.append("getMAC: ");
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            if (wlan == null) {
                sb.append("get wlan0 interface info failed");
                LogUtils.log("DeviceInfo_Log", sb);
                throw new UnknownDeviceInfoException(sb.toString());
            }
            byte[] macBytes = wlan.getHardwareAddress();
            if (macBytes == null) {
                sb.append("null MAC retured by system");
                LogUtils.log("DeviceInfo_Log", sb);
                throw new UnknownDeviceInfoException(sb.toString());
            }
            // Three unusable results are rejected in turn: an empty string, and a string of only
            // zeros and colons such as "00:00:00:00:00:00", which becomes "" after both
            // replacements. The third is the fixed fake value.
            String mac = Coder.toHex(macBytes, ":").toLowerCase();
            if (TextUtils.isEmpty(mac)) {
                sb.append("empty MAC returned by system");
                LogUtils.log("DeviceInfo_Log", sb);
                throw new UnknownDeviceInfoException(sb.toString());
            } else if (mac.replace(":", "").replace("0", "").length() == 0) {
                sb.append("all-zero MAC returned by system");
                LogUtils.log("DeviceInfo_Log", sb);
                throw new UnknownDeviceInfoException(sb.toString());
            } else if ("02:00:00:00:00:00".equals(mac)) {
                sb.append("fake MAC returned by system");
                LogUtils.log("DeviceInfo_Log", sb);
                throw new UnknownDeviceInfoException(sb.toString());
            } else {
                return mac;
            }
        } catch (SocketException e) {
            // The SocketException from the interface lookup is kept as the cause.
            LogUtils.log("DeviceInfo_Log", "failed to get MAC: " + e);
            throw new UnknownDeviceInfoException(e);
        }
    }

    @SneakyThrows
    public static boolean isDeviceSupported() {
        try {
            // This answer also decides, in DeviceId.getHardwareId, whether the security id or the
            // MAC is used.
            return FidSignatureManager.canSign();
        } catch (FidSignatureManager.FidSignException e) {
            if (e.getCause() instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LogUtils.log("DeviceInfo_Log", "check fid exception ", e.getMessage());
            throw new UnknownDeviceInfoException("isThisDeviceSupported exception: " + e.getMessage());
        }
    }

    private static String readImei(Context context) {
        MainThreadChecker.checkNotMainThread("can not invoke syncGetIMEI() in main thread");
        String imei;
        try {
            // An IllegalDeviceException or an empty IMEI is logged and reported as "", so this
            // method returns no null and throws no telephony exception.
            imei = TelephonyUtils.getImei(context);
        } catch (IllegalDeviceException e) {
            LogUtils.log("DeviceInfo_Log", e);
            return "";
        }
        if (TextUtils.isEmpty(imei)) {
            LogUtils.log("DeviceInfo_Log", "CloudTelephonyManager returned empty IMEI");
            return "";
        }
        return imei;
    }

    public static String getHashedImei(Context context) {
        String imei = getImei(context);
        // A missing IMEI stays "" instead of being hashed, so callers can tell it apart from a
        // real one.
        return TextUtils.isEmpty(imei) ? "" : Coder.encodeMD5(imei);
    }

    public static String getImei(Context context) {
        return readImei(context);
    }
}
