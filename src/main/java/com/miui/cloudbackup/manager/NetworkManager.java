/*
 * Holds the process-wide policy for metered networks: once init has registered a connectivity
 * broadcast receiver, callers ask whether the current network allows transfer and subscribe to
 * configuration changes. setFluxLimit stores a byte limit and starts a new TrafficMeter, and
 * checkFluxLimit compares the meter's metered byte count against that limit. When transfer must
 * stop, the check methods throw one of the UnavailableException subtypes to say why. Setting or
 * clearing the limit, and every connectivity broadcast that is not the initial sticky one, notify
 * the registered NetworkConfigListener objects. getInstance returns null until init has run.
 */
package com.miui.cloudbackup.manager;

import connectivity.NetworkStateChecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import android.text.format.Formatter;

import com.miui.cloudbackup.server.transport.CloudBackupNetwork;

import java.util.LinkedList;
import java.util.List;

import traffic.TrafficMeter;
import logging.Logger;

public class NetworkManager
{

    /**
     * volatile so that the manager published by init is seen by threads that later call
     * getInstance.
     */
    private static volatile NetworkManager instance;

    public static NetworkManager getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // The instance is assigned before the receiver is registered, so getInstance already
        // returns this manager by the time the first broadcast is handled.
        NetworkManager manager = instance = new NetworkManager(context);
        manager.registerConnectivityReceiver();
    }

    /**
     * Common base type, so callers can catch one exception for every reason transfer is refused.
     */
    public static class UnavailableException extends Exception
    {
        public UnavailableException() {}
        public UnavailableException(String detailMessage) {
            super(detailMessage);
        }
    }

    public static class UnknownStateException extends UnavailableException
    {
        public UnknownStateException(String detailMessage) {
            super(detailMessage);
        }
    }

    public static class FluxLimitExcessException extends UnavailableException
    {
        public FluxLimitExcessException(String detailMessage) {
            super(detailMessage);
        }
    }

    public static class UnconnectedException extends UnavailableException
    {
    }

    private TrafficMeter trafficMeter;
    private long fluxLimit;
    private final Context context;
    private NetworkManager(Context context)
    {
        this.context = context;
        listeners = new LinkedList<>();
    }
    public void checkFluxLimit() throws FluxLimitExcessException, UnconnectedException, UnknownStateException
    {
        // The order of checks matters: having no connection fails first, an unmetered network
        // passes whatever the limit, and only a metered network needs the meter.
        NetworkStateChecker networkStateChecker = NetworkStateChecker.get(context);
        if (!networkStateChecker.isConnected())
        {
            throw new UnconnectedException();
        }
        if (networkStateChecker.isUnmetered())
        {
            // Unmetered network has no flux limit
            return;
        }
        // Reading the field once into a local means a concurrent clearFluxLimit cannot set it to
        // null between the null check and getMeteredBytes.
        TrafficMeter meter = trafficMeter;
        if (meter == null)
        {
            // A null meter means no limit was set or it was cleared, so usage on a metered network
            // cannot be judged.
            throw new UnknownStateException("Unknown traffic metered bytes");
        }
        long consumed = meter.getMeteredBytes();
        // Reaching the limit counts as exceeding it: with a 100 MB limit, exactly 100 MB consumed
        // already throws.
        if (consumed >= fluxLimit)
        {
            String size = Formatter.formatFileSize(context, consumed);
            throw new FluxLimitExcessException("Has used flux " + size);
        }
    }

    public void checkUnmetered() throws UnconnectedException
    {
        NetworkStateChecker networkStateChecker = NetworkStateChecker.get(context);
        // A metered connection is reported with the same UnconnectedException as having no
        // connection at all.
        if (!networkStateChecker.isUnmetered())
        {
            throw new UnconnectedException();
        }
    }

    public void checkConnected() throws UnconnectedException
    {
        NetworkStateChecker networkStateChecker = NetworkStateChecker.get(context);
        if (!networkStateChecker.isConnected())
        {
            throw new UnconnectedException();
        }
    }

    public void attachNetwork(CloudBackupNetwork network) throws CloudBackupNetwork.NetworkNotAvailableException
    {
        network.ensureAvailable(this);
    }

    /**
     * @param fluxLimit flux limit size of metered backup
     */
    public void setFluxLimit(long fluxLimit)
    {
        Logger.info("Set metered network flux limitation="
                + Formatter.formatFileSize(context, fluxLimit));
        this.fluxLimit = fluxLimit;
        if (this.trafficMeter != null)
        {
            // The previous meter is stopped before it is replaced, so only one meter runs at a
            // time.
            this.trafficMeter.stop();
        }
        this.trafficMeter = new TrafficMeter();
        trafficMeter.start(context, 1000);
        notifyListeners();
    }

    public void clearFluxLimit()
    {
        if (this.trafficMeter != null)
        {
            trafficMeter.stop();
        }
        // With the meter set to null, later checkFluxLimit calls on a metered network throw
        // UnknownStateException.
        this.fluxLimit = 0;
        this.trafficMeter = null;
        notifyListeners();
    }

    /**
     * Holds NetworkConfigListener objects; every access goes through this manager's monitor.
     */
    private final List listeners;
    public synchronized void addListener(NetworkConfigListener listener)
    {
        // A listener that is already registered is ignored, so it gets one callback per
        // notification.
        if (listeners.contains(listener))
        {
            return;
        }
        listeners.add(listener);
    }

    public synchronized void removeListener(NetworkConfigListener listener)
    {
        listeners.remove(listener);
    }

    private synchronized void notifyListeners()
    {
        // Iterating over an array copy lets a listener call removeListener during its callback;
        // the monitor is reentrant, so that call from the same thread does not block.
        for (Object listener : listeners.toArray())
        {
            ((NetworkConfigListener) listener).onNetworkConfigChangedInMainThread();
        }
    }

    private void registerConnectivityReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(new ConnectivityReceiver(), filter);
    }

    private class ConnectivityReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The sticky broadcast delivered right after registration describes the existing
            // state, not a change, so it is not passed on.
            if (this.isInitialStickyBroadcast()) {
                return;
            }
            onNetworkChanged(NetworkManager.this);
        }
    }

    public static interface NetworkConfigListener
    {
        /**
         * Note: This callback will be invoke in main thread.
         * So if it is registered by background thread,
         * it should remove this listener by itself in time
         */
        void onNetworkConfigChangedInMainThread();
    }

    static void onNetworkChanged(NetworkManager networkManager) {
        networkManager.notifyListeners();
    }
}
