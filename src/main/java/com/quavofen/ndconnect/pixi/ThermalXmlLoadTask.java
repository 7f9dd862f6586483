package com.quavofen.ndconnect.pixi;

import android.os.AsyncTask;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.command.InfoCommands;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.DeviceInfo;

/**
 * Fetches device info for the key in params[0] off the UI thread. The result's software version is stored as the firmware version
 * on the matching DeviceManager.associatedList entry.
 */
class ThermalXmlLoadTask extends AsyncTask<String, Integer, DeviceInfo> {
    private String deviceKey;
    final PixiThermalActivity activity;

    ThermalXmlLoadTask(PixiThermalActivity activity) {
        this.activity = activity;
    }

    @Override
    protected DeviceInfo doInBackground(String... params) {
        DeviceInfo config = this.fetchDeviceConfig(params);
        return config;
    }

    /**
     * An unknown key, or an IO, XML or authorization failure, returns null, which
     * applyDeviceConfig ignores.
     */
    protected DeviceInfo fetchDeviceConfig(String... params) {
        try {
            this.deviceKey = params[0];
            String devKey = this.deviceKey;
            int deviceIndex = this.activity.deviceList.indexOfDevice(devKey);
            if (deviceIndex != -1) {
                InfoCommands infoCommand = new InfoCommands();
                return infoCommand.getDeviceInfo(this.activity.connectionHelper,
                        devKey, this.activity.ip, this.activity.port);
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        } catch (XmlPullParserException exception) {
            exception.printStackTrace();
        } catch (UnauthorizedException exception) {
            exception.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(DeviceInfo info) {
        applyDeviceConfig(info);
    }

    /**
     * Runs on the UI thread. The index is looked up again rather than reused, so the key still
     * maps to the right entry. Null info or version leave the entry unchanged.
     */
    protected void applyDeviceConfig(DeviceInfo info) {
        if (info != null && info.software != null) {
            int deviceIndex = this.activity.deviceList.indexOfDevice(deviceKey);
            if (deviceIndex != -1) {
                DeviceManager.associatedList.get(deviceIndex).firmwareVersion = info.software;
            }
        }

        super.onPostExecute(info);
    }
}
