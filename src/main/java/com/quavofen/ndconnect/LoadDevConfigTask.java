/*
 * Loads the device's debug setting in the background and applies it to the activity's switch
 * without the switch's listener seeing the change. loadConfig returns getDebugInfo's result, or
 * null after a caught exception, and flags an UnauthorizedException. applyConfig enables the
 * switch, detaches its listener, and sets it from the value: checked for "1", unchecked for "0".
 * It then reattaches the activity's listener. A null result with the flag set returns -100 and
 * finishes.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.ndconnect.command.SystemCommands;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.DebugInfo;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class LoadDevConfigTask extends AsyncTask<Void, Void, DebugInfo> {
    final SettingsDevActivity activity;
    private boolean unauthorized;

    LoadDevConfigTask(SettingsDevActivity settingsdevactivity) {
        activity = settingsdevactivity;
    }

    protected DebugInfo loadConfig(Void avoid[]) {
        SystemCommands systemcommands;
        systemcommands = new SystemCommands();
        
        try {
            return systemcommands.getDebugInfo(activity.helper, 
                    activity.storage.uuid, 
                    activity.deviceIp, 
                    activity.devicePort);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (UnauthorizedException e) {
            unauthorized = true;
            e.printStackTrace();
        }
        return null;
    }

    protected void applyConfig(DebugInfo info) {
        
        if (info != null) {
            activity.adbSwitch.setEnabled(true);
            // Detaching the listener stops setChecked from reaching checkedListener, which would
            // otherwise treat this programmatic change like a user toggle.
            activity.adbSwitch.setOnCheckedChangeListener(null);
            
            // A value other than "0" or "1" leaves the switch state as it was, though it is still
            // enabled.
            if (info.value.equals("0")) {
                activity.adbSwitch.setChecked(false);
            }
            else if (info.value.equals("1")) {
                activity.adbSwitch.setChecked(true);
            }
            
            activity.adbSwitch.setOnCheckedChangeListener(activity.checkedListener);
        }
        else {
            // A null result without the unauthorized flag shows nothing, and the switch keeps its
            // previous enabled state and check state.
            if (unauthorized) {
                activity.setResult(-100);
                activity.finish();
            }
        }
        super.onPostExecute(info);
    }

    protected DebugInfo doInBackground(Void... params) {
        return loadConfig(params);
    }

    protected void onPostExecute(DebugInfo result) {
        applyConfig(result);
    }
}
