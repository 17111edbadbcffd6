// Stand-in for the platform's settings-backup SDK (not served by any registry): the binder interface an app's settings-backup service offers.
package com.xiaomi.settingsdk.backup;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBackupRestoreSettings extends IInterface {
    /** Hands the service a backup/restore request; the service replies through the request's result receiver. */
    void handleSettingsIntent(Intent intent) throws RemoteException;

    abstract class Stub extends Binder implements IBackupRestoreSettings {
        private static final String DESCRIPTOR = "com.xiaomi.settingsdk.backup.IBackupRestoreSettings";
        private static final int TRANSACTION_handleSettingsIntent = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in the same process, a proxy over the binder otherwise. */
        public static IBackupRestoreSettings asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBackupRestoreSettings) {
                return (IBackupRestoreSettings) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_handleSettingsIntent) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            handleSettingsIntent(data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null);
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IBackupRestoreSettings {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void handleSettingsIntent(Intent intent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_handleSettingsIntent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
