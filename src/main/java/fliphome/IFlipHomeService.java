/*
 * Defines the binder interface of the flip screen home's backup service with two calls: fetch its
 * list, and send a list back. It also defines the Stub that a service extends and the Proxy that a
 * client gets. A call goes from the Proxy through transact to the Stub's onTransact in the
 * service. onTransact dispatches on the transaction code and writes the result into the reply
 * parcel.
 */
package fliphome;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The flip screen's home backup service, as AIDL makes its contract: its data files as bundles
 * (fileName, parcelFileDescriptor), and saving the restored data files (URIs).
 */
public interface IFlipHomeService extends IInterface {
    List getFlipHomes() throws RemoteException;

    void updateFlipHomes(List flipHomes) throws RemoteException;

    abstract class Stub extends Binder implements IFlipHomeService {
        private static final String DESCRIPTOR = "home.IFlipHomeService";
        /**
         * Both sides must agree on these codes and on the descriptor: Proxy sends them and
         * onTransact switches on them.
         */
        static final int TRANSACTION_getFlipHomes = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_updateFlipHomes = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFlipHomeService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from the same process yields the Stub itself, so calls skip parceling; a
            // remote binder is wrapped in a Proxy.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IFlipHomeService ? (IFlipHomeService) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getFlipHomes:
                    // Throws SecurityException unless the caller first wrote the same descriptor
                    // token, as the Proxy does.
                    data.enforceInterface(DESCRIPTOR);
                    List items = getFlipHomes();
                    // The no-exception header must come before the result, because Proxy's
                    // readException reads it first.
                    reply.writeNoException();
                    reply.writeList(items);
                    return true;
                case TRANSACTION_updateFlipHomes:
                    data.enforceInterface(DESCRIPTOR);
                    // The Stub's own class loader is used to rebuild the list's elements.
                    ClassLoader loader = getClass().getClassLoader();
                    updateFlipHomes(data.readArrayList(loader));
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder, which handles the system's built-in
                    // transactions.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IFlipHomeService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public List getFlipHomes() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getFlipHomes, data, reply, 0);
                    reply.readException();
                    return reply.readArrayList(getClass().getClassLoader());
                } finally {
                    // The obtained parcels are recycled in every case, including when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateFlipHomes(List flipHomes) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeList(flipHomes);
                    mRemote.transact(TRANSACTION_updateFlipHomes, data, reply, 0);
                    // Rethrows an exception that the service reported; the reply holds nothing
                    // else for this call.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
