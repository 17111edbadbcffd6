/*
 * Records whether the cloud-service user level broadcast reports a VIP user, storing the result as
 * the "isVIP" boolean preference.
 */
package com.miui.cloudbackup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miui.cloudbackup.utils.PrefUtils;

import miui.cloud.common.XLogger;

public class CloudServiceVIPReceiver extends BroadcastReceiver {

    private static final String TAG = "CloudServiceVIPReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if("com.miui.cloudservice.action.USER_LEVEL_DETAIL".equals(intent.getAction())) {
            XLogger.logv("com.miui.cloudservice.action.USER_LEVEL_DETAIL received");
            // Any level other than exactly "None" counts as VIP. That includes a missing extra,
            // since "None".equals(null) is false.
            if (!"None".equals(intent.getStringExtra("level"))) {
                XLogger.logv("VIP user");
                PrefUtils.saveBoolean(context, "isVIP", true);
            } else {
                XLogger.logv("not VIP user");
                PrefUtils.saveBoolean(context, "isVIP", false);
            }
        }
    }
}
