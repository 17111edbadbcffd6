/*
 * Brings up the app's back-end on first init and then acts as the hub for state listeners. The
 * constructor opens preferences, initializes the udid and market connection, reads the Xiaomi
 * account and hands it to each manager singleton, then registers network events. updateAccount
 * passes a new account to the apk, icon, metadata and task managers. notifyStateChange delivers a
 * StateInfo to the service listener and then to each registered listener. destory drops listeners,
 * tears down EventHandler and clears sSelf so a later init builds a new instance.
 */
package com.miui.cloudbackup.manager;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.database.CloudBackupDeskTopProvider;
import com.miui.cloudbackup.market.CloudMarketHelper;
import com.miui.cloudbackup.market.Connection;
import com.miui.cloudbackup.network.TransportService;
import com.miui.cloudbackup.state.Listener;
import com.miui.cloudbackup.state.StateHolder;
import com.miui.cloudbackup.state.StateInfo;
import com.miui.cloudbackup.task.CloudTaskManager;
import com.miui.cloudbackup.utils.CloudConstants;
import com.miui.cloudbackup.utils.CloudUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import miui.accounts.ExtraAccountManager;
import miui.cloud.common.XLogger;

public class CloudDataCenter {
    public static final boolean DEBUG = true;
    private static final String KEY_IMEI = "imei";
    private static final String TAG = "CloudDataCenter";
    /**
     * Static and set only by the constructor, so getImei depends on init having run.
     */
    private static SharedPreferences sSp;
    private static CloudDataCenter sSelf; 
    private static final int MAX_QUERY_RETRY_CNT = 10;
    private static final int QUERY_INTERVAL = 100;
    private final Context mContext;
    private Account mAccount;
    private final CloudTaskManager mTaskManager;
    private final LocalAppManager mLocalAppManager;
    private final StateHolder mStateHolder;
    private final EventHandler mEventHandler;
    
    private CloudBackupManager mCloudManager;
    private MetadataManager mMetadataManager;
    private IconManager mIconManager;
    private ApkManager mApkManager;
    
    private Listener mServiceListener;
    private final List<Listener> mListeners = new ArrayList<Listener>();
    
    /**
     * The account is read after UdidManager and the connection client are set up, and before the
     * managers that take it. EventHandler is created after the managers, so its receiver can reach
     * the task manager.
     */
    private CloudDataCenter(Context context) {
        mContext = context;
        sSp = context.getSharedPreferences(CloudConstants.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

        UdidManager.init(mContext);
        
        //init connect client
        Connection.Client.init(mContext);
        mAccount = ExtraAccountManager.getXiaomiAccount(mContext);
        mTaskManager = CloudTaskManager.init(mContext, mAccount);
        mLocalAppManager = LocalAppManager.init(mContext);
        mStateHolder = StateHolder.init(mContext);
        
        mApkManager = ApkManager.init(mContext, mAccount);
        mIconManager = IconManager.init(mContext, mAccount);
        mMetadataManager = MetadataManager.init(mContext, mAccount);
        mCloudManager = CloudBackupManager.init(mContext, mAccount);

        mEventHandler = EventHandler.init(mContext);
        
        TransportService.init();
        CloudMarketHelper.init(mContext);
    }
    
    /**
     * CloudBackupManager is not updated here, so its requestors keep the account they were built
     * with.
     */
    public void updateAccount(Account account){
        XLogger.logv("[updateAccount]");
        mAccount = account;
        mApkManager.updateAccount(account);
        mIconManager.updateAccount(account);
        mMetadataManager.updateAccount(account);
        mTaskManager.updateAccount(account);
    }
    
    /**
     * The instance is created even when the MAC is empty. The return value only reports whether a
     * MAC string is available, on every call, not whether an instance was just built.
     */
    public static synchronized boolean init(Context context) {
        if (sSelf == null) {
            sSelf = new CloudDataCenter(context);
        }
        return !TextUtils.isEmpty(CloudUtils.Device.getMAC());
    }
    
    public static CloudDataCenter getInstance() {
        return sSelf;
    }

    public void resetState(String pkgName) {
        mStateHolder.resetState(pkgName);
    }

    public boolean restoreApp(String udid, String pkgName, boolean justWifi) {
        return mTaskManager.restoreApp(udid, pkgName, justWifi);
    }
    
    static String getImei(){
        // Returns null when no value is stored under the key.
        return sSp.getString(KEY_IMEI, null);
    }
    
    public void addListener(Listener listener){
        synchronized (this){
            mListeners.add(listener);
        }
    }
    
    public void addServiceListener(Listener listener){
        // Single slot: a second call replaces the earlier service listener without holding the
        // lock.
        mServiceListener = listener;
    }
    
    public void removeListener(Listener listener){
        synchronized (this){
            mListeners.remove(listener);
        }
    }
    
    public void notifyStateChange(StateInfo si){
        // Holds the instance lock used by addListener and removeListener, so other threads wait
        // until delivery ends. A listener that adds or removes itself inside onStateChange would
        // change mListeners during the for-each loop and cause a ConcurrentModificationException.
        synchronized(CloudDataCenter.this){
            if(mServiceListener != null){
                mServiceListener.onStateChange(si);
            }
            
            for(Listener l : mListeners){
                l.onStateChange(si);
            }
        }
    }

    /**
    *  dump the cloudbackup state to the given printwriter
    */
    public void dump(PrintWriter pw) {
        // Reads the listener count and service listener without taking the instance lock.
        pw.println("************************************************");
        pw.println("CloudDataCenter state:");
        pw.println("UDID[" + CloudUtils.Device.getUDID() + "]");
        pw.println("mListeners[" + mListeners.size() + "]");
        pw.println("mServiceListener[" + mServiceListener + "]");
        pw.println("************************************************");
        pw.println();

        mStateHolder.dump(pw);
        mIconManager.dump(pw);
        mMetadataManager.dump(pw);
    }


    public static String getCurrentDeviceName(Context context) {
        return context.getString(R.string.device_xiaomi);
    }

    public Cursor getAllRestoreItemCursor() {
        // Builds an in-memory cursor with the desktop provider's columns and one row per restore
        // state, captured at the time of the call.
        Cursor cursor = new MatrixCursor(CloudBackupDeskTopProvider.QueryItemsForDesktop);
        for(StateInfo item: StateHolder.getInstance().getRestoreStateMapValues()) {
            ((MatrixCursor)cursor).addRow(item.createRestoreProgressItem());
        }
        return cursor;
    }

    public void destory() {
        // Only EventHandler and this class clear their singletons. A later init gets back the
        // existing ApkManager and CloudBackupManager, whose init calls return instances that
        // already exist.
        mListeners.clear();
        mEventHandler.destory();
        sSelf = null;
    }
    
}
