/*
 * Reports how much cloud storage the account uses and deletes one device's backup from the cloud.
 * removeDevice can first send a copy of the device's metadata to the server, stamped with a
 * removal start time. It then clears the local backup time when the device is this one and removes
 * the device's settings backup. Last, it gathers the remote ids of the app data, APK, icon and
 * metadata files and deletes them all in one batch call. The APK and icon ids come from maps held
 * by the ApkManager and IconManager singletons, which each query fills before it is read.
 */
package com.miui.cloudbackup.utils;

import android.accounts.Account;
import android.text.TextUtils;

import com.miui.cloudbackup.CloudBackupCondition;
import com.miui.cloudbackup.manager.ApkManager;
import com.miui.cloudbackup.manager.IconManager;
import com.miui.cloudbackup.manager.Metadata;
import com.miui.cloudbackup.manager.MetadataManager;
import com.miui.cloudbackup.miuisettings.SettingsBackupManagerHelper;
import com.miui.cloudbackup.network.FileStat;
import com.miui.cloudbackup.proto.MetadataProtos;
import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.accounts.ExtraAccountManager;
import miui.cloud.common.XLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudBackupManageSpaceHelper {
    private final static String TAG = "CloudManageSpaceHelper";
    private final static String CODE = "code";
    private final static String DESCRIPTION = "description";
    private final static String NS_USED = "ns_used";
    private final static String DATA = "data";
    public final static int RETRY_TIME = 5;

    /**
     * Sends skip_cache=true with the quota request. On code 0 it formats data.ns_used as a size
     * string with a unit. A non-zero code becomes an UnretriableException carrying the code and
     * description, and a response missing these fields becomes one through the JSONException
     * catch.
     */
    public static String queryQuota(Account account)
            throws UnretriableException, RetriableException, AuthenticationException{
        try {
            Map<String, String> params = new HashMap<>();
            params.put("skip_cache", "true");
            JSONObject responseJSON = CloudUtils.getHttpResopnse(CloudUtils.quotaURL(), params, false);
            if (responseJSON.getInt(CODE) == 0) {
                long used = responseJSON.getJSONObject(DATA).getLong(NS_USED);
                return Utils.getQuantityStringWithUnit(used);
            } else {
                throw new UnretriableException("invalid response when queryQuota, dspt: " +
                        responseJSON.optString(CODE) + ":" + responseJSON.optString(DESCRIPTION));
            }
        } catch (JSONException e) {
            throw new UnretriableException("invalid response when queryQuota");
        }
    }

    /**
     * rv starts at -10004 and becomes 0 only when the batch delete succeeds. With needUploadMeta
     * true but no local metadata, prepareMdb returns null, nothing is deleted and -10004 comes
     * back. The metadata is marked on the server before any file is deleted, and a failed settings
     * removal stops the method before the file step.
     */
    public static int removeDevice(String udid, CloudBackupCondition condition, boolean needUploadMeta) throws InterruptedException {
        int rv = -10004;
        XLogger.logv("is need upload meta: " + needUploadMeta);
        List<String> fileIdList = new ArrayList<>();
        MetadataProtos.Metadata.Builder mdb = needUploadMeta ? prepareMdb(udid) : null;
        if (!needUploadMeta || (mdb != null && MetadataManager.getInstance().markMetaToServer(mdb, condition))){
            //clear backup time when deleting current device's backup
            if (CloudUtils.Device.getUDID().equals(udid)) {
                XLogger.log("delete backup of current device");
                MetadataManager.getInstance().clearBackupTime();
            }
            if (!removeSettingData(udid,condition)) {
                XLogger.log("remove settings data failed");
            } else {
                // Ids are appended in a fixed order: app data first, then APKs, then icons, and
                // the metadata file last.
                addAllBackedupFileId(udid, fileIdList, condition);

                if (removeAllBackedupFiles(condition,fileIdList)) {
                    rv = 0;
                }
            }
        }
        return rv;
    }

    private static void queryMetadataId(String udid, List<String> fileIdList, CloudBackupCondition condition) {
        fileIdList.add(MetadataManager.getInstance().queryMetaRemoteId(udid, condition));
    }

    private static void addAllBackedupFileId(String udid, List<String> fileIdList, CloudBackupCondition condition) {
        addDataId(udid, fileIdList);        //data file id
        queryApkId(udid, fileIdList, condition);      //add apk id
        queryIconId(udid, fileIdList, condition);     //add icon id
        queryMetadataId(udid, fileIdList, condition);
    }

    private static boolean removeSettingData(String udid, CloudBackupCondition condition){
        return SettingsBackupManagerHelper.getManager(condition.getContext()).cleanSettingsByDevice(udid);
    }

    private static boolean removeAllBackedupFiles(CloudBackupCondition condition, List<String> fileIdList) throws InterruptedException {
        // NetworkUtils.batchRemove is called with the Xiaomi account found through the condition's
        // context; a result of 0 counts as success.
        int result = NetworkUtils.batchRemove(ExtraAccountManager.getXiaomiAccount(condition.getContext()), fileIdList, condition);
        return (result == 0);
    }

    private static void addDataId(String udid, List<String> fileIdList) {
        Metadata metadata = MetadataManager.getInstance().getMetadata(udid);
        if (metadata != null) {
            for (Metadata.App app : metadata.getApps()) {
                // Apps without baseData or with an empty remoteID add nothing, so only data files
                // that were uploaded are listed.
                if (app.baseData != null && !TextUtils.isEmpty(app.baseData.remoteID)) {
                    fileIdList.add(app.baseData.remoteID);
                }
            }
        }
    }

    private static void queryApkId(String udid, List<String> fileIdList, CloudBackupCondition condition) {
        // queryApk must run first because it fills the singleton map read below; only each entry's
        // FileStat id is used, and the keys are ignored.
        ApkManager.getInstance().queryApk(udid, condition);
        FileStat fileStat;
        for (Map.Entry<String, FileStat> entry : ApkManager.getInstance().getApkMap().entrySet()) {
            fileStat = entry.getValue();
            fileIdList.add(fileStat.id);
        }
    }

    private static void queryIconId(String udid, List<String> fileIdList, CloudBackupCondition condition) {
        // Same pattern as the APK step: the query fills IconManager's shared map, and each value's
        // id is then added.
        IconManager.getInstance().queryIcon(udid, condition);
        FileStat fileStat;
        for (Map.Entry<String, FileStat> entry : IconManager.getInstance().getIconMap().entrySet()) {
            fileStat = entry.getValue();
            fileIdList.add(fileStat.id);
        }
    }
    /**
     * Copies the device's local metadata into a new builder, sets the removal start to the current
     * server time and resets the backup start time to 0. It returns null when the device has no
     * local metadata, which makes removeDevice give up.
     */
    private static MetadataProtos.Metadata.Builder prepareMdb(String udid) {
        Metadata metadata = MetadataManager.getInstance().getMetadata(udid);
        if (metadata == null) {
            return null;
        }
        MetadataProtos.Metadata.Builder mdb = metadata.cloneMetadataBuilder();
        mdb.setStartRemoveTime(NetworkUtils.serverTimeNow());
        mdb.setStartBackupTime(0L);
        return mdb;
    }
}
