// Stand-in for the platform's account SDK (not served by any registry): the marketing name of a device model.
package com.xiaomi.accountsdk.account.data;

public class DeviceModelInfo {
    private final String mModelName;

    public DeviceModelInfo(String modelName) {
        mModelName = modelName;
    }

    public String getModelName() {
        return mModelName;
    }
}
