package scan;

/**
 * A directory, which the scan goes into.
 */
public class DirScanInfo extends ScanInfo {
}
