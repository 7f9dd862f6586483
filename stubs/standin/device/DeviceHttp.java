/*
 * HTTP side of the device stand-in (see DeviceStandIn): the /nextdrive.api commands (XML replies, JSON for
 * the accessory commands), the file URLs of its partitions with byte ranges, the recordings' video and
 * snapshot URLs, and the ISRC look-up of its disc's tracks in the MusicBrainz reply layout.
 */
package standin.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Serves a device's HTTP interface from the shared DeviceStandIn by routing on the request path:
 * API commands, recording files, ISRC look-ups, and otherwise files on its partitions, with byte
 * ranges. API commands first pass a token and role check (guests are barred from admin commands
 * and admin writes), then read or change device state while holding the device's lock. Uploads and
 * firmware bodies are copied outside that lock. Any failure is thrown as Status or
 * RuntimeException and turned into an HTTP status by handle. Every response closes its connection.
 */
final class DeviceHttp implements HttpHandler {

    static final String API = "/nextdrive.api";
    static final String RECORDINGS = "/.rec/";
    static final String ISRC = "/ws/2/isrc/";

    /** Commands a phone may send before it holds a token; each checks its own password. */
    private static final String[] OPEN = {"info/nextdrive", "security/associate", "security/authenticate",
            "security/set_password", "system/reset_to_default", "system/firmware_update"};
    /** Commands that ignore a (possibly stale) token. */
    private static final String[] TOKEN_IGNORED = {"security/associate", "security/authenticate"};
    /** Commands a guest may not send at all. */
    private static final String[] ADMIN_ONLY = {"security/set_password", "system/reset_to_default",
            "system/firmware_update", "system/device_name", "wifi/set_config"};
    /** Commands a guest may only read (without "value"). */
    private static final String[] ADMIN_WRITE = {"security/guest_access", "system/debug", "system/signaling_dns",
            "system/upload_url", "wifi/hidden_ssid"};

    private static final String DONE = "<done/>";
    private static final String FAILED = "<failed/>";

    private static final Map<String, String> MIME = new HashMap<String, String>();

    static {
        String[] types = {"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "bmp", "image/bmp", "webp", "image/webp", "mp4", "video/mp4", "m4v", "video/mp4",
                "mkv", "video/x-matroska", "avi", "video/x-msvideo", "mov", "video/quicktime", "3gp", "video/3gpp",
                "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "wav", "audio/x-wav",
                "flac", "audio/flac", "ogg", "audio/ogg", "txt", "text/plain", "pdf", "application/pdf",
                "zip", "application/zip", "vcf", "text/x-vcard"};
        for (int i = 0; i < types.length; i += 2) {
            MIME.put(types[i], types[i + 1]);
        }
    }

    private final DeviceStandIn device;

    DeviceHttp(DeviceStandIn device) {
        this.device = device;
    }

    /** An HTTP status other than 200, with an optional XML body. */
    static final class Status extends Exception {
        final int code;
        final String body;

