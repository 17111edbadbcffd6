/*
 * Collects the settings of each app that offers a settings-backup service into one JSON object
 * keyed by package name, uploads it as a temporary file for the device id, and on restore
 * downloads that file and hands each app its own entry. Both directions find the apps by querying
 * services for the backup action and reach each one through SettingServiceResultObtainer with the
 * same timeout. The callback hears about every found app, in query order, whether or not it
 * succeeded.
 */
package com.miui.cloudbackup.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.utils.GetInstalledAppsHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.kuaipan.android.kss.transferclient.exception.SFSFileTransferException;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import settingscallback.BackupSettingsCallback;
import settingscallback.RestoreSettingsCallback;

import transfer.SfsUploadHelper;

/**
 * Backs up the settings of the apps that offer a settings-backup service: each is sent the backup
 * action and hands its settings (the result's "settings" text) over through
 * SettingServiceResultObtainer; together they are kept for the device on the server.
 */
public class BackupSettingsClient {
    private static final String TAG = "BackupSettingsClient";
    private static final String ACTION_BACKUP_SETTINGS = "com.xiaomi.settingsdk.backup.BACKUP_SETTINGS";
    private static final String ACTION_RESTORE_SETTINGS = "com.xiaomi.settingsdk.backup.RESTORE_SETTINGS";
    /**
     * 30 * 1000 = 30000, passed as the wait for each app's answer in both backup and restore.
     */
    private static final long TIMEOUT = 30 * 1000;

    private final Context mContext;

    public BackupSettingsClient(Context context) {
        mContext = context;
    }

    /**
     * An app that does not answer is left out; a failed upload fails the backup.
     */
    public void backup(String deviceId, boolean force, BackupSettingsCallback callback, boolean isBackground)
            throws InterruptedException, GetInstalledAppsHelper.GetInstalledAppsDeniedException {
        // Maps package name to that app's settings text; an app gets an entry only when its answer
        // carried a "settings" value.
        JSONObject settings = new JSONObject();
        for (ResolveInfo service : mContext.getPackageManager().queryIntentServices(new Intent(ACTION_BACKUP_SETTINGS), 0)) {
            String packageName = service.serviceInfo.packageName;
            // The intent is aimed at one package so only that app's service receives it; the force
            // flag is passed through to the app.
            Intent intent = new Intent(ACTION_BACKUP_SETTINGS).setPackage(packageName).putExtra("force", force);
            SettingServiceResultObtainer.SettingResult result = null;
            try {
                result = SettingServiceResultObtainer.obtainSettingResult(mContext, intent, TIMEOUT);
                // A null result, null result data or a null "settings" value each leave the app
                // without an entry rather than storing null.
                if (result != null && result.resultData != null && result.resultData.getString("settings") != null) {
                    settings.put(packageName, result.resultData.getString("settings"));
                }
            } catch (SettingServiceResultObtainer.SettingServiceResultObtainFailedException | JSONException e) {
                // The failure is only logged and the loop goes on with the next app.
                Logger.warn(TAG, "settings of " + packageName + " not obtained", e);
            }
            // Success is reported as whether an entry was added, so each found app is reported
            // once.
            callback.onSettingsObtained(packageName, settings.has(packageName));
        }
        try {
            // The file goes in the cache directory and is removed in the finally below whether the
            // upload succeeds or not.
            File file = File.createTempFile("settings", ".json", mContext.getCacheDir());
            try {
                // The whole object is written as UTF-8; with no answering apps it is {} and is
                // still uploaded.
                Files.write(file.toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));
                SfsUploadHelper.uploadSettings(mContext, CloudBackupNetwork.createAnyUploadNetwork(mContext), file,
                        deviceId, isBackground);
            } finally {
                file.delete();
            }
        } catch (IOException | SFSFileTransferException e) {
            // Write or transfer failures reach the caller unchecked, as IllegalArgumentException
            // carrying the cause.
            throw new IllegalArgumentException("settings upload failed", e);
        }
    }

    /**
     * Hands each app that offers a settings-backup service its settings of the device's backup (the
     * extra "settings"); an app the backup holds none of, or that does not answer, is not restored.
     */
    public void restore(String deviceId, RestoreSettingsCallback callback) throws InterruptedException, IOException {
        // Creating the temp file is outside the try, so its IOException propagates unwrapped.
        File file = File.createTempFile("settings", ".json", mContext.getCacheDir());
        JSONObject settings;
        try {
            SfsUploadHelper.downloadSettings(mContext, CloudBackupNetwork.createAnyQueryNetwork(mContext), file,
                    deviceId, false);
            // The downloaded bytes are decoded as UTF-8 and must form one JSON object; a
            // JSONException is wrapped into IOException below, while a read error propagates as it
            // is.
            settings = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (SFSFileTransferException | CloudBackupNetwork.NetworkNotAvailableException | JSONException e) {
            throw new IOException("settings download failed", e);
        } finally {
            // The temp file is removed once parsed or on failure; from here the settings live only
            // in memory.
            file.delete();
        }
        // Apps are found again by the backup action, and only they are offered stored settings;
        // entries for packages not found here are ignored.
        for (ResolveInfo service : mContext.getPackageManager().queryIntentServices(new Intent(ACTION_BACKUP_SETTINGS), 0)) {
            String packageName = service.serviceInfo.packageName;
            boolean restored = false;
            if (settings.has(packageName)) {
                Intent intent = new Intent(ACTION_RESTORE_SETTINGS).setPackage(packageName)
                        .putExtra("settings", settings.optString(packageName));
                try {
                    // Any non-null result counts as restored; the content of the answer is not
                    // examined.
                    restored = SettingServiceResultObtainer.obtainSettingResult(mContext, intent, TIMEOUT) != null;
                } catch (SettingServiceResultObtainer.SettingServiceResultObtainFailedException e) {
                    Logger.warn(TAG, "settings of " + packageName + " not restored", e);
                }
            }
            callback.onSettingsRestored(packageName, restored);
        }
    }
}
