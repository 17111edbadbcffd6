/*
 * Mutable, public-field record of one remote file's metadata. CheckResult fills it from server
 * replies. TransportService reuses name, sha1 and parentid to describe an upload before the record
 * is handed to KuaipanBackupMaster.
 */
package com.miui.cloudbackup.network;

public class FileStat{
    public String name;
    /**
     * Only the boolean-argument constructor sets immutable, and only backupData sets background.
     */
    public boolean isDir, background, immutable;
    public long size;
    public String sha1;  
    public long createTime;
    public long modifyTime;
    public String id;
    public String parentid;
    public String ver;
    public String restoreInfo;
    
    public FileStat(String _name,
        boolean _isDir, 
        long _size,
        long _createTime, 
        long _modifyTime, 
        String _sha1, 
        String _id){
        name = _name;
        isDir = _isDir;
        size = _size;
        createTime = _createTime;
        modifyTime = _modifyTime;
        sha1 = _sha1;
        id = _id;
    }
    
    public FileStat(){
    }
    
    public FileStat(String _name, String _id){
        name = _name;
        id = _id;
    }
    
    public FileStat(boolean _immutable) {
        immutable = _immutable;
    }
}
