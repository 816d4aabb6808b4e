package com.google.tv.discovery;

import com.google.android.tv.discovery.ServiceDescription;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.List;
import java.util.Set;

/**
 * Base of the discovery servers: holds the network they run on and hands the services that
 * appear or disappear to a listener.
 */
public abstract class DiscoveryServer {

    /**
     * Told of remote services as they are discovered and as they expire.
     */
    public interface Listener {
        void onServiceAppeared(String type, ServiceDescription description);

        void onServiceDisappeared(String type, ServiceDescription description);
    }

    protected Set<NetworkInterface> mNetworkInterfaces;
    protected InetAddress mInterfaceAddress;
    protected String mOurName;
    private volatile Listener mListener;

    DiscoveryServer(
            Set<NetworkInterface> networkInterfaces, InetAddress interfaceAddress, String name) {
        mNetworkInterfaces = networkInterfaces;
        mInterfaceAddress = interfaceAddress;
        mOurName = name;
    }

    /**
     * Takes the network that the server runs on from now on.
     */
    public synchronized void onConnectivityChanged(Set<NetworkInterface> networkInterfaces,
            InetAddress interfaceAddress, String name) {
        mNetworkInterfaces = networkInterfaces;
        mInterfaceAddress = interfaceAddress;
        mOurName = name;
    }

    abstract boolean registerService(String serviceType, ServiceDescription description);

    abstract boolean unregisterService(String serviceType, ServiceDescription description);

    abstract List<ServiceDescription> listServices(String serviceType);

    abstract boolean listenForService(String serviceType);

    abstract boolean cancelListenForService(String serviceType);

    public void setListener(Listener listener) {
        mListener = listener;
    }

    protected void onServiceAppeared(String type, ServiceDescription description) {
        if (mListener != null) {
            mListener.onServiceAppeared(type, description);
        }
    }

    protected void onServiceDisappeared(String type, ServiceDescription description) {
        if (mListener != null) {
            mListener.onServiceDisappeared(type, description);
        }
    }
}
