/*
 * Builds, parses and compares a device identifier made of a namespace, a hashed device token, a
 * user id and a tablet suffix. create and createWithFallback assemble one for the running device.
 * They take the token from getDeviceToken, which hashes a hardware id from DeviceInfo once and
 * keeps the result in shared preferences. parse and toString convert between an instance and its
 * text form, and writeToParcel and CREATOR carry the same five fields across a Parcel in one fixed
 * order. matches and isSameTabletSuffix decide whether a given id belongs to this device.
 */
package com.miui.cloudbackup.infos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miui.cloudbackup.exception.UnsupportedHomeException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import miui.cloud.os.MultiuserUtils;
import miui.os.Build;

import multiuser.MultiuserHelper;

import namespace.NamespaceUtils;

import com.miui.cloudbackup.utils.Coder;
import common.MainThreadChecker;

public class DeviceId implements Parcelable {
    private static String prefsName = "device_id";
    private static String tokenKey = "device_token_v2";
    // [namespace~]deviceId[@userId][-tabletSuffix]
    private static final Pattern ID_PATTERN = Pattern.compile("^(\\w+~|)([A-Za-z0-9]+)(@\\d+|)(-\\w+|)$");
    public static final Parcelable.Creator<DeviceId> CREATOR = new Parcelable.Creator<DeviceId>() {
        @Override
        public DeviceId createFromParcel(Parcel in) {
            // Fields are read in exactly the order writeToParcel writes them; changing one side
            // alone would shift every value into the wrong field.
            String ns = in.readString();
            String nsHash = in.readString();
            String id = in.readString();
            String userId = in.readString();
            String tabletSuffix = in.readString();
            // A null suffix becomes "" so that isSameTabletSuffix, which calls equals on the
            // current suffix, still returns true on a non-tablet device.
            if (tabletSuffix == null) {
                tabletSuffix = "";
            }
            return new DeviceId(ns, nsHash, id, userId, tabletSuffix);
        }

        @Override
        public DeviceId[] newArray(int size) {
            return new DeviceId[size];
        }
    };
    public final String deviceId;
    public final String namespace;
    /**
     * Not part of the text form; parse looks it up again from the namespace.
     */
    public final String nsHash;
    public final String tabletSuffix;
    public final String userId;

    public static class DeviceIdErrorFormatException extends Exception {
        public DeviceIdErrorFormatException(String message) {
            super(message);
        }
    }

    public DeviceId(String namespace, String nsHash, String deviceId, String userId, String tabletSuffix) {
        this.namespace = namespace;
        this.deviceId = deviceId;
        this.userId = userId;
        this.nsHash = nsHash;
        this.tabletSuffix = tabletSuffix;
    }

    /**
     * Throws UnknownDeviceInfoException when no hardware ID can be read. createWithFallback does
     * not fail for that reason.
     */
    @SneakyThrows
    public static DeviceId create(Context context) throws UnsupportedHomeException, DeviceInfo.UnknownDeviceInfoException {
        String namespace = NamespaceUtils.getNamespace();
        String nsHash = NamespaceUtils.getNsHash(namespace);
        String deviceId = getDeviceToken(context);
        String userIdSuffix = "";
        // The user id is only recorded when MultiuserHelper reports support, so on other devices
        // the text form has no "@" part.
        if (MultiuserHelper.isSupported()) {
            userIdSuffix = "" + MultiuserUtils.myUserId();
        }
        String currentTabletSuffix = getTabletSuffix();
        return new DeviceId(namespace, nsHash, deviceId, userIdSuffix, currentTabletSuffix);
    }

    private static String getDeviceToken(Context context) throws DeviceInfo.UnknownDeviceInfoException {
        // Main-thread callers are rejected; on a first call this method reads a hardware id and
        // commits the preferences synchronously.
        MainThreadChecker.checkNotMainThread("can not call getDeviceToken() in main thread");
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String deviceToken = prefs.getString(tokenKey, null);
        // The hardware id is read and hashed only when no token is stored, and once committed the
        // same token is returned on every later call. If getHardwareId throws, nothing is stored
        // and the next call tries again.
        if (deviceToken == null) {
            deviceToken = Coder.encodeMD5(getHardwareId());
            prefs.edit().putString(tokenKey, deviceToken).commit();
        }
        return deviceToken;
    }

    private static String getTabletSuffix() {
        if (Build.IS_TABLET) {
            return "pad";
        }
        return "";
    }

    // DeviceInfo throws UnknownDeviceInfoException without declaring it
    private static String getHardwareId() throws DeviceInfo.UnknownDeviceInfoException {
        // The security device id is used only on API level 29 or later and only when
        // isDeviceSupported reports true; otherwise the wlan0 MAC address is used.
        if (android.os.Build.VERSION.SDK_INT >= 29 && DeviceInfo.isDeviceSupported()) {
            return DeviceInfo.getSecurityDeviceId();
        }
        return DeviceInfo.getMacAddress();
    }

