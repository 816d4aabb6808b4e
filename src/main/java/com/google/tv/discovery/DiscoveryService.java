/*
 * Keeps one TrivialServer for the service's lifetime and feeds it the active network. onCreate
 * builds the server with no interface, registers for connectivity broadcasts and applies the
 * current network at once; each later broadcast works out the interface and address again from
 * scratch. The public methods are what a bound client calls: each forwards to the server and
 * returns its result unchanged, and the client's listener is set on the server itself.
 */
package com.google.tv.discovery;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.google.android.tv.discovery.ServiceDescription;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs a TrivialServer on the active network, follows connectivity changes, and serves the
 * client app that binds it.
 */
public class DiscoveryService extends Service {
    private static final String LOG_TAG = "DiscoveryService";

    /**
     * Handed to the client app that binds the service.
     */
    public class LocalBinder extends Binder {
        /**
         * Hands the in-process client the service object itself, so the client calls the public
         * methods directly rather than through IPC.
         */
        public DiscoveryService getService() {
            return DiscoveryService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Created in onCreate and never replaced; connectivity changes update it in place.
     */
    private TrivialServer mServer;

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every connectivity broadcast, whatever its extras, triggers a full recompute.
            onConnectivityChanged();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The server starts with an empty interface set, a null address and Build.MODEL as the
        // name it answers with; the call below supplies the real network.
        mServer = new TrivialServer(new HashSet<NetworkInterface>(), null, Build.MODEL);
        registerReceiver(mConnectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Applies the network that is already up, since no broadcast may come until it next
        // changes.
        onConnectivityChanged();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mConnectivityReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Hands the server the active network's interface and its first IPv4 address; no interface
     * when there is no active network or it has no link properties.
     */
    private void onConnectivityChanged() {
        // Fresh values each time, so losing the network hands the server an empty set and a null
        // address, which replace the previous ones.
        Set<NetworkInterface> networkInterfaces = new HashSet<NetworkInterface>();
        InetAddress interfaceAddress = null;
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        LinkProperties properties = (network != null) ? manager.getLinkProperties(network) : null;
        if (properties != null && properties.getInterfaceName() != null) {
            try {
                // Null when no interface has that name, which leaves the set empty.
                NetworkInterface networkInterface =
                        NetworkInterface.getByName(properties.getInterfaceName());
                if (networkInterface != null) {
                    networkInterfaces.add(networkInterface);
                    // Takes the first IPv4 address in enumeration order; an interface with only
                    // IPv6 addresses is still passed, but the address stays null.
                    for (InetAddress address : Collections.list(
                            networkInterface.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            interfaceAddress = address;
                            break;
                        }
                    }
                }
            } catch (SocketException e) {
                // Only getByName throws this here, so the set is still empty and the server is
                // treated as having no network.
                Log.w(LOG_TAG, "Error looking up the network interface.", e);
            }
        }
        mServer.onConnectivityChanged(networkInterfaces, interfaceAddress, Build.MODEL);
    }

    public boolean registerService(String serviceType, ServiceDescription description) {
        return mServer.registerService(serviceType, description);
    }

    public boolean unregisterService(String serviceType, ServiceDescription description) {
        return mServer.unregisterService(serviceType, description);
    }

    public boolean listenForService(String serviceType) {
        return mServer.listenForService(serviceType);
    }

    public boolean cancelListenForService(String serviceType) {
        return mServer.cancelListenForService(serviceType);
    }

    public List<ServiceDescription> listServices(String serviceType) {
        return mServer.listServices(serviceType);
    }

    public void setListener(DiscoveryServer.Listener listener) {
        mServer.setListener(listener);
    }
}
