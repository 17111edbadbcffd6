package scan;

/**
 * What the app data operator found at one path: a directory (DirScanInfo) or a file (FileScanInfo).
 */
public abstract class ScanInfo {
}
