/*
 * Base activity that restores apps from a cloud backup, moved forward by the step callbacks of its
 * fragments. onCreate binds CloudBackupService and onDestroy unbinds it, and the bound service
 * restores the home package first. When step 2 finishes, the backup's desktop apps must include
 * com.miui.home: it is taken out of the list, its restore starts, and the step 3 progress fragment
 * is shown. When step 3 finishes, installed packages are dropped and a background task reorders
 * the rest to follow the home screen layout. It then writes state rows, saves the package list to
 * system settings and finishes.
 */
package com.miui.cloudbackup.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.Toast;

import com.miui.cloudbackup.CloudBackupCondition;
import com.miui.cloudbackup.R;
import com.miui.cloudbackup.interfaces.CloudQueryRestoreStep1Listener;
import com.miui.cloudbackup.interfaces.CloudQueryRestoreStep2Listener;
import com.miui.cloudbackup.interfaces.CloudQueryRestoreStep3Listener;
import com.miui.cloudbackup.manager.CloudBackupManager;
import com.miui.cloudbackup.manager.CloudDataCenter;
import com.miui.cloudbackup.manager.IconManager;
import com.miui.cloudbackup.manager.MetadataManager;
import com.miui.cloudbackup.service.CloudBackupService;
import com.miui.cloudbackup.state.StateHolder;
import com.miui.cloudbackup.state.StateInfo;
import com.miui.cloudbackup.task.CloudTaskManager;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import miui.app.Activity;
import miui.cloud.common.XLogger;

import org.json.JSONArray;

