/*
 * Sets up the cloud backup process in two stages. onCreate runs setup that needs no user consent:
 * density, resources, network, HTTP client, logging, page tracking, config observation and the
 * GDPR check. It then queues an idle handler that checks clause agreement. Once the clauses are
 * agreed, init wires the account-dependent components: sync, managers, backup scheduling, tasks,
 * remote config and push. init runs that wiring at most once per process, guarded by the static
 * initialized flag, and expects the main thread. If the clauses are not yet agreed, a broadcast
 * receiver waits for agreement and then calls init.
 */
package com.miui.cloudbackup;

import base.AppContextProvider;
import base.AppHttpClient;

import event.EventDispatcher;

import params.CommonParams;

import config.ConfigObserver;
import config.IconCacheManager;

import framework.BaseApplication;

import resource.ResourceHelper;

import lifecycle.LifecycleHelper;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.Trace;

import common.AccountSyncHelper;
import common.BackupScheduler;
import common.BackupSuccessRecorder;
import common.ClauseAgreementChecker;
import common.InitCompleteListener;
import common.MainThreadChecker;
import util.PageTracker;
import common.ReceiverRegistrar;

import com.miui.cloudbackup.manager.NetworkManager;
import com.miui.cloudbackup.utils.PermissionUtils;
import com.xiaomi.micloudsdk.utils.PrivacyUtils;

import java.lang.reflect.Method;

import miui.accounts.ExtraAccountManager;
import miui.os.Build;

import miuix.autodensity.AutoDensityConfig;

import startup.StartupHelper;
import device.DeviceTypeHelper;

import sync.CloudSyncUtils;

import task.AccountInitTask;

import logging.Logger;

import core.AutoBackupPolicy;
import core.DensityHelper;
import core.ManagerInitializer;
import core.PushInitializer;
import core.RemoteConfigInitializer;
import core.TaskInitializer;

public class CloudBackupApp extends BaseApplication {
    /**
     * Process-wide guard for init. It is set only after every component step has returned, so if
     * any step throws, the next init call repeats the whole sequence from the start.
     */
    private static boolean initialized = false;

    /**
     * Static bridge that lets the anonymous idle handler reach the private initWhenClauseAgreed on
     * this instance.
     */
    static void invokeInitWhenAgreed(CloudBackupApp cbApp) {
        cbApp.initWhenClauseAgreed();
    }

