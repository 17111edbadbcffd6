/*
 * Accepts broadcasts but does nothing with them, since both the constructor and onReceive are
 * empty.
 */
package com.miui.cloudbackup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ApkInstallReceiver extends BroadcastReceiver {
    public ApkInstallReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
    }
}
