/*
 * Checks that AppDataRecordDumpReceiver hands the work to AppDataRecordDumpService, and checks
 * what the service produces. While the record directory from BackupDirectory is empty, the service
 * posts notification 209 saying there is no record. After one record file is written, it writes a
 * single zip into the debug_log folder under external storage that holds that record. The
 * notification text then ends with the zip's path.
 */
package com.miui.cloudbackup.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;

import com.miui.cloudbackup.receiver.AppDataRecordDumpReceiver;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import utils.BackupDirectory;

@RunWith(RobolectricTestRunner.class)
public class AppDataRecordDumpTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dumpZipsTheRecordsOrSaysThereAreNone() throws Exception {
        new AppDataRecordDumpReceiver().onReceive(app, new Intent());
        // The receiver starts the service instead of doing the work, and the captured Intent is
        // reused for both runs below.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AppDataRecordDumpService.class.getName(), start.getComponent().getClassName());

        // handleIntent runs the service's work on the test thread, so the notification exists once
        // it returns.
        Robolectric.buildIntentService(AppDataRecordDumpService.class, start).create().handleIntent();
        assertEquals("No app data backup record to save", text(lastNotification()));

        File records = BackupDirectory.getAppDataRecordDir(app);
        // One record file, named after a package, is enough for a dump to be written.
        Files.write(new File(records, "com.example.notes").toPath(), "Ifiles/a.db done".getBytes());
        Robolectric.buildIntentService(AppDataRecordDumpService.class, start).create().handleIntent();
        File[] dumps = new File(Environment.getExternalStorageDirectory(), "MIUI/debug_log").listFiles();
        // Exactly one zip, which relies on the folder being empty before this run.
        assertEquals(1, dumps.length);
        assertTrue(text(lastNotification()).endsWith(dumps[0].getPath()));
        try (ZipFile zip = new ZipFile(dumps[0])) {
            // Entries are matched by suffix, so the folder layout inside the zip does not matter.
            assertTrue(zip.stream().anyMatch(entry -> entry.getName().endsWith("com.example.notes")));
        }
    }

    /**
     * Both runs post under id 209, so this returns whichever notification was posted last.
     */
    private Notification lastNotification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(209);
    }

    /**
     * Reads EXTRA_TEXT, where the builder stores the content text.
     */
    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
