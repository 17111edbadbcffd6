/*
 * Application entry point that runs the one-time storage setup before it creates the delegate that
 * performs the rest of startup.
 */
package com.miui.cloudbackup;

import miui.external.Application;

/**
 *  main Application*/

public class CloudBackupApplication extends Application {
    @Override
    public ApplicationDelegate onCreateApplicationDelegate() {

     // 初始化应用的存储目录
        AppInitializer.getInstance().init();

        //返回并实例化 ApplicationDelegate
        return new ApplicationDelegate();
    }
}
