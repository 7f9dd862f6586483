// Stand-in for the hub's MQTT broker: runs Debian's mosquitto on a free loopback port with TLS (a throwaway self-signed certificate made with the JDK's keytool at start) and the logins the hub accepts (app uuid + association token).
package standin.mqtt;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import standin.device.DeviceStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class Broker {

    /** The address the broker listens on: this machine's loopback address, as the device stand-in announces. */
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    private final SecureRandom random = new SecureRandom();
    /** user -> password (for the app: its uuid -> the token the device issued to it). */
    private final Map<String, String> logins = new LinkedHashMap<String, String>();
    private final String hubUser = "hub-" + UUID.randomUUID().toString().substring(0, 8);
    private final String hubPassword = hex(16);
    private File dir;
    private Process process;
    private int port;

    private Broker() {
    }

    /** Starts mosquitto (TLS, no anonymous logins) on a free port of 127.0.0.1. */
    public static Broker start() throws IOException, InterruptedException {
        Broker broker = new Broker();
        broker.dir = Files.createTempDirectory("standin-mqtt").toFile();
        broker.makeCertificate();
        broker.logins.put(broker.hubUser, broker.hubPassword);
        broker.writePasswords();
        final Broker b = broker;
        // a test JVM that ends without stop() leaves no mosquitto behind
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                b.stop();
            }
        }));
        IOException last = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                broker.launch();
                return broker;
            } catch (IOException e) {
                // the free port found may have been taken meanwhile: try another
                last = e;
            }
        }
        broker.stop();
        throw last;
    }

    public String host() {
        return HOST;
    }

    public int port() {
        return port;
    }

    /** The URI a client connects to, e.g. ssl://127.0.0.1:40123. */
    public String uri() {
        return "ssl://" + HOST + ":" + port;
    }

    /** Accepts user with password from now on (one password per user; a new one replaces the old). */
    public synchronized void login(String user, String password) throws IOException {
        logins.put(user, password);
        writePasswords();
        if (process != null && process.isAlive()) {
            reload(user, password);
        }
    }

    /**
     * Accepts each login the device hands out: for every token it issues (security/associate or
     * issueToken) the app's uuid as user name and the token as password, as the hub's broker does.
     */
    public Broker trust(DeviceStandIn device) {
        device.setTokenListener(new DeviceStandIn.TokenListener() {
            @Override
            public void tokenIssued(String appUuid, String token) {
                try {
                    login(appUuid, token);
                } catch (IOException e) {
                    throw new IllegalStateException("broker did not take the login of " + appUuid, e);
                }
            }
        });
        return this;
    }

    /** The hub's own login (the accessory side), over TLS. */
    MqttConnectOptions hubOptions() {
        return options(hubUser, hubPassword);
    }

    public synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
        if (dir != null) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            dir.delete();
        }
    }

    // ----- internals -----

    private void launch() throws IOException, InterruptedException {
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName(HOST));
        port = probe.getLocalPort();
        probe.close();
        File conf = new File(dir, "mosquitto.conf");
        String config = "user " + System.getProperty("user.name") + "\n"
                + "persistence false\n"
                + "log_dest stderr\n"
                + "listener " + port + " " + HOST + "\n"
                + "certfile " + new File(dir, "cert.pem").getPath() + "\n"
                + "keyfile " + new File(dir, "key.pem").getPath() + "\n"
                + "allow_anonymous false\n"
                + "password_file " + new File(dir, "passwords").getPath() + "\n";
        Files.write(conf.toPath(), config.getBytes(StandardCharsets.UTF_8));
        File log = new File(dir, "broker.log");
        String binary = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        process = new ProcessBuilder(binary, "-c", conf.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(HOST, port), 200);
                // mosquitto listens before it sets up its signal handlers, and a SIGHUP (reload)
                // in between ends it: it logs "running" once they are set
                if (new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(" running")) {
                    return;
                }
                throw new IOException("not running yet");
            } catch (IOException notYet) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    process.destroy();
                    process = null;
                    throw new IOException("mosquitto did not start: "
                            + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
                }
                Thread.sleep(50);
            } finally {
                s.close();
            }
        }
    }

    /**
     * Makes mosquitto read its password file again (SIGHUP) and waits until it takes the new login,
     * so that the login works as soon as this returns.
     */
    private void reload(String user, String password) throws IOException {
        try {
            run("sh", "-c", "kill -HUP " + process.pid());
            long deadline = System.currentTimeMillis() + 5000;
            while (true) {
                MqttClient probe = new MqttClient(uri(), "probe-" + hex(4), new MemoryPersistence());
                try {
                    probe.connect(options(user, password));
                    probe.disconnect();
                    return;
                } catch (MqttException refused) {
                    if (System.currentTimeMillis() > deadline) {
                        throw new IOException("mosquitto did not take the login of " + user, refused);
                    }
                    Thread.sleep(50);
                } finally {
                    probe.close();
                }
            }
        } catch (MqttException e) {
            throw new IOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /** Connect options for a login over TLS that accepts the broker's self-signed certificate. */
    private MqttConnectOptions options(String user, String password) {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(user);
        options.setPassword(password.toCharArray());
        options.setCleanSession(true);
        options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        options.setSocketFactory(trustAll());
        return options;
    }

    private static SSLSocketFactory trustAll() {
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, null);
            return ssl.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key and certificate made by the first broker of this JVM (keytool takes a second or two). */
    private static byte[] keyPem;
    private static byte[] certPem;

    /** A self-signed EC certificate for localhost/127.0.0.1 made with keytool, written as PEM for mosquitto. */
    private void makeCertificate() throws IOException, InterruptedException {
        synchronized (Broker.class) {
            if (keyPem == null) {
                generateCertificate();
            }
            Files.write(new File(dir, "key.pem").toPath(), keyPem);
            Files.write(new File(dir, "cert.pem").toPath(), certPem);
        }
    }

    private void generateCertificate() throws IOException, InterruptedException {
        File store = new File(dir, "broker.p12");
        String storePass = hex(12);
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        run(keytool, "-genkeypair", "-alias", "broker", "-keyalg", "EC", "-groupname", "secp256r1",
                "-validity", "2", "-dname", "CN=localhost", "-ext", "san=ip:" + HOST + ",dns:localhost",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", storePass, "-keypass", storePass);
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(store);
            try {
                ks.load(in, storePass.toCharArray());
            } finally {
                in.close();
            }
            byte[] key = ks.getKey("broker", storePass.toCharArray()).getEncoded(); // PKCS#8
            byte[] cert = ks.getCertificate("broker").getEncoded();
            keyPem = pem("PRIVATE KEY", key);
            certPem = pem("CERTIFICATE", cert);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot read the generated key", e);
        } finally {
            store.delete();
        }
    }

    private static byte[] pem(String type, byte[] der) {
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
        return ("-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n")
                .getBytes(StandardCharsets.US_ASCII);
    }

    /** mosquitto's password file: user:$7$iterations$salt$hash (PBKDF2-HMAC-SHA512, as mosquitto_passwd writes). */
    private void writePasswords() throws IOException {
        StringBuilder file = new StringBuilder();
        for (Map.Entry<String, String> e : logins.entrySet()) {
            byte[] salt = new byte[12];
            random.nextBytes(salt);
            int iterations = 101;
            byte[] hash;
            try {
                hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(
                        new PBEKeySpec(e.getValue().toCharArray(), salt, iterations, 512)).getEncoded();
            } catch (Exception ex) {
                throw new IOException(ex);
            }
            file.append(e.getKey()).append(":$7$").append(iterations).append('$')
                    .append(Base64.getEncoder().encodeToString(salt)).append('$')
                    .append(Base64.getEncoder().encodeToString(hash)).append('\n');
        }
        File tmp = new File(dir, "passwords.new");
        Files.write(tmp.toPath(), file.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), new File(dir, "passwords").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static void run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = readAll(p.getInputStream());
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", cmd) + " failed: " + new String(out, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }
}
