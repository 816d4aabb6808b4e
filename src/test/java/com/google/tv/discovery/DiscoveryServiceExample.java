/*
 * Runs DiscoveryService for a set time and prints what it finds. System properties choose the
 * services to advertise (discovery.register, comma-separated type:port pairs) and the types to
 * listen for (discovery.listen); discovery.seconds sets the run time, 30 by default. Services are
 * printed as they appear and disappear, and each listened type's list is printed at the end.
 */
package com.google.tv.discovery;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.google.android.tv.discovery.ServiceDescription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * The start: Robolectric hosts DiscoveryService on the loopback interface, and this plays the
 * client app that binds it. See README for the command and its properties.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryServiceExample {

    @Test
    public void run() throws Exception {
        // The host's part: the active network is the loopback interface.
        ConnectivityManager manager =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("lo");
        // Must come before the service is created, because onCreate applies the active network's
        // link properties at once and no connectivity broadcast is sent afterward.
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), properties);
        DiscoveryService service = ((DiscoveryService.LocalBinder) Robolectric
                .buildService(DiscoveryService.class).create().get().onBind(new Intent()))
                .getService();

        // The client app's part.
        service.setListener(new DiscoveryServer.Listener() {
            @Override
            public void onServiceAppeared(String type, ServiceDescription description) {
                System.out.println("appeared " + type + " " + description.getName() + " "
                        + description.getUri());
            }

            @Override
            public void onServiceDisappeared(String type, ServiceDescription description) {
                System.out.println("disappeared " + type + " " + description.getName() + " "
                        + description.getUri());
            }
        });
        for (String registration : System.getProperty("discovery.register", "").split(",")) {
            if (!registration.isEmpty()) {
                String[] parts = registration.split(":");
                service.registerService(parts[0], new ServiceDescription(Build.MODEL,
                        Uri.parse(parts[0] + "://127.0.0.1:" + parts[1])));
            }
        }
        // Kept so the same types can be listed after the wait.
        String[] types = System.getProperty("discovery.listen", "").split(",");
        for (String type : types) {
            if (!type.isEmpty()) {
                service.listenForService(type);
            }
        }
        // Robolectric's clock moves one second with each real second, so ages pass as on a device.
        int seconds = Integer.parseInt(System.getProperty("discovery.seconds", "30"));
        for (int i = 0; i < seconds; i++) {
            Thread.sleep(1000);
            // Runs the timers and messages posted to the main looper for the second that just
            // passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        for (String type : types) {
            if (!type.isEmpty()) {
                List<ServiceDescription> listed = service.listServices(type);
                // Prints the count even when it is zero, then one line per cached service.
                System.out.println("listed " + type + " " + listed.size());
                for (ServiceDescription description : listed) {
                    System.out.println("  " + description.getName() + " " + description.getUri());
                }
            }
        }
    }
}
