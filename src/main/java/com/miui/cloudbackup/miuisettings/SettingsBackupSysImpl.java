package com.miui.cloudbackup.miuisettings;

import android.content.Context;

import com.miui.cloudbackup.manager.UdidManager;
import com.miui.cloudbackup.utils.CloudUtils;

import miui.cloud.backup.internal.SettingsBackupInterface;

public class SettingsBackupSysImpl implements SettingsBackupInterface {

    @Override
    public String getWifiMac(Context context) {
        // The device UDID is used in place of the Wi-Fi MAC address
        UdidManager.init(context);
        // UdidManager is initialised on every call, just before the UDID is read.
        String wifiMac = CloudUtils.Device.getUDID();

        return wifiMac;
    }
}
