package com.google.tv.discovery;

import android.net.Uri;
import android.util.Log;

import com.google.android.tv.discovery.ServiceDescription;
import com.google.tv.discovery.common.ServiceCache;
import com.google.tv.discovery.trivialbroadcast.BroadcastAdvertisement;
import com.google.tv.discovery.trivialbroadcast.BroadcastDiscoveryClient;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A basic server that implements trivial discovery.
 *
 */
final class TrivialServer extends DiscoveryServer {
    private static final String LOG_TAG = "TrivialDiscovery";
    private static final boolean LOCAL_LOGV = false;

    /**
     * First token a request must carry; the match is case-sensitive.
     */
    private static final String COMMAND_DISCOVER = "discover";

    /*
     * For service descriptions, we don't really have a max-age field so use something
     * reasonable.
     */
    private static final long DEFAULT_MAX_AGE = 60 * 1000;

    // All of our advertised services.
    private final HashMap<String, ServiceDescription> mAdvertisedServices =
            new HashMap<String, ServiceDescription>();

    // All of the services we are discovering.
    private final HashSet<String> mListenedServices = new HashSet<String>();

    // Cache of discovered remote services, and the broadcast client used to discover them.
    private final ServiceCache mServiceCache = new ServiceCache();
    private BroadcastDiscoveryClient mClient;
    /**
     * Set only when a client was actually created, so with no network interfaces it stays false
     * and mClient is never touched.
     */
    private boolean mIsRunning;

    // The currently-running advertisement server.
    private AdvertisementServer mAdvertisementServer;

    public TrivialServer(
            Set<NetworkInterface> networkInterfaces, InetAddress interfaceAddress, String name) {
        super(networkInterfaces, interfaceAddress, name);
        // Expirations are reported as disappearances, and this callback runs on the cache's timer
        // thread.
        mServiceCache.setListener(new ServiceCache.Listener() {
            @Override
            public void onCacheEntryExpired(String type, ServiceDescription description) {
                onServiceDisappeared(type, description);
            }
        });
    }
    
    @Override
    public synchronized void onConnectivityChanged(Set<NetworkInterface> networkInterfaces,
            InetAddress interfaceAddress, String name) {
        // The client is stopped before the base class takes the new interfaces and recreated
        // afterwards, because createBroadcastClient reads mNetworkInterfaces.
        stopBroadcastClient();
        super.onConnectivityChanged(networkInterfaces, interfaceAddress, name);
        startBroadcastClient();
    }
    
    @Override
    synchronized boolean registerService(String serviceType, ServiceDescription description) {
        // A duplicate type is refused and its existing description is kept; synchronized, so two
        // registrations of one type cannot both pass the check.
        if (isServiceRegistered(serviceType)) {
            Log.w(LOG_TAG, "Service '" + serviceType + "' already registered.");
            return false;
        } else {
            synchronized (mAdvertisedServices) {
                mAdvertisedServices.put(serviceType, description);
                tryStartAdvertisementServerLocked();
                return true;
            }
        }
    }

    @Override
    boolean unregisterService(String serviceType, ServiceDescription description) {
        if (!isServiceRegistered(serviceType)) {
          Log.w(LOG_TAG, "Service '" + serviceType + "' not already registered.");
          return false;
        } else {
            synchronized (mAdvertisedServices) {
                mAdvertisedServices.remove(serviceType);
                // The advertisement server runs only while at least one type is registered.
                if (mAdvertisedServices.isEmpty()) {
                    tryStopAdvertisementServerLocked();
                }
                return true;
            }
        }
    }

    private boolean isServiceRegistered(String serviceType) {
        synchronized (mAdvertisedServices) {
            return mAdvertisedServices.containsKey(serviceType);
        }
    }

    /**
     * Attempts to start a new advertisement server, if one is not
     * already running.
     */
    private void tryStartAdvertisementServerLocked() {
        // Callers hold mAdvertisedServices, so two registrations cannot both see null and start
        // two threads binding the same port.
        if (mAdvertisementServer == null) {
            mAdvertisementServer = new AdvertisementServer();
            mAdvertisementServer.start();
        }
    }

    /**
     * Attempts to stop the currently-running advertisement server, if
     * one is currently running.  If none is running, the function is
     * a no-op, without error.
     *
     * Call this method when the discovery server is no longer
     * advertising any services.
     */
    private void tryStopAdvertisementServerLocked() {
        if (mAdvertisementServer != null) {
            // Clearing the field lets the next registration start a new thread, since a Thread can
            // be started only once.
            mAdvertisementServer.stopServer();
            mAdvertisementServer = null;
        }
    }

