/*
 * Tests TrivialServer with real UDP sockets on loopback. The test socket sends "discover <type>
 * <port>" requests to port 9101 and reads "<type> <name> <port>" answers. The listening tests hand
 * the server the loopback interface so that its broadcast client probes and hears the server's own
 * advertisements. Listener events are collected as strings and polled for, since they arrive
 * asynchronously. The Robolectric clock is advanced past 60 s to exercise expiry.
 */
package com.google.tv.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.tv.discovery.ServiceDescription;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Advertising and discovery through TrivialServer, on the loopback interface only.
 */
@RunWith(RobolectricTestRunner.class)
public class TrivialServerTest {
    /**
     * Requests go straight to the server's discovery port on loopback, not to a broadcast address.
     */
    private static final InetSocketAddress SERVER = new InetSocketAddress("127.0.0.1", 9101);

    /**
     * Synchronized because listener callbacks add to it while the test thread reads it.
     */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    private TrivialServer mServer;
    private DatagramSocket mSocket;

    @Before
    public void setUp() throws Exception {
        // With no interface the server still answers requests, as the first tests show, but sends
        // no probes until listenOnLoopback.
        mServer = new TrivialServer(new HashSet<NetworkInterface>(), null, "tv");
        mServer.setListener(new DiscoveryServer.Listener() {
            @Override
            public void onServiceAppeared(String type, ServiceDescription description) {
                mEvents.add("appeared " + type + " " + description.getName() + " "
                        + description.getUri());
            }

            @Override
            public void onServiceDisappeared(String type, ServiceDescription description) {
                mEvents.add("disappeared " + type + " " + description.getName() + " "
                        + description.getUri());
            }
        });
        mSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A quiet second makes receive return null, which the tests read as no answer.
        mSocket.setSoTimeout(1000);
    }

    @After
    public void tearDown() {
        // Frees port 9101 and stops the broadcast client.
        mServer.unregisterService("foo", null);
        mServer.onConnectivityChanged(new HashSet<NetworkInterface>(), null, "tv");
        mSocket.close();
    }

    @Test
    public void answersRequestsForRegisteredTypes() throws Exception {
        int port = mSocket.getLocalPort();
        assertTrue(mServer.registerService("foo", description(8080)));
        assertEquals("foo tv 8080", ask(mSocket, "discover foo " + port));
        // A second registration for the same type is refused, and the first one, on port 8080,
        // keeps answering.
        assertFalse(mServer.registerService("foo", description(9090)));
        // None of these is answered, so the first answer is the last request's.
        send(mSocket, "discover bar " + port);
        send(mSocket, "find foo " + port);
        send(mSocket, "discover foo");
        send(mSocket, "discover foo x" + port);
        send(mSocket, "discover foo 70000");
        send(mSocket, "discover foo " + port);
        assertEquals("foo tv 8080", receive(mSocket));
        // Exactly one answer came back, so none of the malformed requests produced one.
        assertNull(receive(mSocket));
    }

    @Test
    public void unregisteringStopsAnswersAndFreesThePort() throws Exception {
        String request = "discover foo " + mSocket.getLocalPort();
        mServer.registerService("foo", description(8080));
        assertEquals("foo tv 8080", ask(mSocket, request));
        // True this time; the second unregister below returns false because foo is no longer
        // registered.
        assertTrue(mServer.unregisterService("foo", description(8080)));
        send(mSocket, request);
        assertNull(receive(mSocket));
        assertFalse(mServer.unregisterService("foo", description(8080)));
        // Succeeds with a new port, so unregistering fully released the type.
        assertTrue(mServer.registerService("foo", description(8081)));
        assertEquals("foo tv 8081", ask(mSocket, request));
    }

    @Test
    public void reportsAnAdvertisedServiceOnce() throws Exception {
        discoverOwnAdvertisement();
        // Listening for another type forces a probe, so foo's reply comes again.
        mServer.listenForService("bar");
        // Time for the forced probe's reply to arrive and be dropped as already known.
        Thread.sleep(500);
        assertEquals(Arrays.asList("appeared foo tv foo://127.0.0.1:8080"), mEvents);
        // Equal to the registered description because ServiceDescription compares name and uri,
        // and the rebuilt uri matches.
        assertEquals(Arrays.asList(description(8080)), mServer.listServices("foo"));
    }

    @Test
    public void reportsDisappearanceOnceRepliesStop() throws Exception {
        discoverOwnAdvertisement();
        // With foo no longer advertised, nothing refreshes the cached entry.
        mServer.unregisterService("foo", null);
        // 61 s is past the 60 s a discovered service is kept, so the entry must expire and be
        // reported.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        awaitEvents(2);
        assertEquals("disappeared foo tv foo://127.0.0.1:8080", mEvents.get(1));
        assertTrue(mServer.listServices("foo").isEmpty());
    }

