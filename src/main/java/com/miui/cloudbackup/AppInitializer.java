/*
 * Prepares the app's storage once per process: a lazily created singleton runs init, which checks
 * that external storage is mounted, creates the base and app directories, and makes sure a
 * .nomedia file exists. The static flag is set only after these steps, so a call made while
 * storage is unmounted returns early and a later call tries again.
 */
package com.miui.cloudbackup;

import com.miui.cloudbackup.utils.Customization;

import java.io.IOException;

import miui.cloud.common.XLogger;
import miui.os.Environment;

/**
 *对backup的初始化
 * 
 * */

public class AppInitializer {
    private static final String TAG = "AppInitializer";
    private static boolean sInitialized = false;
    private static AppInitializer sInstance = null;

    private AppInitializer() {
    }

    public static AppInitializer getInstance() {
        if (sInstance == null) {
            sInstance = new AppInitializer();
        }
        return sInstance;
    }

    public void init() {
        if (!sInitialized) {
            //因为应用数据和存储器有关 所以对sd的状态进行判断
            if (!Environment.isExternalStorageMounted()) {
                XLogger.loge("SDCard is unmounted!");
                return;
            }

            //创建miui文件夹 和cloud backup文件夹
            if (!Customization.MIUI_BASE_DIR.exists()) {
                Customization.MIUI_BASE_DIR.mkdir();
            }
            if (!Customization.APP_BASE_DIR.exists()) {
                Customization.APP_BASE_DIR.mkdir();
            }
            try {
            	//判断.nomedia文件是否存在
                if (!Customization.APP_NO_MEDIA_FILE.exists()) {
                	//创建文件
                    Customization.APP_NO_MEDIA_FILE.createNewFile();
                }
            } catch (IOException e) {
                XLogger.loge("Error create .nomedia: ", e);
            }

            // Set even when creating .nomedia failed, so that failure is not retried on later
            // calls.
            sInitialized = true;
        }
    }
}