        Status(int code, String body) {
            super("HTTP " + code);
            this.code = code;
            this.body = body;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        // Each request on a connection of its own: the app's client then never sends a request,
        // such as a streamed upload that it can't send again, on a connection the server has closed.
        ex.getResponseHeaders().set("Connection", "close");
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals(API)) {
                api(ex);
            } else if (path.startsWith(RECORDINGS)) {
                recording(ex, path.substring(RECORDINGS.length()));
            } else if (path.startsWith(ISRC)) {
                isrc(ex, path.substring(ISRC.length()));
            } else {
                file(ex, path);
            }
        } catch (Status s) {
            drain(ex);
            byte[] body = s.body == null ? new byte[0] : xmlBytes(s.body);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(s.code, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            drain(ex);
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    // ----- /nextdrive.api -----

    private void api(HttpExchange ex) throws IOException, Status {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String command = q.get("command_type") + "/" + q.get("sub_command_type");
        String token = q.get("auth_token");
        String role = null;
        if (!in(command, TOKEN_IGNORED)) {
            if (token != null) {
                role = device.roleOf(token);
                if (role == null) {
                    throw new Status(401, null);
                }
            } else if (!in(command, OPEN)) {
                throw new Status(401, null);
            }
        }
        if ("guest".equals(role) && (in(command, ADMIN_ONLY) || (in(command, ADMIN_WRITE) && q.containsKey("value")))) {
            throw new Status(403, null);
        }
        if (command.startsWith("accessory/")) {
            String reply = device.recordings.handle(q.get("sub_command_type"), readBody(ex));
            send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (command.equals("file/get_exif_thumbnail")) {
            File f = resolve(q.get("target"), q.get("name"));
            byte[] jpeg = f == null || !f.isFile() ? null : Images.thumbnail(f);
            if (jpeg == null) {
                throw new Status(404, null);
            }
            send(ex, 200, "image/jpeg", jpeg);
            return;
        }
        String reply;
        if (command.equals("file/upload")) {
            reply = upload(ex, q);
        } else if (command.equals("system/firmware_update")) {
            reply = firmware(ex, q);
        } else {
            drain(ex);
            reply = command(command, q);
        }
        send(ex, 200, "text/xml; charset=utf-8", xmlBytes(reply));
    }

    private String command(String command, Map<String, String> q) throws IOException, Status {
        String value = q.get("value");
        DeviceStandIn d = device;
        synchronized (d) {
            switch (command) {
                case "info/nextdrive":
                    return el("nextdrive-info", "api", "1", "software", d.software, "build", d.build);
                case "info/storage":
                    return storageInfo();
                case "info/disc":
                    return AudioDisc.PARTITION.equals(q.get("target")) && d.partition(AudioDisc.PARTITION) != null
                            ? d.disc.infoXml() : FAILED;
                case "file/list":
                    return list(q.get("target"), q.get("name"));
                case "file/create":
                    return create(q);
                case "file/rename":
                    return rename(q);
                case "file/remove":
                    return remove(q);
                case "security/set_password":
                    return setPassword(q);
                case "security/associate": {
                    String role = roleFor(q.get("password"));
                    String uuid = q.get("uuid");
                    if (uuid == null || uuid.length() == 0) {
                        return FAILED;
                    }
                    return el("assoication", "auth_token", d.issueToken(uuid, role), "role", role);
                }
                case "security/authenticate":
                    return el("authentication", "role", roleFor(q.get("password")));
                case "security/guest_access":
                    if (value == null) {
                        return el("guest-access", "value", d.guestAccess);
                    }
                    if (!value.equals("0") && !value.equals("1")) {
                        return FAILED;
                    }
                    d.guestAccess = value;
                    if (value.equals("0")) {
                        d.revokeRole("guest");
                    }
                    return DONE;
                case "system/device_name":
                    if (value == null || value.trim().length() == 0) {
                        return FAILED;
                    }
                    d.deviceName = value;
                    return DONE;
                case "system/reset_to_default":
                    checkAdminPassword(q.get("password"));
                    d.resetToDefault();
                    return DONE;
                case "system/eject": {
                    String target = q.get("target");
                    if (d.partition(target) == null) {
                        return FAILED;
                    }
                    if (target.equals(AudioDisc.PARTITION)) {
                        d.disc.eject();
                    } else {
                        d.ejected.add(target);
                    }
                    return DONE;
                }
                case "system/debug":
                    if (value == null) {
                        return el("debug", "value", d.debug);
                    }
                    d.debug = value;
                    return DONE;
                case "system/signaling_dns":
                    if (value == null) {
                        return el("signaling_dns", "value", d.signalingDns);
                    }
                    d.signalingDns = value;
                    return DONE;
                case "system/upload_url":
                    if (value == null) {
                        return el("upload_url", "value", d.uploadUrl);
                    }
                    d.uploadUrl = value;
                    return DONE;
                case "wifi/hidden_ssid":
                    if (value == null) {
                        return el("hidden-ssid", "value", d.hiddenSsid);
                    }
                    if (!value.equals("0") && !value.equals("1")) {
                        return FAILED;
                    }
                    d.hiddenSsid = value;
                    return DONE;
                case "wifi/get_status":
                    return wifiStatus();
                case "wifi/do_scan":
                    d.scanned = true;
                    return DONE;
                case "wifi/get_scan_result":
                    return scanResult();
                case "wifi/set_config":
                    return setConfig(q);
                default:
                    throw new Status(400, FAILED);
            }
        }
    }

    /** admin for the admin password, guest for the guest password while guest access is on; else 401. */
    private String roleFor(String password) throws Status {
        DeviceStandIn d = device;
        if (password != null && d.adminPassword.length() > 0 && password.equals(d.adminPassword)) {
            return "admin";
        }
        if (password != null && d.guestAccess.equals("1") && d.guestPassword.length() > 0
                && password.equals(d.guestPassword)) {
            return "guest";
        }
        throw new Status(401, null);
    }

    /** A device without an admin password takes any; otherwise a wrong one is 401. */
    private void checkAdminPassword(String password) throws Status {
        if (device.adminPassword.length() > 0 && !device.adminPassword.equals(password)) {
            throw new Status(401, null);
        }
    }

    private String setPassword(Map<String, String> q) throws Status {
        checkAdminPassword(q.get("password"));
        String newPassword = q.get("new_password");
        if (newPassword == null || newPassword.length() == 0) {
            return FAILED;
        }
        if ("admin".equals(q.get("target"))) {
            device.adminPassword = newPassword;
        } else if ("guest".equals(q.get("target"))) {
            device.guestPassword = newPassword;
        } else {
            return FAILED;
        }
        return DONE;
    }

    // ----- storage -----

    private String storageInfo() throws IOException {
        StringBuilder sb = new StringBuilder("<storage-info>");
        for (File dir : device.partitionDirs()) {
            String name = dir.getName();
            if (device.partition(name) == null) {
                continue;
            }
            Long cap = device.capacity.get(name);
            long size = cap != null ? cap : dir.getTotalSpace();
            long free = cap != null ? Math.max(0, cap - used(dir)) : dir.getUsableSpace();
            String uuid = DeviceStandIn.sha1Hex("partition:" + name).substring(0, 8).toUpperCase();
            sb.append(el("storage", "name", name, "type", "disk", "fstype", "ext4", "size", String.valueOf(size),
                    "free", String.valueOf(free), "label", name, "uuid", uuid.substring(0, 4) + "-" + uuid.substring(4),
                    "timestamp", String.valueOf(dir.lastModified() / 1000L), "mode", "rw"));
        }
        if (device.partition(AudioDisc.PARTITION) != null) {
            AudioDisc disc = device.disc;
            sb.append(el("storage", "name", AudioDisc.PARTITION, "type", "cdrom", "fstype", "cdda",
                    "size", String.valueOf(used(disc.dir)), "free", "0", "label", "Audio CD", "uuid", disc.freedbId,
                    "timestamp", String.valueOf(disc.insertedAt / 1000L), "mode", "ro"));
        }
        return sb.append("</storage-info>").toString();
    }

    private String list(String target, String name) throws IOException {
        File dir = resolve(target, name);
        if (dir == null || dir.isFile()) {
            return FAILED;
        }
        File part = device.partition(target);
        // a folder not made yet lists as an empty one
        File[] children = dir.isDirectory() ? dir.listFiles() : new File[0];
        Arrays.sort(children);
        StringBuilder sb = new StringBuilder("<dir>");
        for (File child : children) {
            String date = String.valueOf(child.lastModified() / 1000L);
            if (child.isDirectory()) {
                sb.append(el("dir", "name", child.getName(), "url", urlOf(target, part, child), "date", date,
                        "size", "0"));
            } else {
                sb.append(el("file", "name", child.getName(), "url", urlOf(target, part, child), "date", date,
                        "size", String.valueOf(child.length()), "mime-type", mimeOf(child.getName())));
            }
        }
        return sb.append("</dir>").toString();
    }

    private String create(Map<String, String> q) throws IOException {
        File f = resolveWritable(q.get("target"), q.get("name"));
        if (f == null || f.exists() || !f.getParentFile().isDirectory() || !f.mkdir()) {
            return FAILED;
        }
        setTime(f, q.get("time"));
        return DONE;
    }

    private String rename(Map<String, String> q) throws IOException {
        File from = resolveWritable(q.get("target"), q.get("source"));
        File to = resolveWritable(q.get("target"), q.get("destination"));
        if (from == null || to == null || !from.exists() || to.exists() || isPartitionRoot(q.get("target"), from)
                || !to.getParentFile().isDirectory()) {
            return FAILED;
        }
        Files.move(from.toPath(), to.toPath());
        return DONE;
    }

    private String remove(Map<String, String> q) throws IOException {
        File f = resolveWritable(q.get("target"), q.get("name"));
        if (f == null || !f.exists() || isPartitionRoot(q.get("target"), f)) {
            return FAILED;
        }
        return deleteRecursive(f) ? DONE : FAILED;
    }

    private String upload(HttpExchange ex, Map<String, String> q) throws IOException, Status {
        if (!ex.getRequestMethod().equals("POST")) {
            return FAILED;
        }
        File f;
        long expected;
        synchronized (device) {
            f = resolveWritable(q.get("target"), q.get("name"));
            if (f == null || f.isDirectory()) {
                drain(ex);
                return FAILED;
            }
            expected = contentLength(ex);
            Long cap = device.capacity.get(q.get("target"));
            if (cap != null && used(device.partition(q.get("target"))) - (f.exists() ? f.length() : 0)
                    + Math.max(expected, 0) > cap) {
                drain(ex);
                return FAILED;
            }
            // an upload into a folder not made yet makes it, with its parents
            if (!f.getParentFile().isDirectory() && !f.getParentFile().mkdirs()) {
                drain(ex);
                return FAILED;
            }
        }
        File part = File.createTempFile(".upload", ".part", f.getParentFile());
        long count = copyBody(ex, part);
        if (expected >= 0 && count != expected) {
            part.delete();
            return FAILED;
        }
        Files.move(part.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        setTime(f, q.get("time"));
        return DONE;
    }

    private String firmware(HttpExchange ex, Map<String, String> q) throws IOException, Status {
        synchronized (device) {
            checkAdminPassword(q.get("password"));
        }
        if (!ex.getRequestMethod().equals("POST")) {
            return FAILED;
        }
        long expected = contentLength(ex);
        File image = File.createTempFile("standin-firmware", ".bin");
        try {
            long count = copyBody(ex, image);
            if (count == 0 || (expected >= 0 && count != expected)) {
                return FAILED;
            }
            synchronized (device) {
                device.firmwareBytes = count;
            }
            return DONE;
        } finally {
            image.delete();
        }
    }

    /** The file a request names on a mounted partition, or null when it lies outside it. */
    private File resolve(String target, String name) throws IOException {
        File part = device.partition(target);
        if (part == null) {
            return null;
        }
        File f = new File(part, name == null ? "" : name);
        String base = part.getCanonicalPath();
        String path = f.getCanonicalPath();
        if (!path.equals(base) && !path.startsWith(base + File.separator)) {
            return null;
        }
        return new File(path);
    }

    /** As resolve, but null on the read-only disc. */
    private File resolveWritable(String target, String name) throws IOException {
        return AudioDisc.PARTITION.equals(target) ? null : resolve(target, name);
    }

    private boolean isPartitionRoot(String target, File f) throws IOException {
        return f.getCanonicalFile().equals(device.partition(target).getCanonicalFile());
    }

    private static String urlOf(String target, File part, File f) throws IOException {
        String rel = f.getCanonicalPath().substring(part.getCanonicalPath().length());
        StringBuilder sb = new StringBuilder("/").append(enc(target));
        for (String segment : rel.split(java.util.regex.Pattern.quote(File.separator))) {
            if (segment.length() > 0) {
                sb.append('/').append(enc(segment));
            }
        }
        if (f.isDirectory()) {
            sb.append('/');
        }
        return sb.toString();
    }

    private static void setTime(File f, String seconds) {
        try {
            long t = Long.parseLong(seconds);
            if (t > 0) {
                f.setLastModified(t * 1000L);
            }
        } catch (NumberFormatException e) {
            // no time given: the file keeps the time it was written
        }
    }

    static long used(File f) {
        if (f == null) {
            return 0;
        }
        if (f.isFile()) {
            return f.length();
        }
        long total = 0;
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                total += used(child);
            }
        }
        return total;
    }

    private static boolean deleteRecursive(File f) {
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return f.delete();
    }

    // ----- Wi-Fi -----

    private String wifiStatus() {
        DeviceStandIn d = device;
        String mac = "02:" + d.uuid().substring(0, 2) + ":" + d.uuid().substring(2, 4) + ":00:00:00";
        DeviceStandIn.WifiNetwork n = d.connected;
        if (n == null) {
            return el("status", "mode", "ap", "wpa_state", "DISCONNECTED", "address", mac);
        }
        String type = n.securityType();
        String cipher = type.equals("wpapsk") ? "CCMP" : type.equals("wep") ? "WEP-40" : "NONE";
        return el("status", "bssid", n.bssid, "ssid", n.ssid, "id", String.valueOf(d.networks.indexOf(n)),
                "mode", "station", "pairwise_cipher", cipher, "group_cipher", cipher,
                "key_mgmt", type.equals("wpapsk") ? "WPA2-PSK" : "NONE", "wpa_state", "COMPLETED",
                "ip_address", d.host(), "address", mac, "signal_level", String.valueOf(n.signal));
    }

    private String scanResult() {
        StringBuilder sb = new StringBuilder("<scan-result>");
        if (device.scanned) {
            for (DeviceStandIn.WifiNetwork n : device.networks) {
                if (!n.hidden) {
                    sb.append(el("ap", "ssid", n.ssid, "bssid", n.bssid, "security", n.security,
                            "hashid", n.hashId(), "signal_level", String.valueOf(n.signal)));
                }
            }
        }
        return sb.append("</scan-result>").toString();
    }

    /**
     * Takes the station config when it is complete, then joins the network it names if that is in
     * range with the same security and passphrase; otherwise the device falls back to its own access
     * point (discovery type "ap").
     */
    private String setConfig(Map<String, String> q) {
        String ssid = q.get("ssid");
        String security = q.get("security");
        String passphrase = q.get("passphrase");
        String bssid = q.get("bssid");
        if (!"sta".equals(q.get("target")) || ssid == null || ssid.length() == 0 || security == null
                || !(security.equals("none") || security.equals("wep") || security.equals("wpapsk"))
                || (!security.equals("none") && (passphrase == null || passphrase.length() == 0))
                || (bssid == null && !"1".equals(q.get("scan_ssid")))) {
            return FAILED;
        }
        DeviceStandIn.WifiNetwork joined = null;
        for (DeviceStandIn.WifiNetwork n : device.networks) {
            boolean sameNetwork = n.ssid.equals(ssid) && (bssid == null || n.bssid.equalsIgnoreCase(bssid));
            boolean keyMatches = security.equals("none") || n.passphrase.equals(passphrase);
            if (sameNetwork && n.securityType().equals(security) && keyMatches) {
                joined = n;
                break;
            }
        }
        device.connected = joined;
        return DONE;
    }

    // ----- recordings, ISRC look-up and files -----

    private void recording(HttpExchange ex, String name) throws IOException, Status {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String token = q.get("auth_token");
        if (token == null || device.roleOf(token) == null) {
            throw new Status(401, null);
        }
        Recordings.Recording r;
        try {
            r = device.recordings.find(Long.parseLong(q.get("id")));
        } catch (NumberFormatException e) {
            r = null;
        }
        if (r == null) {
            throw new Status(404, null);
        }
        if (name.equals("snapshot.jpg")) {
            send(ex, 200, "image/jpeg", r.snapshot);
        } else if (name.startsWith("video.") && r.video.isFile()) {
            serveFile(ex, r.video, mimeOf(r.video.getName()));
        } else {
            throw new Status(404, null);
        }
    }

    private void isrc(HttpExchange ex, String code) throws IOException, Status {
        String xml = device.disc.isrcXml(code);
        if (xml == null) {
            throw new Status(404, "<error><text>Not Found</text></error>");
        }
        send(ex, 200, "application/xml; charset=utf-8", xmlBytes(xml));
    }

    private void file(HttpExchange ex, String path) throws IOException, Status {
        if (!ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("HEAD")) {
            throw new Status(405, null);
        }
        int slash = path.indexOf('/', 1);
        if (slash < 0) {
            throw new Status(404, null);
        }
        File f = resolve(path.substring(1, slash), path.substring(slash));
        if (f == null || !f.isFile()) {
            throw new Status(404, null);
        }
        serveFile(ex, f, mimeOf(f.getName()));
    }

    /** Sends a file, or the byte range the request asks for (206), with its size and type. */
    private static void serveFile(HttpExchange ex, File f, String type) throws IOException, Status {
        long length = f.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    start = Math.max(0, length - Long.parseLong(spec.substring(1)));
                } else if (dash > 0) {
                    start = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) {
                        end = Math.min(Long.parseLong(spec.substring(dash + 1)), length - 1);
                    }
                }
                if (start >= length || start > end) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    throw new Status(416, null);
                }
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            } catch (NumberFormatException e) {
                start = 0;
                end = length - 1;
            }
        }
        long count = end - start + 1;
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("Last-Modified", http.format(new Date(f.lastModified())));
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, count == 0 ? -1 : count);
        RandomAccessFile in = new RandomAccessFile(f, "r");
        try {
            in.seek(start);
            OutputStream out = ex.getResponseBody();
            byte[] buffer = new byte[64 * 1024];
            long left = count;
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                left -= n;
            }
        } finally {
            in.close();
        }
    }

    // ----- helpers -----

    static String mimeOf(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : MIME.get(name.substring(dot + 1).toLowerCase(Locale.US));
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(name);
        }
        return type == null ? "application/octet-stream" : type;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (raw == null) {
            return q;
        }
        for (String part : raw.split("&")) {
            if (part.length() == 0) {
                continue;
            }
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return q;
    }

    private static boolean in(String s, String[] list) {
        return Arrays.asList(list).contains(s);
    }

    private static long contentLength(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Content-Length");
        try {
            return header == null ? -1 : Long.parseLong(header.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long copyBody(HttpExchange ex, File to) throws IOException {
        InputStream in = ex.getRequestBody();
        OutputStream out = new FileOutputStream(to);
        long count = 0;
        try {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                count += n;
            }
        } finally {
            out.close();
        }
        return count;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void drain(HttpExchange ex) {
        try {
            InputStream in = ex.getRequestBody();
            byte[] buffer = new byte[8192];
            while (in.read(buffer) != -1) {
                // discard
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static byte[] xmlBytes(String xml) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
    }

    private static String enc(String segment) throws IOException {
        return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
    }

    /** An empty element with the given attribute name/value pairs (null values left out). */
    static String el(String name, String... attributes) {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            if (attributes[i + 1] != null) {
                sb.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
            }
        }
        return sb.append("/>").toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
