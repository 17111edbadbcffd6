/*
 * Keeps an in-memory table of app restore states, one entry per package, and publishes it to the
 * home screen. The table is filled once from the "restore" database table and then changed by
 * callers. init must run before getInstance returns anything but null. The constructor skips rows
 * whose state is rejected and deletes them through the content provider. Entries in states 40 to
 * 45 are sorted by id for key lists and summed for overall progress. Updates reach the desktop as
 * broadcasts with titles, status codes and icon URIs, or as per-package runtime shared values plus
 * a change counter bumped after writes.
 */
package com.miui.cloudbackup.state;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.miui.Shell;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.database.CloudBackupDatabaseHelper;
import com.miui.cloudbackup.manager.CloudDataCenter;
import com.miui.cloudbackup.manager.IconManager;
import com.miui.cloudbackup.manager.Metadata;
import com.miui.cloudbackup.manager.MetadataManager;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import miui.cloud.common.XLogger;
import miui.os.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StateHolder {
    /**
     * Orders TreeMap keys by ascending id. Equal ids collapse to one map entry, so restore entries
     * that share an id keep only the last one put.
     */
    class StateInfoCopr implements Comparator<Long> {
        @Override
        public int compare(Long id1, Long id2) {
            return id1.compareTo(id2);
        }

    }

    /**
     * Column positions in the "restore" table as read by constructStateInfo. They assume the query
     * returns all columns in this order.
     */
    private static final int COLUMN_ID = 0;

    private static final int COLUMN_UDID = 1;

    private static final int COLUMN_PKG_NAME = 2;

    private static final int COLUMN_TITLE = 3;

    private static final int COLUMN_ICON_URI = 4;

    private static final int COLUMN_CURRENT_BYTES = 5;

    private static final int COLUMN_TOTAL_BYTES = 6;

    private static final int COLUMN_STATE = 7;

    private static final int COLUMN_UPDATE = 8;

    // shared value that is bumped on every status change
    private static final String KEY_CHANGE_COUNT = "shared_value.pro_change.com.miui.cloudbackup";

    /**
     * Singleton set by init; null until init has run.
     */
    private static StateHolder sSelf;

    /**
     * Keyed by package name and read or written both from the caller's thread and from the worker
     * threads started below. getStateInfo inserts idle entries on demand, so lookups can also grow
     * it.
     */
    private Map<String, StateInfo> mStateMap = new ConcurrentHashMap<>();

    private Context mContext;

    private StateHolder(Context context) {
        mContext = context;

        Cursor cursor = null;
        try {
            // A null projection reads every column, which the COLUMN_ positions rely on.
            cursor = CloudBackupDatabaseHelper.getInstance(context).getReadableDatabase()
                    .query("restore", null, null, null, null, null, null);
            if (cursor != null && !cursor.isClosed()) {
                // Places the cursor before the first row so the loop visits every row.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    int state = cursor.getInt(COLUMN_STATE);
                    if (invalidState(state)) {
                        // Rejected rows are removed from the store rather than loaded, so they are
                        // not read again on the next start.
                        context.getContentResolver().delete(getUri(cursor), null, null);
                        continue;
                    }
                    StateInfo si = constructStateInfo(cursor);
                    XLogger.logv("StateHolder Construct udid: " + si.udid + ", pkgName: " + si.pkgName);
                    // A later row for the same package overwrites an earlier one.
                    mStateMap.put(si.pkgName, si);
                }
            }
        } catch (SQLiteException e) {
            // A failed query leaves the map empty or partly filled, and the holder is still
            // returned by init.
            XLogger.loge("StateHolder Construct Exception - " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Copies one row into a StateInfo. Progress has no column, so it stays 0, and any nonzero
     * update column sets isUpdate to true.
     */
    private StateInfo constructStateInfo(Cursor cursor) {
        StateInfo si = new StateInfo();
        si.id = cursor.getInt(COLUMN_ID);
        si.udid = cursor.getString(COLUMN_UDID);
        si.pkgName = cursor.getString(COLUMN_PKG_NAME);
        si.title = cursor.getString(COLUMN_TITLE);
        si.iconUri = cursor.getString(COLUMN_ICON_URI);
        si.currBytes = cursor.getLong(COLUMN_CURRENT_BYTES);
        si.totalBytes = cursor.getLong(COLUMN_TOTAL_BYTES);
        si.state = cursor.getInt(COLUMN_STATE);
        if (cursor.getInt(COLUMN_UPDATE) == 0) {
            si.isUpdate = false;
        } else {
            si.isUpdate = true;
        }
        return si;
    }

    /**
     * Builds the provider URI that addresses a row by its package name, used here to delete it.
     */
    private Uri getUri(Cursor cursor) {
        return Uri.parse("content://com.miui.cloudbackup.dbcache/restore/" + cursor.getString(COLUMN_PKG_NAME));
    }

    /**
     * Accepts only states 20 to 48, except 45, 46 and 47. For example 44 and 48 are kept, while 45
     * and 19 are rejected.
     */
    private boolean invalidState(int state) {
        if (state == 47 || state == 45 || state == 46 ||
                state > 48 || state < 20) {
            return true;
        }
        return false;
    }

    /**
     * Returns null until init has been called.
     */
    public static StateHolder getInstance() {
        return sSelf;
    }

    /**
     * Synchronized so concurrent first calls build one instance. Later calls ignore their context
     * and return the existing holder.
     */
    public static synchronized StateHolder init(Context context) {
        if (sSelf == null) {
            sSelf = new StateHolder(context);
        }
        return sSelf;
    }

    public void clear() {
        // Empties only the in-memory map; database rows are not touched here.
        mStateMap.clear();
    }

    /**
     * For a non-null name this never returns null. A missing package gets an idle entry that is
     * stored, so later calls return that same object. A null name returns null.
     */
    public StateInfo getStateInfo(String pkgName) {
        StateInfo si;
        if (pkgName == null) {
            si = null;
        } else {
            si = mStateMap.get(pkgName);
            if (si == null) {
                si = createIdleStateInfo(pkgName);
                mStateMap.put(pkgName, si);
            }
        }
        return si;
    }

    /**
     * Replaces the whole entry for the package, then notifies the data center if one exists. A
     * null entry or null package name is ignored, and no notification is sent.
     */
    public void updateStateInfo(StateInfo si) {
        if (si != null && si.pkgName != null) {
            mStateMap.put(si.pkgName, si);

            if (CloudDataCenter.getInstance() != null) {
                CloudDataCenter.getInstance().notifyStateChange(si);
            }
        }
    }

    /**
     * Only the icon URI of the current entry survives. getStateInfo may first create an idle
     * entry, and then its null icon URI is carried over.
     */
    public void resetState(String pkgName) {
        if (pkgName != null) {
            StateInfo si = createIdleStateInfo(pkgName);
            si.iconUri = getStateInfo(pkgName).iconUri;
            updateStateInfo(si);
        }
    }

    /**
     * Builds a detached idle entry with state 0 and the fixed id 10000, without storing it. State
     * 0 is below 40, so such entries stay out of restore lists and progress totals.
     */
    public StateInfo createIdleStateInfo(String pkgName) {
        StateInfo si = new StateInfo();
        si.id = 10000L;
        si.pkgName = pkgName;
        si.state = 0;
        si.progress = 0;
        si.currBytes = 0;
        si.totalBytes = 0;
        si.iconUri = null;
        si.title = null;
        si.udid = null;
        si.isUpdate = false;
        return si;
    }

    /**
     * Collects entries in states 40 to 45 inclusive, ordered by ascending id. The returned view
     * belongs to a new TreeMap, so later changes to mStateMap do not show in it.
     */
    public Collection<StateInfo> getRestoreStateMapValues() {
        TreeMap<Long, StateInfo> sortedStateInfo = new TreeMap<Long, StateInfo>(
                new StateInfoCopr());

        for (StateInfo si : mStateMap.values()) {
            if (si.state >= 40 && si.state <= 45) {
                sortedStateInfo.put(si.id, si);
            }
        }
        return sortedStateInfo.values();
    }

    /**
     * String resource names. prepareTitleMap prefixes them with CLOUD_BACKUP_STRING_PATH so a
     * receiver can resolve them as resources of this package.
     */
    private static final String STATE_WAIT = "desktop_waiting";

    private static final String STATE_DOWNLOAD = "desktop_downloading";

    private static final String STATE_INSTALL = "desktop_installing";

    private static final String STATE_WAIT_WIFI = "desktop_wait_wifi";

    private static final String STATE_RESTORE_ERROR = "cloud_app_restore_error";

    private static final String STATE_ABOUT_RECOVER = "about_to_recover";

    private static final String CLOUD_BACKUP_STRING_PATH = "com.miui.cloudbackup:string/";

    private static final String STATE_TRY_AGAIN = "click_try_to_restore_again";

    /**
     * total and totalProgress cover states 40 to 45, while left counts only 40 to 43. For example,
     * entries in state 42 with progress 30, state 44 with progress 100 and state 0 give total 2,
     * totalProgress 130 and left 1.
     */
    public ProgressInfo getTotalProgress() {
        ProgressInfo progressInfo = new ProgressInfo();
        for (StateInfo si : mStateMap.values()) {
            if (si.state >= 40 && si.state <= 45) {
                progressInfo.total++;
                progressInfo.totalProgress += si.progress;
            }
            if (si.state >= 40 && si.state < 44) {
                progressInfo.left++;
            }
        }
        return progressInfo;
    }

    /**
     * Package names come in the same ascending-id order as getRestoreStateMapValues.
     */
    public ArrayList<String> getRestoreStateMapKeys() {
        ArrayList<String> pkgs = new ArrayList<String>();
        Collection<StateInfo> stateInfos = getRestoreStateMapValues();
        for (StateInfo stateInfo : stateInfos) {
            pkgs.add(stateInfo.pkgName);
        }
        return pkgs;
    }

    /**
     * Broadcasts the mapping from status code to title resource as a JSON string. Receivers can
     * use it to turn the numeric status values written by notifyChangeToDesktop into text.
     */
    public void sendRestoreStateMap() {
        JSONObject titleMap = prepareTitleMap();
        Intent broadcast = new Intent("android.intent.action.APPLICATION_PROGRESS_UPDATE");
        broadcast.putExtra("android.intent.extra.update_progress_status_title_map", titleMap.toString());
        mContext.sendBroadcast(broadcast);
    }

    /**
     * Keys are the status codes returned by getStatus, written as strings. -5 maps to an empty
     * string, and a downloading status, which is the raw progress value, has no key.
     */
    private JSONObject prepareTitleMap() {
        JSONObject titleMap = new JSONObject();
        try {
            titleMap.put(String.valueOf(-1), CLOUD_BACKUP_STRING_PATH + STATE_WAIT)
                    .put(String.valueOf(-2), CLOUD_BACKUP_STRING_PATH + STATE_DOWNLOAD)
                    .put(String.valueOf(-4), CLOUD_BACKUP_STRING_PATH + STATE_INSTALL)
                    .put(String.valueOf(-5), "")
                    .put(String.valueOf(-6), CLOUD_BACKUP_STRING_PATH + STATE_WAIT_WIFI)
                    .put(String.valueOf(-100), CLOUD_BACKUP_STRING_PATH + STATE_RESTORE_ERROR)
                    .put(String.valueOf(-7), CLOUD_BACKUP_STRING_PATH + STATE_ABOUT_RECOVER)
                    .put(String.valueOf(-8), CLOUD_BACKUP_STRING_PATH + STATE_TRY_AGAIN);
        } catch (JSONException e) {
            // ignored
        }
        return titleMap;
    }

    /**
     * Sends one package's icon URI unless its metadata says the icon should not be shown on the
     * home screen. If the metadata is null, or any exception occurs during the check (such as a
     * missing app entry), the broadcast still goes out.
     */
    private void sendIconUriBroadCast(StateInfo stateInfo) {
        try {
            Metadata tmp = MetadataManager.getInstance().getMetadata(stateInfo.udid);
            if (tmp != null) {
                // check if the current app should show in home
                boolean iconInHome = tmp.apps.get(stateInfo.pkgName).appDesc.iconInHome;
                if (!iconInHome) {
                    XLogger.logv("sendUpdateBroadCast, remove pkgName: " + stateInfo.pkgName);
                    return;
                }
            }
        } catch (Exception e) {
            XLogger.loge("Exception when try to remove iconInHome broadcast", e);
        }

        XLogger.logv("sendUpdateBroadCast when icon downloaded: " + stateInfo.pkgName
                + " iconuri: " + stateInfo.iconUri);
        Intent broadcast = new Intent("android.intent.action.APPLICATION_PROGRESS_UPDATE");
        broadcast.putExtra("android.intent.extra.update_progress_key", stateInfo.pkgName);
        broadcast.putExtra("android.intent.extra.update_application_progress_icon_uri",
                stateInfo.iconUri);
        mContext.sendBroadcast(broadcast);
    }

    /**
     * Two system settings decide when the icon URI is sent. Empty package list and not
     * provisioned: nothing is sent. Empty list and provisioned: sent at once. Non-empty list and
     * not provisioned: a new thread polls. A non-empty list with provisioned true matches no
     * branch, so nothing is sent.
     */
    public void sendUpdateBroadCastAfterProvision(final StateInfo stateInfo) {
        String pkgNameStr = Settings.System.getString(mContext.getContentResolver(),
                "micloudappbackup_pkgnames");
        String provisionStr = Settings.System.getString(mContext.getContentResolver(),
                "extra_micloudapp_provisioned");
        // Provisioning counts as done only when the setting is exactly the text "true".
        if (TextUtils.isEmpty(pkgNameStr) && !Boolean.TRUE.toString().equals(provisionStr)) {
            XLogger.logv("pkgnames not set, don't send icon uri broadcast: " + stateInfo.pkgName);
            return;
        } else if (TextUtils.isEmpty(pkgNameStr) && Boolean.TRUE.toString().equals(provisionStr)) {
            XLogger.logv("home ready, send icon uri broadcast now1: " + stateInfo.pkgName);
            sendIconUriBroadCast(stateInfo);
        } else if (!TextUtils.isEmpty(pkgNameStr) && !Boolean.TRUE.toString().equals(provisionStr)) {
            // pkgnames set but not provisioned yet: poll up to 60 times, 3s apart
            new Thread(new Runnable() {

                @Override
                public void run() {
                    for (int i = 0; i < 60; i++) {
                        String s = Settings.System.getString(mContext.getContentResolver(),
                                "micloudappbackup_pkgnames");
                        // A cleared package list is taken as the home screen being ready. If the
                        // list is still set after all 60 checks, about 180 s, the thread ends
                        // without sending.
                        if (TextUtils.isEmpty(s)) {
                            XLogger.logv("home ready, send icon uri broadcast now2: " + stateInfo.pkgName);
                            sendIconUriBroadCast(stateInfo);
                            break;
                        }

                        XLogger.logv("home not ready, but pkgnames already set, wait: " + stateInfo.pkgName);
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            XLogger.logv("InterruptedException in sendUpdateBroadCastAfterProvision");
                            break;
                        }
                    }
                }
            }).start();
        }
    }

    @Deprecated
    public void sendUpdateBroadCast(final Context context, final ArrayList<String> pkgNames,
            final long queryCode) {
        // Removes packages whose metadata hides their home icon from the caller's own list, in
        // place. Entries without a udid are kept without a check, and a failed check keeps the
        // package.
        Iterator<String> iterator = pkgNames.iterator();
        while (iterator.hasNext()) {
            String pkgName = iterator.next();
            StateInfo stateInfo = StateHolder.getInstance().getStateInfo(pkgName);
            if (!TextUtils.isEmpty(stateInfo.udid)) {
                try {
                    Metadata tmp = MetadataManager.getInstance().getMetadata(stateInfo.udid);
                    if (tmp != null) {
                        // check if the current app should show in home
                        boolean iconInHome = tmp.apps.get(stateInfo.pkgName).appDesc.iconInHome;
                        if (!iconInHome) {
                            XLogger.logv("sendUpdateBroadCast, remove pkgName: " + pkgName);
                            iterator.remove();
                        }
                    }
                } catch (Exception e) {
                    XLogger.loge("Exception when try to remove iconInHome broadcast", e);
                }
            }
        }

        // Nothing is sent when every package was filtered out.
        if (pkgNames == null || pkgNames.size() <= 0) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                // titles, status and uris are indexed like pkgNames, so index i in each array
                // describes the same package.
                String[] titles = new String[pkgNames.size()];

                int[] status = new int[pkgNames.size()];
                String[] uris = new String[pkgNames.size()];
                for (int i = 0; i < pkgNames.size(); i++) {
                    StateInfo stateInfo = StateHolder.getInstance().getStateInfo(pkgNames.get(i));
                    titles[i] = getTitle(stateInfo.title, stateInfo.state);
                    status[i] = getStatus(stateInfo.state, stateInfo.progress);
                    // Without a known icon URI, a non-empty icon file in the temp directory is
                    // recorded on the shared entry. Otherwise a download is requested, and this
                    // broadcast carries a null URI for that package.
                    if (TextUtils.isEmpty(stateInfo.iconUri)) {
                        XLogger.logv("pkgName: " + stateInfo.pkgName + ", icon uri null");
                        File icon = new File(CloudBackupUtils.getIconTmpDir(mContext) + File.separator
                                + CloudBackupUtils.getIconFileName(stateInfo.pkgName));
                        if (icon.exists() && icon.length() > 0) {
                            // Mode 0755 gives other users read and execute permission on the icon
                            // file.
                            FileUtils.chmod(icon.getAbsolutePath(), 0755);
                            stateInfo.iconUri = CloudUtils.getIconUri(stateInfo.pkgName);
                            XLogger.logv("pkgName: " + stateInfo.pkgName + ", icon uri: "
                                    + stateInfo.iconUri);
                        } else {
                            XLogger.logv("download icon if icon file not exist. pkgName: " + stateInfo.pkgName);
                            SharedPreferences sp = mContext.getSharedPreferences(
                                    "sp", Context.MODE_PRIVATE);
                            // A download is requested only when a udid is saved in these
                            // preferences, but the metadata lookup uses the entry's own udid.
                            String udid = sp.getString("udid", null);
                            XLogger.log("udid: " + udid);
                            if (IconManager.getInstance() != null && !TextUtils.isEmpty(udid)) {
                                XLogger.log("stateInfo.udid: " + stateInfo.udid + " package: "
                                        + stateInfo.pkgName);
                                Metadata tmp = MetadataManager.getInstance().getMetadata(
                                        stateInfo.udid);
                                if (tmp != null && tmp.apps.get(stateInfo.pkgName) != null) {
                                    String fileId = tmp.apps.get(stateInfo.pkgName).appDesc.iconRemoteID;
                                    IconManager.getInstance().asyncDownloadIconIfNeed(stateInfo.pkgName, fileId);
                                }
                            }
                        }
                    }
                    uris[i] = stateInfo.iconUri;
                }

                Intent broadcast = new Intent("android.intent.action.APPLICATION_PROGRESS_UPDATE");
                broadcast.putExtra("android.intent.extra.update_progress_key",
                        pkgNames.toArray(new String[0]));
                broadcast.putExtra("android.intent.extra.update_application_progress_title",
                        titles);
                broadcast.putExtra("android.intent.extra.update_progress_status", status);
                broadcast.putExtra("android.intent.extra.update_application_progress_icon_uri",
                        uris);
                // Passes the caller's queryCode through unchanged.
                broadcast.putExtra("android.intent.extra.update_progress_check_code", queryCode);
                for (int i = 0; i < pkgNames.size(); i++) { // for debug
                    XLogger.logv(pkgNames.get(i) + ":" + titles[i] + ":" +
                            status[i] + ":" + uris[i]);
                }
                context.sendBroadcast(broadcast);
            }
        }).start();
    }

    /**
     * Writes one package's status code as a runtime shared value, then bumps the shared change
     * counter. The counter is read from the shared store only while the local copy is 0. For
     * example, a stored value of 7 gives 8 on the first call and 9 on the next. The lock keeps
     * each read, increment and write together.
     */
    public void notifyChangeToDesktop(String pkgName, int state, int progress) {
        synchronized (sUpdateLock) {
            int status = getStatus(state, progress);

            String key = "com.miui.cloudbackup_" + pkgName + "_status";
            Shell.setRuntimeSharedValue(key, status);

            if (sChangeCount == 0) {
                sChangeCount = Shell.getRuntimeSharedValue(KEY_CHANGE_COUNT);
            }
            sChangeCount++;

            Shell.setRuntimeSharedValue(KEY_CHANGE_COUNT, sChangeCount);
        }
    }

    /**
     * Local copy of the shared change counter; 0 means it has not been loaded yet.
     */
    private static long sChangeCount;

    /**
     * Guards sChangeCount and the shared-value writes in both notifyChangeToDesktop methods.
     */
    private static final Object sUpdateLock = new Object();

    /**
     * Sets every package in states 40 to 45 to status -1 when Wi-Fi is connected and to -6
     * otherwise. The change counter is then bumped once for the whole batch. The status is set
     * directly, not through getStatus, so per-state codes are not used here.
     */
    public void notifyChangeToDesktop(boolean isWifiConnected) {
        if (isWifiConnected) {
            for (String waitRecoverPkgName : getInstance().getRestoreStateMapKeys()) {
                synchronized (sUpdateLock) {
                    int status = -1;
                    String key = "com.miui.cloudbackup_" + waitRecoverPkgName + "_status";
                    Shell.setRuntimeSharedValue(key, status);
                }
            }
            synchronized (sUpdateLock) {
                if (sChangeCount == 0) {
                    sChangeCount = Shell.getRuntimeSharedValue(KEY_CHANGE_COUNT);
                }
                sChangeCount++;
                Shell.setRuntimeSharedValue(KEY_CHANGE_COUNT, sChangeCount);
            }
        } else {
            for (String waitWifiPkgName : getInstance().getRestoreStateMapKeys()) {
                synchronized (sUpdateLock) {
                    int status = -6;
                    String key = "com.miui.cloudbackup_" + waitWifiPkgName + "_status";
                    Shell.setRuntimeSharedValue(key, status);
                }
            }
            synchronized (sUpdateLock) {
                if (sChangeCount == 0) {
                    sChangeCount = Shell.getRuntimeSharedValue(KEY_CHANGE_COUNT);
                }
                sChangeCount++;
                Shell.setRuntimeSharedValue(KEY_CHANGE_COUNT, sChangeCount);
            }
        }
    }

    /**
     * Maps a state to the status code the desktop reads. Without Wi-Fi it always returns -6. With
     * Wi-Fi, 40 gives -1, 41 gives -7, 43 and 44 give -4, 46 and 47 give -100, 48 gives -8, and 42
     * gives the progress value itself. Any other state, including 45, gives -5. For example, state
     * 42 with progress 35 on Wi-Fi returns 35.
     */
    private int getStatus(int state, int progress) {
        if (!CloudBackupUtils.isWifiConnected(mContext)) {
            progress = -6;
        } else {
            if (state == 40) {
                progress = -1;
            } else if (state == 41) {
                progress = -7;
            } else if (state == 43 || state == 44) {
                progress = -4;
            } else if (state == 46 || state == 47) {
                progress = -100;
            } else if (state == 42) {
                // downloading: report the progress value itself
            } else if (state == 48) {
                progress = -8;
            } else {
                progress = -5;
            }
        }
        return progress;
    }

    /**
     * Chooses the display title by the same Wi-Fi and state checks as getStatus. State 45 keeps
     * the stored title, and states 46 to 48 and unlisted states use the restore error text.
     */
    private String getTitle(String title, int state) {
        if (!CloudBackupUtils.isWifiConnected(mContext)) {
            title = mContext.getString(R.string.desktop_wait_wifi);
        } else {
            if (state == 40) {
                title = mContext.getString(R.string.desktop_waiting);
            } else if (state == 41) {
                title = mContext.getString(R.string.about_to_recover);
            } else if (state == 43 || state == 44) {
                title = mContext.getString(R.string.desktop_installing);
            } else if (state == 44) {
                title = mContext.getString(R.string.desktop_recovering);
            } else if (state == 45) {
                // keep the given title
            } else if (state == 46 || state == 47) {
                title = mContext.getString(R.string.cloud_app_restore_error);
            } else if (state == 42) {
                title = mContext.getString(R.string.desktop_downloading);
            } else if (state == 48) {
                title = mContext.getString(R.string.cloud_app_restore_error);
            } else {
                title = mContext.getString(R.string.cloud_app_restore_error);
            }

        }
        return title;
    }

    /**
     * Prints the map size and each package's state text from State.codeStr, in the map's iteration
     * order.
     */
    public void dump(PrintWriter pw) {
        pw.println();
        pw.println("================================================");
        pw.println("StateHolder state:");
        pw.println("================================================");
        pw.println("size: " + mStateMap.size());
        pw.println("States:");
        for (Map.Entry<String, StateInfo> e : mStateMap.entrySet()) {
            pw.println("\t" + e.getKey() + " : " + State.codeStr(e.getValue().state));
        }
    }
}
