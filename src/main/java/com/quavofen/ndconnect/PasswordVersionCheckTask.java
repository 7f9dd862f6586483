/*
 * getDeviceInfo runs on a worker thread with the activity's preference store, uuid, IP and port,
 * and the results are applied on the UI thread. An unauthorized response ends the screen with
 * result code -100. Other failures fall back to fixed values. A version string that is missing or
 * does not parse leaves both activity fields as they were.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import com.quavofen.ndconnect.command.InfoCommands;
import com.quavofen.ndconnect.util.FileSizeCalculator;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.DeviceInfo;

/**
 * Reads the device software version and sets passwordChanged and applyWithoutRestart from fixed version
 * thresholds.
 */
class PasswordVersionCheckTask extends AsyncTask<Void, Void, DeviceInfo> {
    final SettingsPasswordActivity activity;
    private boolean versionFailed;

    PasswordVersionCheckTask(SettingsPasswordActivity activity) {
        this.activity = activity;
    }

    protected DeviceInfo doInBackground(Void... voids) {
        return loadVersion(voids);
    }

    protected void onPostExecute(DeviceInfo result) {
        onVersionLoaded(result);
    }

    /**
     * versionFailed is the only field written on the worker thread, and it is read afterwards in
     * onVersionLoaded.
     */
    protected DeviceInfo loadVersion(Void... voids) {
        DeviceInfo info = null;
        try {
            info = new InfoCommands().getDeviceInfo(this.activity.preferenceStore, this.activity.storage.uuid, this.activity.ipAddress, this.activity.port);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e2) {
            e2.printStackTrace();
        } catch (UnauthorizedException e3) {
            this.versionFailed = true;
            e3.printStackTrace();
        }
        return info;
    }

    protected void onVersionLoaded(DeviceInfo info) {
        // A null result means the request failed. versionFailed separates a refused request from
        // IO or parse errors.
        if (info == null) {
            if (this.versionFailed) {
                this.activity.setResult(-100);
                this.activity.finish();
            } else {
                // IO and parse failures set passwordChanged false and applyWithoutRestart true
                // rather than keeping earlier values.
                this.activity.passwordChanged = false;
                this.activity.applyWithoutRestart = true;
            }
        } else {
            // Logging only: null fields print as "null" through string concatenation.
            NdLog.logDebug("SettingsPWActivity", "api: " + info.api);
            NdLog.logDebug("SettingsPWActivity", "software: " + info.software);
            NdLog.logDebug("SettingsPWActivity", "build: " + info.build);
            if (info.software != null) {
                Version v = FileSizeCalculator.parseVersion(info.software);
                if (v != null) {
                    // For example, "2.0.400" sets passwordChanged true and applyWithoutRestart false, while
                    // "2.0.453" or later sets both true.
                    this.activity.passwordChanged = FileSizeCalculator.isGreaterOrEqual(v, FileSizeCalculator.parseVersion("2.0.391"));
                    this.activity.applyWithoutRestart = FileSizeCalculator.isGreaterOrEqual(v, FileSizeCalculator.parseVersion("2.0.453"));
                }
            }
        }
        super.onPostExecute(info);
    }
}
