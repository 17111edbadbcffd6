/*
 * Keeps a process-wide cache of the cloud listing of backed-up APK files, keyed by file name.
 * queryApk lists a device's remote APK directory through NetworkUtils and replaces the cache only
 * when the listing returns 0. The readers and dump work under the static sLock, and updateAccount
 * empties the cache when the account changes. getInstance returns null until init has run.
 */
package com.miui.cloudbackup.manager;

import android.accounts.Account;
import android.content.Context;

import com.miui.cloudbackup.CloudBackupCondition;
import com.miui.cloudbackup.network.FileStat;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudUtils;
import com.miui.cloudbackup.utils.NetworkUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.cloud.common.XLogger;

public class ApkManager {
    private static final String TAG = "ApkManager";
    /**
     * Static lock that guards every structured read and write of mApkMap in this class.
     */
    private static final Object sLock = new Object();
    private Account mAccount;
    private Map<String, FileStat> mApkMap = new HashMap<String, FileStat>();
    private static ApkManager sSelf;
    
    private ApkManager(Account account){
        mAccount = account;
    }
    
    public static ApkManager getInstance(){
        return sSelf;
    }
    
    /**
     * Synchronized on the class, so concurrent first calls create only one instance. The first
     * account passed in wins; later calls ignore both arguments, and the context is never used.
     */
    public synchronized static ApkManager init(Context context, Account account){
        if(sSelf == null){
            sSelf = new ApkManager(account);
        }
        
        return sSelf;
    }
    
    public void updateAccount(Account account){
        // Only a real account change clears the cache, so files listed for the old account are not
        // reported for the new one.
        if(!CloudBackupUtils.isSameAccout(account, mAccount)){
            mAccount = account;
            synchronized(sLock){
                mApkMap.clear();
            }
        }
    }
    
    public void queryApk(String udid, CloudBackupCondition conditionChecker) {
        XLogger.logv("[queryApk]");
        List<FileStat> filestates = new ArrayList<FileStat>();
        // Sentinel value that stays in place if the listing is interrupted. Any result other than
        // 0 leaves the previous cache untouched.
        int result = -10000;
        try {
            result = NetworkUtils.listDir(mAccount, CloudUtils.getApkFileRemoteDir(udid), filestates, conditionChecker);
        } catch (InterruptedException e) {
            XLogger.loge("InterruptedException when queryApk", e);
            // Sets the interrupt flag again so code further up the stack still sees the
            // interruption after it is caught here.
            Thread.currentThread().interrupt();
        }
        synchronized(sLock){
            if (result == 0) {
                // Clears the map before refilling it so that files gone from the server disappear.
                // If two entries share a name, the later one replaces the earlier.
                mApkMap.clear();
                for(FileStat fs : filestates){
                    mApkMap.put(fs.name, fs);
                }
            }
        }
    }

    
    public FileStat[] getAllApkFileStat(){
        FileStat[] apps;
        synchronized(sLock){
            // Copies the values into an array under the lock, so callers can iterate without
            // holding it while queryApk refreshes the map.
            apps =  mApkMap.values().toArray(new FileStat[0]);
        }
        return apps;
    }
    
    public long getApkSize(){
        // Sums sizes over that copy using a long. For example, files of 10, 20 and 30 bytes give
        // 60, and an empty cache gives 0.
        long result = 0;
        for(FileStat fs: getAllApkFileStat()){
            result += fs.size;
        }
        
        return result;
    }

    
    public Map<String, FileStat> getApkMap(){
        // Returns the live map itself rather than a copy, so changes made through it alter the
        // cache.
        return mApkMap;
    }
    
    /**
    *  dump the cloud apk file stats to the printwriter.
    */
    public void dump(PrintWriter pw) {
        // Holds the lock for the whole printout so the size line and the rows come from the same
        // state.
        synchronized(sLock){
            pw.println();
            pw.println("================================================");
            pw.println("ApkManager state:");
            pw.println("================================================");
            pw.println("size: " +mApkMap.size());
            
            for(FileStat fs : mApkMap.values()){
                pw.println("\t" + fs.name + "\t" + fs.modifyTime
                        +"[" + CloudBackupUtils.getTimeString(fs.modifyTime) + "]\t"
                        + fs.id + "\t" + fs.size + "[" + CloudBackupUtils.getKMFormat(fs.size) + "]");
            }
            
            pw.println();
        }
    }
}
