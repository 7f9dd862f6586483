/*
 * Stand-in for the firmware archive host (archive.cloud.example): a static file server on this
 * machine's loopback address. GET /plug/ and /cube/ answer the latest-firmware JSON
 * {"name","version","url","size"} (size as a string, as the archive sends it) of the image given
 * for that model, and the url serves the image bytes. The app reaches it through its
 * "archive_url" setting (ArchiveCommands), which a test points at base().
 */
package standin.archive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FirmwareArchiveStandIn {

    private final HttpServer server;
    private final Map<String, String> versions = new ConcurrentHashMap<String, String>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();

    private FirmwareArchiveStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts the archive on a free loopback port, with no firmware published yet. */
    public static FirmwareArchiveStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final FirmwareArchiveStandIn archive = new FirmwareArchiveStandIn(server);
        server.createContext("/", exchange -> archive.handle(exchange));
        server.start();
        return archive;
    }

    /** The base URL the app's "archive_url" setting takes, ending in '/'. */
    public String base() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** Publishes the image as the latest firmware of a model folder ("plug" or "cube"). */
    public void publish(String model, String version, byte[] image) {
        versions.put(model, version);
        images.put(model, image);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        String model = parts.length > 1 ? parts[1] : "";
        byte[] image = images.get(model);
        if (image == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else if (parts.length == 2) {
            String name = model + "-" + versions.get(model) + ".bin";
            String json = "{\"name\":\"" + name + "\",\"version\":\"" + versions.get(model) + "\",\"url\":\""
                    + base() + model + "/" + name + "\",\"size\":\"" + image.length + "\"}";
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/octet-stream", image);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
