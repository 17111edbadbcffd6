/*
 * Supplies two device-credential values, the security device id (fid) and whether the device can
 * sign, each cached in a static field and in private shared preferences. A lookup checks memory,
 * then preferences, under the class lock. Only on a miss does it call the credential service on a
 * single background thread with a five-second limit, then store the answer in both caches. A miss
 * must not happen on the main thread, and callers handle FidSignException.
 */
package com.miui.cloudbackup.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import common.MainThreadChecker;
import util.PageTracker;

import com.miui.cloudbackup.CloudBackupApp;
import com.xiaomi.security.devicecredential.SecurityDeviceCredentialAbility;
import com.xiaomi.security.devicecredential.SecurityDeviceCredentialManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import logging.Logger;

public abstract class FidSignatureManager {

    /**
     * A single worker means service calls run one at a time, so a new call waits behind a slow
     * one.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static String fid;
    /**
     * null means not yet known, which is distinct from a cached false.
     */
    private static Boolean canSign;


    /**
     * Package-private access to the same preferences file; the callables use it to persist their
     * answers.
     */
    static SharedPreferences getPreferences(){
        return openPreferences();
    }

    /**
     * Waits up to five seconds. ExecutionException is unwrapped to its cause, and on timeout the
     * task is cancelled with interruption. Every failure reaches the caller as FidSignException.
     */
    private static Object executeWithTimeout(Callable callable) throws FidSignException {
        MainThreadChecker.checkNotMainThread("can not call FidSignatureManager.executeCalling() in main thread");
        Future<Object> future = executor.submit(callable);
        try {
            return future.get(5, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw new FidSignException(e.getCause());
        } catch (InterruptedException e) {
            throw new FidSignException(e);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new FidSignException(e);
        }
    }


    public static String getFid() throws FidSignException {
        // The lock covers only the cache reads. The service call below runs outside it, so two
        // threads that miss at once may both call the service and write the same value.
        synchronized (FidSignatureManager.class) {
            if (fid != null) {
                Logger.info("FidSignatureManager", "fid val get form shared_preference ：" + fid);
                return fid;
            } else {
                SharedPreferences preferences =
                        openPreferences();
                fid = preferences.getString("fid_val", null);
                if (fid != null) {
                    Logger.info("FidSignatureManager", "fid val get form shared_preference ：" + fid);
                    return fid;
                }
            }
        }

        String oaid = (String) executeWithTimeout(new Callable<String>() {
            @Override
            public String call() throws RemoteException, SecurityDeviceCredentialManager.OperationFailedException, InterruptedException {
                SecurityDeviceCredentialAbility ability = new SecurityDeviceCredentialAbility(CloudBackupApp.getAppContext());
                String result;
                long fidStartms = SystemClock.elapsedRealtime();

                try {
                    result = ability.getSecurityDeviceId();
                } finally {
                    ability.release();
                }

                // An empty or null id is a failure. It reaches the caller as FidSignException
                // through ExecutionException, and nothing is cached.
                if (TextUtils.isEmpty(result)) {
                    throw new IllegalStateException("null fid returned");
                } else {
                    // Both caches are written under the lock, so later calls hit memory; apply
                    // writes the preference asynchronously.
                    synchronized (FidSignatureManager.class) {
                        setFidCache(result);
                        getPreferences().edit().putString("fid_val", result).apply();
                    }

                    long cost = SystemClock.elapsedRealtime() - fidStartms;
                    Logger.info("FidSignatureManager", "fid val get from device credential : " + result + ", cost " + cost + " ms");
                    PageTracker.trackCost("get_security_deviceId", cost);
                    return result;
                }

            }
        });
        return oaid;
    }


    private static SharedPreferences openPreferences() {
        return CloudBackupApp.getAppContext()
                .getSharedPreferences("cloud_backup_fid_singer", Context.MODE_PRIVATE);
    }


    /**
     * Package-private setter; the writes in this class hold the class lock.
     */
    static void setFidCache(String s) {
        fid = s;
    }


    public static boolean canSign() throws FidSignException {
        synchronized (FidSignatureManager.class) {
            if (canSign != null) {
                Logger.info("FidSignatureManager", "canSign val get form shared_preference ：" + canSign);
                return canSign;
            } else {
                SharedPreferences preferences = openPreferences();
                // contains is checked first because getBoolean cannot tell a stored false from a
                // missing key.
                canSign = preferences.contains("can_sign") ? preferences.getBoolean("can_sign", false)
                        : null;
                if (canSign != null) {
                    Logger.info("FidSignatureManager", "canSign val get from shared_preference ：" + canSign);
                    return canSign;
                }
            }
        }

        Boolean result = (Boolean) executeWithTimeout(new Callable<Boolean>() {
            @Override
            public Boolean call() throws RemoteException, SecurityDeviceCredentialManager.OperationFailedException, InterruptedException {
                long startms = SystemClock.elapsedRealtime();
                SecurityDeviceCredentialAbility ability = new SecurityDeviceCredentialAbility(CloudBackupApp.getAppContext());
                boolean canSign;
                try {
                    canSign = ability.canSign();
                } finally {
                    ability.release();
                }

                // Unlike fid, any answer is cached, including false, so a device that cannot sign
                // is not asked again.
                synchronized (FidSignatureManager.class) {
                    setCanSignCache(canSign);
                    getPreferences().edit().putBoolean("can_sign", canSign).apply();
                }

                long cost = SystemClock.elapsedRealtime() - startms;
                Logger.info("FidSignatureManager", "get sign val from device credential ：" + canSign + ", cost " + cost + " ms");
                PageTracker.trackCost("is_device_id_supported", cost);
                return canSign;

            }
        });
        return result.booleanValue();

    }

    static void setCanSignCache(Boolean canSign) {
        FidSignatureManager.canSign = canSign;
    }


    public static class FidSignException extends Exception {
        public FidSignException(Throwable throwable) {
            super(throwable);
        }
    }



}
