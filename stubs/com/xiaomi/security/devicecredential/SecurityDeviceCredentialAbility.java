// Stand-in for the platform's device-credential SDK (not served by any registry): the security device id and whether the device can sign.
package com.xiaomi.security.devicecredential;

import android.content.Context;
import android.os.INetworkManagementService;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.UUID;

public class SecurityDeviceCredentialAbility {
    private Context mContext;

    public SecurityDeviceCredentialAbility(Context context) {
        mContext = context;
    }

    /** The security device id: the device's own, derived from its wlan0 address, so a reinstall keeps it. */
    public String getSecurityDeviceId() throws SecurityDeviceCredentialManager.OperationFailedException {
        try {
            INetworkManagementService network = INetworkManagementService.Stub.asInterface(
                    ServiceManager.getService("network_management"));
            String mac = network.getInterfaceConfig("wlan0").getHardwareAddress();
            return UUID.nameUUIDFromBytes(("security device " + mac).getBytes(StandardCharsets.UTF_8)).toString()
                    .replace("-", "");
        } catch (RemoteException | RuntimeException e) {
            throw new SecurityDeviceCredentialManager.OperationFailedException(e);
        }
    }

    /** The device can sign when an EC key pair and ECDSA signatures are available to it. */
    public boolean canSign() {
        try {
            KeyPairGenerator.getInstance("EC").initialize(256);
            Signature.getInstance("SHA256withECDSA");
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** Releases the ability; it is not used again. */
    public void release() {
        mContext = null;
    }
}
