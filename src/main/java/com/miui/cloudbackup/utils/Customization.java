/*
 * Holds fixed storage settings: a backup folder under the external-storage base directory with a
 * .nomedia file path inside it, a 10 MB file-size cap, and names for the account, a display photo
 * and the config database.
 */
package com.miui.cloudbackup.utils;

import java.io.File;

import miui.os.Environment;

/**
 * Customization
 */
public class Customization {

    public static final File MIUI_BASE_DIR = Environment.getExternalStorageMiuiDirectory();
    public static final String APP_BASE = "backup";
    public static final File APP_BASE_DIR = new File(MIUI_BASE_DIR, APP_BASE);
    public static final String APP_NO_MEDIA = ".nomedia";
    /**
     * A .nomedia file tells the Android media scanner to skip that folder.
     */
    public static final File APP_NO_MEDIA_FILE = new File(APP_BASE_DIR, APP_NO_MEDIA);

    public static final String THEME_NAME = "theme";
    
    // file size limit
    public static final long MAX_FILE_SIZE = 10 * 1024 * 1024;
    
    // internal customerzation
    public static final String ACCOUNT_NAME = "ACCOUNT";
    public static final String DISPLAY_PHOTO = ".display_photo";
    
    // database name
    public static final String DATABASE_NAME = "backup_config.db"; 

}
