package com.miui.cloudbackup.appusage;

import android.app.IntentService;
import android.content.Intent;

import com.miui.cloudbackup.utils.CloudBackupUtils;

import miui.cloud.common.XLogger;

/**
 * Target of the daily app-usage upload alarms (com.miui.cloudbackup.alarm_for_upload and
 * com.miui.cloudbackup.alarm_for_upload_server). The code names no server call for the upload, so
 * it only keeps the daily alarm going.
 */
public class AppUsageIntentService extends IntentService {
    private static final String TAG = "AppUsageIntentService";

    public AppUsageIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        XLogger.logv(TAG + ": " + (intent == null ? null : intent.getAction()));
        CloudBackupUtils.startAlarmForUpload(this, "com.miui.cloudbackup.alarm_for_upload",
                AppUsageUtils.getUploadTime());
    }
}
