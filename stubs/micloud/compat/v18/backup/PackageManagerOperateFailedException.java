// Stand-in for the cloud SDK's package-manager compat layer (not served by any registry): a package-manager operation reported failure.
package micloud.compat.v18.backup;

public class PackageManagerOperateFailedException extends Exception {
    public PackageManagerOperateFailedException(String message) {
        super(message);
    }
}
