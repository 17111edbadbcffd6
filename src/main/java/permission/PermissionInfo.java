package permission;

/**
 * A permission the app asks for, with the label it shows for it.
 */
public class PermissionInfo {
    public final String name;
    public final String label;

    public PermissionInfo(String name, String label) {
        this.name = name;
        this.label = label;
    }
}
