/*
 * Plain public-field holder for one backed-up app on a device: identity, version, install and
 * market state, apk and icon sizes, remote IDs, checksums and times.
 */
package com.miui.cloudbackup.ui;

public class CloudDataInfo {
    public String udid;
    public String deviceName;
    public String product;
    public String pkgName;
    public String label;

    public String versionName;
    public long time;
    public boolean enable;
    public boolean installed;
    public boolean fromMarket;
    public String marketUrl;
    public boolean iconInHome;
    public long apkSize;
    public long dataSize;
    public long iconSize;
    public String apkRemoteId;
    public String iconRemoteId;
    public String apkMD5;
    public String iconMD5;

    public long backupTime;
}
