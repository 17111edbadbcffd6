// Stand-in for the KSS file-transfer SDK (not served by any registry): block sizes of an upload.
package cn.kuaipan.kss;

public class KssDef {
    /** An upload is described block by block, 4 MiB each. */
    public static final int BLOCKSIZE = 4 * 1024 * 1024;
    /** Read buffer size; BLOCKSIZE is a multiple of it. */
    public static final int CHUNKSIZE_MIN = 64 * 1024;
}
