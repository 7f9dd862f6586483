// Stand-in for HTTPServerService of the com.totsp.server Android HTTP server (not served by any registry).
package com.totsp.server;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * While it runs, serves the phone's files over HTTP on port 8999: GET (or HEAD) /&lt;absolute
 * path&gt; answers with the file, its content type, and a single byte range when the request asks
 * for one (206, or 416 when the range lies outside the file). Answers allow any origin, as a cast
 * receiver fetches them from another origin.
 */
public class HTTPServerService extends Service {
    public static final int PORT = 8999;
    private static final String TAG = "HTTPServerService";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private ServerSocket serverSocket;
    private ExecutorService workers;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(PORT));
        } catch (IOException e) {
            Log.e(TAG, "cannot listen on port " + PORT, e);
            serverSocket = null;
            return;
        }
        workers = Executors.newCachedThreadPool();
        final ServerSocket listening = serverSocket;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!listening.isClosed()) {
                    try {
                        final Socket socket = listening.accept();
                        workers.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        // closed by onDestroy
                    }
                }
            }
        }, TAG);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.w(TAG, "close", e);
            }
            workers.shutdownNow();
        }
        super.onDestroy();
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = socket.getOutputStream();
            String requestLine = in.readLine();
            String range = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = line.substring(colon + 1).trim();
                }
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD"))) {
                answer(out, "405 Method Not Allowed", null, 0, null);
                return;
            }
            String target = parts[1];
            int query = target.indexOf('?');
            File file = new File(Uri.decode(query < 0 ? target : target.substring(0, query)));
            if (!file.isFile() || !file.canRead()) {
                answer(out, "404 Not Found", null, 0, null);
                return;
            }
            long length = file.length();
            long start = 0;
            long end = length - 1;
            String status = "200 OK";
            String contentRange = null;
            Matcher m = range == null ? null : RANGE.matcher(range);
            if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    start = Math.max(0, length - Long.parseLong(m.group(2)));
                } else {
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) {
                        end = Math.min(end, Long.parseLong(m.group(2)));
                    }
                }
                if (start >= length || start > end) {
                    answer(out, "416 Range Not Satisfiable", null, 0, "bytes */" + length);
                    return;
                }
                status = "206 Partial Content";
                contentRange = "bytes " + start + "-" + end + "/" + length;
            }
            answer(out, status, contentType(file), end - start + 1, contentRange);
            if (parts[0].equals("GET")) {
                RandomAccessFile data = new RandomAccessFile(file, "r");
                try {
                    data.seek(start);
                    byte[] buffer = new byte[64 * 1024];
                    long left = end - start + 1;
                    while (left > 0) {
                        int n = data.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (n < 0) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        left -= n;
                    }
                } finally {
                    data.close();
                }
            }
            out.flush();
        } catch (IOException e) {
            Log.d(TAG, "request ended: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }

    private static void answer(OutputStream out, String status, String contentType, long length, String contentRange)
            throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        if (contentType != null) {
            head.append("Content-Type: ").append(contentType).append("\r\n");
        }
        head.append("Content-Length: ").append(length).append("\r\n");
        if (contentRange != null) {
            head.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        head.append("Accept-Ranges: bytes\r\n")
                .append("Access-Control-Allow-Origin: *\r\n")
                .append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static String contentType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(name);
        }
        return type == null ? "application/octet-stream" : type;
    }
}
