package com.quavofen.ndconnect.gcm;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP client for the push gateway. Its TLS sockets come from this factory, whose certificates are
 * checked by {@link ServerTrustManager} against the system trust store, and whose host names are
 * checked by the platform's verifier.
 */
public final class HttpClientFactory implements LayeredConnectionSocketFactory {

    /** Default address of the push gateway; the "push_gateway_url" setting replaces it. */
    static final String DEFAULT_PUSH_GATEWAY_URL = "https://push-gateway.example";

    private final SSLContext sslContext;

    private HttpClientFactory() throws GeneralSecurityException {
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[] { new ServerTrustManager(this) }, null);
    }

    public static HttpClient createHttpClient() {
        try {
            Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", new HttpClientFactory())
                    .build();
            return HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(registry)).build();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Address the registration and subscription requests are posted to.
     */
    static String getPushGatewayUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("push_gateway_url", DEFAULT_PUSH_GATEWAY_URL);
    }

    @Override
    public Socket createSocket(HttpContext context) throws IOException {
        return new Socket();
    }

    @Override
    public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                InetSocketAddress localAddress, HttpContext context) throws IOException {
        Socket sock = socket != null ? socket : createSocket(context);
        if (localAddress != null) {
            sock.bind(localAddress);
        }
        sock.connect(remoteAddress, connectTimeout);
        return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
    }

    @Override
    public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
        SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, target, port, true);
        ssl.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
            ssl.close();
            throw new SSLPeerUnverifiedException("certificate does not match " + target);
        }
        return ssl;
    }
}
