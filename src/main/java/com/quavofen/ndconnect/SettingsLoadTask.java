/*
 * Reads the guest access setting from the device on a worker thread and mirrors it in the main
 * activity's share switch. The listener is removed while the switch is set, so this programmatic
 * change never reaches shareSwitchListener, and is then reattached. Only "0" and "1" change the
 * switch; any other value only enables it. A refused request shows the permission-denied message,
 * while other failures leave the switch untouched.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import com.quavofen.ndconnect.command.SecurityCommands;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.GuestAccessInfo;

class SettingsLoadTask extends AsyncTask<Void, Void, GuestAccessInfo> {
    private boolean fetchFailed;
    final SettingsMainActivity activity;

    SettingsLoadTask(SettingsMainActivity activity) {
        this.activity = activity;
    }

    protected GuestAccessInfo doInBackground(Void... voids) {
        return fetchSettings(voids);
    }

    protected void onPostExecute(GuestAccessInfo result) {
        onSettingsFetched(result);
    }

    protected GuestAccessInfo fetchSettings(Void... voids) {
        GuestAccessInfo guestAccess = null;
        try {
            guestAccess = new SecurityCommands().getGuestAccess(this.activity.settingsHelper, this.activity.deviceUuid, this.activity.ip, this.activity.port);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e2) {
            e2.printStackTrace();
        } catch (UnauthorizedException e3) {
            this.fetchFailed = true;
            e3.printStackTrace();
        }
        return guestAccess;
    }

    protected void onSettingsFetched(GuestAccessInfo result) {
        if (result == null) {
            if (this.fetchFailed) {
                this.activity.showPermissionDenied();
            }
        } else {
            this.activity.shareSwitch.setEnabled(true);
            this.activity.shareSwitch.setOnCheckedChangeListener(null);
            // result.value must not be null, because equals is called on it.
            if (result.value.equals("0")) {
                this.activity.shareSwitch.setChecked(false);
            } else if (result.value.equals("1")) {
                this.activity.shareSwitch.setChecked(true);
            }
            this.activity.shareSwitch.setOnCheckedChangeListener(this.activity.shareSwitchListener);
        }
        super.onPostExecute(result);
    }
}
