/*
 * Foreground IntentService that zips the app data record directory into a timestamped file under
 * the external storage debug log folder and posts a notification with the outcome. onCreate shows
 * a dumping notification, and onHandleIntent runs the dump and then removes that notification.
 * onTimeout stops the service when the system ends its foreground time.
 */
package com.miui.cloudbackup.service;

import notification.NotificationFactory;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import utils.BackupDirectory;
import files.DirPacker;
import common.FileUtils;
import utils.NotificationPoster;
import utils.TimeFormatter;

import java.io.File;
import java.io.IOException;

import logging.Logger;

public class AppDataRecordDumpService extends IntentService {
    public AppDataRecordDumpService() {
        super("AppDataRecordDumpService");
    }

    private void dumpAppDataRecord() {
        Logger.info("dump app data record start");
        File extDir = Environment.getExternalStorageDirectory();
        // An early return posts no result notification; onHandleIntent still removes the
        // foreground notification.
        if (extDir == null) {
            Logger.warn("external storage not available, ignore");
            return;
        }

        File appDataRecordDir = BackupDirectory.getAppDataRecordDir(this);
        try {
            // The directory is created if it is absent, so list() below refers to a real
            // directory; a failure is logged and ends the dump.
            FileUtils.ensureDir(appDataRecordDir);
        } catch (IOException e) {
            Logger.error(e);
            return;
        }

        String[] files = appDataRecordDir.list();
        // File.list() returns null on an I/O error or when the path is not a directory.
        if (files == null) {
            Logger.warn("list app data record dir error, ignore");
            return;
        }

        // An empty directory produces an "empty record" notification instead of an empty zip file.
        if (files.length == 0) {
            Logger.warn("app data record dir is empty, ignore");
            NotificationPoster.post(this, NotificationFactory.createEmptyRecordNotification(this));
            return;
        }

        File dumpDir = new File(extDir, "/MIUI/debug_log/");
        // The name has the form "AppDataBackupRecord_<formatted time>.zip", so each dump gets its
        // own file.
        String dumpFileName = String.format("%s_%s%s", "AppDataBackupRecord", TimeFormatter.format(System.currentTimeMillis()), ".zip");
        File dumpFile = new File(dumpDir, dumpFileName);

        try {
            // If preparing the file or packing fails, the error is only logged and no finished
            // notification is posted.
            FileUtils.prepareFile(dumpFile);
            DirPacker.pack(appDataRecordDir, dumpFile);
            NotificationPoster.post(this, NotificationFactory.createDumpFinishedNotification(this, dumpFile.getPath()));
            Logger.info("dump app data record finished");
        } catch (IOException e) {
            Logger.error("dump app data record failed.", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationPoster.startForeground(this, NotificationFactory.createDumpingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        dumpAppDataRecord();
        // Runs after every outcome of the dump, so the dumping notification never outlives the
        // work.
        stopForeground(true);
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        Logger.error("AppDataRecordDumpService", "AppDataRecordDumpService received onTimeout callback from System! Stopping immediately to avoid crash.");
        // Calls the superclass first, then removes the notification and stops for this start id.
        super.onTimeout(startId, fgsType);
        stopForeground(true);
        stopSelf(startId);
    }
}
