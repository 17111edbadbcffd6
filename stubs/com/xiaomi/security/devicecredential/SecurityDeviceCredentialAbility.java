// Stand-in for the platform's device-credential SDK (not served by any registry): the security device id and whether the device can sign.
package com.xiaomi.security.devicecredential;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.UUID;

public class SecurityDeviceCredentialAbility {
    private static final Object sLock = new Object();
    private Context mContext;

    public SecurityDeviceCredentialAbility(Context context) {
        mContext = context;
    }

    /** The security device id: made once per device and kept in the no-backup folder. */
    public String a() throws SecurityDeviceCredentialManager.OperationFailedException {
        File file = new File(mContext.getNoBackupFilesDir(), "security_device_id");
        synchronized (sLock) {
            try {
                if (file.exists()) {
                    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                }
                String id = UUID.randomUUID().toString().replace("-", "");
                Files.write(file.toPath(), id.getBytes(StandardCharsets.UTF_8));
                return id;
            } catch (IOException e) {
                throw new SecurityDeviceCredentialManager.OperationFailedException(e);
            }
        }
    }

    /** The device can sign when an EC key pair and ECDSA signatures are available to it. */
    public boolean c() {
        try {
            KeyPairGenerator.getInstance("EC").initialize(256);
            Signature.getInstance("SHA256withECDSA");
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** Releases the ability; it is not used again. */
    public void d() {
        mContext = null;
    }
}
