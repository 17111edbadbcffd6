/*
 * Holds the conditions a backup task checks before and while it runs: the context, whether only
 * Wi-Fi is allowed, whether to block until a connection appears, a retry interval level, and a
 * cancel flag another thread can set. meetBackupCondition either waits through EventHandler and
 * then checks the flag, or checks the flag and the current connectivity right away.
 */
package com.miui.cloudbackup;

import android.content.Context;

import com.miui.cloudbackup.manager.EventHandler;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudUtils;

/**
 * 备份的执行条件
 *  
 *  上下文 
 *  是否cancel
 *  是否wifi
 *  是否等待连接
 */

public class CloudBackupCondition {
    private static final String TAG = "CloudBackupCondition";
    private Context mContext;
    private boolean mOnlyViaWifi;
    private boolean mWaitConnect;
    private boolean mInProvision;
    private String mUdid;
    /**
     * Final and set only by the constructor.
     */
    private final CloudUtils.RetryIntervalLevel mRetryIntervalLevel;
    //volatile 使其他线程的cancel立即可见
    private volatile boolean mCancel;

    public CloudBackupCondition(Context context, boolean onlyViaWifi, boolean waitConnection,
            CloudUtils.RetryIntervalLevel retryInterval) {
        mContext = context;
        mOnlyViaWifi = onlyViaWifi;
        mWaitConnect = waitConnection;
        mRetryIntervalLevel = retryInterval;
        mCancel = false;
    }

    public void cancel() {
        mCancel = true;
    }

    public void setUdid(String udid) {
        mUdid = udid;
    }

    public String getUdid() {
        return mUdid;
    }

    public void setInProvision(boolean inProvision) {
        mInProvision = inProvision;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * With waiting on, the result depends only on cancellation, and after the wait it returns true
     * without checking connectivity again. Example: mWaitConnect is true, the task is not
     * cancelled, the wait returns, and cancel() then arrives from another thread, so the result is
     * false.
     */
    public boolean meetBackupCondition() throws InterruptedException {
        boolean metCondition = true;
        
        //若需要等待连接
        if (mWaitConnect) {
        	
        	//是否撤销Backup任务
            if (getCancel()) {
                metCondition = false;
            } else {
            	//等待连接
                waitForConnectIfNeed();
            	//等待后再次检查是否撤销
                if (getCancel()) {
                    metCondition = false;
                }
            }
        } else {
        	//检查数据连接的条件
            metCondition = meetCondition();
        }

        return metCondition;
    }

    /**
     * Never waits; a cancelled condition fails before any network check, and Wi-Fi-only mode
     * checks Wi-Fi rather than any connection.
     */
    public boolean meetCondition() {
        boolean metCondition = true;
        if (mCancel) {
            metCondition = false;
        } else {
            if (mOnlyViaWifi) {
                metCondition = isWifiConnected();
            } else {
                metCondition = isConnected();
            }
        }
        return metCondition;
    }

    public void waitForConnectIfNeed() throws InterruptedException {
        // When no EventHandler instance exists, this returns at once without waiting.
        if (EventHandler.getInstance() != null) {
        	//等待网络连接
            EventHandler.getInstance().waitForConnectIfNeed(mOnlyViaWifi);
        }
    }

    public boolean getCancel() {
        return mCancel;
    }

    private boolean isConnected() {
        return CloudBackupUtils.isConnected(mContext);
    }

    private boolean isWifiConnected() {
        return CloudBackupUtils.isWifiConnected(mContext);
    }

    public CloudUtils.RetryIntervalLevel getRetryIntervalLevel() {
        return mRetryIntervalLevel;
    }
}