public abstract class QueryRestoreBaseActivity extends Activity implements
        CloudQueryRestoreStep1Listener, CloudQueryRestoreStep2Listener,
        CloudQueryRestoreStep3Listener {
    private static final String TAG = "QueryRestoreBaseActivity";
    /**
     * The backup id chosen in step 2. It is set in onFinishStep2 and read when saving restore info
     * and writing state rows.
     */
    protected String udid;
    /**
     * Packages that are not shown on the desk. They get state rows after ordering but are left out
     * of the saved package list.
     */
    protected ArrayList<String> appsNotShowOnDesk;
    /**
     * The backup's desktop packages without com.miui.home. onFinishStep3 prunes installed ones,
     * and the background task reorders this same list in place before onPostExecute reads it.
     */
    protected ArrayList<String> mAppsWithoutHome;
    /**
     * Set by the connection callback and cleared on disconnect, so it stays null until the bind
     * has been delivered.
     */
    protected CloudBackupService mService;
    private boolean mBound;
    protected ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((CloudBackupService.LocalBinder) service).getService();
            XLogger.logv("service bounded ");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            XLogger.logv("service unbounded ");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binding starts before the super call, but the service only arrives later through
        // mConnection.
        doBindService(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        doUnbindService(this);
        super.onDestroy();
    }

    @Override
    public void onFinishStep2(String udid,
            QueryRestoreStep3BaseFragment mQueryRestoreStep3Fragment,
            int resouceId) {

        // Written before the home package check, so it is set even when the method ends in the
        // no-data toast.
        Settings.System.putString(getApplicationContext()
                .getContentResolver(), "extra_micloudapp_provisioned",
                "false");

        CloudTaskManager.getInstance().cancelAllCloudTask();

        ArrayList<String> appsShowOnDesk = MetadataManager.getInstance()
                .getAppsShowOnDesk(udid);
        appsNotShowOnDesk = MetadataManager.getInstance().getAppsNotShowOnDesk(
                udid);
        // The restore goes ahead only when the desk list exists and contains the home package.
        // Otherwise a toast is shown and the activity finishes.
        if (appsShowOnDesk != null
                && appsShowOnDesk.contains("com.miui.home")) {

            // The progress fragment is registered with CloudDataCenter and pushed before any
            // restore work starts.
            loadProgressFragment(mQueryRestoreStep3Fragment, resouceId);

            // The home package is restored on its own below. The same list object, minus that
            // package, becomes mAppsWithoutHome rather than a copy.
            appsShowOnDesk.remove("com.miui.home");
            this.mAppsWithoutHome = appsShowOnDesk;
            this.udid = udid;

            if (CloudBackupManager.getInstance() != null) {
                pullIcon(udid);
            }

            // This relies on mService, which is set only once the service connection has been
            // delivered.
            restoreHome(udid);
        } else {
            Toast.makeText(this, R.string.cloud_app_no_data, Toast.LENGTH_LONG)
                    .show();
            finish();
        }
    }

    @Override
    public void onFinishStep3() {
        // Pruning runs on the calling thread before the background task starts, so the reorder
        // only sees packages that still need installing.
        removeInstalledPackages();
        arrangeRestoreOrder();
    }

    /**
     * Builds the wanted order: the two Google packages if present, then the apps at launcher
     * container -101, then each screen starting from the default. arrangeRealOrder then pulls the
     * matching entries of mAppsWithoutHome to the front in that order.
     */
    protected void arrangeRestoreOrder() {
        AsyncTask<Void, Void, Integer> mArrangeTask = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {

                List<String> mOrderedPackagesWithoutHome = new ArrayList<String>();
                List<Long> screenIdList = new ArrayList<Long>();
                queryScreenIds(screenIdList);
                // With no screen rows, nothing is reordered and -1 is returned.
                // getSortedScreenIdList would throw on an empty list.
                if (screenIdList.isEmpty()) {
                    XLogger.logv("screen Id list is empty");
                    return -1;
                } else {
                    addGoogleServiceFirst(mOrderedPackagesWithoutHome);
                    addOtherSortedApps(screenIdList, mOrderedPackagesWithoutHome);
                    arrangeRealOrder(mOrderedPackagesWithoutHome);
                    return 0;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                XLogger.logv("onPostExecute");
                if (!mAppsWithoutHome.isEmpty()) {
                    // Each desktop package gets a state row and is added, in order, to the JSON
                    // array that saveRestoreInfo stores.
                    JSONArray pkgNameList = new JSONArray();

                    for (String pkgName : mAppsWithoutHome) {
                        updateStateInfo(pkgName);
                        pkgNameList.put(pkgName);
                    }
                    saveRestoreInfo(pkgNameList);

                    StateHolder.getInstance().sendRestoreStateMap();
                }

                if (!appsNotShowOnDesk.isEmpty()) {
                    for (String pkgName : appsNotShowOnDesk) {
                        updateStateInfo(pkgName);
                    }
                }
                setResult(RESULT_OK);
                finish();

                // The home activity is launched only when DEVICE_PROVISIONED is non-zero; a
                // missing setting counts as 0.
                if (Settings.Global.getInt(getContentResolver(),
                        Settings.Global.DEVICE_PROVISIONED, 0) != 0) {
                    Intent intent = CloudBackupUtils.getIntent(
                            "com.miui.home", Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                }
            }
        };
        mArrangeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Records the restore in two system settings and in the private "sp" preferences. commit
     * writes the udid synchronously before setTaskState runs.
     */
    private void saveRestoreInfo(JSONArray pkgNameList) {
        Settings.System.putString(getContentResolver(),
                "micloudappbackup_server",
                "com.miui.cloudbackup");
        SharedPreferences prefs = getSharedPreferences(
                "sp",
                Context.MODE_PRIVATE);
        prefs.edit()
                .putString("udid", udid)
                .commit();
        CloudBackupUtils.setTaskState(getApplicationContext(), udid);

        Settings.System.putString(getContentResolver(),
                "micloudappbackup_pkgnames",
                pkgNameList.toString());
    }

    /**
     * Each of the two packages is added only if it is in mAppsWithoutHome, gms before vending, so
     * they land at the very front.
     */
    private void addGoogleServiceFirst(List<String> mOrderedPackagesWithoutHome) {

        if (mAppsWithoutHome.contains("com.google.android.gms")) {
            mOrderedPackagesWithoutHome.add("com.google.android.gms");
        }

        if (mAppsWithoutHome.contains("com.android.vending")) {
            mOrderedPackagesWithoutHome.add("com.android.vending");
        }
    }

    /**
     * Fills screenIdList with screen ids in ascending screenOrder. An exception is logged and
     * leaves the rows read so far, and the cursor is closed in every case.
     */
    private void queryScreenIds(List<Long> screenIdList) {
        Cursor screenIdCursor = null;
        final Uri SCREENS_URI = Uri
                .parse("content://com.miui.home.launcher.settings/screens");
        try {
            screenIdCursor = getContentResolver().query(
                    SCREENS_URI,
                    new String[] {
                            "_id", "screenOrder"
                    }, null, null, "screenOrder ASC");
            if (screenIdCursor != null && !screenIdCursor.isClosed()) {
                // Moving to before the first row lets the loop visit every row, the first
                // included.
                screenIdCursor.moveToPosition(-1);
                while (screenIdCursor.moveToNext()) {
                    XLogger.logv("" + screenIdCursor.getLong(0));
                    screenIdList.add(screenIdCursor.getLong(0));
                }
            }
        } catch (Exception e) {
            XLogger.loge("Execetion in arrangeRestoreOrder", e);
        } finally {
            if (screenIdCursor != null) {
                screenIdCursor.close();
            }
        }
    }

    /**
     * Swaps each ordered package into front slot k, searching only from k onward. Example: list
     * [a,b,c,d] and order [d,b]. d at index 3 swaps with index 0, giving [d,b,c,a] and k=1; b is
     * found at index 1 and k becomes 2. Names that are missing, or already placed before k, are
     * skipped. Unmatched entries can change their relative order, as a and c did here.
     */
    private void arrangeRealOrder(List<String> mOrderedPackagesWithoutHome) {
        // rearrange the order of mAppsWithoutHome
        int k = 0;
        for (int i = 0; i < mOrderedPackagesWithoutHome.size(); i++) {
            for (int j = k; j < mAppsWithoutHome.size(); j++) {
                if (mAppsWithoutHome.get(j).equals(
                        mOrderedPackagesWithoutHome.get(i))) {
                    String tmp = mAppsWithoutHome.get(j);
                    mAppsWithoutHome.set(j, mAppsWithoutHome.get(k));
                    mAppsWithoutHome.set(k, tmp);
                    k++;
                    break;
                }
            }
        }
    }

    /**
     * Appends package names in launcher order from the favorites table. First come the rows in
     * container -101, by cellY then cellX. Then, for each screen in getSortedScreenIdList order,
     * come that screen's itemType 0 rows, followed by the rows whose container is the _id of each
     * itemType 2 row there, by cellX. Repeated names, or names not in mAppsWithoutHome, are
     * ignored by arrangeRealOrder.
     */
    private void addOtherSortedApps(List<Long> screenIdList,
            List<String> mOrderedPackagesWithoutHome) {
        Cursor favoriteAppCursor = null;
        Cursor outFolderAppCursor = null;
        Cursor inFolderAppCursor = null;
        Cursor folderIdCursor = null;

        final Uri FAVORITES_URI = Uri
                .parse("content://com.miui.home.launcher.settings/favorites");
        favoriteAppCursor = getContentResolver().query(
                FAVORITES_URI, new String[] {
                        "iconPackage"
                }, "container=?",
                new String[] {
                        "-101"
                }, "cellY ASC, cellX ASC");
        queryRestorePkgOrder(favoriteAppCursor, mOrderedPackagesWithoutHome);

        for (long screenId : getSortedScreenIdList(screenIdList)) {

            outFolderAppCursor = getContentResolver().query(
                    FAVORITES_URI, new String[] {
                            "iconPackage"
                    }, "screen=? and itemType=?",
                    new String[] {
                            screenId + "", "0"
                    }, "cellY ASC, cellX ASC");
            queryRestorePkgOrder(outFolderAppCursor, mOrderedPackagesWithoutHome);

            // The _id values are read as strings so they can be passed straight in as selection
            // arguments below.
            List<String> folderIdList = new ArrayList<String>();
            folderIdCursor = getContentResolver().query(
                    FAVORITES_URI, new String[] {
                            "_id"
                    }, "screen=? and itemType=?",
                    new String[] {
                            screenId + "", "2"
                    }, "cellY ASC, cellX ASC");
            queryRestorePkgOrder(folderIdCursor, folderIdList);

            for (String folderId : folderIdList) {
                inFolderAppCursor = getContentResolver().query(
                        FAVORITES_URI, new String[] {
                                "iconPackage"
                        }, "container=?",
                        new String[] {
                                folderId
                        }, "cellX ASC");
                queryRestorePkgOrder(inFolderAppCursor, mOrderedPackagesWithoutHome);
            }
        }
    }

    /**
     * Appends column 0 of every row as a string and always closes the cursor, so each query above
     * hands its cursor over to this method. A null cursor is ignored, and an exception is logged
     * while the rows already read are kept.
     */
    private void queryRestorePkgOrder(Cursor cursor, List<String> list) {
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(0));
                }
            }
        } catch (Exception e) {
            XLogger.loge("Execetion in arrangeRestoreOrder", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Starts at the saved default screen and alternates outward, next then previous. Example: ids
     * [10,11,12,13] with default 12 at index 2 give [12,13,11,10]. If the saved id (0 when unset)
     * is not in the list, index 0 becomes the default and the result is plain ascending order. The
     * list must not be empty.
     */
    private List<Long> getSortedScreenIdList(List<Long> screenIds) {
        List<Long> sortedScreenIds = new ArrayList<Long>();
        SharedPreferences prefs = getSharedPreferences(
                "sp", Context.MODE_PRIVATE);
        long defaultScreenId = prefs.getLong("pref_default_screen_recover", 0);
        int defaultScreenOrder = screenIds.indexOf(defaultScreenId);
        if (-1 == defaultScreenOrder) {
            defaultScreenOrder = 0;
            defaultScreenId = screenIds.get(defaultScreenOrder);
        }
        sortedScreenIds.add(defaultScreenId);
        for (int i = 1; i < screenIds.size(); i++) {
            if (defaultScreenOrder + i < screenIds.size()) {
                sortedScreenIds.add(screenIds.get(defaultScreenOrder + i));
            }
            if (defaultScreenOrder - i >= 0) {
                sortedScreenIds.add(screenIds.get(defaultScreenOrder - i));
            }
        }
        return sortedScreenIds;
    }

    private void pullIcon(String udid) {
        // The condition carries this udid and the LEVEL2 retry interval. IconManager decides
        // whether a pull is needed.
        CloudBackupCondition condition = new CloudBackupCondition(this, true,
                false, CloudUtils.RetryIntervalLevel.LEVEL2);
        condition.setUdid(udid);
        IconManager.getInstance().pullIconIfNeed(condition);
    }

    private void loadProgressFragment(
            QueryRestoreStep3BaseFragment mQueryRestoreStep3Fragment,
            int resouceId) {
        // The fragment gets CloudDataCenter updates and reports back through onFinishStep3 on this
        // activity. It is pushed onto the back stack without popping the current top.
        CloudDataCenter.getInstance().addListener(mQueryRestoreStep3Fragment);
        mQueryRestoreStep3Fragment
                .setCloudQueryRestoreStep3Listener(QueryRestoreBaseActivity.this);
        replaceFragment(mQueryRestoreStep3Fragment, resouceId, false, true);
    }

    private void restoreHome(String udid) {

        mService.addServiceListener();
        mService.restoreApp(udid, "com.miui.home", true);
    }

    private void removeInstalledPackages() {
        // Removing through the iterator is what lets entries be dropped from the ArrayList during
        // the loop without a ConcurrentModificationException.
        for (Iterator<String> iterator = mAppsWithoutHome.iterator(); iterator
                .hasNext();) {
            String pkgName = iterator.next();
            if (CloudBackupUtils.isPkgInstalled(this, pkgName)) {
                iterator.remove();
            }
        }
    }

    protected void doBindService(Context context) {
        Intent intent = new Intent(context, CloudBackupService.class);
        // BIND_AUTO_CREATE starts the service if needed. mBound records whether the system
        // accepted the bind.
        mBound = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    protected void doUnbindService(Context context) {
        // Unbinds whenever the bind call succeeded, whether or not a connection was delivered.
        if (mBound) {
            context.unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Sets state 40 and the current udid on the StateInfo from StateHolder, writes the row to the
     * database, and stores the returned id back on that object.
     */
    private void updateStateInfo(String pkgName) {
        StateInfo stateInfo = StateHolder.getInstance().getStateInfo(pkgName);
        stateInfo.pkgName = pkgName;
        stateInfo.udid = udid;
        stateInfo.state = 40;
        stateInfo.id = CloudBackupUtils.updateDatabase(this,
                stateInfo.pkgName, stateInfo.udid, stateInfo.title,
                stateInfo.iconUri, stateInfo.currBytes, stateInfo.totalBytes,
                stateInfo.state, stateInfo.isUpdate);

        XLogger.logv(stateInfo.pkgName + " stateInfo.id: " + stateInfo.id);
    }

    protected void popupFragment() {
        // popBackStack is asynchronous: the pop is queued and runs when the main thread next
        // executes pending transactions.
        getFragmentManager().popBackStack();
    }

    /**
     * With popupTop set, the pop request is queued before this replace commits.
     * commitAllowingStateLoss lets the commit go through even after the state has been saved,
     * though the change is then not kept in that saved state.
     */
    protected void replaceFragment(Fragment f, int resourceId,
            boolean popupTop, boolean addToBackStack) {
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        if (popupTop) {
            popupFragment();
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The fragment is tagged with its simple class name so it can later be found by tag.
        transaction.replace(resourceId, f, f.getClass().getSimpleName());
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onRestoreStart() {
        XLogger.logv("onRestoreStart");
    }
}
