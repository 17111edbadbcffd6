/*
 * Integer result codes returned by the transport and reply-parsing methods. OK is 0 and most local
 * failures are negative, while a few values such as PARENT_ID_ERROR and the NET_ECONNREFUSED codes
 * are positive.
 */
package com.miui.cloudbackup.network;

public class ErrorCode {

    public static final int OK = 0;

    public static final int ACCOUNT_ERROR = -1;

    public static final int PARAMETER_ERROR = -10;
    public static final int CANCEL = -10001;
    public static final int CANT_MEET_CONDITION = -10002;
    public static final int NETWORK_ERROR = -10003;
    public static final int FAIL = -10004;
    public static final int SERVER_RETRY_ERROR = -10005;
    public static final int UNRETRY_ERROR = -10006;
    public static final int AUTHENTICATION_ERROR = -10007;
    /**
     * getFileInfo returns this when the named file is not found in the remote directory.
     */
    public static final int REMOTE_FILE_NON_EXIST = -6;
    public static final int PARENT_ID_ERROR = 50202;
    public static final int SERVER_NEED_RETRY = 50010;
    public static final int REMOTE_FILE_NEED_REPLACE = -11;
    public static final int NET_ECONNREFUSED_504110 = 504110;
    public static final int NET_ECONNREFUSED_504111 = 504111;
    public static final int NET_ECONNREFUSED_504400 = 504400;
    public static final int NET_ERROR_UNKNOW_HOST = 504501;
    public static final int SERVER_FILE_DOWNLOAD_FAIL = 503000;
    /**
     * CheckResult.checkCode also returns this when a reply has no "code" field.
     */
    public static final int UNKNOWN_ERROR = -10000;
    public static final int IO_EXCEPTION = -301;
    public static final int KSS_NET_TIMEOUT = -202;
    public static final int KSS_NEED_REREQUEST = -204;
    public static final int KSS_ERROR = -200;
    public static final int KSS_UNKONW_ERROR = -206;
    public static final int SERVER_ERROR = -300;
    
    /**
     * This is an HTTP status, not a reply code; a successful reply body reports code 0 instead.
     */
    public static final int HTTP_STATUS_OK_CODE = 200;
}
