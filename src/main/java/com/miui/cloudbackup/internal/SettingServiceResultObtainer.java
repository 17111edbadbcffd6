/*
 * Asks a settings service to handle an intent and blocks the calling thread until that service
 * answers through a ResultReceiver or the timeout runs out. obtainSettingResult first tries
 * startService and falls back to binding and calling handleSettingsIntent on the
 * IBackupRestoreSettings binder only when the start attempt throws
 * SettingServiceStartIllegallyException. Both paths put a receiver under the "result_receiver"
 * extra of the caller's intent and keep the delivered result in a one-slot array. They release a
 * CountDownLatch of count one that the caller waits on. A null return means the timeout passed;
 * permission refusals, failed binds and remote call errors become
 * SettingServiceResultObtainFailedException.
 */
package com.miui.cloudbackup.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;

import com.xiaomi.settingsdk.backup.IBackupRestoreSettings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ipc.ResultReceiverWrapper;
import logging.Logger;

public abstract class SettingServiceResultObtainer
{
    private static final String TAG = "SettingsBackup";

    /**
     * Pairs the code and bundle a service passed to onReceiveResult; resultData is whatever the
     * service sent and may be null.
     */
    public static class SettingResult
    {
        public final int resultCode;
        public final Bundle resultData;

        public SettingResult(int result, Bundle data)
        {
            this.resultCode = result;
            this.resultData = data;
        }
    }

    /**
     * Reports that no result can be obtained: a SecurityException, a bind that returned false, or
     * a RemoteException from the binder call, carried as the cause.
     */
    public static class SettingServiceResultObtainFailedException extends Exception
    {
        public SettingServiceResultObtainFailedException(String message)
        {
            super(message);
        }
        public SettingServiceResultObtainFailedException(Throwable cause)
        {
            super(cause);
        }
    }

    /**
     * Signals only that startService could not be used for this intent; obtainSettingResult
     * catches it and retries by binding, so its callers never receive it.
     */
    public static class SettingServiceStartIllegallyException extends Exception
    {
        public SettingServiceStartIllegallyException(Throwable cause)
        {
            super(cause);
        }
    }

    /**
     * Must invoke in worker thread
     */
    public static SettingResult obtainSettingResult(final Context context, final Intent intent, long timeout)
                throws SettingServiceResultObtainFailedException, InterruptedException
    {
        Logger.info(TAG,"blockingObtainSettingResult intent=" + intent);
        // Only a start-illegal failure leads to binding; a SecurityException from startService is
        // thrown as SettingServiceResultObtainFailedException with no bind attempt.
        try
        {
            return obtainByStartService(context, intent, timeout);
        }
        catch (SettingServiceStartIllegallyException e)
        {
            Logger.warn(TAG, "# Switch Bind Service #", e);
            // The same intent object is reused, so its "result_receiver" extra is replaced by the
            // bind path's own receiver before the service call.
            return obtainByBindService(context, intent, timeout);
        }
    }

    private static SettingResult obtainByBindService(Context context, final Intent intent, long timeout)
            throws SettingServiceResultObtainFailedException, InterruptedException {
        // One-element arrays let the anonymous callbacks, which run on other threads, hand the
        // result or the failure back to this method.
        final SettingResult[] results = new SettingResult[1];
        final Exception[] errors = new Exception[1];
        final CountDownLatch latch = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.info(TAG, "BIND:Connect name=" + name + ", service=" + service);
                try {
                    // With a null Handler, onReceiveResult runs on whatever thread delivers the
                    // result instead of being posted to a looper, so the waiting thread can be
                    // released without a main-thread hop.
                    ResultReceiver receiver = new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            Logger.info(TAG, "BIND:Revceive result=" + resultData + ", intent=" + intent);
                            results[0] = new SettingResult(resultCode, resultData);
                            latch.countDown();
                        }
                    };
                    intent.putExtra("result_receiver",
                            ResultReceiverWrapper.wrap(receiver));
                    IBackupRestoreSettings settings = IBackupRestoreSettings.Stub.asInterface(service);
                    settings.handleSettingsIntent(intent);
                } catch (RemoteException e) {
                    Logger.warn(Log.getStackTraceString(e));
                    // Recording the error and counting down wakes the waiter at once instead of
                    // leaving it to wait for the full timeout.
                    errors[0] = e;
                    latch.countDown();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        boolean success;
        try {
            // SecurityException is converted so that callers deal only with the checked failure
            // type.
            success = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            throw new SettingServiceResultObtainFailedException(e);
        }
        Logger.info(TAG, "BIND:Success="+success);
        if (!success) {
            throw new SettingServiceResultObtainFailedException("Bind service failed " + intent);
        }
        try {
            // For example, with timeout 5000 and no reply or error within five seconds, await
            // returns false and the method returns null rather than throwing.
            boolean countDown = latch.await(timeout, TimeUnit.MILLISECONDS);
            if (!countDown) {
                return null;
            }
            // The error is checked before the result because the RemoteException path counts down
            // with results[0] still null.
            if (errors[0] != null) {
                throw new SettingServiceResultObtainFailedException(errors[0]);
            }
            return results[0];
        } finally {
            // Runs on the timeout, error and success paths alike; the bind failure paths throw
            // before this try and so never call unbindService.
            context.unbindService(connection);
        }
    }

    private static SettingResult obtainByStartService(final Context context, final Intent intent, long timeout)
            throws SettingServiceResultObtainFailedException, SettingServiceStartIllegallyException, InterruptedException {
        final SettingResult[] results = new SettingResult[1];
        final CountDownLatch latch = new CountDownLatch(1);
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Logger.info(TAG, "START:Revceive result=" + resultData + ", intent=" + intent);
                results[0] = new SettingResult(resultCode, resultData);
                latch.countDown();
            }
        };
        // The receiver must be in the intent before startService, because the service reads it
        // from the intent it is given.
        intent.putExtra("result_receiver",
                ResultReceiverWrapper.wrap(receiver));
        try {
            // A null ComponentName means no matching service was found, and an
            // IllegalStateException is thrown by the platform when a start is not allowed, for
            // example from the background. Both are turned into the start-illegal signal that
            // makes the caller bind instead.
            ComponentName componentName = context.startService(intent);
            if (componentName == null) {
                throw new SettingServiceStartIllegallyException(new IllegalStateException("Start service return null: " + intent));
            }
        } catch (SecurityException e) {
            throw new SettingServiceResultObtainFailedException(e);
        } catch (IllegalStateException e) {
            throw new SettingServiceStartIllegallyException(e);
        }
        // Nothing is unbound or stopped on this path; a timeout just yields null.
        boolean countedDown = latch.await(timeout, TimeUnit.MILLISECONDS);
        return countedDown ? results[0] : null;
    }
}
