/*
 * Stand-in for the plug's Bluetooth LE side (its GATT service 4c80da20-...), played through
 * Robolectric's Bluetooth shadows: it advertises the service to the phone's LE scans and answers
 * each characteristic from the state of the device stand-in it belongs to (standin.device), which it
 * reaches the way the plug's own BLE daemon reaches its configuration: over the device's HTTP API on
 * loopback. Values travel in chunks of a header byte (0x80 = more follows) and up to 19 bytes.
 */
package standin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.device.DeviceStandIn;

/**
 * The plug's BLE face. {@link #start} makes the phone BLE-capable, gives the plug a Bluetooth
 * address and name, and advertises the service every second to the adapter's LE scans while the
 * phone's Bluetooth is on. Each connectGatt to that address is one session: the phone connects,
 * discovers the service and reads and writes the characteristics below; every callback reaches the
 * app on the main looper after the call that caused it, as on a phone.
 * <ul>
 * <li>{@link #UID} read: the device uuid.</li>
 * <li>{@link #INFO} read: the 200-byte discovery packet, its connection kind (16 bytes at offset 168)
 * "ble": the way this packet reached the phone, as "sta"/"ap" tell of the LAN and "p2p" of the cloud.</li>
 * <li>{@link #AUTH} read: "not_required" while the device has no admin password, "authenticated"
 * once this session is, else a challenge; write: SHA-256 of (password + challenge), the admin
 * password (role admin) or, while guest access is on, the guest password (role guest). A wrong
 * answer replaces the challenge.</li>
 * <li>{@link #PASSWORD} write "admin:&lt;password&gt;" (or "guest:..."): sets that password (allowed
 * when the device has no admin password yet, or to an admin session); the session is then
 * authenticated with it.</li>
 * <li>{@link #ASSOCIATION} write the app uuid, read "role:token": the device associates the app
 * with the password this session authenticated with.</li>
 * <li>{@link #WIFI_SCAN} write "DoScan" (an admin session makes the device scan); read the device's
 * scan list XML, or "permission_denied" for a session that is not admin.</li>
 * <li>{@link #WIFI_CONFIG} write "hashid=&lt;id&gt;[&amp;passphrase=&lt;key&gt;]" and
 * {@link #WIFI_CONFIG_HIDDEN} write "ssid=..&amp;passphrase=..&amp;security=none|wep|wpapsk&amp;scan_ssid=1"
 * (form-encoded): the device takes that station config (admin sessions only; otherwise the write
 * fails with GATT_WRITE_NOT_PERMITTED).</li>
 * </ul>
 */
public final class BlePlugStandIn {
    public static final UUID SERVICE = UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f");
    public static final UUID UID = UUID.fromString("e9d78f60-5c47-4545-8e88-ba6fd286f017");
    public static final UUID INFO = UUID.fromString("a2f70f13-2976-4ae5-9d34-d0de54149d37");
    public static final UUID AUTH = UUID.fromString("443d489c-dba1-46f1-9f6a-de8b948d6091");
    public static final UUID PASSWORD = UUID.fromString("7635a2a9-4435-4e2b-9058-32e0a1aa1232");
    public static final UUID ASSOCIATION = UUID.fromString("04af4c93-75c8-41fd-bfe4-6aba90bf20d6");
    public static final UUID WIFI_SCAN = UUID.fromString("fb74841f-d6c6-4ca9-a39d-95cdea9fcbaf");
    public static final UUID WIFI_CONFIG = UUID.fromString("0db02228-bfcc-4cd6-a822-e28da81f20ca");
    public static final UUID WIFI_CONFIG_HIDDEN = UUID.fromString("03d53157-6219-5f82-074f-138bf35034b1");

