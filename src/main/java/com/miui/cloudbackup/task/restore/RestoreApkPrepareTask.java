/*
 * Builds the ordered list of apps whose APKs will be restored, as a task that runTaskAtStep moves
 * through INIT_DATA, INIT_RESTORE_APK_LIST, ARRANGE_RESTORE_APK_LIST and FILTER_RESTORE_APK_LIST.
 * The first step parses the device id into mHomePkgName, which picks the launcher provider URIs
 * queried later. The second step loads every stored AppRestoreInfo into mRestoreApkInfoList, the
 * list all steps share. Arranging puts prior packages first, then packages in the order they sit
 * on the launcher, then the rest. Filtering then drops system packages unless an exception
 * applies.
 */
package com.miui.cloudbackup.task.restore;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.cloudbackup.exception.UnsupportedHomeException;
import com.miui.cloudbackup.infos.DeviceId;
import com.miui.cloudbackup.task.CloudBackupTask;
import com.miui.cloudbackup.utils.PackageUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import logging.Logger;

import apps.ExtraAppPolicy;
import restoredata.RestorePackageDatabaseModel;
import core.NsUtils;

import libcore.io.IoUtils;

import restoreinfo.AppRestoreInfo;

public class RestoreApkPrepareTask extends CloudBackupTask {
    private static final String TAG = "RestoreApkPrepareTask_Log";
    /**
     * Holds the nsHash of the parsed device id. It stays null until INIT_DATA runs, and it feeds
     * both the launcher URIs and the check that skips arranging.
     */
    private String mHomePkgName;
    private final String mDeviceId;
    private final RestorePackageDatabaseModel mRestorePackageDatabaseModel;
    private final boolean mRestoreAppData;
    /**
     * Package names that are restored first, in this order, ahead of the launcher order. The list
     * is empty when the constructor got null.
     */
    private final List<String> mPriorPkgs = new ArrayList();
    /**
     * Shared by every step and refilled in place by setRestoreApkInfos. The same List object is
     * returned by getRestoreApkInfoList, so a caller holding it sees the result of later steps.
     */
    private final List<AppRestoreInfo> mRestoreApkInfoList = new ArrayList();
    private static final int WAIT_HOME_RELAUNCH_MAX_RETRY_TIME = 3;
    private static final long WAIT_HOME_RELAUNCH_DELAY_MS = 1000;

    public static final class RestoreApkPrepareTaskStep extends CloudBackupTask.RunTaskStep {
        public static final RestoreApkPrepareTaskStep INIT_DATA = new RestoreApkPrepareTaskStep("INIT_DATA");
        public static final RestoreApkPrepareTaskStep INIT_RESTORE_APK_LIST = new RestoreApkPrepareTaskStep("INIT_RESTORE_APK_LIST");
        public static final RestoreApkPrepareTaskStep ARRANGE_RESTORE_APK_LIST = new RestoreApkPrepareTaskStep("ARRANGE_RESTORE_APK_LIST");
        public static final RestoreApkPrepareTaskStep FILTER_RESTORE_APK_LIST = new RestoreApkPrepareTaskStep("FILTER_RESTORE_APK_LIST");

        public RestoreApkPrepareTaskStep(String stepName) {
            super(stepName);
        }
    }

    public static class QueryLauncherException extends Exception {
        public QueryLauncherException(String message) {
            super(message);
        }
    }

    public RestoreApkPrepareTask(CloudBackupTask.TaskContext context, String deviceId, RestorePackageDatabaseModel model, List<String> apkPriorList, boolean restoreAppData) {
        super(context);
        this.mDeviceId = deviceId;
        this.mRestorePackageDatabaseModel = model;
        if (apkPriorList != null) {
            this.mPriorPkgs.addAll(apkPriorList);
        }
        this.mRestoreAppData = restoreAppData;
    }

    public List<AppRestoreInfo> getRestoreApkInfoList() {
        return this.mRestoreApkInfoList;
    }

