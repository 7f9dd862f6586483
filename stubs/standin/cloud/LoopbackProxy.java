/*
 * Part of the cloud stand-in (see CloudStandIn): the local TCP proxy a call opens on the phone. Each
 * connection to it is carried to the device's port on this machine, both ways, until either side
 * closes or the call is destroyed.
 */
package standin.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class LoopbackProxy {

    private final ServerSocket server;
    private final int targetPort;
    private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();

    private LoopbackProxy(int targetPort) throws IOException {
        this.targetPort = targetPort;
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    }

    static LoopbackProxy open(int targetPort) throws IOException {
        final LoopbackProxy proxy = new LoopbackProxy(targetPort);
        daemon("standin-cloud-proxy-" + proxy.port(), new Runnable() {
            @Override
            public void run() {
                proxy.acceptLoop();
            }
        });
        return proxy;
    }

    int port() {
        return server.getLocalPort();
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket s : sockets) {
            closeQuietly(s);
        }
        sockets.clear();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            final Socket client;
            final Socket device;
            try {
                client = server.accept();
            } catch (IOException e) {
                return;
            }
            try {
                device = new Socket(InetAddress.getLoopbackAddress(), targetPort);
            } catch (IOException e) {
                closeQuietly(client);
                continue;
            }
            sockets.add(client);
            sockets.add(device);
            daemon("standin-cloud-up", new Runnable() {
                @Override
                public void run() {
                    pump(client, device);
                }
            });
            daemon("standin-cloud-down", new Runnable() {
                @Override
                public void run() {
                    pump(device, client);
                }
            });
        }
    }

    /** Copies one direction; when both directions have ended, both sockets are closed. */
    private void pump(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
            if (!from.isOutputShutdown()) {
                return;
            }
        } catch (IOException e) {
            // a reset on either side ends the connection
        }
        closeQuietly(from);
        closeQuietly(to);
        sockets.remove(from);
        sockets.remove(to);
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