    public static DeviceId createWithFallback(Context context) throws UnsupportedHomeException {
        String namespace = NamespaceUtils.getNamespace();
        String nsHash = NamespaceUtils.getNsHash(namespace);
        String deviceId;
        try {
            deviceId = getDeviceToken(context);
        } catch (DeviceInfo.UnknownDeviceInfoException | IllegalArgumentException e) {
            // Every device that lands here gets the same hashed value, built from the address
            // readMacAddress rejects as fake. It is not written to preferences, so a later call
            // can still produce the real token.
            deviceId = Coder.encodeMD5("02:00:00:00:00:00");
        }
        String tabletSuffix = getTabletSuffix();
        String userIdSuffix = "";
        if (MultiuserHelper.isSupported()) {
            userIdSuffix = "" + MultiuserUtils.myUserId();
        }
        return new DeviceId(namespace, nsHash, deviceId, userIdSuffix, tabletSuffix);
    }

    /**
     * Compares the suffix stored in id with the running device's suffix; an id parsed from
     * "abc-pad" carries "pad", which differs from the "" of a non-tablet, so the result is false.
     */
    public static boolean isSameTabletSuffix(DeviceId id) {
        String currentTabletSuffix = getTabletSuffix();
        return currentTabletSuffix.equals(id.tabletSuffix);
    }

    public static DeviceId parseHome(String id) throws UnsupportedHomeException, DeviceIdErrorFormatException {
        DeviceId deviceId = parse(id);
        // parse stores "" when no hash is known for the namespace, so this rejects ids whose
        // namespace has no hash.
        if (TextUtils.isEmpty(deviceId.nsHash)) {
            throw new UnsupportedHomeException("not support desktop ns " + deviceId.namespace);
        }
        return deviceId;
    }

    public static DeviceId parse(String id) throws DeviceIdErrorFormatException {
        String namespace;
        String deviceId;
        String userId;
        String tabletSuffix;
        String nsHash;
        // The optional groups match their empty alternative instead of failing, so they come back
        // as "" rather than null: "ns~abc123@10-pad" yields "ns~", "abc123", "@10" and "-pad",
        // while "abc123" alone leaves groups 1, 3 and 4 empty.
        Matcher matcher = ID_PATTERN.matcher(id);
        if (!matcher.matches()) {
            throw new DeviceIdErrorFormatException("Can not parse deviceId " + id);
        }
        String namespaceGroup = matcher.group(1);
        String deviceIdGroup = matcher.group(2);
        String userIdGroup = matcher.group(3);
        String tabletSuffixGroup = matcher.group(4);
        // Each group loses its one-character delimiter: the trailing "~" of the namespace and the
        // leading "@" and "-" of the user id and suffix, so "ns~" becomes "ns" and "@10" becomes
        // "10".
        if (TextUtils.isEmpty(namespaceGroup)) {
            namespace = "";
        } else {
            namespace = namespaceGroup.substring(0, namespaceGroup.length() - 1);
        }
        if (TextUtils.isEmpty(deviceIdGroup)) {
            deviceId = "";
        } else {
            deviceId = deviceIdGroup;
        }
        if (TextUtils.isEmpty(userIdGroup)) {
            userId = "";
        } else {
            userId = userIdGroup.substring(1, userIdGroup.length());
        }
        if (TextUtils.isEmpty(tabletSuffixGroup)) {
            tabletSuffix = "";
        } else {
            tabletSuffix = tabletSuffixGroup.substring(1, tabletSuffixGroup.length());
        }
        // The hash is never read from the text; a null lookup is stored as "" so that parseHome
        // can test it with isEmpty.
        String hash = NamespaceUtils.getNsHash(namespace);
        if (hash == null) {
            nsHash = "";
        } else {
            nsHash = hash;
        }
        return new DeviceId(namespace, nsHash, deviceId, userId, tabletSuffix);
    }

    public boolean matches(DeviceId id, boolean checkCloud) {
        if (id == null) {
            return false;
        }
        // With checkCloud the namespace and user id must match as well. tabletSuffix and nsHash
        // are ignored in both modes, and TextUtils.equals treats two nulls as equal.
        if (checkCloud) {
            if (TextUtils.equals(id.namespace, this.namespace) && TextUtils.equals(id.deviceId, this.deviceId) && TextUtils.equals(id.userId, this.userId)) {
                return true;
            }
            return false;
        }
        return TextUtils.equals(id.deviceId, this.deviceId);
    }

    @Override
    public String toString() {
        // Writes the inverse of parse and leaves out each empty part together with its delimiter.
        // For values that fit ID_PATTERN, parse(toString()) returns the same namespace, deviceId,
        // userId and tabletSuffix.
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(this.namespace)) {
            sb.append(this.namespace);
            sb.append("~");
        }
        sb.append(this.deviceId);
        if (!TextUtils.isEmpty(this.userId)) {
            sb.append("@");
            sb.append(this.userId);
        }
        // Whether the suffix part is written depends on the stored tabletSuffix, not on the
        // current device being a tablet.
        if (!TextUtils.isEmpty(this.tabletSuffix)) {
            sb.append("-");
            sb.append(this.tabletSuffix);
        }
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.namespace);
        dest.writeString(this.nsHash);
        dest.writeString(this.deviceId);
        dest.writeString(this.userId);
        dest.writeString(this.tabletSuffix);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