    private void setRestoreApkInfos(List<AppRestoreInfo> appRestoreInfoList) {
        this.mRestoreApkInfoList.clear();
        this.mRestoreApkInfoList.addAll(appRestoreInfoList);
    }

    private void initRestoreApkInfos() {
        List<AppRestoreInfo> apkInfos = this.mRestorePackageDatabaseModel.loadAll(getContext());
        setRestoreApkInfos(apkInfos);
    }

    /**
     * A badly formatted device id or an unsupported home is passed to breakTaskByException.
     */
    private void initData() {
        try {
            DeviceId devId = DeviceId.parseHome(this.mDeviceId);
            this.mHomePkgName = devId.nsHash;
            Logger.info(TAG, "init task home pkg name = " + this.mHomePkgName);
        } catch (DeviceId.DeviceIdErrorFormatException e) {
            CloudBackupTask.breakTaskByException(e);
        } catch (UnsupportedHomeException e) {
            CloudBackupTask.breakTaskByException(e);
        }
    }

    /**
     * When app data is also being restored, a failed arrangement is logged and ignored, and the
     * list keeps its loaded order. Otherwise the TaskException propagates out of runTaskAtStep.
     */
    private void arrangeRestoreApkInfos() throws CloudBackupTask.TaskException {
        try {
            doArrangeRestoreApkInfos();
        } catch (CloudBackupTask.TaskException e) {
            if (this.mRestoreAppData) {
                Logger.warn(TAG, "arrange restore apk by error " + e + ", IGNORE.");
            } else {
                throw e;
            }
        }
    }

