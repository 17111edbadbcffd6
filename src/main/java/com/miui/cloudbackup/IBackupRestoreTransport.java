/*
 * Declares the transport that moves backup data between local files and a backend, keyed by data
 * set and package. Each operation returns an int status and fills lists supplied by the caller or
 * reports through a Callback. Package and DataSet are small value holders whose isSame helpers
 * decide equality, and Callback reports bytes sent or received and a new backup file ID.
 */
package com.miui.cloudbackup;

import com.miui.cloudbackup.network.FileStat;

import java.util.List;

/**
 * 备份与恢复的传输接口
 * 
 * */


public interface IBackupRestoreTransport {
    public int getDataSets(String deviceID, List<DataSet> datasets);

    public int getDataSetPacakges(DataSet dataset, List<Package> packages);

    public int listFilesStat(DataSet dataset, Package packageName,
            List<FileStat> destFileStats);

    public int backupData(String localBackupFilePath,
            Package packageName, String dataSetName, String deviceID, Callback callback);

    public int restoreData(DataSet dataSet, Package packageName,
            String localRestoreFilePath, String deviceID, Callback progressListener);


    public int clearData(DataSet dataSet, Package agentPackage);

    public int clearData(DataSet dataSet, Package agentPackage, String token);


    public static class Package {
        public String path;

        public Package(String aPath) {
            path = aPath;
        }

        @Override
        public Package clone() {
            return new Package(path);
        }

        @Override
        public String toString() {
            return path;
        }

        /**
         * Returns false when either package or either path is null, so two packages with null
         * paths are never the same.
         */
        public static boolean isSame(Package a, Package b) {
            if (a == null || b == null || a.path == null || b.path == null) {
                return false;
            }
            return a.path.equals(b.path);
        }
    }

    public static class DataSet {

        public String name;
        public String deviceID;

        public long token;

        public DataSet(String aName, String aDeviceID, long aToken) {
            name = aName;
            deviceID = aDeviceID;
            token = aToken;
        }

        /**
         * Compares name and deviceID only and ignores token; null names match each other, but a
         * null deviceID never matches. Example: ("a", "d1", 1) and ("a", "d1", 2) are the same.
         */
        public static boolean isSame(DataSet a, DataSet b) {
            if (a == null || b == null || a.deviceID == null || b.deviceID == null) {
                return false;
            }
            return (a.name == null ? b.name == null : a.name.equals(b.name))
                    && a.deviceID.equals(b.deviceID);
        }
        
        @Override
        public DataSet clone() {
            return new DataSet(name, deviceID, token);
        }
        
        @Override
        public int hashCode() {
            // Every DataSet returns the same constant, which keeps hashCode consistent with equals
            // because equality ignores token and allows null names; hashed collections then put
            // all data sets in one bucket.
            return 0x1e240;
        }
        
        @Override
        public boolean equals(Object obj) {
            return obj == this || ((obj instanceof DataSet && isSame((DataSet)obj, this)));
            
        }
        
    }

    public interface Callback {
         void onDataSended(long size, long startTime);

         void onDataReceived(long size, long startTime);

         void OnFeedBackupFileID(String newBackupFileID);
    }

}
