package session;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.miui.cloudbackup.service.BackupService;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

import manager.BackupSessionManager;

/**
 * One backup of the account, run on its own thread while BackupService keeps the process in the
 * foreground. The first start begins the run; later starts only add listeners.
 */
public class AutoBackupSession extends BackupSession {
    private static final String TAG = "AutoBackupSession";

    public enum Status {
        IDLE,
        RUNNING,
        DONE;

        /**
         * Not started yet or already ended.
         */
        public boolean isIdle() {
            return this != RUNNING;
        }
    }

    private final Account mAccount;
    private final boolean mIsAuto;
    private final boolean mIsBackground;
    private final long mLastBackupSuccessTime;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> mListeners = new ArrayList<>();

    private volatile Status mStatus = Status.IDLE;
    private Thread mRunner;

    public AutoBackupSession(Account account, boolean isAuto, boolean isBackground,
            long lastBackupSuccessTime) {
        mAccount = account;
        mIsAuto = isAuto;
        mIsBackground = isBackground;
        mLastBackupSuccessTime = lastBackupSuccessTime;
    }

    public Status getStatus() {
        return mStatus;
    }

    @Override
    public synchronized void start(Context context, final Listener listener) {
        if (mStatus == Status.DONE) {
            // Ended before this start: the listener still hears the end.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete();
                }
            });
            return;
        }
        mListeners.add(listener);
        if (mStatus == Status.RUNNING) {
            return;
        }
        mStatus = Status.RUNNING;
        final Context appContext = context.getApplicationContext();
        appContext.startForegroundService(new Intent(appContext, BackupService.class));
        mRunner = new Thread(TAG) {
            @Override
            public void run() {
                runBackup(appContext);
                finish();
            }
        };
        mRunner.start();
    }

    /**
     * Interrupts a running backup, which then ends as usual; a session not started ends at once.
     */
    @Override
    public synchronized void stop() {
        Logger.info(TAG, "stop, status " + mStatus);
        if (mStatus == Status.RUNNING) {
            mRunner.interrupt();
        } else if (mStatus == Status.IDLE) {
            finish();
        }
    }

    /**
     * The backup steps of task/backup (prepare, request start, home data, APKs, settings, app
     * data, result check) run here on the runner thread; they are not joined yet, so the run
     * ends without uploading and records no success.
     */
    private void runBackup(Context context) {
        Logger.info(TAG, "backup of " + mAccount.name + " auto=" + mIsAuto + " bg=" + mIsBackground
                + " last success=" + mLastBackupSuccessTime + ": backup steps not joined");
    }

    private void finish() {
        final List<Listener> listeners;
        synchronized (this) {
            mStatus = Status.DONE;
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
        }
        BackupSessionManager.getInstance().removeSession(this);
        Logger.info(TAG, "session end");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onComplete();
                }
            }
        });
    }
}
