/*
 * Holds the constants shared by the cloud backup code. These include millisecond time spans,
 * package names, cloud paths, preference and broadcast keys, the content URI of the backup info
 * table, progress status codes, notification ids and package sets. Static initializers fill the
 * package sets and the escape map when the class loads, so they are ready before any other code
 * reads them.
 */
package com.miui.cloudbackup.utils;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class CloudConstants {

    /**
     * SEC is 1000, so MIN is 60,000 and HOU is 3,600,000; these three are plain ints and are not
     * final.
     */
    public static int SEC = 1000;
    public static int MIN = 60 * SEC;
    public static int HOU = 60 * MIN;
    /**
     * 24 * 3,600,000 = 86,400,000 is worked out in int arithmetic, well below Integer.MAX_VALUE,
     * and then widened to long; it equals A_DAY.
     */
    public static final long PROCESS_SPAN = 24 * HOU;//the span for service to process metadata
    public static final long A_DAY = 24 * HOU;

    public static final String GMS = "com.google.android.gms";
    public static final String GSF = "com.google.android.gsf";
    public static final String GSF_LOGIN = "com.google.android.gsf.login";
    public static final String GOOGLE_PLAY = "com.android.vending";//GOOGLE play store
    public static final String GOOGLE_CHROME = "com.android.chrome";//GOOGLE chrome browser
    public static final String GOOGLE_APP_TITLE = "com.google";


    public static final String MIUI_HOME = "com.miui.home";
    public static final String CLOUD_ROOT_PATH = "/app_backup";
    /**
     * Both paths sit under CLOUD_ROOT_PATH, one for daily data and one for metadata files.
     */
    public static final String CLOUD_DEVICES_PATH = "/app_backup/daily_datas";
    public static final String CLOUD_METADATAS_PATH = "/app_backup/metadatas";
    public static final String PACKAGE_CLOUD_BACKUP = "com.miui.cloudbackup";
    public static final String PACKAGE_CLOUD_SERVICE = "com.miui.cloudservice";

    public static final String UPLOAD_TIME = "uploadtime";//meta's upload time
    public static final String SPLIT = "-";

    /**
     * "@" separates fields and "+" marks an incomplete item; both also have entries in ESCAPE_MAP
     * below, while SPLIT "-" has none.
     */
    public static final String FIELD_SPLIT = "@";

    public static final String UNCOMPLETE_INDICATE = "+";
    public static final String APPLIST = "applist";
    public static final String IDLE = "idle";

    /**
     * Chinese text labels, kept exactly as written.
     */
    public static final String CATEGORY_PROVISION = "开机引导";
    public static final String NEXT = "下一步";
    public static final String BACK = "返回";
    public static final String BUTTON_CLICK = "点击按钮";
    public static final String KEY_PROVISION_AS_NEW_DEVICE = "作为新手机";
    public static final String KEY_PROVISION_RESTORE = "恢复";
    public static final String CHOICE = "选择";
    public static final String OK = "确定";
    public static final String CANCEL = "取消";


    public static final String KEY_SHUT_DOWN = "shut_down";//shut down the phone
    public static final String UPDATE_BACKUP_PREFERENCE = "com.miui.cloudbackup.action.update";

    public static final String PREFERENCE_FILE_NAME = "cloud";
    public static final String BACK_UP_NOW = "back_up_now";//back_up_now for preference key
    public static final String NEXT_BACK_UP_TIME = "next_back_up_time";
    public static final String AUTH_TOKEN_TYPE = "micloud"; //account authToken type
    public static final String OPEN_CLOUD_BACK_UP = "open_cloud_back_up";
    public static final String CLOSE_CLOUD_BACK_UP = "close_cloud_back_up";
    public static final String IS_FREQUENCE_NORMAL = "freqence_normal";
    public static final String QUERY_METADATA_IN_CLOUD = "com.miui.cloudbackup.queryMeta";

    public static final String NOTIFY_COVER_BACKUP_AGAIN = "notify_cover_backup_again";
    public static final String LAST_NOTIFY_COVER_BACKUP_TIME = "last_notify_cover_backup_time";
    public static final String ESCAPE = "%";

    private static final String AUTHORITY = "com.miui.micloud";
    private static final String PATH_CLOUD_BACKUP_INFO = "cloud_backup_info";
    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri URI_CLOUD_BACKUP_INFO = BASE_URI.buildUpon().appendPath(PATH_CLOUD_BACKUP_INFO).build();

    public static final String MICLOUDAPP_PROVISONED = "extra_micloudapp_provisioned";

    /**
     * Fixed index values 1 and 4 for the backup time and no-restore fields.
     */
    public static final int COLUMN_BACKUP_TIME = 1;
    public static final int COLUMN_NO_RESTORE = 4;

    //column names in cloud backup info table
    public static final String PARAM_CLOUD_BACKUP_FLAG = "cloud_backup_flag";//cloud backup open flag
    public static final String PARAM_ACCOUNT_NAME = "account_name";
    public static final String PARAM_CLOUD_BACKUP_TIME = "cloud_backup_time";
    public static final String PARAM_CLOUD_BACKUP_TASK_STATE = "cloud_backup_task_state";
    public static final String PARAM_CLOUD_BACKUP_NO_RESTORE = "cloud_backup_no_restore";
    public static final String PARAM_CLOUD_BACKUP_IS_OPEN = "is_open";

    public static final int BASE_DATA_VERSION = 1;
    public static final String METADATA_FILE_SUFFIX = ".md";

    public static final String ACCOUNT_CHANGED ="com.miui.cloudbackup.account_changed";
    public static final String QUERY_ALL_METADATA = "com.miui.cloudbackup.query_all_metadata";
    public static final String PROGRESS_MANAGER_READY = "launcher_progress_manager_ready";

    public static final String ALARM_FOR_UPLOAD = "com.miui.cloudbackup.alarm_for_upload";
    public static final String ALARM_FOR_UPLOAD_SERVER = "com.miui.cloudbackup.alarm_for_upload_server";
    public static final String ACTION_CHOOSE_COVER = "com.miui.cloudbackup.choose_cover";
    public static final String ACTION_RESET_ALARM = "com.miui.cloudbackup.action.reset_alarm";
    public static final String MI_CLOUDBACKUP_SERVER = "micloudappbackup_server";
    public static final String MI_CLOUDBACKUP_PKGNAMES = "micloudappbackup_pkgnames";

    public static final String USER_LEVEL_DETAIL = "com.miui.cloudservice.action.USER_LEVEL_DETAIL";
    public static final String KEY_IS_VIP = "isVIP";
    public static final String ACTION_ON_CLICK = "com.miui.home.action.on_click";

    /**
     * Every progress status is negative, and FAIL sits at -100, far from the rest.
     */
    public static final int PROGRESS_STATUS_FAIL = -100;
    public static final int PROGRESS_STATUS_PENDING = -1;
    public static final int PROGRESS_STATUS_PROGRESSING = -2;
    public static final int PROGRESS_STATUS_FINISHING = -4;
    public static final int PROGRESS_STATUS_FINISHED = -5;
    public static final int PROGRESS_STATUS_WAIT_WIFI = -6;
    public static final int PROGRESS_STATUS_ABOUT_TO_RECOVER = -7;
    public static final int PROGRESS_STATUS_TRY_RESTORE_AGAIN = -8;

    /**
     * Two separate ids, 202 and 203, so the found and finished notifications don't replace each
     * other.
     */
    public static final int FOUND_BACKUP_NOTIFICATION_ID = 202;//for cloud backup found notification
    public static final int FINISHED_BACKUP_NOTIFICATION_ID = 203;//for cloud backup finished notification

    /**
     * Public mutable collections that the static block below fills once; GOOGLE_FRAMEWORK_PKGS is
     * a list, so it keeps insertion order and allows duplicates, while the others are hash sets.
     */
    public static final HashSet<String> SYSTEM_APPS = new HashSet<>();
    public static final HashSet<String> EXCLUDED_PKGS = new HashSet<>();
    public static final HashSet<String> NOT_SHOW_IN_LAUNCHER_PKGS = new HashSet<>();
    public static final ArrayList<String> GOOGLE_FRAMEWORK_PKGS = new ArrayList<>();
    static {
        // SYSTEM_APPS gets only the MIUI launcher package.
        SYSTEM_APPS.add(CloudConstants.MIUI_HOME);
        // Added in the order GSF, GSF_LOGIN, GMS, GOOGLE_PLAY; the Chrome constant is declared
        // above but isn't put in this list.
        GOOGLE_FRAMEWORK_PKGS.add(CloudConstants.GSF);
        GOOGLE_FRAMEWORK_PKGS.add(CloudConstants.GSF_LOGIN);
        GOOGLE_FRAMEWORK_PKGS.add(CloudConstants.GMS);
        GOOGLE_FRAMEWORK_PKGS.add(CloudConstants.GOOGLE_PLAY);

        // Six package names are listed as excluded.
        EXCLUDED_PKGS.add("com.mediatek.atci.service");
        EXCLUDED_PKGS .add("com.miui.voiceassist");//小爱同学
        EXCLUDED_PKGS.add("com.miui.userbook");
        EXCLUDED_PKGS.add("com.android.stk");
        EXCLUDED_PKGS.add("com.xiaomi.shop");
        EXCLUDED_PKGS.add("com.miui.powerkeeper");

        // Two Google package names are listed as not shown in the launcher.
        NOT_SHOW_IN_LAUNCHER_PKGS.add("com.google.android.googlequicksearchbox");
        NOT_SHOW_IN_LAUNCHER_PKGS.add("com.google.android.inputmethod.pinyin");
    }

    /**
     * Maps 13 reserved single-character strings to two-character tokens, each "%" followed by 0 to
     * 9 or a to c; it is a HashMap, so its iteration order isn't insertion order.
     */
    public static final Map<String,String> ESCAPE_MAP = new HashMap<>();

    static {
        // The escape character itself has an entry, "%" to "%0"; for example "@" pairs with "%1"
        // and "/" with "%9".
        ESCAPE_MAP.put(ESCAPE,"%0");
        ESCAPE_MAP.put(FIELD_SPLIT,"%1");
        ESCAPE_MAP.put(UNCOMPLETE_INDICATE,"%2");
        ESCAPE_MAP.put("^","%3");
        ESCAPE_MAP.put("<","%4");
        ESCAPE_MAP.put(">","%5");
        ESCAPE_MAP.put("|","%6");
        ESCAPE_MAP.put(":","%7");
        ESCAPE_MAP.put("?","%8");
        ESCAPE_MAP.put("/","%9");
        ESCAPE_MAP.put("\"","%a");
        ESCAPE_MAP.put("*","%b");
        ESCAPE_MAP.put("#","%c");
    }
}