    /**
     * Handles an incoming discovery request packet.  This packet should contain a request
     * for a specific service type; this function will pick the string apart, parse it,
     * and handle the request.  No response will be given if there is no service with that
     * type currently registered.  A response will only be given if the request is found
     * to be valid.
     *
     * @param remoteAddr The remote address sending the discovery request.
     * @param request     The packet sent from the remote address.
     */
    private void handleDiscoveryRequest(InetAddress remoteAddr, String request) {
        // Expected form is "discover <service-type> <port>"; for example, "discover foo 5000" is
        // answered on port 5000 of the sender's address. Any run of whitespace separates tokens.
        String[] tokens = request.trim().split("\\s+");
        // Extra or missing tokens reject the request.
        if (tokens.length != 3) {
            Log.v(LOG_TAG, "Malformed discovery request, expected 3 tokens, got " + tokens.length);
            return;
        }

        final String command = tokens[0];
        final String service = tokens[1];

        String text = tokens[2];

        if (!command.equals(COMMAND_DISCOVER)) {
            Log.v(LOG_TAG, "Malformed discovery request, bad command: '" + command + "'");
            return;
        }

        int remotePort;
        try {
            // The reply goes to the port named in the request, not to the datagram's source port.
            remotePort = Integer.parseInt(text);
        } catch(NumberFormatException e) {
            return; // silently ignore bad requests
        }
        if (remotePort < 0 || remotePort > 65535) {
            return; // a port out of range is a bad request too
        }

        // Finally, if the service is registered, respond
        // to the remote client.
        if (isServiceRegistered(service)) {
            sendUnicastResponse(remoteAddr, remotePort, service);
        }
    }

