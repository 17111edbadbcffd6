package model;

/**
 * A permission the app asks for, with the string resource that names it to the user.
 */
public class PermissionItem {
    public final String name;
    public final int labelRes;

    public PermissionItem(String name, int labelRes) {
        this.name = name;
        this.labelRes = labelRes;
    }
}
