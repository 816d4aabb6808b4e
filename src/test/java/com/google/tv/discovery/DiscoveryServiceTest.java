/*
 * Binds DiscoveryService as a client would and drives its network through the shadow
 * ConnectivityManager. setNetwork stores link properties and sends the connectivity broadcast,
 * which the service's receiver handles on the main looper. One test checks that listening starts
 * probing only once a loopback network arrives; the other checks that the bound service answers
 * discovery requests sent straight to it.
 */
package com.google.tv.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Uri;
import android.os.Looper;

import com.google.android.tv.discovery.ServiceDescription;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * DiscoveryService as Robolectric hosts it and a client app binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryServiceTest {
    /**
     * Its name differs from Build.MODEL, which shows that replies carry the server's own name
     * rather than the registered description's.
     */
    private static final ServiceDescription FOO =
            new ServiceDescription("tv", Uri.parse("foo://127.0.0.1:8080"));

    private final ConnectivityManager mManager =
            RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    private DiscoveryService mService;

    @Before
    public void setUp() {
        // create() runs onCreate; the first test relies on this leaving the server without an
        // interface until setNetwork is called.
        mService = ((DiscoveryService.LocalBinder) Robolectric.buildService(DiscoveryService.class)
                .create().get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        // Frees port 9101, and stops the broadcast client by taking the network away.
        mService.unregisterService("foo", FOO);
        setNetwork(null);
    }

    @Test
    public void startsDiscoveringWhenTheNetworkComesUp() throws Exception {
        final List<String> appeared = Collections.synchronizedList(new ArrayList<String>());
        mService.setListener(new DiscoveryServer.Listener() {
            @Override
            public void onServiceAppeared(String type, ServiceDescription description) {
                appeared.add(type + " " + description.getName() + " " + description.getUri());
            }

            @Override
            public void onServiceDisappeared(String type, ServiceDescription description) {
            }
        });
        mService.registerService("foo", FOO);
        mService.listenForService("foo");
        // With no interface no probe goes out, so nothing can appear in this half second.
        Thread.sleep(500);
        assertTrue(appeared.isEmpty());

        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("lo");
        setNetwork(properties);
        // Polls for up to three seconds.
        for (int i = 0; i < 30 && appeared.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The name is robolectric, Build.MODEL under Robolectric; the uri is rebuilt from the
        // type, the reply's sender address and its port.
        assertEquals(Arrays.asList("foo robolectric foo://127.0.0.1:8080"), appeared);
    }

    @Test
    public void boundServiceAdvertises() throws Exception {
        // Bound to loopback on a free port; the one-second timeout lets receive report no answer
        // as null.
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        try {
            socket.setSoTimeout(1000);
            String request = "discover foo " + socket.getLocalPort();
            assertTrue(mService.registerService("foo", FOO));
            // ask retries because the advertisement server may not be listening the moment
            // registration returns.
            assertEquals("foo robolectric 8080", TrivialServerTest.ask(socket, request));
            assertTrue(mService.unregisterService("foo", FOO));
            TrivialServerTest.send(socket, request);
            // Once unregistered, a request gets no reply within the timeout.
            assertNull(TrivialServerTest.receive(socket));
        } finally {
            socket.close();
        }
    }

    private void setNetwork(LinkProperties properties) {
        shadowOf(mManager).setLinkProperties(mManager.getActiveNetwork(), properties);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the receiver now, so the server has the new network before setNetwork returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
