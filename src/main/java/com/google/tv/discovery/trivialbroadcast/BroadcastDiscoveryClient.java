package com.google.tv.discovery.trivialbroadcast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Discovers remote services: broadcasts "discover <type> <port>" requests to the discovery port
 * of each interface's subnet, and reads the servers' "<type> <name> <port>" replies on the same
 * socket. It starts when it is constructed and runs until stop() is called.
 */
public final class BroadcastDiscoveryClient {

    /**
     * Told of each reply; also asked for the service types to probe for.
     */
    public interface Listener {
        void onClientMessage(String message);

        void onAdvertisementReceived(String serviceType, BroadcastAdvertisement advert);

        void onClientError(Throwable error);

        Collection<String> onServiceTypesRequested();
    }

    /**
     * The port that the advertisement servers listen on.
     */
    private static final int BROADCAST_DISCOVERY_PORT = 9101;

    /**
     * Time between two probes, well under the 60 s that a discovered service is kept for.
     */
    private static final long PROBE_PERIOD_MS = 10 * 1000;

    /**
     * A reply: the type is the first token, the port the last, and the name, which may hold
     * spaces, all that stands between them.
     */
    private static final Pattern REPLY_PATTERN = Pattern.compile("(\\S+)\\s+(.+?)\\s+(\\d{1,5})");

    private final Set<NetworkInterface> mNetworkInterfaces;
    private final Listener mListener;
    private final Timer mProbeTimer = new Timer();
    private DatagramSocket mSocket;

    public BroadcastDiscoveryClient(Set<NetworkInterface> networkInterfaces, Listener listener) {
        mNetworkInterfaces = networkInterfaces;
        mListener = listener;
        try {
            mSocket = new DatagramSocket();
            mSocket.setBroadcast(true);
        } catch (SocketException e) {
            // Without a socket the client sends and receives nothing until it is rebuilt.
            mListener.onClientError(e);
            stop();
            mSocket = null;
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                receiveReplies();
            }
        }).start();
        mProbeTimer.schedule(new ProbeTask(), 0, PROBE_PERIOD_MS);
    }

    /**
     * Sends a probe now, besides the periodic ones.
     */
    public void forceProbe() {
        if (mSocket != null) {
            mProbeTimer.schedule(new ProbeTask(), 0);
        }
    }

    /**
     * Ends the probes and closes the socket, which ends the receive loop.
     */
    public void stop() {
        mProbeTimer.cancel();
        if (mSocket != null) {
            mSocket.close();
        }
    }

    /**
     * Sends a request for each requested type to the discovery port at the broadcast address of
     * each IPv4 address of our interfaces. Runs on the timer thread.
     */
    private final class ProbeTask extends TimerTask {
        @Override
        public void run() {
            Collection<String> types = mListener.onServiceTypesRequested();
            for (NetworkInterface networkInterface : mNetworkInterfaces) {
                for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                    if (!(address.getAddress() instanceof Inet4Address)) {
                        continue;
                    }
                    for (String type : types) {
                        byte[] buf = ("discover " + type + " " + mSocket.getLocalPort()).getBytes();
                        try {
                            mSocket.send(new DatagramPacket(buf, buf.length,
                                    getBroadcastAddress(address), BROADCAST_DISCOVERY_PORT));
                        } catch (IOException e) {
                            mListener.onClientError(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Works out the subnet's broadcast address from the address and its prefix length.
     */
    private static InetAddress getBroadcastAddress(InterfaceAddress address) throws IOException {
        int bits = ByteBuffer.wrap(address.getAddress().getAddress()).getInt();
        int hostMask = (int) (0xffffffffL >>> address.getNetworkPrefixLength());
        return InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(bits | hostMask).array());
    }

    /**
     * Reads replies until the socket is closed.
     */
    private void receiveReplies() {
        byte[] buf = new byte[256];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                mSocket.receive(packet);
            } catch (IOException e) {
                if (mSocket.isClosed()) {
                    // Closed by stop().
                    return;
                }
                mListener.onClientError(e);
                continue;
            }
            String message = new String(packet.getData(), 0, packet.getLength());
            Matcher reply = REPLY_PATTERN.matcher(message.trim());
            if (reply.matches() && mListener.onServiceTypesRequested().contains(reply.group(1))) {
                mListener.onAdvertisementReceived(reply.group(1), new BroadcastAdvertisement(
                        reply.group(2), packet.getAddress(), Integer.parseInt(reply.group(3))));
            } else {
                mListener.onClientMessage(message);
            }
        }
    }
}
