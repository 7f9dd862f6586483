package com.quavofen.ndconnect.util;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.bitmapfun.util.CacheKeys;
import com.quavofen.ndconnect.jsonparser.JsonParser;
import com.quavofen.ndconnect.xmlparser.BaseXmlParser;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.xmlpull.v1.XmlPullParserException;

public final class NetworkClient {

    private Context context;
    /**
     * Read after each block in uploadFile; it stays set until setUploadCancelled(false) is called.
     */
    private boolean uploadCancelled;
    /**
     * Read after each block in downloadFile and downloadFromUrl; while it is true, every later
     * download on this instance stops after its first block.
     */
    private boolean downloadCancelled;
    /**
     * Supplies the device index used to look up the auth token for a MAC.
     */
    private DeviceManager sessionStore;

    public NetworkClient(Context context) {
        this.context = context;
        this.sessionStore = DeviceManager.getInstance(this.context);

        trustAllCertificates();
    }

    public Context getContext() {
        return context;
    }

    private void trustAllCertificates() {
        try {
            final SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, new TrustManager[] { new TrustAllManager() }, null);

            HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new ClientHostnameVerifier());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    class ClientHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return isValidHost(hostname);
        }
    }

    private boolean isValidHost(String hostname) {
        return hostname != null && hostname.length() > 0;
    }

    /**
     * Returns "&auth_token=<token>" when the MAC is in DeviceManager's list, otherwise the empty
     * string. The index from indexOfDevice is used directly on the static associatedList, so the
     * two must stay in step.
     */
    private String authTokenParam(String mac) {
        String param = "";
        int index = sessionStore.indexOfDevice(mac);
        if (index != -1) {
            param = "&auth_token="
                    + DeviceManager.associatedList.get(index).authToken;
        }
        return param;
    }

    /**
     * Keys are appended as given, and values are URL-encoded as UTF-8 and joined with '&' in map
     * iteration order. For example, {cmd:"list dir"} with token t gives
     * "?cmd=list+dir&auth_token=t". Null parameters give the empty string, so no token is sent; an
     * empty map gives "?&auth_token=t".
     */
    private String buildQueryString(String mac, Map<String, String> parameters)
            throws UnsupportedEncodingException {
        String parametersBody = "";
        if (parameters != null) {
            StringBuilder body = new StringBuilder();
            for (Iterator<Map.Entry<String, String>> iterator = parameters.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, String> param = iterator.next();
                body.append(param.getKey()).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                if (iterator.hasNext()) {
                    body.append('&');
                }
            }
            parametersBody = '?' + body.toString() + authTokenParam(mac);
        }
        return parametersBody;
    }
    

    public String buildApiUrl(String mac, String host, String port, Map<String, String> parameters)
            throws UnsupportedEncodingException {
        
        String protocol = "http://";
        // Only the exact string "443" selects https; "8443" stays http. A null port throws
        // NullPointerException.
        if (port.equals("443")) {
            protocol = "https://";
        }
        String baseUrl = protocol + "(ip):(port)";
        baseUrl = baseUrl.replace("(ip)", host);
        baseUrl = baseUrl.replace("(port)", port);
        baseUrl += "/nextdrive.api";
        
        String parametersBody = buildQueryString(mac, parameters);
        
        String url = baseUrl + parametersBody;
        return url;
    }

    /**
     * Runs a GET and parses the body with xmlParser. The cast to T is unchecked, so a mismatch
     * shows up as ClassCastException at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    public <T> T fetchXml(String mac, String host, String port, Map<String, String> parameters, BaseXmlParser xmlParser)
            throws UnauthorizedException, IOException, XmlPullParserException {
        
        String protocol = "http://";
        if (port.equals("443")) {
            protocol = "https://";
        }
        String baseUrl = protocol + "(ip):(port)";
        baseUrl = baseUrl.replace("(ip)", host);
        baseUrl = baseUrl.replace("(port)", port);
        baseUrl += "/nextdrive.api";

        String parametersBody = buildQueryString(mac, parameters);

        String url = baseUrl + parametersBody;

        URL requestUrl;
        try {
            requestUrl = new URL(url);
        } catch (MalformedURLException ex) {
            // The message shows only the base URL, which keeps the token out of the exception
            // text.
            throw new IllegalArgumentException("invalid url: " + baseUrl);
        }

        // Masks the token value in the log, up to the next '&'.
        NdLog.logDebug("NetworkUtil", requestUrl.toString().replaceAll("auth_token=[^&]*", "auth_token=***"));
        HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
        urlConnection.setConnectTimeout(15000);
        urlConnection.setReadTimeout(30000);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("GET");
        // Asks the server to close the connection after the response instead of keeping it alive,
        // whenever DeviceUtil says so.
        if (DeviceUtil.needsConnectionClose()) {
            urlConnection.setRequestProperty("Connection", "close");
        }
        // The timeouts and request properties above must be set before connect(); afterwards they
        // can no longer be changed.
        urlConnection.connect();

        int responseCode = urlConnection.getResponseCode();
        NdLog.logDebug("NetworkUtil", "The response is: " + responseCode);

        // Auth failures are turned into UnauthorizedException before the body is read. For other
        // 4xx/5xx codes, getInputStream itself throws an IOException.
        if (responseCode == 401
                || responseCode == 403) {
            throw new UnauthorizedException();
        }
        
        T result = (T) xmlParser.parse(urlConnection.getInputStream());
        urlConnection.disconnect();

        return result;
    }

    /**
     * Takes a complete URL, so no auth token is added and there is no 401/403 check. The response
     * code is only logged.
     */
    @SuppressWarnings("unchecked")
    public <T> T fetchXmlFromUrl(String url, BaseXmlParser xmlParser) throws  IOException, XmlPullParserException {

        URL requestUrl;
        try {
            requestUrl = new URL(url);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("invalid url: " + url);
        }

        NdLog.logDebug("NetworkUtil", requestUrl.toString());
        HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
        urlConnection.setConnectTimeout(15000);
        urlConnection.setReadTimeout(30000);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("GET");
        if (DeviceUtil.needsConnectionClose()) {
            urlConnection.setRequestProperty("Connection", "close");
        }
        urlConnection.connect();

        int responseCode = urlConnection.getResponseCode();
        NdLog.logDebug("NetworkUtil", "The response is: " + responseCode);
        
        T result = (T) xmlParser.parse(urlConnection.getInputStream());
        urlConnection.disconnect();

        return result;
    }
    
    /**
     * Streams a GET response to targetFile. path is appended right after the port, so it must
     * begin with "/", and no query or token is added. The method returns targetFile even after a
     * cancel, so callers must check the cancel flag.
     */
    public File downloadFile(String mac, String host, String port, String path, File targetFile, ProgressCallback callback) throws IOException {

        InputStream in = null;
        FileOutputStream out = null;
        
        String protocol = "http://";
        if (port.equals("443")) {
            protocol = "https://";
        }
        String baseUrl = protocol + "(ip):(port)";
        baseUrl = baseUrl.replace("(ip)", host);
        baseUrl = baseUrl.replace("(port)", port);
        baseUrl = baseUrl + path;

        String url = baseUrl;

        URL requestUrl;
        try {
            requestUrl = new URL(url);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("invalid url: " + url);
        }

        NdLog.logDebug("NetworkUtil", requestUrl.toString());
        HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
        urlConnection.setConnectTimeout(15000);
        urlConnection.setReadTimeout(30000);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("GET");
        if (DeviceUtil.needsConnectionClose()) {
            urlConnection.setRequestProperty("Connection", "close");
        }
        urlConnection.connect();

        int responseCode = urlConnection.getResponseCode();
        NdLog.logDebug("NetworkUtil", "The response is: " + responseCode);
        
            in = urlConnection.getInputStream();
            // On storage that needs document access the file is created through the content resolver
            if(DeviceUtil.requiresSafAccess()) {
                DocumentFile parentDocument = StorageDocumentUtil.getDocumentFile(context, targetFile.getParentFile());
                if (parentDocument == null) {
                    throw new IOException("Failed to create document file in exteral storage directory.\n"
                            + targetFile.getParentFile().getAbsolutePath());
                } else {
                    // The document is created in the parent directory with a wildcard MIME type,
                    // and its output stream comes from the content resolver.
                    DocumentFile newFile = parentDocument.createFile("*/*", targetFile.getName());
                    out = (FileOutputStream) context.getContentResolver().openOutputStream(newFile.getUri());
                }
            } else {
                out = new FileOutputStream(targetFile);
            }
            
            try {
                // One buffer of FileUtil's block size is reused for every read.
                byte[] buffer = new byte[FileUtil.getBlockSize()];

                NdLog.logDebug("NetworkUtil", "downloadFile(): Block size:" + FileUtil.getBlockSize());
                long total = 0;
                int n;
                // The cancel flag is tested after each read, so one block may be read but not
                // written once cancellation is requested.
                while ((n = in.read(buffer)) != -1 && !downloadCancelled) {
                    out.write(buffer, 0, n);
                    total += n;
                    // The callback receives the running total, not the block size; for example,
                    // with 8192-byte reads it gets 8192, 16384 and so on. It must be non-null.
                    callback.onProgress(total);
                }
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (downloadCancelled) {
                    // The partial file is deleted only after both streams are closed, so no open
                    // handle remains on it.
                    FileUtil.deleteFile(context, targetFile);
                }
            }

            urlConnection.disconnect();

        return targetFile;
    }
    
    /**
     * Downloads an API response into the external cache directory without progress reports or
     * cancellation. The file name is CacheKeys.hashKeyForDisk of the full request URL, token
     * included, so repeating the same request overwrites the same file.
     */
    public File downloadToCache(String mac, String host, String port, Map<String, String> parameters) throws IOException {

        String protocol = "http://";
        if (port.equals("443")) {
            protocol = "https://";
        }
        String baseUrl = protocol + "(ip):(port)";
        baseUrl = baseUrl.replace("(ip)", host);
        baseUrl = baseUrl.replace("(port)", port);
        baseUrl += "/nextdrive.api";

        String parametersBody = buildQueryString(mac, parameters);

        String url = baseUrl + parametersBody;

        URL requestUrl;
        try {
            requestUrl = new URL(url);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("invalid url: " + baseUrl);
        }

        NdLog.logDebug("NetworkUtil", requestUrl.toString().replaceAll("auth_token=[^&]*", "auth_token=***"));
        HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
        urlConnection.setConnectTimeout(15000);
        urlConnection.setReadTimeout(30000);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("GET");
        if (DeviceUtil.needsConnectionClose()) {
            urlConnection.setRequestProperty("Connection", "close");
        }
        urlConnection.connect();

        int responseCode = urlConnection.getResponseCode();
        NdLog.logDebug("NetworkUtil", "The response is: " + responseCode);
        
            InputStream in = urlConnection.getInputStream();
            File targetFile = new File(context.getExternalCacheDir(), CacheKeys.hashKeyForDisk(requestUrl.toString()));
            // An existing cache file with this name is truncated.
            FileOutputStream out = new FileOutputStream(targetFile);
            
            try {
                byte[] buffer = new byte[FileUtil.getBlockSize()];

                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }

            urlConnection.disconnect();

        return targetFile;
    }
    
    /**
     * Posts srcFile as the raw request body with progress reports, then parses the response with
     * xmlParser, which must return a Boolean. It returns false without connecting when the file
     * exceeds the int range and DeviceUtil reports no support for the long overload.
     */
    public boolean uploadFile(String mac, String host, String port, Map<String, String> parameters,
        File srcFile, BaseXmlParser xmlParser, ProgressCallback callback)
            throws IOException, XmlPullParserException {
        
        // This equals Integer.MAX_VALUE, the largest length the int overload of
        // setFixedLengthStreamingMode accepts.
        final long CHUNKED_UPLOAD_CONTENT_LIMIT = 2147483647L;
        long contentLength = srcFile.length();
        String protocol = "http://";
        if (port.equals("443")) {
            protocol = "https://";
        }
        String baseUrl = protocol + "(ip):(port)";
        baseUrl = baseUrl.replace("(ip)", host);
        baseUrl = baseUrl.replace("(port)", port);
        baseUrl += "/nextdrive.api";

        String parametersBody = buildQueryString(mac, parameters);

        String url = baseUrl + parametersBody;

        URL requestUrl;
        try {
            requestUrl = new URL(url);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("invalid url: " + baseUrl);
        }

        NdLog.logDebug("NetworkUtil", requestUrl.toString().replaceAll("auth_token=[^&]*", "auth_token=***"));
        HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
        urlConnection.setConnectTimeout(15000);
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("POST");
        // Lengths beyond the int range need the long overload, which is not available everywhere
        if (contentLength < CHUNKED_UPLOAD_CONTENT_LIMIT) {
            // For example, a 1 GiB file (1073741824 bytes) is below the limit and uses the int
            // overload. A file of exactly 2147483647 bytes takes the long branch, because the
            // comparison is strict.
            urlConnection.setFixedLengthStreamingMode((int) srcFile.length());
        } else if (DeviceUtil.supportsChunkedUpload()) {
            urlConnection.setFixedLengthStreamingMode(srcFile.length());
        } else {
            return false;
        }
        if (DeviceUtil.needsConnectionClose()) {
            urlConnection.setRequestProperty("Connection", "close");
        }
        urlConnection.connect();

        // With fixed-length streaming, the body is written straight to the socket instead of being
        // buffered whole in memory.
        OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
        InputStream in = new FileInputStream(srcFile);
        try {
            NdLog.logDebug("NetworkUtil", "block size:" + FileUtil.getBlockSize());
            byte[] buffer = new byte[FileUtil.getBlockSize()];
            long total = 0;
            int n;

            while ((n = in.read(buffer)) != -1 && !uploadCancelled) { 
                out.write(buffer, 0, n);
                total += n;
                // As in the downloads, the callback receives the cumulative number of bytes
                // written.
                callback.onProgress(total);
            }
        } finally {
            if (uploadCancelled) {
                urlConnection.disconnect();
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.flush();
                out.close();
            }
        }

        // Reading the response code completes the request after the body has been sent.
        int responseCode = urlConnection.getResponseCode();
        NdLog.logDebug("NetworkUtil", "The response is: " + responseCode);

        // Unboxing means a parser that returns null throws NullPointerException here.
        boolean result = (Boolean) xmlParser.parse(urlConnection.getInputStream());
        urlConnection.disconnect();

        return result;
    }

    /**
     * Call with false before reusing this client, because uploadFile never clears the flag.
     */
    public void setUploadCancelled(boolean cancelled) {
        this.uploadCancelled = cancelled;
    }

    /**
     * Call with false before reusing this client, because the download methods never clear the
     * flag.
     */
    public void setDownloadCancelled(boolean cancelled) {
        this.downloadCancelled = cancelled;
    }

    /**
     * Posts httpBody as UTF-8 and parses the response with jsonParser. The 401/403 check happens
     * only after the body has been sent.
     */
    @SuppressWarnings("unchecked")
    public <T> T postBody(String mac, String host, String port, Map<String, String> parameters, String httpBody,
        JsonParser jsonParser) throws UnauthorizedException, IOException {

        String protocol = "http://";
        if (port.equals("443")) {
            protocol = "https://";
        }
        String baseUrl = protocol + "(ip):(port)";
        baseUrl = baseUrl.replace("(ip)", host);
        baseUrl = baseUrl.replace("(port)", port);
        baseUrl += "/nextdrive.api";

        String parametersBody = buildQueryString(mac, parameters);

        String url = baseUrl + parametersBody;

        URL requestUrl;
        try {
            requestUrl = new URL(url);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("invalid url: " + baseUrl);
        }

        NdLog.logDebug("NetworkUtil", requestUrl.toString().replaceAll("auth_token=[^&]*", "auth_token=***"));
        HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
        urlConnection.setConnectTimeout(15000);
        urlConnection.setReadTimeout(30000);
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("POST");
        byte[] bodyBytes = httpBody.getBytes("UTF-8");
        // The fixed length is the byte count, not the character count; for example, "é" is 1
        // character but 2 bytes in UTF-8.
        urlConnection.setFixedLengthStreamingMode(bodyBytes.length);
        if (DeviceUtil.needsConnectionClose()) {
            urlConnection.setRequestProperty("Connection", "close");
        }
        urlConnection.connect();

        // The body is written in one piece and the stream is closed before the response code is
        // read.
        DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
        outputStream.write(bodyBytes);
        outputStream.flush();
        outputStream.close();
        
        NdLog.logDebug("NetworkUtil", "requestBody: " + httpBody);
        int responseCode = urlConnection.getResponseCode();
        NdLog.logDebug("NetworkUtil", "The response is: " + responseCode);
        if (responseCode == 401
                || responseCode == 403) {
            throw new UnauthorizedException();
        }
        
        T result = (T) jsonParser.parse(urlConnection.getInputStream());
        urlConnection.disconnect();
 
        return result;
    }

    /**
     * JSON counterpart of fetchXmlFromUrl. It takes a complete URL, adds no token and does not
     * check the response code before parsing.
     */
    public <T> T fetchJsonFromUrl(String url, JsonParser jsonParser) throws  IOException {

        URL requestUrl;
        try {
            requestUrl = new URL(url);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("invalid url: " + url);
        }

        NdLog.logDebug("NetworkUtil", requestUrl.toString());
        HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
        urlConnection.setConnectTimeout(15000);
        urlConnection.setReadTimeout(30000);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("GET");
        if (DeviceUtil.needsConnectionClose()) {
            urlConnection.setRequestProperty("Connection", "close");
        }
        urlConnection.connect();

        int responseCode = urlConnection.getResponseCode();
        NdLog.logDebug("NetworkUtil", "The response is: " + responseCode);
        
        @SuppressWarnings("unchecked")
        T result = (T) jsonParser.parse(urlConnection.getInputStream());
        urlConnection.disconnect();

        return result;
    }

    /**
     * Downloads a complete URL to a plain file with progress reports and cancellation. Unlike
     * downloadFile, it has a 15-second read timeout, never uses document access, and on cancel
     * removes the target with deleteRecursive.
     */
    public File downloadFromUrl(String urlStr, File targetFile, ProgressCallback callback) throws IOException {

        InputStream in = null;
        FileOutputStream out = null;

        URL url;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("invalid url: " + urlStr);
        }

        NdLog.logDebug("NetworkUtil", url.toString());
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(15000);
        urlConnection.setReadTimeout(15000);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("GET");
        if (DeviceUtil.needsConnectionClose()) {
            urlConnection.setRequestProperty("Connection", "close");
        }
        urlConnection.connect();

        int responseCode = urlConnection.getResponseCode();
        NdLog.logDebug("NetworkUtil", "The response is: " + responseCode);

            in = urlConnection.getInputStream();
            out = new FileOutputStream(targetFile);
            try {
                byte[] buffer = new byte[FileUtil.getBlockSize()];

                long total = 0;
                int n;
                while ((n = in.read(buffer)) != -1 && !downloadCancelled) {
                    out.write(buffer, 0, n);
                    total += n;
                    callback.onProgress(total);
                }
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (downloadCancelled) {
                    FileUtil.deleteRecursive(targetFile);
                }
            }

            urlConnection.disconnect();

        return targetFile;
    }
    
    class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

}
