/*
 * Integer codes for idle, backup, restore and remove states, with codeStr giving each one a
 * readable name for logs.
 */
package com.miui.cloudbackup.state;

public class State {
    /**
     * UNKNOW and IDLE sit outside the grouped ranges below.
     */
    public static final int STATE_UNKNOW = -1;
    public static final int STATE_IDLE = 0;

    /**
     * Backup codes are 20 to 26, restore codes 40 to 49 and remove codes 61 to 63, so a code's
     * range shows which operation it belongs to.
     */
    public static final int STATE_BACKUP_PENDING = 20;
    public static final int STATE_BACKUP_START = 21;
    public static final int STATE_BACKUP_PREPARE_FILES = 22;
    public static final int STATE_BACKUP_PUSH = 23;
    public static final int STATE_BACKUP_FINISHED = 24;
    public static final int STATE_BACKUP_ERROR = 25;
    public static final int STATE_BACKUP_CANCEL = 26;

    public static final int STATE_RESTORE_PENDING = 40;
    public static final int STATE_RESTORE_ABOUT_TO_START = 41;
    public static final int STATE_RESTORE_PULL = 42;
    public static final int STATE_RESTORE_APK = 43;
    public static final int STATE_RESTORE_DATA = 44;
    public static final int STATE_RESTORE_FINISHED = 45;
    public static final int STATE_RESTORE_ERROR = 46;
    public static final int STATE_RESTORE_CANCEL = 47;
    public static final int STATE_RESTORE_TRY_AGAIN = 48;
    public static final int STATE_RESTORE_SETTINGS = 49;

    public static final int STATE_REMOVE_START = 61;
    public static final int STATE_REMOVE_FINISHED = 62;
    public static final int STATE_REMOVE_ERROR = 63;

    /**
     * Returns the constant's name without the STATE_ prefix; for example, codeStr(42) gives
     * RESTORE_PULL and codeStr(-1) gives UNKNOW. Only codes with a case here get a name: 26, 47,
     * 48, 49 and any undefined value return null, which string concatenation shows as null.
     */
    public static String codeStr(int code) {
        String str = null;
        switch (code) {
            case STATE_UNKNOW:
                str = "UNKNOW";
                break;
            case STATE_IDLE:
                str = "IDLE";
                break;
            case STATE_BACKUP_PENDING:
                str = "BACKUP_PENDING";
                break;
            case STATE_BACKUP_START:
                str = "BACKUP_START";
                break;
            case STATE_BACKUP_PREPARE_FILES:
                str = "BACKUP_PREPARE_FILES";
                break;
            case STATE_BACKUP_PUSH:
                str = "BACKUP_PUSH";
                break;
            case STATE_BACKUP_FINISHED:
                str = "BACKUP_FINISHED";
                break;
            case STATE_BACKUP_ERROR:
                str = "BACKUP_ERROR";
                break;
            case STATE_RESTORE_PENDING:
                str = "RESTORE_PENDING";
                break;
            case STATE_RESTORE_ABOUT_TO_START:
                str = "RESTORE_ABOUT_TO_START";
                break;
            case STATE_RESTORE_PULL:
                str = "RESTORE_PULL";
                break;
            case STATE_RESTORE_APK:
                str = "RESTORE_APK";
                break;
            case STATE_RESTORE_DATA:
                str = "RESTORE_DATA";
                break;
            case STATE_RESTORE_FINISHED:
                str = "RESTORE_FINISHED";
                break;
            case STATE_RESTORE_ERROR:
                str = "RESTORE_ERROR";
                break;
            case STATE_REMOVE_START:
                str = "REMOVE_START";
                break;
            case STATE_REMOVE_FINISHED:
                str = "REMOVE_FINISHED";
                break;
            case STATE_REMOVE_ERROR:
                str = "REMOVE_ERROR";
                break;
            // No name is assigned here, so str keeps its null.
            default:
                break;
        }
        return str;
    }
}
