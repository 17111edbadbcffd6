/*
 * Singleton that, on its first init, finds the device MAC address and passes it to
 * CloudUtils.Device.init. It first looks for a MAC saved in the "cloud" SharedPreferences. If none
 * is saved, or the saved value equals FAKE_MAC, it polls the network_management service for
 * wlan0's hardware address and saves any result for later starts. init must run before getInstance
 * returns anything but null, and before saveMac or getMac, which use the preferences the
 * constructor opens.
 */
package com.miui.cloudbackup.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.InterfaceConfiguration;
import android.os.IBinder;
import android.os.INetworkManagementService;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.TextUtils;

import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudUtils;

import miui.cloud.common.XLogger;

public class UdidManager {
	/**
	 * At most 100 polls, with QUERY_INTERVAL passed to CloudBackupUtils.sleep after each empty
	 * result.
	 */
	private static final int MAX_QUERY_RETRY_CNT = 100;
	private static final int QUERY_INTERVAL = 100;
	private static final String TAG = "UdidManager";
	private static UdidManager sSelf;

	private static SharedPreferences sSp;

	private UdidManager(Context context) {
		XLogger.logv("[init udidmanager]");

		// Must be set before getMac on the next line, since both static helpers read sSp.
		sSp = context.getSharedPreferences("cloud", Context.MODE_PRIVATE);
		String rawMac = getMac();
		
		if (TextUtils.isEmpty(rawMac) || FAKE_MAC.equals(rawMac)) {
			//尚无有效的 MAC 地址: 从 network_management 查询 wlan0 的硬件地址, 取不到时间隔重试
			int i = 0;
			// Post-increment against the limit makes the loop run at most MAX_QUERY_RETRY_CNT
			// times.
			while (i++ < MAX_QUERY_RETRY_CNT) {
				IBinder b = ServiceManager.getService("network_management");
				INetworkManagementService mNetMgr = INetworkManagementService.Stub.asInterface(b);
				InterfaceConfiguration cfg;
				try {
					XLogger.logv("get mac address");
					cfg = mNetMgr.getInterfaceConfig("wlan0");
					rawMac = cfg.getHardwareAddress();
				} catch (RemoteException e) {
					// A binder failure ends construction at once instead of counting as a retry.
					throw new RuntimeException("remote exception when get mac address");
				}
				if (TextUtils.isEmpty(rawMac)) {
					CloudBackupUtils.sleep(QUERY_INTERVAL);
				} else {
					break;
				}
			}
			// Only a non-empty address is stored, so the next start finds it in preferences and
			// skips polling.
			if (!TextUtils.isEmpty(rawMac)) {
				saveMac(rawMac);
			}
			
		}
		// Reached with an empty value only when nothing usable was stored and every poll came back
		// empty.
		if (TextUtils.isEmpty(rawMac)) {
			throw new RuntimeException("init mac address failed");
		}
		CloudUtils.Device.init(rawMac);
	}

	/**
	 * Synchronized so only one instance is built; if the constructor throws, sSelf stays null and
	 * a later call tries again.
	 */
	public static synchronized boolean init(Context c) {
		if (sSelf == null) {
			sSelf = new UdidManager(c);
		}

		return true;
	}

	public static UdidManager getInstance() {
		return sSelf;
	}

	private static final String KEY_MAC = "mac";
	private static final String FAKE_MAC = "02:00:00:00:00:00";

	public static void saveMac(String mac) {
		XLogger.logv("[saveMac] mac[" + mac +"]");
		// commit writes to storage before returning.
		sSp.edit().putString(KEY_MAC, mac).commit();
	}
	
	/**
	 * Null when no MAC has been saved.
	 */
	static String getMac() {
		return sSp.getString(KEY_MAC, null);
	}
}
