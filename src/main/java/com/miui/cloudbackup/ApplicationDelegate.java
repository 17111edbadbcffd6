/*
 * Sets up process-wide services when the application delegate is created: it builds the log sender
 * for XLogger, initializes the cloud request layer and the statistics SDK, and stores a flag in
 * system settings. The sender is first chosen by build type and then wrapped for file output, and
 * the result is installed before the later initialization calls run.
 */
package com.miui.cloudbackup;

import android.provider.Settings;
import android.util.Log;

import com.xiaomi.micloudsdk.request.Request;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.mistatistic.sdk.URLStatsRecorder;
import com.xiaomi.mistatistic.sdk.controller.HttpEventFilter;
import com.xiaomi.mistatistic.sdk.data.HttpEvent;

import miui.cloud.common.SwitchFileLogSender;
import miui.cloud.common.XLogger;
import miui.os.Build;

class ApplicationDelegate extends miui.external.ApplicationDelegate {

    //app的id和key
	private static final String appID = "YOUR_APP_ID";
    private static final String appKey = "YOUR_APP_KEY";
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes per log file, passed to SwitchFileLogSender together with
     * the file count below.
     */
    private static final int MAX_LOG_FILE_SIZE_IN_BYTE = 5 * 1024 * 1024;
    private static final int MAX_LOG_FILE_COUNT = 2;

    @Override
    public void onCreate() {
        super.onCreate();

        XLogger.LogSender sender;

        //非稳定版本直接输出到Android日志 稳定版本使用XLogger原有的sender
        if (!Build.IS_STABLE_VERSION) {
            sender = new XLogger.LogSender() {
   			 //调用Android.util.Log 发送日志
                @Override
                public void sendLog(int priority, String tag, String msg) {
                    Log.println(priority, tag, msg);
                }
            };
        } else {
            sender = XLogger.getLogSender();
        }

        //非CTS版本时 日志同时写入文件
        sender = Build.IS_CTS_BUILD ? sender : new SwitchFileLogSender(getApplicationContext(),
                getPackageName(), MAX_LOG_FILE_SIZE_IN_BYTE, MAX_LOG_FILE_COUNT, sender);
        // Installed before Request and the statistics SDK are set up, so logging from this point
        // on goes through this sender.
        XLogger.setLogSender(sender);

        //对request请求初始化
        Request.init(this);

        //统计SDK的初始化和上传策略设置
        MiStatInterface.initialize(this, appID, appKey, "default channel");
        MiStatInterface.setUploadPolicy(1, 0L);
        MiStatInterface.enableLog();
        MiStatInterface.enableExceptionCatcher(true);
        URLStatsRecorder.enableAutoRecord();
        // The filter hands back each event as it received it and never returns null.
        URLStatsRecorder.setEventFilter(new HttpEventFilter() {
            @Override
            public HttpEvent onEvent(HttpEvent event) {
                return event;
            }
        });
        //将状态设置到 settingsProvider中
        Settings.System.putString(getContentResolver(),
                "com.miui.cloudbackup.enable_share_progress_status", String.valueOf(true));

    }
}
