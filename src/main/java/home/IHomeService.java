/*
 * Defines the binder contract with the launcher's home service in the form AIDL produces:
 * queryItems fetches a list, and saveItems sends two lists. Stub is the receiving side; it turns
 * each transaction code into a call of the abstract methods. Proxy is the calling side; it packs
 * the same arguments into parcels. Both processes must agree on DESCRIPTOR, the two transaction
 * codes and the order in which the lists are written, or calls fail or read the wrong data.
 */
package home;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The launcher's home backup service, as AIDL makes its contract: the home screen's data files as
 * bundles (fileName, parcelFileDescriptor), and saving the restored data files and icons (URIs).
 */
public interface IHomeService extends IInterface {
    List queryItems() throws RemoteException;

    void saveItems(List items, List folders) throws RemoteException;

    abstract class Stub extends Binder implements IHomeService {
        private static final String DESCRIPTOR = "home.IHomeService";
        /**
         * Codes start at FIRST_CALL_TRANSACTION because the binder framework reserves lower
         * values, and their order must match in both processes.
         */
        static final int TRANSACTION_queryItems = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_saveItems = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering this object under DESCRIPTOR lets asInterface, called in the same
            // process, return it directly instead of a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IHomeService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // When the binder belongs to this process, the local object is called without
            // parceling. Otherwise calls go through a Proxy over the remote binder.
            return local instanceof IHomeService ? (IHomeService) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_queryItems:
                    // enforceInterface throws SecurityException when the caller's interface token
                    // differs from DESCRIPTOR, so a foreign transaction never reaches the method.
                    data.enforceInterface(DESCRIPTOR);
                    List items = queryItems();
                    // The no-exception header must come before the result, so that the proxy's
                    // readException finds the status first.
                    reply.writeNoException();
                    reply.writeList(items);
                    return true;
                case TRANSACTION_saveItems:
                    data.enforceInterface(DESCRIPTOR);
                    ClassLoader loader = getClass().getClassLoader();
                    // The lists are read in the order the proxy writes them, items first and then
                    // folders. The class loader lets objects inside the lists be rebuilt.
                    saveItems(data.readArrayList(loader), data.readArrayList(loader));
                    reply.writeNoException();
                    return true;
                default:
                    // Any other code goes to Binder, which handles system codes such as the
                    // interface descriptor query.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IHomeService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public List queryItems() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_queryItems, data, reply, 0);
                    // Rethrows on this side an exception that the remote method reported in the
                    // reply.
                    reply.readException();
                    return reply.readArrayList(getClass().getClassLoader());
                } finally {
                    // Both parcels come from the shared pool and are returned to it even when the
                    // call throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void saveItems(List items, List folders) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeList(items);
                    data.writeList(folders);
                    mRemote.transact(TRANSACTION_saveItems, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
