/*
 * Handles launcher delete and click events for an app icon whose restore is in progress. A delete
 * cancels that package's restore. A click restarts the service for that package. Broadcasts
 * without a package name are dropped, as are any other actions.
 */
package com.miui.cloudbackup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.cloudbackup.manager.CloudDataCenter;
import com.miui.cloudbackup.task.CloudTaskManager;

import miui.cloud.common.XLogger;

public class RestoreControlReceiver extends BroadcastReceiver {

    private static final String TAG = "RestoreControlReceiver";

    private static final String ACTION_CANCEL = "com.miui.home.action.on_delete";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String pkgname = intent.getStringExtra("android.intent.extra.update_progress_key");
        // Both actions need a package name, so the check comes before the action is examined.
        if (TextUtils.isEmpty(pkgname)) {
            XLogger.logv("can't find pkgname for the broadcast");
            return;
        }

        if (TextUtils.equals(action, ACTION_CANCEL)) {
            XLogger.logv("pause restore for app: " + pkgname);
            // A null CloudDataCenter is taken to mean the service is not running. The restore
            // entry is then removed straight through the dbcache provider, using a path that ends
            // in the package name. Otherwise the in-memory task manager cancels the task.
            if (CloudDataCenter.getInstance() == null) {
                XLogger.logv("RestoreControlReceiver cancel task without service: " + pkgname);
                Uri uri = Uri.parse("content://com.miui.cloudbackup.dbcache/restore/" + pkgname);
                context.getContentResolver().delete(uri, null, null);
            } else {
                XLogger.logv("RestoreControlReceiver cancel task with service: " + pkgname);
                CloudTaskManager.getInstance().cancelRestoreTask(pkgname);
            }
        } else if (TextUtils.equals(action, "com.miui.home.action.on_click")) {
            XLogger.logv("START SERVICE in RestoreControlReceiver");
            // The service gets the click action plus the package name and resumes that package's
            // restore.
            Intent restartIntent = new Intent("com.miui.home.action.on_click");
            restartIntent.setPackage("com.miui.cloudbackup");
            restartIntent.putExtra("android.intent.extra.update_progress_key", pkgname);
            context.startService(restartIntent);
        }

    }
}