    private void doArrangeRestoreApkInfos() throws CloudBackupTask.TaskException {
        Logger.debug(TAG, "start query screenIds and packageList");
        // There are three retries after the first try, so the launcher is queried up to four
        // times, one second apart, before the last error goes to breakTaskByException.
        int retry = 3;
        while (true) {
            List<String> packagesOrderOnLauncher;
            try {
                List<Long> screenIds = queryScreenIds();
                packagesOrderOnLauncher = queryPackagesOrderOnLauncher(screenIds);
            } catch (QueryLauncherException | IllegalStateException e) {
                Exception error = e;
                Logger.debug(TAG, "doArrangeRestoreApkInfos error = " + error);
                if (retry > 0) {
                    Logger.warn(TAG, "wait for home ready retry - remain : " + retry);
                    retry--;
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ie) {
                        CloudBackupTask.breakTaskByException(error);
                    }
                } else {
                    CloudBackupTask.breakTaskByException(error);
                }
                continue;
            }
            Logger.info(TAG, "arrange restore package states");
            List<AppRestoreInfo> newOrderList = new ArrayList<>();
            // LinkedHashMap keeps the loaded order for the leftover entries. If two loaded entries
            // share a package name, the later one replaces the earlier one but keeps the earlier
            // position.
            Map<String, AppRestoreInfo> mapInfo = new LinkedHashMap<>();
            for (AppRestoreInfo item : this.mRestoreApkInfoList) {
                mapInfo.put(item.appInfo.packageInfo.packageName, item);
            }
            List<String> list = this.mPriorPkgs;
            if (list != null) {
                for (String packageName : list) {
                    // Removing from the map moves the entry and also stops a package that is named
                    // again, here or in the launcher order, from being added twice.
                    AppRestoreInfo item2 = mapInfo.remove(packageName);
                    if (item2 != null) {
                        Logger.info(TAG, "arrange package " + packageName);
                        newOrderList.add(item2);
                    }
                }
            }
            for (String packageName2 : packagesOrderOnLauncher) {
                AppRestoreInfo item3 = mapInfo.remove(packageName2);
                if (item3 != null) {
                    Logger.info(TAG, "arrange package " + packageName2);
                    newOrderList.add(item3);
                }
            }
            // Example: loaded [A, B, C, D], prior [C, X] and launcher order [D, B, D] give C, then
            // D, then B, then the leftover A, so the result is [C, D, B, A]. The second D was
            // already removed, and X was never in the map.
            newOrderList.addAll(mapInfo.values());
            setRestoreApkInfos(newOrderList);
            return;
        }
    }

    /**
     * A package is kept if it is not a system package, if ExtraAppPolicy allows it, or, only when
     * app data is also restored, if it equals one specific package name. Kept entries stay in
     * their arranged order.
     */
    private void filterRestoreApkInfos() {
        List<AppRestoreInfo> filteredList = new ArrayList<>();
        for (AppRestoreInfo item : this.mRestoreApkInfoList) {
            String pkgName = item.appInfo.packageInfo.packageName;
            if (!PackageUtils.isSystemPackage(getContext(), pkgName) || ExtraAppPolicy.getInstance().isAllowed(getContext(), pkgName) || (this.mRestoreAppData && TextUtils.equals(pkgName, "com.tencent.mm"))) {
                filteredList.add(item);
            }
        }
        setRestoreApkInfos(filteredList);
    }

    /**
     * Returns screen _id values in ascending screenOrder. A null cursor or no rows raise
     * QueryLauncherException, which leads to a retry, so the methods that take the result can
     * count on a non-empty list.
     */
    private List<Long> queryScreenIds() throws QueryLauncherException {
        List<Long> screenIds = new ArrayList<>();
        Uri uri = NsUtils.getScreensUri(this.mHomePkgName);
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(uri, new String[]{"_id", "screenOrder"}, null, null, "screenOrder ASC");
            if (cursor == null) {
                throw new QueryLauncherException("cursor is null");
            }
            while (cursor.moveToNext()) {
                screenIds.add(Long.valueOf(cursor.getLong(0)));
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }
        if (screenIds.isEmpty()) {
            throw new QueryLauncherException("screen Id list is empty");
        }
        return screenIds;
    }

    /**
     * Appends column 0 of each row in cursor order, then closes the cursor. A null cursor becomes
     * QueryLauncherException so that it joins the retry path.
     */
    private static void queryRestorePkgOrder(Cursor orderCursor, List<String> packageNameList) throws QueryLauncherException {
        if (orderCursor == null) {
            throw new QueryLauncherException("cursor is null");
        }
        try {
            while (orderCursor.moveToNext()) {
                String pkgName = orderCursor.getString(0);
                packageNameList.add(pkgName);
            }
        } finally {
            IoUtils.closeQuietly(orderCursor);
        }
    }

    /**
     * The order is built in three parts. First come rows with container -101, sorted by row then
     * column, then the contents of that container's itemType 2 rows. Then, for each screen in
     * getSortedScreenIdList order, come its itemType 0 and 11 icons followed by the contents of
     * its itemType 2 rows. A package can appear more than once.
     */
    private List<String> queryPackagesOrderOnLauncher(List<Long> screenIds) throws QueryLauncherException {
        List<String> result = new ArrayList<>();
        Uri uri = NsUtils.getFavoritesUri(this.mHomePkgName);
        Cursor cursor = getContext().getContentResolver().query(uri, new String[]{"iconPackage"}, "container=?", new String[]{"-101"}, "cellY ASC, cellX ASC");
        queryRestorePkgOrder(cursor, result);
        // Collects _id values, not package names, of itemType 2 rows. queryPkgInFolder then reads
        // the rows whose container equals each of those ids, sorted by cellX only.
        List<String> emptyList = new ArrayList<>();
        Cursor cursor2 = getContext().getContentResolver().query(uri, new String[]{"_id"}, "container=? and itemType=?", new String[]{"-101", "2"}, "cellY ASC, cellX ASC");
        queryRestorePkgOrder(cursor2, emptyList);
        queryPkgInFolder(uri, emptyList, result);
        for (Long screenId : getSortedScreenIdList(screenIds)) {
            long screenId2 = screenId.longValue();
            Cursor cursor3 = getContext().getContentResolver().query(uri, new String[]{"iconPackage"}, "screen=? and itemType in(?,?)", new String[]{"" + screenId2, "0", "11"}, "cellY ASC, cellX ASC");
            queryRestorePkgOrder(cursor3, result);
            // Cleared for each screen so that ids from the previous screen are not read again.
            emptyList.clear();
            Cursor cursor4 = getContext().getContentResolver().query(uri, new String[]{"_id"}, "screen=? and itemType=?", new String[]{"" + screenId2, "2"}, "cellY ASC, cellX ASC");
            queryRestorePkgOrder(cursor4, emptyList);
            queryPkgInFolder(uri, emptyList, result);
        }
        return result;
    }

    private void queryPkgInFolder(Uri uri, List<String> folderIdList, List<String> packageNames) throws QueryLauncherException {
        for (String folderId : folderIdList) {
            Cursor cursor = getContext().getContentResolver().query(uri, new String[]{"iconPackage"}, "container=?", new String[]{folderId}, "cellX ASC");
            queryRestorePkgOrder(cursor, packageNames);
        }
    }

    /**
     * Starts from the screen id saved under pref_default_screen_recover. If that id (0 when unset)
     * is not in the list, it starts from the first screen instead. It then alternates outward, one
     * step right, then one step left. Example: screens [10, 20, 30, 40] with default 30 at index 2
     * give [30, 40, 20, 10], because index 4 is out of range.
     */
    private List<Long> getSortedScreenIdList(List<Long> screenIds) {
        long defaultScreen = getContext().getSharedPreferences("sp", Context.MODE_PRIVATE).getLong("pref_default_screen_recover", 0L);
        int defaultScreenIndex = screenIds.indexOf(Long.valueOf(defaultScreen));
        if (defaultScreenIndex == -1) {
            defaultScreenIndex = 0;
            defaultScreen = screenIds.get(0).longValue();
        }
        List<Long> sortedScreenIds = new ArrayList<>();
        sortedScreenIds.add(Long.valueOf(defaultScreen));
        // Each screen other than the default is at a distance of 1 to size - 1 from it, so each is
        // added exactly once and the output is as long as the input.
        for (int deltaIndexToDefaultScreen = 1; deltaIndexToDefaultScreen < screenIds.size(); deltaIndexToDefaultScreen++) {
            int right = defaultScreenIndex + deltaIndexToDefaultScreen;
            if (right < screenIds.size()) {
                sortedScreenIds.add(screenIds.get(right));
            }
            int left = defaultScreenIndex - deltaIndexToDefaultScreen;
            if (left >= 0) {
                sortedScreenIds.add(screenIds.get(left));
            }
        }
        return sortedScreenIds;
    }

    /**
     * Null starts the sequence at INIT_DATA, and each step returns the next one. For one
     * particular home package, null is returned right after loading, so that list keeps its
     * database order and is not filtered.
     */
    @Override // com.miui.cloudbackup.task.CloudBackupTask
    protected CloudBackupTask.RunTaskStep runTaskAtStep(CloudBackupTask.RunTaskStep step) throws CloudBackupTask.TaskException {
        if (step == null) {
            return RestoreApkPrepareTaskStep.INIT_DATA;
        }
        if (RestoreApkPrepareTaskStep.INIT_DATA == step) {
            initData();
            return RestoreApkPrepareTaskStep.INIT_RESTORE_APK_LIST;
        } else if (RestoreApkPrepareTaskStep.INIT_RESTORE_APK_LIST == step) {
            initRestoreApkInfos();
            if ("com.mi.android.globallauncher".equals(this.mHomePkgName)) {
                return null;
            }
            return RestoreApkPrepareTaskStep.ARRANGE_RESTORE_APK_LIST;
        } else if (RestoreApkPrepareTaskStep.ARRANGE_RESTORE_APK_LIST == step) {
            arrangeRestoreApkInfos();
            return RestoreApkPrepareTaskStep.FILTER_RESTORE_APK_LIST;
        } else if (RestoreApkPrepareTaskStep.FILTER_RESTORE_APK_LIST == step) {
            filterRestoreApkInfos();
            return null;
        } else {
            throw new IllegalStateException("should not reach here");
        }
    }
}
