/*
 * Stand-in for the plug (the device) on this machine: answers the app's HTTP/XML API on /nextdrive.api,
 * serves the file URLs it hands out (sizes, types, byte ranges) and sends the 200-byte UDP discovery
 * packet the app listens for, with this machine's loopback address and its own HTTP port. Its storage
 * is a real folder (each sub-folder a partition), its optical drive holds an audio disc of generated
 * WAV tracks (partition "sr0"), and it keeps passwords, tokens, Wi-Fi and settings in memory.
 */
package standin.device;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class DeviceStandIn {

    /** The UDP port the app's ServiceDiscoveryTask binds to receive discovery packets. */
    public static final int APP_DISCOVERY_PORT = 54321;

    /** Capability bits announced by default: storage (0x10000) and an optical drive (0x100000). */
    public static final long DEFAULT_CAPABILITY = 0x10000L | 0x100000L;

    static final String DEFAULT_SIGNALING_DNS = "signaling.cloud.example";

    final File root;
    final InetAddress address = InetAddress.getLoopbackAddress();
    private final String uuid = UUID.randomUUID().toString();
    private final SecureRandom random = new SecureRandom();

    private HttpServer server;
    private ExecutorService workers;
    private ScheduledExecutorService announcer;
    private volatile boolean announcing = true;
    private int discoveryPort = APP_DISCOVERY_PORT;

    // settings and credentials
    String adminPassword;
    String guestPassword = "";
    String guestAccess = "0";
    String deviceName;
    String debug = "0";
    String signalingDns = DEFAULT_SIGNALING_DNS;
    String uploadUrl = "";
    String hiddenSsid = "0";
    String software = "2.0.1200";
    final String build;
    int model = 7;
    long capability = DEFAULT_CAPABILITY;
    long firmwareBytes;
    /** token -> {app uuid, role} */
    final Map<String, String[]> tokens = new LinkedHashMap<String, String[]>();

    // storage
    final Set<String> ejected = new HashSet<String>();
    final Map<String, Long> capacity = new LinkedHashMap<String, Long>();
    final AudioDisc disc;

    // Wi-Fi
    final List<WifiNetwork> networks = new ArrayList<WifiNetwork>();
    WifiNetwork connected;
    boolean scanned;

    final Recordings recordings;

    private DeviceStandIn(File root, String adminPassword) throws IOException {
        this.root = root;
        this.adminPassword = adminPassword == null ? "" : adminPassword;
        this.deviceName = defaultName();
        this.build = String.valueOf(System.currentTimeMillis() / 86400000L);
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("cannot create " + root);
        }
        if (partitionDirs().isEmpty() && !new File(root, "sda1").mkdir()) {
            throw new IOException("cannot create a partition in " + root);
        }
        this.disc = AudioDisc.generate();
        this.recordings = new Recordings(this);
        seedNetworks();
        // a device already set up is on the home Wi-Fi; a fresh one runs its own access point
        this.connected = this.adminPassword.length() == 0 ? null : networks.get(0);
    }

    /**
     * Starts the device on a free loopback port, announcing itself every second. An empty or null
     * admin password is a device not yet set up: discovery mode 0, type "ap" (its own access point)
     * until a station config joins it to a network in range.
     */
    public static DeviceStandIn start(File root, String adminPassword) throws IOException {
        DeviceStandIn device = new DeviceStandIn(root, adminPassword);
        device.server = HttpServer.create(new InetSocketAddress(device.address, 0), 0);
        device.server.createContext("/", new DeviceHttp(device));
        device.workers = Executors.newCachedThreadPool(daemon("standin-device-http"));
        device.server.setExecutor(device.workers);
        device.server.start();
        device.announcer = Executors.newSingleThreadScheduledExecutor(daemon("standin-device-announce"));
        final DeviceStandIn d = device;
        device.announcer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (d.announcing) {
                    try {
                        d.announce();
                    } catch (IOException e) {
                        // the next period tries again
                    }
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
        return device;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address the device serves and announces (this machine's loopback address). */
    public String host() {
        return address.getHostAddress();
    }

    public String uuid() {
        return uuid;
    }

    /** Sends one discovery packet to the app's discovery port on this machine. */
    public void announce() throws IOException {
        byte[] packet = discoveryPacket();
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.send(new DatagramPacket(packet, packet.length, address, discoveryPort));
        } finally {
            socket.close();
        }
    }

    /** Turns the once-a-second announcement on or off (off: the app sees the device go stale). */
    public void setAnnouncing(boolean on) {
        announcing = on;
    }

    public void stop() {
        announcing = false;
        if (announcer != null) {
            announcer.shutdownNow();
        }
        if (server != null) {
            server.stop(0);
        }
        if (workers != null) {
            workers.shutdownNow();
        }
        disc.delete();
    }

    // ----- state that tests set up or check -----

    public synchronized String deviceName() {
        return deviceName;
    }

    public synchronized String adminPassword() {
        return adminPassword;
    }

    public synchronized String guestPassword() {
        return guestPassword;
    }

    public synchronized boolean guestAccess() {
        return "1".equals(guestAccess);
    }

    /** SSID of the Wi-Fi the device is joined to, or null when it runs its own access point. */
    public synchronized String connectedSsid() {
        return connected == null ? null : connected.ssid;
    }

    public synchronized String debug() {
        return debug;
    }

    public synchronized String signalingDns() {
        return signalingDns;
    }

    public synchronized String uploadUrl() {
        return uploadUrl;
    }

    public synchronized boolean hiddenSsid() {
        return "1".equals(hiddenSsid);
    }

    /** Bytes of the last firmware image received (0 when none). */
    public synchronized long firmwareBytes() {
        return firmwareBytes;
    }

    public synchronized boolean discInserted() {
        return disc.inserted;
    }

    /** Puts the audio disc (back) into the drive. */
    public synchronized void insertDisc() {
        disc.insert();
        ejected.remove(AudioDisc.PARTITION);
    }

    /** Model/device type announced and used for firmware: 7 plug, 10 cube. */
    public synchronized void setModel(int model) {
        this.model = model;
    }

    public synchronized void setCapability(long flags) {
        this.capability = flags;
    }

    public synchronized void setSoftware(String version) {
        this.software = version;
    }

    /** Limits a partition to the given size in bytes (free space = size - bytes used). */
    public synchronized void setCapacity(String partition, long bytes) {
        capacity.put(partition, bytes);
    }

    /** Told of each token the device issues, e.g. by the hub's MQTT broker stand-in that takes the same logins. */
    public interface TokenListener {
        void tokenIssued(String appUuid, String token);
    }

    private TokenListener tokenListener;

    public synchronized void setTokenListener(TokenListener listener) {
        tokenListener = listener;
    }

    /** Associates an app as a test would find it already paired; returns its token. */
    public synchronized String issueToken(String appUuid, String role) {
        Iterator<Map.Entry<String, String[]>> it = tokens.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue()[0].equals(appUuid)) {
                it.remove();
            }
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = hex(bytes);
        tokens.put(token, new String[] {appUuid, role});
        if (tokenListener != null) {
            tokenListener.tokenIssued(appUuid, token);
        }
        return token;
    }

    /** Records a sensor event (what the hub stores when an accessory reports); returns its id. */
    public long addAccessoryEvent(String accessoryUid, String srvType, String charType, String value, long timestampMs) {
        return recordings.addEvent(accessoryUid, srvType, charType, value, timestampMs);
    }

    /**
     * Stores a camera recording of the given video file with a snapshot taken at timestampMs, linked
     * to the given accessory events; returns the recording id.
     */
    public long addRecording(File video, long timestampMs, int lengthMs, long... eventIds) throws IOException {
        return recordings.addRecording(video, timestampMs, lengthMs, eventIds);
    }

    /** Adds a network the device can see (security "WPA2-PSK", "WEP" or "NONE"). */
    public synchronized void addWifiNetwork(String ssid, String security, String passphrase, boolean hidden) {
        networks.add(new WifiNetwork(ssid, bssidFor(networks.size() + 1), security, passphrase, hidden,
                -40 - 10 * networks.size()));
    }

    // ----- internals -----

    synchronized String roleOf(String token) {
        String[] entry = tokens.get(token);
        return entry == null ? null : entry[1];
    }

    synchronized void revokeRole(String role) {
        Iterator<Map.Entry<String, String[]>> it = tokens.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue()[1].equals(role)) {
                it.remove();
            }
        }
    }

    synchronized void resetToDefault() {
        adminPassword = "";
        guestPassword = "";
        guestAccess = "0";
        deviceName = defaultName();
        debug = "0";
        signalingDns = DEFAULT_SIGNALING_DNS;
        uploadUrl = "";
        hiddenSsid = "0";
        tokens.clear();
        connected = null;
        scanned = false;
    }

    /** Partition folders: the non-hidden sub-folders of root, by name. */
    List<File> partitionDirs() {
        List<File> result = new ArrayList<File>();
        File[] dirs = root.listFiles();
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                if (dir.isDirectory() && !dir.getName().startsWith(".")
                        && !dir.getName().equals(AudioDisc.PARTITION)) {
                    result.add(dir);
                }
            }
        }
        return result;
    }

    /** The folder of a mounted partition, or null. */
    synchronized File partition(String name) {
        if (name == null || ejected.contains(name)) {
            return null;
        }
        if (name.equals(AudioDisc.PARTITION)) {
            return disc.inserted ? disc.dir : null;
        }
        for (File dir : partitionDirs()) {
            if (dir.getName().equals(name)) {
                return dir;
            }
        }
        return null;
    }

    /**
     * The 200-byte discovery packet as the device sends it now (also what its BLE beacon
     * characteristic and the cloud's device-status reply carry).
     */
    public synchronized byte[] discoveryPacket() {
        ByteBuffer b = ByteBuffer.allocate(200); // big-endian
        putString(b, "LINKNEXT", 8);
        putString(b, "SRVCDSCY", 8);
        b.putShort((short) 2);
        b.putShort((short) model); // device type
        putString(b, deviceName, 32);
        putString(b, "", 16);
        putString(b, uuid, 36);
        putString(b, address.getHostAddress(), 16);
        putString(b, "", 46); // no IPv6 address served
        b.putShort((short) 0); // priority
        putString(b, connected != null ? "sta" : "ap", 16);
        b.putShort((short) port());
        b.putShort((short) 0); // retries
        b.putShort((short) 0); // timeout
        b.putShort((short) model);
        b.putShort((short) (adminPassword.length() == 0 ? 0 : 1));
        b.putInt((int) capability);
        b.putShort((short) port());
        return b.array();
    }

    private static void putString(ByteBuffer b, String s, int length) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(bytes.length, length);
        b.put(bytes, 0, n);
        for (int i = n; i < length; i++) {
            b.put((byte) 0);
        }
    }

    private String defaultName() {
        return "Plug-" + uuid.substring(0, 4).toUpperCase();
    }

    private void seedNetworks() {
        addWifiNetwork("HomeWiFi", "WPA2-PSK", "homewifi123", false);
        addWifiNetwork("CafeOpen", "NONE", "", false);
        addWifiNetwork("OldRouter", "WEP", "abcde", false);
        addWifiNetwork("HiddenNet", "WPA2-PSK", "hidden1234", true);
    }

    private String bssidFor(int n) {
        return String.format("02:%s:%s:00:00:%02x", uuid.substring(0, 2), uuid.substring(2, 4), n);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static String sha1Hex(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }

    /** One network in the device's radio range. */
    static final class WifiNetwork {
        final String ssid;
        final String bssid;
        final String security;
        final String passphrase;
        final boolean hidden;
        final int signal;

        WifiNetwork(String ssid, String bssid, String security, String passphrase, boolean hidden, int signal) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.security = security;
            this.passphrase = passphrase;
            this.hidden = hidden;
            this.signal = signal;
        }

        String hashId() {
            return sha1Hex(bssid + ssid).substring(0, 8);
        }

        /** The set_config vocabulary: none, wep or wpapsk. */
        String securityType() {
            String s = security.toLowerCase();
            return s.contains("wpa") ? "wpapsk" : s.contains("wep") ? "wep" : "none";
        }
    }

    /**
     * Runs the device until the process ends: {@code DeviceStandIn <storage folder> [admin password]}.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: DeviceStandIn <storage folder> [admin password]");
            System.exit(2);
        }
        DeviceStandIn device = start(new File(args[0]), args.length > 1 ? args[1] : "");
        System.out.println("device stand-in " + device.uuid() + " \"" + device.deviceName() + "\" on http://"
                + device.host() + ":" + device.port() + "/nextdrive.api, storage " + device.root.getAbsolutePath()
                + ", announcing to udp " + device.host() + ":" + device.discoveryPort);
        Thread.currentThread().join();
    }
}
