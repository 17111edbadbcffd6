/*
 * Starts AppDataRecordDumpService through ServiceStarter on every broadcast it receives, ignoring
 * the intent's action and extras and passing null as the last argument.
 */
package com.miui.cloudbackup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import util.ServiceStarter;

import com.miui.cloudbackup.service.AppDataRecordDumpService;

public class AppDataRecordDumpReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        ServiceStarter.startService(context, AppDataRecordDumpService.class, null);
    }
}
