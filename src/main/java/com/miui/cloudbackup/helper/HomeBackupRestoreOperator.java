/*
 * Backs up and restores launcher items by binding to the home app's service and making one IPC
 * call per operation, always unbinding afterwards. Only two home package names are accepted, and
 * that check runs after binding, inside the callback. The waiting pattern is the same as for flip
 * homes: up to 5 seconds, and it must not be called on the main thread.
 */
package com.miui.cloudbackup.helper;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import home.IHomeService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import core.NsUtils;

public class HomeBackupRestoreOperator {
    private final Account account;
    private final Context context;
    private final String homePackage;
    private final String label;

    public HomeBackupRestoreOperator(Context context, Account account, String pkg, String label) {
        this.context = context;
        this.account = account;
        this.homePackage = pkg;
        this.label = label;
    }

    private static List queryHomeList(String pkg, IBinder binder) throws RemoteException {
        // Any other package throws IllegalArgumentException. It is unchecked, so it passes through
        // onBound and bindAndCall unchanged, after the finally has unbound.
        if ("com.miui.home".equals(pkg) || "com.mi.android.globallauncher".equals(pkg)) {
            return IHomeService.Stub.asInterface(binder).queryItems();
        }
        throw new IllegalArgumentException("Illegal home package name");
    }

    private void bindAndCall(Intent intent, BinderCallback binderCallback) throws RemoteException, HomeOperationException, InterruptedException {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        BinderConnection binderConnection = new BinderConnection(countDownLatch);
        // Flag 1 is BIND_AUTO_CREATE. A failed bind throws before the try, so nothing is unbound.
        if (!this.context.bindService(intent, binderConnection, 1)) {
            throw new HomeOperationException("Bind service error.");
        }
        // The unbind runs in finally, so it happens whether the wait or the callback throws,
        // including on the package check failing.
        try {
            if (!countDownLatch.await(5, TimeUnit.SECONDS)) {
                throw new HomeOperationException("Wait time out.");
            }
            binderCallback.onBound(binderConnection.getBinder());
        } finally {
            this.context.unbindService(binderConnection);
        }
    }

    private static void saveHomeItems(String pkg, IBinder binder, List items, List folders) throws RemoteException {
        // Uses the same two-package check as queryHomeList. For other packages the service is
        // still bound first, and the exception follows the binding.
        if ("com.miui.home".equals(pkg) || "com.mi.android.globallauncher".equals(pkg)) {
            IHomeService.Stub.asInterface(binder).saveItems(items, folders);
            return;
        }
        throw new IllegalArgumentException("Illegal home package name");
    }

    /**
     * Returns a new list filled from the IPC result. A null reply becomes HomeOperationException.
     */
    public List getHomeItems() throws RemoteException, HomeOperationException, InterruptedException {
        final List items = new ArrayList();
        bindAndCall(NsUtils.homeQueryIntent(this.homePackage), new BinderCallback() {
            @Override // com.miui.cloudbackup.helper.HomeBackupRestoreOperator.BinderCallback
            public void onBound(IBinder binder) throws RemoteException, HomeOperationException {
                List ipcResult = HomeBackupRestoreOperator.queryHomeList(HomeBackupRestoreOperator.this.homePackage, binder);
                if (ipcResult == null) {
                    throw new HomeOperationException("backup home ipc result with null response. ");
                }
                items.addAll(ipcResult);
            }
        });
        return items;
    }

    /**
     * Sends items and folders in one saveItems call, without checking any result.
     */
    public void setHomeItems(final List items, final List folders) throws RemoteException, HomeOperationException, InterruptedException {
        bindAndCall(NsUtils.homeUpdateIntent(this.homePackage), new BinderCallback() {
            @Override // com.miui.cloudbackup.helper.HomeBackupRestoreOperator.BinderCallback
            public void onBound(IBinder binder) throws RemoteException {
                HomeBackupRestoreOperator.saveHomeItems(HomeBackupRestoreOperator.this.homePackage, binder, items, folders);
            }
        });
    }

    public static class HomeOperationException extends Exception {
        public HomeOperationException(String msg) {
            super(msg);
        }
    }

    private interface BinderCallback {
        void onBound(IBinder iBinder) throws RemoteException, HomeOperationException;
    }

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
