/*
 * Drives the cloud path end to end against a DeviceStandIn reachable only through a CloudStandIn.
 * In the first test, the cloud client registers, relays the device's discovery packet as an
 * EventBus event, and then a RemoteTunnel opens a local proxy that forwards HTTP to the device.
 * The second test reaches the same device through CentralServiceDiscovery and FileListActivity
 * instead of calling the tunnel directly. Both tests use idleUntil so the main looper and
 * background threads advance together. Each finally block undoes the setup, ending with stopping
 * both servers.
 */
package com.quavofen.cloudclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavofen.ndconnect.CentralServiceDiscovery;
import com.quavofen.ndconnect.ConnectionMode;
import com.quavofen.ndconnect.activity.FileListActivity;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.RemoteTunnel;
import com.quavofen.ndconnect.SettingsTestSupport;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import standin.cloud.CloudStandIn;
import standin.device.DeviceStandIn;

/** A plug off the phone's LAN is reached through the cloud client and its tunnels. */
@RunWith(RobolectricTestRunner.class)
public class MediaCloudTest {

    /**
     * Stays null until the manager posts a discovery event; the first test polls it through
     * idleUntil.
     */
    private CloudClientManager.ServiceDiscoveryEvent discovered;

    public void onEvent(CloudClientManager.ServiceDiscoveryEvent e) {
        discovered = e;
    }

    /**
     * Runs up to 100 rounds, and each round advances the main looper clock by 100 ms and sleeps 20
     * ms of real time so other threads can run. If done is still false after the last round, the
     * assertion fails.
     */
    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /**
     * Reads the whole body in one token using the \A delimiter. A refused connection throws
     * ConnectException from getInputStream, which the hangup check below relies on.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = c.getInputStream();
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return body;
    }

    @Test
    public void remoteDeviceIsFoundAndReachedThroughRelayWhenP2pFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File root = new File(app.getFilesDir(), "plug");
        new File(root, "sda1").mkdirs();
        DeviceStandIn device = DeviceStandIn.start(root, "admin1234");
        device.setAnnouncing(false); // not on the phone's LAN
        // paired before: the device's row in the app's database
        String token = DeviceManager.associatedList.get(SettingsTestSupport.pairedIndex(app, device, "admin")).authToken;

        final CloudClientManager manager = CloudClientManager.getInstance(app);
        CloudStandIn cloud = CloudStandIn.start(manager.getSignalingDNS());
        cloud.announce(device.discoveryPacket());
        // With hole punching refused, the Relay_P2P connect below can only succeed over the relay.
        cloud.setHolePunching(false);
        EventBus.getDefault().register(this);
        try {
            // as the launcher does on start
            manager.connectCloudClient();
            idleUntil(() -> discovered != null);
            // Checked only after the event arrives, because registration comes before the relayed
            // packet.
            assertEquals(LinkNextCloudClient.CLIENT_STATE_REGISTERED, manager.getState());
            // the device's own packet, relayed as a peer-to-peer status
            assertEquals(device.uuid(), new String(discovered.data, 68, 36, "UTF-8"));
            // Bytes 168 to 170 of the relayed packet carry the status text that the cloud path
            // writes.
            assertEquals("p2p", new String(discovered.data, 168, 3, "UTF-8"));

            final RemoteTunnel tunnel = new RemoteTunnel(app, device.uuid(), token, 80);
            // Connection finishes asynchronously, so isConnected is polled next.
            tunnel.connect(ConnectionMode.Relay_P2P);
            idleUntil(tunnel::isConnected);
            // The tunnel is reached through a proxy on this phone at getProxyPort, not at the
            // device's address.
            assertEquals("localhost", tunnel.getHost());
            String base = "http://localhost:" + tunnel.getProxyPort();
            String storage = get(base + "/nextdrive.api?command_type=info&sub_command_type=storage&auth_token=" + token);
            // Passes the body as the failure message, so a wrong reply shows up in the report.
            assertTrue(storage, storage.contains("sda1"));

            tunnel.hangup();
            idleUntil(() -> !tunnel.isActive());
            // After hangup, the port must stop accepting connections. Each of up to 50 tries, 100
            // ms apart (about 5 s), either gets an answer or a SocketException. Only
            // ConnectException, meaning nothing is listening, ends the loop successfully.
            try {
                for (int i = 0; i < 50; i++) {
                    try {
                        get(base + "/nextdrive.api?command_type=info&sub_command_type=storage&auth_token=" + token);
                    } catch (SocketException cut) {
                        // Other SocketExceptions, such as a reset, are swallowed, and the loop
                        // tries again.
                        if (cut instanceof ConnectException) {
                            throw cut;
                        }
                        // a request in flight when destroy closed the proxy
                    }
                    Thread.sleep(100);
                }
                throw new AssertionError("the proxy outlived the call");
            } catch (ConnectException expected) {
                // destroy closed the proxy
            }
        } finally {
            EventBus.getDefault().unregister(this);
            manager.disconnectCloudClient();
            cloud.stop();
            device.stop();
        }
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals text exactly. It
     * returns at the first match.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void storageOfRemotePlugIsBrowsedThroughTheTunnel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File root = new File(app.getFilesDir(), "plug2");
        // Making the nested folder also makes sda1, which is the partition the screen must list.
        new File(root, "sda1/Holiday").mkdirs();
        DeviceStandIn device = DeviceStandIn.start(root, "admin1234");
        device.setAnnouncing(false); // not on the phone's LAN
        final int index = SettingsTestSupport.pairedIndex(app, device, "admin");

        final CloudClientManager manager = CloudClientManager.getInstance(app);
        CloudStandIn cloud = CloudStandIn.start(manager.getSignalingDNS());
        cloud.announce(device.discoveryPacket());
        // Registering discovery lets the relayed packet update the stored device entry. Without
        // it, isRemote would never turn true.
        CentralServiceDiscovery discovery = CentralServiceDiscovery.getInstance(app);
        try {
            // as the launcher does on start
            discovery.register();
            manager.connectCloudClient();
            // Waits until the paired entry is marked remote, so FileListActivity takes the cloud
            // path when it opens.
            idleUntil(() -> DeviceManager.associatedList.get(index).device.isRemote());

            // the launcher's tap on the plug
            Intent intent = new Intent(app, FileListActivity.class).putExtra("index", index);
            org.robolectric.android.controller.ActivityController<FileListActivity> screen =
                    Robolectric.buildActivity(FileListActivity.class, intent).setup();
            final FileListActivity activity = screen.get();
            // Passes once any TextView in the window reads "sda1", i.e. the storage reply came
            // back through the tunnel.
            idleUntil(() -> shows(activity.getWindow().getDecorView(), "sda1"));
            // Walks the screen through its lifecycle to the end, so it releases what it opened
            // before the servers stop.
            screen.pause().stop().destroy();
        } finally {
            // Cleanup reverses setup order, and it runs even when an assertion fails.
            discovery.unregister();
            manager.disconnectCloudClient();
            cloud.stop();
            device.stop();
        }
    }
}
