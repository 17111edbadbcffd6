/*
 * Tracks connectivity with a broadcast receiver registered when the singleton is created, and lets
 * worker threads block until Wi-Fi or any network is up. The receiver stores the latest Wi-Fi and
 * mobile state, sets the connected flag on two static ConnectionSync monitors, and wakes waiting
 * threads with notifyAll. waitForConnectIfNeed waits on the chosen monitor in slices of ten times
 * CloudConstants.SEC and checks CloudBackupUtils after each slice, so it can return even if no
 * broadcast arrives. On the first Wi-Fi connection after a disconnect, it also notifies the
 * desktop and the task manager.
 */
package com.miui.cloudbackup.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import com.miui.cloudbackup.state.StateHolder;
import com.miui.cloudbackup.task.CloudTaskManager;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudConstants;

import miui.cloud.common.XLogger;

public class EventHandler {
    private Context mContext;
    private static EventHandler sSelf;
    // receiver
    private BroadcastReceiver mWifiReceiver;
    
    /**
     * Static monitors, so the flags and waiting threads carry over across destory and a new init.
     */
    private static final ConnectionSync sWifiSync = new ConnectionSync();
    private static final ConnectionSync sNetworkSync = new ConnectionSync();
    
    private static final class ConnectionSync{
        /**
         * Read and written only while holding the monitor of its own ConnectionSync.
         */
        private boolean connected;
    }
    
    /**
     * Returns at once if the flag is already set. Otherwise it loops until a broadcast sets the
     * flag or a poll after a timed wait finds a connection, with no overall time limit. An
     * interrupt during wait leaves through InterruptedException.
     */
    public void waitForConnectIfNeed(boolean justWifi) throws InterruptedException{
        if (justWifi){
            synchronized(sWifiSync){
                while(!sWifiSync.connected){
                    XLogger.log("wait");
                    sWifiSync.wait(CloudConstants.SEC * 10);
                    if(CloudBackupUtils.isWifiConnected(mContext)){
                        break;
                    }
                }
            }
        }else{
            synchronized(sNetworkSync){
                while(!sNetworkSync.connected){
                    XLogger.log("wait");
                    sNetworkSync.wait(CloudConstants.SEC * 10);
                    if(CloudBackupUtils.isConnected(mContext)){
                        break;
                    }
                }
            }
        }
    }
    
    public static synchronized EventHandler getInstance(){
        return sSelf;
    }
    
    public synchronized static EventHandler init(Context context){
        if(sSelf == null){
            sSelf = new EventHandler(context);
        }
        return sSelf;
    }
    
    private EventHandler(Context context){
        mContext = context;
        init();
    }
    
    private void init(){
            IntentFilter wifiFilter = new IntentFilter();
            // network state changed
            wifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mWifiReceiver = new NetWorkReceiver();
            // Registering in the constructor means broadcasts start arriving as soon as init has
            // created the instance.
            mContext.registerReceiver(mWifiReceiver, wifiFilter);
    }
    
    public void destory(){
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example on a second destory. That case is only logged, and sSelf is
        // cleared either way.
        try{
            mContext.unregisterReceiver(mWifiReceiver);
        }catch(IllegalArgumentException e){
            XLogger.loge("IllegalArgumentException in destory", e);
        }
        sSelf = null;
    }
    
    private final class NetWorkReceiver extends BroadcastReceiver{

        /**
         * Last reported Wi-Fi and mobile states. Both start false, so before the first broadcast,
         * waiting threads rely on polling.
         */
        private boolean mWifiConnect;

        private boolean mMobileConncet;

        /**
         * Makes the desktop and recover-state notifications fire only once per Wi-Fi connection.
         * Repeated CONNECTED broadcasts skip them until a non-connected Wi-Fi event clears the
         * flag.
         */
        private boolean mToggle;
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
                NetworkInfo info = (NetworkInfo) intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // A broadcast without network info changes nothing.
                if(info != null){
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        if (info.getState() == State.CONNECTED) {
                            if(!mToggle){
                                mToggle = true;
                                StateHolder.getInstance().notifyChangeToDesktop(true);
                                CloudTaskManager.getInstance().sendAboutToRecoverStateToHome();
                            }
                            mWifiConnect = true;
                        } else {
                            mWifiConnect = false;
                            mToggle = false;
                            StateHolder.getInstance().notifyChangeToDesktop(false);
                        }
                    } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        mMobileConncet = (info.getState() == State.CONNECTED);
                    }
                    
                    // Both monitors are recomputed from the remembered states on every broadcast,
                    // so a mobile-only event does not clear the Wi-Fi flag.
                    if(mWifiConnect){
                        synchronized(sWifiSync){
                            XLogger.logv("[NetWorkReceiver] notify threads waiting for wifi");
                            sWifiSync.connected = true;
                            sWifiSync.notifyAll();
                        }
                    }else{
                        synchronized(sWifiSync){
                            sWifiSync.connected = false;
                        }
                    }
                    
                    // The general network counts as up when either Wi-Fi or mobile is connected.
                    // For example, Wi-Fi down and mobile up still wakes threads waiting with
                    // justWifi false.
                    if(mMobileConncet || mWifiConnect){
                        synchronized(sNetworkSync){
                            XLogger.logv("[NetWorkReceiver] notify threads waiting for network");
                            sNetworkSync.connected = true;
                            sNetworkSync.notifyAll();
                        }
                    }else{
                        synchronized(sNetworkSync){
                            sNetworkSync.connected = false;
                        }
                    }
                }

            }
        }
        
    }

}