    /**
     * Passing mustInitForProvisionState as true skips the CTA check. With false, while the CTA is
     * still needed, the call only logs and leaves initialized false, so a later call can still do
     * the setup.
     */
    public static void init(Context context, boolean mustInitForProvisionState) {
        // Components that use the network stay uninitialized while the CTA dialog still has to be shown
        if (mustInitForProvisionState || !PermissionUtils.shouldShowCta(context)) {
            if (initialized) {
                return;
            }

            MainThreadChecker.checkMainThread("CloudBackupApp_Log - Initialization must run in main thread");
            // The application context is what every component below receives, so none of them keep
            // a reference to the caller's own context.
            Context applicationContext = context.getApplicationContext();

            Logger.info("CloudBackupApp_Log", "init components");
            // The account is null when no Xiaomi account is signed in. The logger and sync helper
            // receive that null as is, and only the AccountInitTask below depends on it being
            // present.
            Account account = ExtraAccountManager.getXiaomiAccount(applicationContext);

            // Replaces the common log parameters set with a null account in onCreate with ones
            // built from the signed-in account.
            initLogger(applicationContext, account);
            AccountSyncHelper.getInstance(applicationContext).sync(account);
            CloudSyncUtils.refresh(applicationContext);
            ManagerInitializer.init(applicationContext);
            PageTracker.setupTracking(applicationContext);
            if (account != null) {
                // The account task runs only once a backup success has been recorded for this
                // account, and is skipped when no account is signed in.
                if (!BackupSuccessRecorder.isRecorded(applicationContext, account)) {
                    new AccountInitTask(applicationContext, account).execute();
                }
            }

            BackupScheduler.schedule(applicationContext, true);
            TaskInitializer.initialize(applicationContext);
            RemoteConfigInitializer.init(applicationContext);
            PushInitializer.init(applicationContext);
            // Set last, after every component has been initialized.
            initialized = true;

            return;
        }

        Logger.debug("CloudBackupApp_Log", "Showing CTA dialog is needed - block network operation");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        StartupHelper.start();
        // The "AppCreate" section stays open until the final endSection of onCreate. The nested
        // sections between must each close in order, or the outer end would close the wrong
        // section.
        Trace.beginSection("AppCreate");

        // Density migration runs only while DensityHelper reports it has not been migrated, and
        // only for device types other than 3. Those devices switch to the deprecated density logic
        // before AutoDensityConfig.init below.
        if (!DensityHelper.isMigrated(this)) {
            if (DeviceTypeHelper.getDeviceType(this) != 3) {
                AutoDensityConfig.setUseDeprecatedDensityLogic(true);
                DensityHelper.migrate(this);
            }
        }
        AutoDensityConfig.init(this);
        ResourceHelper.init(this);
        NetworkManager.init(this);
        AppHttpClient.init(this);

        IconCacheManager.getInstance().init(this);

        LifecycleHelper.init(this);

        Trace.beginSection("InitLogger");
        // No account is known yet, so the log parameters are built with null. init fills in the
        // account later.
        initLogger(this, null);
        Trace.endSection();

        PageTracker.init(this);
        EventDispatcher.getInstance().register(new InitCompleteListener());
        PageTracker.start();
        PageTracker.attach(this);

        ConfigObserver.getInstance().register(this);

        Trace.beginSection("CheckGDPR");
        // Runs on every launch, before any clause-dependent setup.
        handleGdprPrivacy();
        Trace.endSection();

        Trace.beginSection("InitComponentRelyOnClauseAgreed");
        // Defers the clause-dependent initialization until the main thread is idle
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                invokeInitWhenAgreed(CloudBackupApp.this);
                // Returning false removes this idle handler after its first run, so the clause
                // check is queued only once per onCreate.
                return false;
            }
        });
        Trace.endSection();

        Trace.endSection();
    }

    /**
     * Acts only on international builds where the privacy terms are not agreed. It turns off auto
     * backup for the signed-in account and refreshes the sync state. With no account signed in, it
     * does nothing.
     */
    private void handleGdprPrivacy() {
        if (Build.IS_INTERNATIONAL_BUILD && !PrivacyUtils.isPrivacyAgreed(this)) {
            Account account = ExtraAccountManager.getXiaomiAccount(this);
            if (account != null) {
                AutoBackupPolicy.setEnabled(this, account.name, false);
                CloudSyncUtils.refresh(this);
            }
        }
    }

    public static Context getAppContext() {
        // Returns whatever AppContextProvider holds, not this instance.
        return AppContextProvider.get();
    }

    private void initWhenClauseAgreed() {
        // When the clauses are already agreed, init runs at once and no receiver is registered.
        if (ClauseAgreementChecker.isAgreed(this)) {
            init(this, false);
        } else {
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast alone does not prove agreement, so the check is repeated. The
                    // receiver stays registered until a delivery finds the clauses agreed.
                    if (ClauseAgreementChecker.isAgreed(CloudBackupApp.this)) {
                        init(CloudBackupApp.this, false);
                        context.unregisterReceiver(this);
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.provision.action.PROVISION_COMPLETE");
            intentFilter.addAction("com.miui.clause_agreed");
            ReceiverRegistrar.register(this, receiver, intentFilter, true);
            // A second check after registering covers agreement that arrives between the first
            // check and the registration. In that case this method unregisters the receiver
            // itself.
            if (ClauseAgreementChecker.isAgreed(this)) {
                init(this, false);
                unregisterReceiver(receiver);
            }
        }
    }

    /**
     * Init Log and set common params.
     */
    private static void initLogger(Context context, Account account) {
        // Common params are built from the context, the account (which may be null) and the
        // wrapped source value.
        Logger.setCommonParams(CommonParams.create(context, account, CommonParams.wrap(context, CommonParams
                .source())));
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only level 20 (TRIM_MEMORY_UI_HIDDEN) triggers a graphics trim. Above API 33 the level
        // passed on is 40 (TRIM_MEMORY_BACKGROUND); on older versions it is 80
        // (TRIM_MEMORY_COMPLETE).
        if (level == 20) {
            if (android.os.Build.VERSION.SDK_INT > 33) {
                trimGraphicsMemory(40);
            } else {
                trimGraphicsMemory(80);
            }
        }
    }

    // Calls the hidden WindowManagerGlobal.trimMemory(int) through reflection
    private void trimGraphicsMemory(int level) {
        // Any reflection failure is caught, logged and printed, and the memory trim is simply
        // skipped: a missing class or method, denied access, or an exception thrown inside the
        // call.
        try {
            Class<?> windowManagerGlobalClass = Class.forName("android.view.WindowManagerGlobal");
            Method getInstanceMethod = windowManagerGlobalClass.getDeclaredMethod("getInstance", new Class[0]);
            // getInstance is static, so it is invoked with a null receiver.
            Object windowManagerGlobalInstance = getInstanceMethod.invoke(null, new Object[0]);
            // getMethod finds only public methods, including inherited ones, whereas getInstance
            // above is looked up by getDeclaredMethod.
            Method trimMemoryMethod = windowManagerGlobalClass.getMethod("trimMemory", new Class[]{Integer.TYPE});
            trimMemoryMethod.invoke(windowManagerGlobalInstance, new Object[]{Integer.valueOf(level)});
        } catch (Exception e) {
            Logger.error("recycleGraphicsMemory","invoke error", e);
            e.printStackTrace();
        }
    }
}
