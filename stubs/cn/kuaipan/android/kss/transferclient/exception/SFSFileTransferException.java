// Stand-in for the SFS file-transfer SDK (not served by any registry): a failed file upload or download.
package cn.kuaipan.android.kss.transferclient.exception;

public class SFSFileTransferException extends Exception {
    public SFSFileTransferException(String message) {
        super(message);
    }

    public SFSFileTransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
