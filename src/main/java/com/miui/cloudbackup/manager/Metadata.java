/*
 * Builds an in-memory view of a protobuf metadata record, read either from a file or from a given
 * builder. The device fields and every app entry are copied out into plain public fields and a map
 * keyed by package name. The builder itself is kept so callers can later get an independent copy
 * of it. The lookup, copy and dump methods all synchronize on lock, while the constructor fills
 * the map without it because the object has not been returned to anyone yet.
 */
package com.miui.cloudbackup.manager;

import com.miui.cloudbackup.proto.AppProtos;
import com.miui.cloudbackup.proto.MetadataProtos;
import com.miui.cloudbackup.utils.CloudBackupUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.cloud.common.XLogger;

public class Metadata {
	public static final String TAG = "Metadata";

	
	public String udid;
	public String IMEI;
	public String deviceId;
	public String product;
	public String deviceName;
	public long startBackupTime;
	public long startRemoveTime;
	/**
	 * The only constructor always overwrites this with the stored update time, so the -1 never
	 * survives construction.
	 */
	public long updateTime = -1;
	
	/**
	 * Keyed by AppDesc.pkgName; readers below take lock before touching it.
	 */
	public Map<String, App> apps = new HashMap<String, App>();
	
	/**
	 * Holds the same builder passed to create, not a copy; use cloneMetadataBuilder to get one
	 * that can be changed freely.
	 */
	public MetadataProtos.Metadata.Builder metadataBuilder;

	/**
	 * Non-static, so each App belongs to a Metadata instance; baseData is null when the stored app
	 * has no base data.
	 */
	public class App {
		public AppDesc appDesc;
		public AppBaseData baseData;
	}

	public static class AppDesc {
		public String pkgName;
		public String label;
		public String versionName;
		public int versionCode;
		public String apkMD5;
		public String iconMD5;
		public long apkSize;
		public long iconSize;
		public String apkRemoteID;
		public String iconRemoteID;
		public long backupTime;
		public boolean fromMarket;
		public String marketUrl;
		public boolean iconInHome;
	}

	public static class AppBaseData {
		public int dataVersion;
		public long dataSize;
		public String dataSHA1;
		/**
		 * Left null when the stored base data carries no remote ID.
		 */
		public String remoteID;
		public long time;
	}

	private Metadata(MetadataProtos.Metadata.Builder mdb) {
		this.metadataBuilder = mdb;
		
		udid = metadataBuilder.getUdid();
		IMEI = metadataBuilder.getIMEI();
		deviceId = metadataBuilder.getDeviceId();
		product = metadataBuilder.getProduct();
		deviceName = metadataBuilder.getDeviceName();
		startBackupTime = metadataBuilder.getStartBackupTime();
		startRemoveTime = metadataBuilder.getStartRemoveTime();
		updateTime = metadataBuilder.getUpdateTime();
		// Field declared near the end of the class, next to lock.
		metadataRemoteID = metadataBuilder.getMetaDataRemoteID();
		
		List<AppProtos.App> appList = metadataBuilder.getAppList();
		for (AppProtos.App app : appList) {
			AppProtos.AppDesc ad = app.getDesc();
			AppDesc appDesc = new AppDesc();
			appDesc.pkgName = ad.getPkgName();
			appDesc.label = ad.getLabel();
			appDesc.versionName = ad.getVersionName();
			appDesc.versionCode = ad.getVersionCode();
			appDesc.apkMD5 = ad.getApkMD5();
			appDesc.iconMD5 = ad.getIconMD5();
			appDesc.apkSize = ad.getApkSize();
			appDesc.iconSize = ad.getIconSize();
			appDesc.apkRemoteID = ad.getApkRemoteID();
			appDesc.iconRemoteID = ad.getIconRemoteID();
			appDesc.backupTime = ad.getBackuptime();
			appDesc.fromMarket = ad.getFromMarket();
			appDesc.marketUrl = ad.getMarketUrl();
			appDesc.iconInHome = ad.getIconInHome();
			
			// Stays null unless the proto entry has base data, which dump reports as NONE.
			AppBaseData baseData = null;
			
			if (app.hasBaseData()) {
				baseData = new AppBaseData();
				AppProtos.AppBaseData ab = app.getBaseData();
				baseData.dataVersion = ab.getDataVersion();
				baseData.dataSize = ab.getDataSize();
				baseData.dataSHA1 = ab.getDataSHA1();
				baseData.time = ab.getTime();
				// Checked with hasRemoteID so an absent ID stays null instead of taking the proto
				// default.
				if (ab.hasRemoteID()) {
					baseData.remoteID = ab.getRemoteID();
				}
			}
			
			App ap = new App();
			ap.appDesc = appDesc;
			ap.baseData = baseData;
			// If two entries share a package name, the later one replaces the earlier one in the
			// map.
			apps.put(ap.appDesc.pkgName, ap);
		}
	}
	
	public boolean exist(String pkgName) {
		synchronized (lock) {
			return apps.containsKey(pkgName);
		}
	}

	public App getApp(String pkgName) {
		synchronized (lock) {
			return apps.get(pkgName);
		}
	}
	
