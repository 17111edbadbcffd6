/*
 * Relays the launcher's application-progress query to this app's service as a started-service
 * intent. The intent carries the same action, the requested package names and the check code.
 */
package com.miui.cloudbackup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Arrays;

import miui.cloud.common.XLogger;

public class QueryProgressReceiver extends BroadcastReceiver {
    private static final String TAG = "QueryProgressReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String[] pkgNames = intent.getStringArrayExtra("android.intent.extra.update_progress_key");
        // The extras are read and logged before the action is checked, so any action reaching this
        // receiver is logged. Only the progress-query action is forwarded.
        XLogger.logv("QueryProgressReceiver, pkgNames: " + Arrays.toString(pkgNames));
        long checkCode = intent.getLongExtra("android.intent.extra.update_progress_check_code", 0);
        if (TextUtils.equals(action, "android.intent.action.APPLICATION_PROGRESS_QUERY")) {
            Intent queryProgressIntent = new Intent("android.intent.action.APPLICATION_PROGRESS_QUERY");
            // A null or empty package array is left off the forwarded intent instead of being
            // passed as an empty extra.
            if (pkgNames != null && pkgNames.length != 0) {
                queryProgressIntent.putExtra("android.intent.extra.update_progress_key", pkgNames);
            }
            // The check code is always forwarded. When the sender gave none, it defaults to 0.
            queryProgressIntent.putExtra("android.intent.extra.update_progress_check_code", checkCode);
            queryProgressIntent.setPackage("com.miui.cloudbackup");
            context.startService(queryProgressIntent);
        }
    }
}
