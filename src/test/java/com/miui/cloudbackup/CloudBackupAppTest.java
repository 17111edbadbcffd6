package com.miui.cloudbackup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CloudBackupAppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initWaitsForTheClausesAndRunsOnTheBroadcastAfterAgreement() {
        // The flag is static and the sandbox is shared with earlier tests.
        ReflectionHelpers.setStaticField(app.getClass(), "initialized", false);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        Host.device(app, "02:00:00:00:00:01", null);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        idle();
        app.sendBroadcast(new Intent("com.miui.clause_agreed"));
        idle();
        assertTrue(scheduler.getAllPendingJobs().isEmpty());

        Settings.Secure.putInt(app.getContentResolver(), "clause_agreed", 1);
        app.sendBroadcast(new Intent("com.miui.clause_agreed"));
        idle();
        // Jobs of the auto backup and of the cloud config are scheduled by init.
        assertNotNull(scheduler.getPendingJob(1));
        assertNotNull(scheduler.getPendingJob(2));
    }

    /** Robolectric runs idle handlers only after a message, as a starting process's main thread has. */
    private static void idle() {
        new Handler(Looper.getMainLooper()).post(() -> { });
        shadowOf(Looper.getMainLooper()).idle();
    }
}