	/**
	 * Returns a new array filled under lock, so later map changes do not alter it, though the App
	 * objects are shared.
	 */
	public App[] getApps() {
		synchronized (lock) {
			return apps.values().toArray(new App[0]);
		}
	}
	
	/**
	 * Cloned under lock so the caller can edit the result without touching the builder this object
	 * still holds.
	 */
	public MetadataProtos.Metadata.Builder cloneMetadataBuilder() {
		synchronized (lock) {
			return metadataBuilder.clone();
		}
	}
	
	/**
	 * Parses the whole file into a fresh builder; on a missing file or any read or parse error it
	 * logs and returns null, and the stream is closed in finally on every path.
	 */
	public static Metadata create(File metadataFile) {

		MetadataProtos.Metadata.Builder mdatabuilder = MetadataProtos.Metadata
				.newBuilder();

		FileInputStream is = null;
		try {
			is = new FileInputStream(metadataFile);
			mdatabuilder.mergeFrom(is);
		} catch (FileNotFoundException e) {
			XLogger.loge("FileNotFoundException in create", e);
			return null;
		} catch (IOException e) {
			XLogger.loge("FileNotFoundException in create", e);
			return null;
		} finally {
			CloudBackupUtils.closeQuietly(is);
		}
		return create(mdatabuilder);
	}

	/**
	 * A null builder gives null rather than an object with no data.
	 */
	public static Metadata create(MetadataProtos.Metadata.Builder mdatabuilder) {
		if (mdatabuilder == null) {
			return null;
		}

		return new Metadata(mdatabuilder);
	}
	
	/**
	 * Prints the device fields and then each app, all under lock so the map is not read while
	 * another locked caller uses it.
	 */
	public void dump(PrintWriter pw, String prefix) {
		synchronized (lock) {
			pw.println();
			pw.println(prefix + "-----------------------");
			pw.println(prefix + "Metadata state:");
			pw.println(prefix + "udid: " + udid);
			pw.println(prefix + "IMEI: " + IMEI);
			pw.println(prefix + "deviceId: " + deviceId);
			pw.println(prefix + "deviceName: " + deviceName);
			pw.println(prefix + "product: " + product);
			pw.println(prefix + "startBackupTime: " + CloudBackupUtils.getTimeString(startBackupTime));
			pw.println(prefix + "startRemoveTime: " + CloudBackupUtils.getTimeString(startRemoveTime));
			pw.println(prefix + "updateTime: " + CloudBackupUtils.getTimeString(updateTime));
			pw.println(prefix + "id: " + metadataRemoteID);

			
			
			pw.println(prefix + "app data Size: " + apps.size());
			pw.println(prefix + "-----------------------");
			for (App app : apps.values()) {
				pw.println(prefix + "\tpkgName: " + app.appDesc.pkgName);
				pw.println(prefix + "\t\tlabel: " + app.appDesc.label);
				pw.println(prefix + "\t\tapkMD5: " + app.appDesc.apkMD5);
				pw.println(prefix + "\t\ticonMD5: " + app.appDesc.iconMD5);
				pw.println(prefix + "\t\tapkRemoteId: " + app.appDesc.apkRemoteID);
				pw.println(prefix + "\t\ticonRemoteId: " + app.appDesc.iconRemoteID);
				pw.println(prefix + "\t\tbackupTime: " + CloudBackupUtils.getTimeString(app.appDesc.backupTime));
				pw.println(prefix + "\t\tfromMarket: " + app.appDesc.fromMarket);
				pw.println(prefix + "\t\tmarketUrl: " + app.appDesc.marketUrl);
				pw.println(prefix + "\t\ticonInHome: " + app.appDesc.iconInHome);
				pw.println(prefix + "\t\tapkSize: " + app.appDesc.apkSize
						+ "[" + CloudBackupUtils.getKMFormat(app.appDesc.apkSize) + "]");
				pw.println(prefix + "\t\ticonSize: " + app.appDesc.iconSize
						+ "[" + CloudBackupUtils.getKMFormat(app.appDesc.iconSize) + "]");
				pw.println(prefix + "\t\tvCode: " + app.appDesc.versionCode);
				pw.println(prefix + "\t\tvName: " + app.appDesc.versionName);

				if (app.baseData == null) {
					pw.println(prefix + "\t\tBASEDATA: NONE");
				} else {
					pw.println(prefix + "\t\tBASEDATA:");
					pw.println(prefix + "\t\t\tDV: " + app.baseData.dataVersion);
					pw.println(prefix + "\t\t\tdataSHA1: " + app.baseData.dataSHA1);
					pw.println(prefix + "\t\t\tdataSize: " + app.baseData.dataSize
							+ "[" + CloudBackupUtils.getKMFormat(app.baseData.dataSize) + "]");
					pw.println(prefix + "\t\t\ttime: " + app.baseData.time
							+ "[" + CloudBackupUtils.getTimeString(app.baseData.time) + "]");
					pw.println(prefix + "\t\t\tid: " + app.baseData.remoteID);
				}
			}
			pw.println();
		}
	}
	
	public String metadataRemoteID;
	/**
	 * Guards reads of apps and metadataBuilder in the accessors and dump.
	 */
	public final Object lock = new Object();
}
