package com.google.tv.discovery.trivialbroadcast;

import java.net.InetAddress;

/**
 * One reply of a remote server to a discovery request.
 */
public final class BroadcastAdvertisement {
    private final String mServiceName;
    private final InetAddress mServiceAddress;
    private final int mServicePort;

    public BroadcastAdvertisement(String serviceName, InetAddress serviceAddress, int servicePort) {
        mServiceName = serviceName;
        mServiceAddress = serviceAddress;
        mServicePort = servicePort;
    }

    public String getServiceName() {
        return mServiceName;
    }

    /**
     * @return The address the reply came from.
     */
    public InetAddress getServiceAddress() {
        return mServiceAddress;
    }

    public int getServicePort() {
        return mServicePort;
    }
}
