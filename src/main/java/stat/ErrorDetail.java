package stat;

/**
 * Where an error reported through DownloadStatEvent came from.
 */
public enum ErrorDetail {
    ANDROID_SYSTEM_BINDER,
    ANDROID_SYSTEM_SQLITE_DATABASE,
    APP_FIND_DEVICE,
    UNKNOWN
}
