/*
 * Mutable record of one package's restore state, shared by reference between the holder's map and
 * its callers.
 */
package com.miui.cloudbackup.state;

public class StateInfo {
    public long id;

    public int progress;

    public String pkgName;

    public String title;

    public String iconUri;

    public int state;

    public long totalBytes = 0;

    public long currBytes = 0;
    
    public String udid;
    
    public boolean isUpdate;

    /**
     * Returns the fields in a fixed order, with pkgName at both index 0 and index 6.
     */
    public Object[] createRestoreProgressItem() {
        return new Object[] {pkgName, currBytes, totalBytes, state, title, iconUri, pkgName, udid, isUpdate};
    }

    @Override
    public String toString() {
        return "pkgName: " + pkgName +
                " iconUri: " + iconUri + " udid: " + udid + " state: " + state +
                " id: " + id;
    }
}
