// Stand-in for the cloud SDK's package-manager compat layer (not served by any registry): a package-manager call did not answer in time.
package micloud.compat.v18.backup;

public class PackageManagerInvokeTimeoutException extends Exception {
    public PackageManagerInvokeTimeoutException(String message) {
        super(message);
    }
}