    /** Where the packet's 16-byte connection kind starts: 8+8+2+2+32+16+36+16+46+2. */
    private static final int TYPE_OFFSET = 168;
    /** The app id the plug's own BLE daemon uses with the device API. */
    private static final String DAEMON_ID = "ble-gatt-daemon";
    private static final long ADVERTISING_INTERVAL_MS = 1000;
    private static final int RSSI = -55;

    private final DeviceStandIn device;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice bluetoothDevice;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Session> sessions = new ArrayList<Session>();
    private final SecureRandom random = new SecureRandom();
    private boolean advertising = true;
    private boolean stopped;

    private final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            if (stopped) {
                return;
            }
            if (advertising && adapter.isEnabled()) {
                byte[] record = scanRecord();
                for (BluetoothAdapter.LeScanCallback callback
                        : new ArrayList<BluetoothAdapter.LeScanCallback>(Shadows.shadowOf(adapter).getLeScanCallbacks())) {
                    callback.onLeScan(bluetoothDevice, RSSI, record.clone());
                }
            }
            main.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    private BlePlugStandIn(Context context, DeviceStandIn device) {
        this.device = device;
        Shadows.shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        bluetoothDevice = adapter.getRemoteDevice(addressOf(device.uuid()));
        ShadowBluetoothDevice shadow = Shadows.shadowOf(bluetoothDevice);
        shadow.setName(device.deviceName());
        shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                final Session session = new Session(gatt);
                sessions.add(session);
                // The app's callback is in place once connectGatt has returned.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        session.attach();
                    }
                });
            }
        });
    }

    /**
     * Powers the plug's Bluetooth on: the phone gets the BLE feature (its Bluetooth adapter stays
     * as the test set it), and the plug advertises every second from now on.
     */
    public static BlePlugStandIn start(Context context, DeviceStandIn device) {
        BlePlugStandIn plug = new BlePlugStandIn(context, device);
        plug.main.post(plug.advertiser);
        return plug;
    }

    /** The plug's Bluetooth address (derived from its device uuid). */
    public String address() {
        return bluetoothDevice.getAddress();
    }

    public BluetoothDevice bluetoothDevice() {
        return bluetoothDevice;
    }

    /** Stops or resumes the advertisements (a plug out of range, or back). */
    public void setAdvertising(boolean on) {
        advertising = on;
    }

    /** Switches the plug's Bluetooth off: no more advertisements, open connections drop. */
    public void stop() {
        stopped = true;
        main.removeCallbacks(advertiser);
        Shadows.shadowOf(bluetoothDevice).setGattConnectionInterceptor(null);
        for (Session session : sessions) {
            if (Shadows.shadowOf(session.gatt).isConnected()) {
                session.gatt.disconnect();
            }
        }
        sessions.clear();
    }

    /** A locally administered address from the first five bytes of the device uuid. */
    private static String addressOf(String uuid) {
        String hex = uuid.replace("-", "").toUpperCase();
        StringBuilder sb = new StringBuilder("02");
        for (int i = 0; i < 10; i += 2) {
            sb.append(':').append(hex, i, i + 2);
        }
        return sb.toString();
    }

    /** Advertisement (flags, the 128-bit service uuid) plus scan response (the name), 62 bytes. */
    private byte[] scanRecord() {
        byte[] record = new byte[62];
        int p = 0;
        record[p++] = 2;
        record[p++] = 0x01;
        record[p++] = 0x06;
        record[p++] = 17;
        record[p++] = 0x07;
        long lsb = SERVICE.getLeastSignificantBits();
        long msb = SERVICE.getMostSignificantBits();
        for (int k = 0; k < 8; k++) {
            record[p + k] = (byte) (lsb >>> (8 * k));
            record[p + 8 + k] = (byte) (msb >>> (8 * k));
        }
        p += 16;
        byte[] name = device.deviceName().getBytes(StandardCharsets.UTF_8);
        int n = Math.min(name.length, record.length - p - 2);
        record[p++] = (byte) (n + 1);
        record[p++] = 0x09;
        System.arraycopy(name, 0, record, p, n);
        return record;
    }

    // ----- one connection -----

    /** One GATT connection: the service it shows, what the phone has written and is reading, and its authentication. */
    private final class Session extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        BluetoothGattCallback app;
        final Map<UUID, ByteArrayOutputStream> incoming = new HashMap<UUID, ByteArrayOutputStream>();
        final Map<UUID, Deque<byte[]>> outgoing = new HashMap<UUID, Deque<byte[]>>();
        String challenge;
        String role;
        String password;
        String appUuid;

        Session(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        void attach() {
            if (stopped) {
                return;
            }
            ShadowBluetoothGatt shadow = Shadows.shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            int read = BluetoothGattCharacteristic.PROPERTY_READ;
            int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
            addCharacteristic(service, UID, read);
            addCharacteristic(service, INFO, read);
            addCharacteristic(service, AUTH, read | write);
            addCharacteristic(service, PASSWORD, write);
            addCharacteristic(service, ASSOCIATION, read | write);
            addCharacteristic(service, WIFI_SCAN, read | write);
            addCharacteristic(service, WIFI_CONFIG, write);
            addCharacteristic(service, WIFI_CONFIG_HIDDEN, write);
            shadow.addDiscoverableService(service);
            gatt.connect();
        }

        private void addCharacteristic(BluetoothGattService service, UUID uuid, int properties) {
            int permissions = ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0
                    ? BluetoothGattCharacteristic.PERMISSION_READ : 0)
                    | ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                    ? BluetoothGattCharacteristic.PERMISSION_WRITE : 0);
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
            // Robolectric's read shadow answers only a characteristic that holds a value
            characteristic.setValue(new byte[0]);
            service.addCharacteristic(characteristic);
        }

        // The shadows call these synchronously; the app hears of them afterwards on the main looper.

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // a new link starts a new session
                incoming.clear();
                outgoing.clear();
                challenge = null;
                role = null;
                password = null;
                appUuid = null;
            }
            main.post(new Runnable() {
                @Override
                public void run() {
                    app.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    app.onServicesDiscovered(g, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            final byte[] chunk = nextChunk(c.getUuid());
            c.setValue(chunk);
            main.post(new Runnable() {
                @Override
                public void run() {
                    // as the platform does since API 33: the new callback, then the deprecated one
                    app.onCharacteristicRead(g, c, chunk, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, int status) {
            final int result = status == BluetoothGatt.GATT_SUCCESS ? received(c.getUuid(), c.getValue()) : status;
            main.post(new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicWrite(g, c, result);
                }
            });
        }

        /** The next chunk of the characteristic's value, computing the value when a new read starts. */
        private byte[] nextChunk(UUID uuid) {
            Deque<byte[]> chunks = outgoing.get(uuid);
            if (chunks == null || chunks.isEmpty()) {
                chunks = split(valueOf(uuid));
                outgoing.put(uuid, chunks);
            }
            return chunks.poll();
        }

        private Deque<byte[]> split(byte[] value) {
            Deque<byte[]> chunks = new ArrayDeque<byte[]>();
            int offset = 0;
            do {
                int n = Math.min(19, value.length - offset);
                byte[] chunk = new byte[n + 1];
                chunk[0] = (byte) (value.length - offset > 19 ? 0x80 : 0);
                System.arraycopy(value, offset, chunk, 1, n);
                chunks.add(chunk);
                offset += n;
            } while (offset < value.length);
            return chunks;
        }

        /** Takes one written chunk; on the last one acts on the whole value. Returns the GATT status. */
        private int received(UUID uuid, byte[] chunk) {
            if (chunk == null || chunk.length == 0) {
                return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
            }
            ByteArrayOutputStream buffer = incoming.get(uuid);
            if (buffer == null) {
                buffer = new ByteArrayOutputStream();
                incoming.put(uuid, buffer);
            }
            buffer.write(chunk, 1, chunk.length - 1);
            if ((chunk[0] & 0x80) != 0) {
                return BluetoothGatt.GATT_SUCCESS;
            }
            incoming.remove(uuid);
            return written(uuid, buffer.toByteArray());
        }

        private byte[] valueOf(UUID uuid) {
            if (uuid.equals(UID)) {
                return bytes(device.uuid());
            } else if (uuid.equals(INFO)) {
                byte[] packet = device.discoveryPacket();
                Arrays.fill(packet, TYPE_OFFSET, TYPE_OFFSET + 16, (byte) 0);
                System.arraycopy(bytes("ble"), 0, packet, TYPE_OFFSET, 3);
                return packet;
            } else if (uuid.equals(AUTH)) {
                if (device.adminPassword().length() == 0) {
                    return bytes("not_required");
                }
                if (role != null) {
                    return bytes("authenticated");
                }
                if (challenge == null) {
                    challenge = newChallenge();
                }
                return bytes(challenge);
            } else if (uuid.equals(ASSOCIATION)) {
                return bytes(associate());
            } else if (uuid.equals(WIFI_SCAN)) {
                if (!"admin".equals(role)) {
                    return bytes("permission_denied");
                }
                String xml = api("wifi", "get_scan_result");
                return bytes(xml == null ? "" : xml);
            }
            return new byte[0];
        }

        private int written(UUID uuid, byte[] value) {
            String text = new String(value, StandardCharsets.UTF_8);
            if (uuid.equals(AUTH)) {
                checkAnswer(value);
                return BluetoothGatt.GATT_SUCCESS;
            } else if (uuid.equals(PASSWORD)) {
                return setPassword(text) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            } else if (uuid.equals(ASSOCIATION)) {
                if (role == null) {
                    return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
                }
                appUuid = text;
                return BluetoothGatt.GATT_SUCCESS;
            } else if (uuid.equals(WIFI_SCAN)) {
                if ("admin".equals(role) && text.equals("DoScan")) {
                    api("wifi", "do_scan");
                }
                return BluetoothGatt.GATT_SUCCESS;
            } else if (uuid.equals(WIFI_CONFIG) || uuid.equals(WIFI_CONFIG_HIDDEN)) {
                if (!"admin".equals(role)) {
                    return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
                }
                Map<String, String> config = uuid.equals(WIFI_CONFIG) ? knownNetworkConfig(text) : form(text);
                return config != null && "<done/>".equals(api("wifi", "set_config", flatten(config)))
                        ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
            }
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }

        private void checkAnswer(byte[] answer) {
            String admin = device.adminPassword();
            String guest = device.guestPassword();
            if (challenge != null && admin.length() > 0 && Arrays.equals(answer, sha256(admin + challenge))) {
                role = "admin";
                password = admin;
            } else if (challenge != null && device.guestAccess() && guest != null && guest.length() > 0
                    && Arrays.equals(answer, sha256(guest + challenge))) {
                role = "guest";
                password = guest;
            }
            // a challenge is good for one answer
            challenge = null;
        }

        private boolean setPassword(String text) {
            int colon = text.indexOf(':');
            String target = colon < 0 ? "" : text.substring(0, colon);
            String newPassword = colon < 0 ? "" : text.substring(colon + 1);
            boolean fresh = device.adminPassword().length() == 0;
            if (!(target.equals("admin") || target.equals("guest")) || newPassword.length() == 0
                    || !(fresh || "admin".equals(role))) {
                return false;
            }
            String old = fresh ? newPassword : device.adminPassword();
            if (!"<done/>".equals(api("security", "set_password", "target", target, "new_password", newPassword,
                    "password", old))) {
                return false;
            }
            if (target.equals("admin")) {
                role = "admin";
                password = newPassword;
            }
            return true;
        }

        /** "role:token" from the device's association of the written app uuid, or "permission_denied". */
        private String associate() {
            if (role == null || appUuid == null) {
                return "permission_denied";
            }
            String reply = apiAs(null, "security", "associate", "uuid", appUuid, "password", password);
            Map<String, String> a = reply == null ? null : attributes(reply, "assoication");
            if (a == null || a.get("auth_token") == null) {
                return "permission_denied";
            }
            return a.get("role") + ":" + a.get("auth_token");
        }

        /** hashid=..[&passphrase=..] (not encoded) -> the set_config of that network from the scan list. */
        private Map<String, String> knownNetworkConfig(String text) {
            String hashId = text;
            String passphrase = null;
            int p = text.indexOf("&passphrase=");
            if (p >= 0) {
                hashId = text.substring(0, p);
                passphrase = text.substring(p + "&passphrase=".length());
            }
            if (!hashId.startsWith("hashid=")) {
                return null;
            }
            hashId = hashId.substring("hashid=".length());
            String xml = api("wifi", "get_scan_result");
            Matcher m = Pattern.compile("<ap\\s[^>]*>").matcher(xml == null ? "" : xml);
            while (m.find()) {
                Map<String, String> ap = attributes(m.group(), "ap");
                if (ap != null && hashId.equals(ap.get("hashid"))) {
                    String security = String.valueOf(ap.get("security")).toUpperCase();
                    Map<String, String> config = new LinkedHashMap<String, String>();
                    config.put("ssid", ap.get("ssid"));
                    config.put("bssid", ap.get("bssid"));
                    config.put("security", security.contains("WPA") ? "wpapsk" : security.contains("WEP") ? "wep" : "none");
                    if (passphrase != null) {
                        config.put("passphrase", passphrase);
                    }
                    return config;
                }
            }
            return null;
        }

        private String newChallenge() {
            byte[] b = new byte[8];
            random.nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        }
    }

    // ----- the device's HTTP API on loopback -----

    /** A call as the plug's BLE daemon (an admin of its own device). */
    private String api(String command, String sub, String... params) {
        return apiAs(device.issueToken(DAEMON_ID, "admin"), command, sub, params);
    }

    /** The reply's XML (without declaration), or null when the device refused or could not be reached. */
    private String apiAs(String token, String command, String sub, String... params) {
        try {
            StringBuilder url = new StringBuilder("http://").append(device.host()).append(':').append(device.port())
                    .append("/nextdrive.api?command_type=").append(command).append("&sub_command_type=").append(sub);
            for (int i = 0; i + 1 < params.length; i += 2) {
                url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            if (token != null) {
                url.append("&auth_token=").append(token);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            try {
                if (connection.getResponseCode() != 200) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8).replaceFirst("^<\\?xml[^>]*\\?>\\s*", "");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static String[] flatten(Map<String, String> config) {
        List<String> params = new ArrayList<String>(Arrays.asList("target", "sta"));
        for (Map.Entry<String, String> e : config.entrySet()) {
            params.add(e.getKey());
            params.add(e.getValue());
        }
        return params.toArray(new String[0]);
    }

    /** a=1&b=2, form-decoded; null when a pair is malformed. */
    private static Map<String, String> form(String text) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        try {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) {
                    return null;
                }
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
        return values;
    }

    /** The attributes of the first element of that name in the XML, unescaped; null when there is none. */
    private static Map<String, String> attributes(String xml, String element) {
        Matcher m = Pattern.compile("<" + element + "((?:\\s+[\\w:-]+=\"[^\"]*\")*)\\s*/?>").matcher(xml);
        if (!m.find()) {
            return null;
        }
        Map<String, String> values = new HashMap<String, String>();
        Matcher a = Pattern.compile("([\\w:-]+)=\"([^\"]*)\"").matcher(m.group(1));
        while (a.find()) {
            values.put(a.group(1), a.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&apos;", "'").replace("&amp;", "&"));
        }
        return values;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
