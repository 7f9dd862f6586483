/*
 * Downloads one image per intent to a local file and reports over EventBus as ImageViewParams,
 * whose first int gives the event kind: 0 on create, 4 on destroy, 5 before a download, 1 with a
 * percentage, 2 on completion, 3 on an IOException. Only storage type 1 downloads; other types
 * post 5 and nothing more. onDestroy sets destroyed, which stops the read loop at its next chunk,
 * and downloadComplete carries the outcome from downloadImage back to onHandleIntent.
 */
package com.quavofen.ndconnect.bitmapfun.ui;

import android.content.Intent;

import com.quavofen.ndconnect.bitmapfun.util.ImageService;
import de.greenrobot.event.EventBus;
import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.NdLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDetailService extends ImageService {
    private final String logTag = "ImageDetailService";
    private boolean destroyed;
    private boolean downloadComplete = false;

    public ImageDetailService() {
        super("ImageDetailService");
    }

    @Override
    public void onCreate() {
        EventBus.getDefault().post(
                new ImageViewParams(this, 0, -1, -1));
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        EventBus.getDefault().post(
                new ImageViewParams(this, 4, -1, -1));
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ImageService.ACTION_DOWNLOAD.equals(intent.getAction())
                || ImageService.ACTION_FETCH.equals(intent.getAction())) {
            final int type = intent.getIntExtra("type", -1);
            final String url = intent.getStringExtra("url");
            final long size = intent.getLongExtra("size", -1);
            final String dest = intent.getStringExtra("dest");
            final int index = intent.getIntExtra("index", -1);
            final String deviceUid = intent.getStringExtra("device_uid");
            final File file = new File(dest);
            try {
                EventBus.getDefault().post(
                        new ImageViewParams(this, 5, index, -1));
                if (type == 1) {
                    downloadImage(deviceUid, url, file, index, size);
                }
                // downloadComplete is set only when exactly size bytes were written; it is reset
                // afterwards so the next intent starts clean.
                if (downloadComplete) {
                    EventBus.getDefault().post(
                            new ImageViewParams(this, 2, index, 100));
                }
                downloadComplete = false;
            } catch (IOException e) {
                e.printStackTrace();
                EventBus.getDefault().post(
                        new ImageViewParams(this, 3, index, -1));
            }
        } else if (ImageService.ACTION_CANCEL.equals(intent.getAction())) {
            NdLog.logDebug("ImageDetailService", "ACTION_CANCEL");
        }
    }

    public void downloadImage(String deviceUid, String requestUrl, File file, int index, long size)
            throws IOException {
        URL url;
        try {
            url = new URL(requestUrl);
        } catch (MalformedURLException e) {
            // This exception passes the IOException handler in onHandleIntent, so no code-3 event
            // is posted for a malformed URL.
            throw new IllegalArgumentException("invalid url: " + requestUrl);
        }

        NdLog.logDebug(logTag, "downloadImageFromNextDrive(): " + url.toString());

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // 15-second connect and read timeouts.
        urlConnection.setConnectTimeout(15000);
        urlConnection.setReadTimeout(15000);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("GET");

        if (DeviceUtil.needsConnectionClose()) {
            urlConnection.setRequestProperty("Connection", "close");
        }
        urlConnection.connect();
        int response = urlConnection.getResponseCode();
        NdLog.logDebug(logTag, "The response is: " + response);
        // For an error status getInputStream throws IOException before the output file is opened,
        // so nothing is left on disk and code 3 is posted.
        InputStream is = urlConnection.getInputStream();
        FileOutputStream fos = new FileOutputStream(file);

        long numberWritten = 0;
        int lastPercentage = 0;
        try {
            byte[] buffer = new byte[FileUtil.getBlockSize()];
            int len;
            while ((len = is.read(buffer)) != -1) {
                // Checked only after a read returns, so a stalled read still waits for its
                // 15-second timeout.
                if (destroyed) {
                    break;
                } else {
                    fos.write(buffer, 0, len);
                    numberWritten += len;
                    // Example: size 2,000,000 with 500,000 bytes written gives 25. An event goes
                    // out only when the percentage rises, so a download sends at most about a
                    // hundred. A missing size of -1 yields negative values and no progress events.
                    int newPercentage = (int) ((double) numberWritten / (double) size * 100);
                    if (newPercentage > lastPercentage) {
                        EventBus.getDefault().post(
                                new ImageViewParams(this, 1, index, newPercentage));
                        lastPercentage = newPercentage;
                    }
                }
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.flush();
                fos.close();
            }
            // Completion means exactly size bytes. A failed write also reaches this block with the
            // flag false, so the file is removed before the exception propagates.
            if (numberWritten == size) {
                downloadComplete = true;
            }
            // drop partial or interrupted downloads
            if (destroyed || !downloadComplete) {
                FileUtil.deleteRecursive(file);
            }
        }
        urlConnection.disconnect();
    }
}
