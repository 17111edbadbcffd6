package units;

public abstract class ByteUnits {
    // Formatter.formatFileSize counts 1000 bytes to the kilobyte.
    private static final long MB = 1000 * 1000;

    /**
     * Rounds a size in bytes up to whole megabytes, still in bytes: 1 byte gives 1000000.
     */
    public static long convertSize(long bytes) {
        return (bytes + MB - 1) / MB * MB;
    }
}