    /**
     * Sends a discovery response to a remote client, in direct response to
     * a discovery request sent by that client.  The resulting packet will
     * have the following format:
     * <service-type> <friendly-name> <service-server-port>
     *
     * @param remoteAddr The remote address to respond to.
     * @param remotePort The remote port to respond to.
     * @param serviceType The service type that is being sent in response to a discovery request.
     */
    private void sendUnicastResponse(InetAddress remoteAddr, int remotePort, String serviceType) {
        // For example, type "foo", our name "tv" and port 8080 give "foo tv 8080", encoded with
        // the platform default charset.
        final String message = buildMessage(serviceType);
        if (message == null) {
            return;
        }
        byte[] buf = message.getBytes();
        DatagramPacket packet = new DatagramPacket(buf, buf.length, remoteAddr, remotePort);
        DatagramSocket socket = null;
        try {
            // A fresh unbound socket is used for each reply, so it leaves from an ephemeral port;
            // the finally block closes it on every path.
            socket = new DatagramSocket();
            socket.send(packet);
        } catch(SocketException e) {
            Log.e(LOG_TAG, "Error creating socket.", e);
        } catch(IOException e) {
            Log.e(LOG_TAG, "Error sending response.", e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Builds a discovery response message for the given service type.
     *
     * @param serviceType The service type for which a discovery response message
     *                    should be built.
     * @return A server advertisement message.  The message if formatted so
     *     that it is ready to send directly to a client that requested it.
     */
    private String buildMessage(String serviceType) {
        synchronized (mAdvertisedServices) {
            // The type may have been unregistered since the request was checked; then there is no
            // answer.
            ServiceDescription description = mAdvertisedServices.get(serviceType);
            if (description == null) {
                return null;
            }
            return serviceType + " " + mOurName + " " + description.getPort();
        }
    }

    /**
     * A UDP server that listens for direct discovery requests sent from remote clients
     * and responds to them.
     */
    private final class AdvertisementServer extends Thread {
        /**
         * The port number over which discovery-related messages should be sent.
         */
        private static final int BROADCAST_DISCOVERY_PORT = 9101;

        /**
         * Assigned on the server thread and cleared by stopServer on the caller's thread; closing
         * it is what ends the receive loop.
         */
        private DatagramSocket mSocket;

        @Override
        public void run() {
            try {
                // Create a socket to listen, and set broadcast on it.
                mSocket = new DatagramSocket(BROADCAST_DISCOVERY_PORT);
                mSocket.setBroadcast(true);
            } catch(SocketException e) {
                Log.e(LOG_TAG, "Error setting up socket.", e);
                mSocket = null;
                return;
            }

            // Loops until stopServer clears the socket.
            while (mSocket != null) {
                // Arbitrarily pick 256 bytes.  All of these requests should be _tiny_,
                // so this is way more than enough.
                final int size = 256;

                // A new buffer each pass; longer datagrams are cut at 256 bytes before parsing.
                byte[] buf = new byte[size];
                DatagramPacket rxPacket = new DatagramPacket(buf, size);

                try {
                    mSocket.receive(rxPacket);
                    InetAddress remoteAddr = rxPacket.getAddress();
                    // Only the received length is decoded, using the platform default charset.
                    String request = new String(rxPacket.getData(), 0, rxPacket.getLength());
                    handleDiscoveryRequest(remoteAddr, request);
                } catch(SocketException e) {
                    // The socket was closed by stopServer().
                    break;
                } catch(IOException e) {
                    // Other receive errors are logged and the loop keeps listening.
                    Log.w(LOG_TAG, "Error receiving packet.", e);
                }
            }
        }

        /**
         * Stops the advertisement server.
         */
        public void stopServer() {
            if (mSocket != null) {
                // close() makes the blocked receive() throw SocketException, which ends run().
                mSocket.close();
                mSocket = null;
            }
        }
    }

    /**
     * Builds a new Broadcast Discovery Client and saves a reference to it
     *
     */
    private void createBroadcastClient() {
        // The client gets the listener below; plain client messages are ignored.
        mClient = new BroadcastDiscoveryClient(mNetworkInterfaces,
            new BroadcastDiscoveryClient.Listener() {
                @Override
                public void onClientMessage(String message) {
                }

                @Override
                public void onAdvertisementReceived(
                        String serviceType, BroadcastAdvertisement advert) {
                    handleAdvertisement(serviceType, advert);
                }

                @Override
                public void onClientError(Throwable error) {
                    Log.d(LOG_TAG, "Broadcast Client error: ", error);
                }

                @Override
                public Collection<String> onServiceTypesRequested() {
                    // A copy taken under the lock, since the client's threads iterate it while
                    // listenForService may add; the client asks again each time, so types added
                    // later are seen without rebuilding the client.
                    synchronized (mListenedServices) {
                        return new HashSet<String>(mListenedServices);
                    }
                }
            }
        );
    }

    /**
     * Starts the broadcast client, if it is not already started and there is at
     * least one network interface.
     *
     * @return false if the broadcast client was already running, true otherwise.
     */
    private boolean startBroadcastClient() {
        // Returns true even when no client was started because there are no interfaces; false only
        // if one was already running.
        boolean result = true;

        if (mIsRunning) {
            result = false;
        } else if (mNetworkInterfaces.size() != 0) {
            createBroadcastClient();
            mIsRunning = true;
        }

        return result;
    }

    /**
     * Stops the broadcast client, if it is currently running.
     *
     * @return Whether the broadcast client was stopped.
     */
    private boolean stopBroadcastClient() {
        boolean result = false;

        // mClient is valid only while mIsRunning is true.
        if (mIsRunning) {
            mClient.stop();
            mIsRunning = false;
            result = true;
        }

        return result;
    }

    /**
     * Handles an advertisement received from a remote server by updating the
     * service cache.  If the service was not cached yet, onServiceAppeared is
     * called for it.
     *
     * @param service The service type of the remote server that caused this call.
     * @param advert The full information of the remote server.
     */
    private void handleAdvertisement(String service, BroadcastAdvertisement advert) {
        ServiceDescription description = getServiceDescription(service, advert);
        ServiceCache.ServiceHandle handle =
            new ServiceCache.ServiceHandle(service, description);
        /* 
         * For service discovery, since we *don't* have a max-age field
         * we can just use some generic value here--that way at worst the service list will be up to
         * DEFAULT_MAX_AGE ms out of date.
         */
        if (mServiceCache.updateCacheEntry(handle, /* add */ true, /* maxAge */ DEFAULT_MAX_AGE)) {
            // Only a first sighting is reported. Repeats just refresh the last-seen time, so a
            // remote service must be re-advertised within 60 s to stay listed.
            onServiceAppeared(service, description);
        }
    }

    /**
     * Converts a BroadcastAdvertisement into a ServiceDescription
     *
     * @return A ServiceDescription
     */
    private ServiceDescription getServiceDescription(
            String serviceType, BroadcastAdvertisement advert) {
        Uri serviceUri = new Uri.Builder()
            .scheme(serviceType)
            .encodedAuthority(advert.getServiceAddress().getHostAddress() + ":"
                + advert.getServicePort())
            .path("")
            .query("")
            .build();
        return new ServiceDescription(advert.getServiceName(), serviceUri);
    }

    @Override
    List<ServiceDescription> listServices(String serviceType) {
        return mServiceCache.list(serviceType);
    }

    /**
     * Marks a certain service type as being listened for by this discovery server.
     * If the broadcast client is running, a probe is forced.
     *
     * @return false if the service type was already being listened for.
     */
    @Override
    boolean listenForService(String serviceType) {
        synchronized (mListenedServices) {
            if (!mListenedServices.contains(serviceType)) {
                mListenedServices.add(serviceType);
                if (mIsRunning) {
                    // Lets a running client ask for the new type at once instead of waiting for
                    // its next probe.
                    mClient.forceProbe();
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Signifies that the caller is no longer listening for a certain service type.
     * Cached services of that type are removed.
     *
     * @return false if the service type was not being listened for.
     */
    @Override
    boolean cancelListenForService(String serviceType) {
        synchronized (mListenedServices) {
            boolean result = false;
            if (mListenedServices.contains(serviceType)) {
                mListenedServices.remove(serviceType);
                // Cached entries of this type are dropped without any disappearance callback.
                mServiceCache.removeTypeEntries(serviceType);
                result = true;
            }
            return result;
        }
    }
}
