/*
 * Binds to the flip-home service, runs one IPC call on the binder and always unbinds afterwards,
 * so each public call uses a fresh connection. The wait for the connection blocks the caller for
 * up to 5 seconds. Connection callbacks arrive on the main thread, so calling from the main thread
 * would end in a timeout. getFlipHomes copies the service's list into a new list, and
 * updateFlipHomes passes a list through unchanged.
 */
package com.miui.cloudbackup.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import fliphome.IFlipHomeService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import core.NsUtils;

public class FlipHomeBackupRestoreOperator {
    private final Context context;

    public FlipHomeBackupRestoreOperator(Context context) {
        this.context = context;
    }

    /**
     * Bind flag 1 is BIND_AUTO_CREATE. If bindService returns false, the exception is thrown
     * before the try, so no unbind happens.
     */
    private void bindAndCall(Intent intent, BinderCallback binderCallback) throws RemoteException, FlipHomeOperationException, InterruptedException {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        BinderConnection binderConnection = new BinderConnection(countDownLatch);
        if (!this.context.bindService(intent, binderConnection, 1)) {
            throw new FlipHomeOperationException("Bind service error.");
        }
        // The unbind runs in finally, so it happens whether the wait or the callback throws.
        try {
            if (!countDownLatch.await(5, TimeUnit.SECONDS)) {
                throw new FlipHomeOperationException("Wait time out.");
            }
            // The binder is read only after the latch has counted down, which makes the value
            // stored in onServiceConnected visible to this thread.
            binderCallback.onBound(binderConnection.getBinder());
        } finally {
            this.context.unbindService(binderConnection);
        }
    }

    /**
     * Returns a new list filled by the callback. It is empty when the service reports an empty
     * list, and a null reply throws instead.
     */
    public List getFlipHomes() throws RemoteException, FlipHomeOperationException, InterruptedException {
        final List items = new ArrayList();
        bindAndCall(NsUtils.flipHomeQueryIntent(), new BinderCallback() {
            @Override // com.miui.cloudbackup.helper.FlipHomeBackupRestoreOperator.BinderCallback
            public void onBound(IBinder binder) throws RemoteException, FlipHomeOperationException {
                List ipcResult = IFlipHomeService.Stub.asInterface(binder).getFlipHomes();
                if (ipcResult == null) {
                    throw new FlipHomeOperationException("backup flipHome ipc result with null response.");
                }
                items.addAll(ipcResult);
            }
        });
        return items;
    }

    public void updateFlipHomes(final List flipHomes) throws RemoteException, FlipHomeOperationException, InterruptedException {
        bindAndCall(NsUtils.flipHomeUpdateIntent(), new BinderCallback() {
            @Override // com.miui.cloudbackup.helper.FlipHomeBackupRestoreOperator.BinderCallback
            public void onBound(IBinder binder) throws RemoteException {
                // Unlike getFlipHomes, this call does no result check: only a RemoteException or a
                // failed bind ends it early.
                IFlipHomeService.Stub.asInterface(binder).updateFlipHomes(flipHomes);
            }
        });
    }

    public static class FlipHomeOperationException extends Exception {
        public FlipHomeOperationException(String msg) {
            super(msg);
        }
    }

    private interface BinderCallback {
        void onBound(IBinder iBinder) throws RemoteException, FlipHomeOperationException;
    }

    /**
     * Hands the binder from the main-thread callback to the waiting caller through the one-count
     * latch.
     */
    private static class BinderConnection implements ServiceConnection {
        private IBinder binder;
        private final CountDownLatch latch;

        public BinderConnection(CountDownLatch latch) {
            this.latch = latch;
        }

        public IBinder getBinder() {
            return this.binder;
        }

        @Override // android.content.ServiceConnection
        public void onServiceConnected(ComponentName name, IBinder binder) {
            this.binder = binder;
            this.latch.countDown();
        }

        @Override // android.content.ServiceConnection
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
