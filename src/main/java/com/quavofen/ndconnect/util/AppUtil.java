/*
 * Static helpers with no shared state. They decode null-terminated byte buffers, read the
 * installed version name, and copy the database, a shared-preferences file or a logcat dump into
 * the app's external files directory. Exported files are passed to the media scanner and confirmed
 * with a toast. The class also hashes strings with SHA-256, reports whether the battery is
 * charging and converts dp to pixels.
 */
package com.quavofen.ndconnect.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppUtil {
    
    /**
     * Bytes are decoded with the platform default charset, and the text is cut at the first NUL
     * character. For example, the bytes 'a','b',0,'c' give "ab"; a buffer with no NUL is returned
     * whole.
     */
    public static String decodeNullTerminated(byte[] content) {
        String contentUtf8 = new String(content);
        int firstZero = contentUtf8.indexOf(0);
        if (firstZero >= 0) {
            return contentUtf8.substring(0, firstZero);
        }
        return contentUtf8;
    }
    
    /**
     * Returns the empty string when the package lookup fails; otherwise it returns versionName as
     * stored in the manifest, which may itself be null.
     */
    public static String getAppVersion(Context pContext){
        PackageInfo info = null;
        String version = "";
        try {
            info = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {}
        if (info != null) {
            version = info.versionName;
        }
        return version;
    }
    
    /**
     * Copies the database file to destName under getExternalFilesDir(null), then scans it so it
     * becomes visible. An IOException is only printed, and then no toast is shown.
     */
    public static void exportDatabase(Context context, String dbName, String destName) {
        NdLog.logDebug("Util", "exportDB");
        File src = context.getDatabasePath(dbName);
        File dest = new File(context.getExternalFilesDir(null), destName);
        try {
            FileUtil.copyFile(src, dest, new DbExportListener());
            FileUtil.scanFile(context, dest);
            Toast.makeText(context, "DB Exported!", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Ignores the byte counts that copyFile reports.
     */
    static class DbExportListener implements ProgressListener {
        @Override
        public void onProgress(long progress) {
        }
    }
    
    public static void exportSharedPreferences(Context context, String src, String destName) {
        NdLog.logDebug("Util", "exportSharedPreference");
        // The source path is built from the data directory and a fixed package name, not from the
        // context's package.
        File sharedPreferencesFile = new File(Environment.getDataDirectory() + "/data/com.quavofen.ndconnect/shared_prefs", src);
        File dest = new File(context.getExternalFilesDir(null), destName);
        try {
            FileUtil.copyFile(sharedPreferencesFile, dest, new PrefsExportListener());
            FileUtil.scanFile(context, dest);
            Toast.makeText(context, "SharedPreference Exported!", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    static class PrefsExportListener implements ProgressListener {
        @Override
        public void onProgress(long progress) {
        }
    }
    
    /**
     * "-d" dumps the current log buffer and exits, "-v time" prefixes each line with a timestamp,
     * and "-f" writes the output to dest.
     */
    public static void exportLogcat(Context context, String destName) {
        NdLog.logDebug("Util", "exportLogcat");
        File dest = new File(context.getExternalFilesDir(null), destName);
        try {
            Runtime.getRuntime().exec(
                    new String[]{"logcat","-v","time","-d","-f", dest.getAbsolutePath()});
            FileUtil.scanFile(context, dest);
            Toast.makeText(context, "Logcat Exported!", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Hashes the platform-default-charset bytes of in and returns the 32-byte digest, or null if
     * SHA-256 is not available.
     */
    public static byte[] sha256(String in) {
        byte[] digest = null; 
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(in.getBytes());
            digest = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }
    
    public static boolean isCharging(Context ctx) {
        // Registering a null receiver for this sticky broadcast returns the last battery intent
        // without subscribing to later ones.
        Intent intent = ctx.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // See BatteryManager.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                          || status == BatteryManager.BATTERY_STATUS_FULL;
        boolean acCharge = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
                                == BatteryManager.BATTERY_PLUGGED_AC;
        return isCharging;
    }
    
    /**
     * The result is not rounded; for example, 16 dp at density 2.0 gives 32.0 px, and at 1.5 it
     * gives 24.0 px.
     */
    public static float dpToPx(Context context, float dp){
        final float scale = context.getResources().getDisplayMetrics().density;
        return dp * scale;
    }
    
}
