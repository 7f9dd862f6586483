/*
 * Stand-in for the cloud service behind the native cloud client libraries (libLinkNextCloudClient-Android,
 * libCloudClientTest): the signalling server the app registers with, which learns each device from the
 * discovery packets the device sends it, answers device status with them, and connects calls to the
 * device (peer-to-peer over UDP, or through the relay when hole punching fails). It runs on this
 * machine under the signalling host name of the app's "signaling_dns" setting; a device stand-in
 * announces itself to it with its discovery packet. The shadows in this package (named in
 * robolectric.properties) are the native methods that reach it.
 */
package standin.cloud;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CloudStandIn {

    /** Length of a discovery packet, and offsets of the fields the cloud reads from it. */
    static final int PACKET_LENGTH = 200;
    private static final int UUID_OFFSET = 8 + 8 + 2 + 2 + 32 + 16;
    private static final int UUID_LENGTH = 36;
    private static final int HTTP_PORT_OFFSET = 198;
    /** The connection type field ("ap", "sta", ...): a status relayed by the cloud says "p2p". */
    private static final int TYPE_OFFSET = 168;
    private static final int TYPE_LENGTH = 16;
    /** The device port the app calls for the device's HTTP API. */
    static final int DEVICE_HTTP_PORT = 80;

    private static final Map<String, CloudStandIn> RUNNING = new ConcurrentHashMap<String, CloudStandIn>();

    private final String host;
    private final Map<String, byte[]> announcements = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Integer> routes = new ConcurrentHashMap<String, Integer>();
    private volatile boolean holePunching = true;
    private volatile boolean relayServer = true;

    private CloudStandIn(String host) {
        this.host = host;
    }

    /**
     * Starts the cloud under the signalling host name the app is set to use.
     */
    public static CloudStandIn start(String signalingHost) {
        CloudStandIn cloud = new CloudStandIn(signalingHost);
        RUNNING.put(signalingHost, cloud);
        return cloud;
    }

    /** The cloud running under this signalling host name, or null. */
    static CloudStandIn find(String signalingHost) {
        return signalingHost == null ? null : RUNNING.get(signalingHost);
    }

    public String host() {
        return host;
    }

    /**
     * A device's announcement (its 200-byte discovery packet) reaching the cloud; it is what the
     * cloud answers device status with (as a device reached peer-to-peer, type "p2p"), and where
     * it connects calls to.
     */
    public void announce(byte[] discoveryPacket) {
        if (discoveryPacket.length == PACKET_LENGTH
                && new String(discoveryPacket, 0, 8, StandardCharsets.US_ASCII).equals("LINKNEXT")) {
            byte[] status = discoveryPacket.clone();
            byte[] type = "p2p".getBytes(StandardCharsets.US_ASCII);
            java.util.Arrays.fill(status, TYPE_OFFSET, TYPE_OFFSET + TYPE_LENGTH, (byte) 0);
            System.arraycopy(type, 0, status, TYPE_OFFSET, type.length);
            announcements.put(text(status, UUID_OFFSET, UUID_LENGTH), status);
        }
    }

    /** Whether UDP hole punching succeeds; when it does not, the app has to fall back to the relay. */
    public void setHolePunching(boolean works) {
        holePunching = works;
    }

    boolean holePunching() {
        return holePunching;
    }

    /** Whether the relay server can be reached; when it cannot, relay calls fail. */
    public void setRelayServer(boolean works) {
        relayServer = works;
    }

    boolean relayServer() {
        return relayServer;
    }

    /** Connects calls for another device port (e.g. MQTT) of this device to a loopback port. */
    public void route(String deviceUuid, int devicePort, int loopbackPort) {
        routes.put(deviceUuid + ":" + devicePort, loopbackPort);
    }

    /** True once a discovery packet of this device has arrived. */
    public boolean knows(String deviceUuid) {
        return announcements.containsKey(deviceUuid);
    }

    public void stop() {
        RUNNING.remove(host, this);
    }

    /** The last discovery packet of the device, or null when it never announced itself. */
    byte[] announcement(String deviceUuid) {
        return announcements.get(deviceUuid);
    }

    /**
     * Loopback port a call to devicePort of the device reaches: its HTTP API port from its
     * announcement, or a routed port; null when unknown.
     */
    Integer targetPort(String deviceUuid, int devicePort) {
        Integer routed = routes.get(deviceUuid + ":" + devicePort);
        if (routed != null) {
            return routed;
        }
        byte[] packet = announcements.get(deviceUuid);
        if (packet == null || devicePort != DEVICE_HTTP_PORT) {
            return null;
        }
        return ByteBuffer.wrap(packet).getShort(HTTP_PORT_OFFSET) & 0xffff;
    }

    private static String text(byte[] b, int offset, int length) {
        int end = offset;
        while (end < offset + length && b[end] != 0) {
            end++;
        }
        return new String(b, offset, end - offset, StandardCharsets.UTF_8);
    }
}