    @Test
    public void cancelDropsDiscoveredServicesSilently() throws Exception {
        discoverOwnAdvertisement();
        // True while foo is being listened for; the second call returns false.
        assertTrue(mServer.cancelListenForService("foo"));
        assertTrue(mServer.listServices("foo").isEmpty());
        assertFalse(mServer.cancelListenForService("foo"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        // Gives the expiry timer a chance to run; the only event is still the appearance, so
        // cancelling dropped the entry without a disappearance.
        Thread.sleep(1200);
        assertEquals(1, mEvents.size());
    }

    @Test
    public void takesOnlyWellFormedRepliesForRequestedTypes() throws Exception {
        // Bound to the subnet's broadcast address, it hears only probes sent there.
        DatagramSocket responder =
                new DatagramSocket(new InetSocketAddress("127.255.255.255", 9101));
        try {
            responder.setSoTimeout(5000);
            listenOnLoopback();
            byte[] buf = new byte[256];
            DatagramPacket probe = new DatagramPacket(buf, buf.length);
            responder.receive(probe);
            // The probe reads "discover foo <port>", where the port is the client socket's and is
            // where replies must go.
            String[] request = new String(buf, 0, probe.getLength()).split(" ");
            assertEquals("discover foo", request[0] + " " + request[1]);
            // Only the last is a well-formed reply for a requested type; the others have a
            // non-numeric port, an unrequested type, a lone token and no name. The last name keeps
            // its spaces because the pattern's middle group spans everything between the first
            // token and the port.
            for (String reply : new String[] {"foo tv 80x0", "bar tv 7001", "foo", "foo 7002",
                    "foo My Living Room 7000"}) {
                byte[] data = reply.getBytes();
                mSocket.send(new DatagramPacket(data, data.length, probe.getAddress(),
                        Integer.parseInt(request[2])));
            }
            awaitEvents(1);
            // Pauses after the first event so that a wrongly accepted later reply would show up as
            // a second event.
            Thread.sleep(200);
            assertEquals(Arrays.asList("appeared foo My Living Room foo://127.0.0.1:7000"),
                    mEvents);
        } finally {
            responder.close();
        }
    }

    private static ServiceDescription description(int port) {
        // Same shape as the uri that discovery rebuilds (type as scheme, sender address,
        // advertised port), so listServices results compare equal.
        return new ServiceDescription("tv", Uri.parse("foo://127.0.0.1:" + port));
    }

    /**
     * Advertises foo, then listens for it on the loopback interface until it appears.
     */
    private void discoverOwnAdvertisement() throws Exception {
        mServer.registerService("foo", description(8080));
        // Once this is answered, the advertisement server is up for the client's probe.
        ask(mSocket, "discover foo " + mSocket.getLocalPort());
        listenOnLoopback();
        awaitEvents(1);
        // Exactly one appearance, even though the reply may arrive more than once.
        assertEquals(1, mEvents.size());
    }

    private void listenOnLoopback() throws Exception {
        // Replaces the empty interface set from setUp and passes the loopback address.
        mServer.onConnectivityChanged(Collections.singleton(NetworkInterface.getByName("lo")),
                InetAddress.getLoopbackAddress(), "tv");
        assertTrue(mServer.listenForService("foo"));
    }

    private void awaitEvents(int count) throws InterruptedException {
        // Waits up to three seconds and returns either way; callers assert on the events
        // afterwards.
        for (int i = 0; i < 30 && mEvents.size() < count; i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Sends the request until it is answered, for a few seconds at most.
     */
    static String ask(DatagramSocket socket, String request) throws IOException {
        String answer = null;
        // Up to ten attempts, each waiting out the socket's timeout, so about ten seconds with the
        // one-second timeout used here.
        for (int i = 0; i < 10 && answer == null; i++) {
            send(socket, request);
            answer = receive(socket);
        }
        return answer;
    }

    static void send(DatagramSocket socket, String request) throws IOException {
        byte[] buf = request.getBytes();
        // Always sent to the server's discovery port on loopback, whatever address the socket is
        // bound to.
        socket.send(new DatagramPacket(buf, buf.length, SERVER));
    }

    static String receive(DatagramSocket socket) throws IOException {
        byte[] buf = new byte[256];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            // Only a timeout maps to null; other I/O errors reach the caller.
            return null;
        }
        return new String(buf, 0, packet.getLength());
    }
}
