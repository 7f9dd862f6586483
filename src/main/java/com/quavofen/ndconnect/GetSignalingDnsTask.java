/*
 * Reads the device's signaling DNS name in the background and shows it on the DNS settings screen.
 * fetchSignalingDns calls getSignalingDns with the activity's helper, stored uuid, device name and
 * id, and logs the value; after any caught exception dns stays null. onSignalingDnsFetched
 * dismisses the dialog and, unless the task was cancelled, handles the value. A non-null name goes
 * to showDeviceDns, after which the radio group is refreshed from the activity's deviceDns and
 * appDns; a null shows a failure message.
 */
package com.quavofen.ndconnect;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.quavofen.ndconnect.command.SystemCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class GetSignalingDnsTask extends AsyncTask<Void, Void, String> {
    final SettingsDevDNSActivity activity;
    private final ProgressDialog progress;

    public GetSignalingDnsTask(SettingsDevDNSActivity activity) {
        this.activity = activity;
        progress = new ProgressDialog(activity.context, 0);
        progress.setMessage("Get Signaling DNS");
        progress.setCanceledOnTouchOutside(false);
        progress.setCancelable(true);
        progress.setOnCancelListener(new GetSignalingDnsCancelListener(this));
    }

    /**
     * No unauthorized flag is kept here. An UnauthorizedException therefore ends in the same null
     * result and failure dialog as an IO or parse error.
     */
    protected String fetchSignalingDns(Void params[]) {
        String dns = null;
        SystemCommands systemcommands;
        systemcommands = new SystemCommands();
        
        try {
            dns = systemcommands.getSignalingDns(activity.helper, activity.storage.uuid, 
                    activity.deviceName, activity.deviceId);
            NdLog.logDebug("SettingsDevDNS", "get_signaling_dns():" + dns);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (UnauthorizedException e) {
            e.printStackTrace();
        }
        return dns;
    }

    protected void onPreExecute() {
        progress.show();
        super.onPreExecute();
    }

    protected String doInBackground(Void params[]) {
        return fetchSignalingDns(params);
    }

    protected void onSignalingDnsFetched(String dns) {
        progress.dismiss();
        NdLog.logDebug("SettingsDevDNS", "GetSignalingDNS::onPostExecute(): " + dns);
        
        if (!isCancelled())
            if (dns != null) {
                // Every branch passes dns to showDeviceDns, so any non-null name is shown, whether
                // or not it matches one of the listed names.
                if ("signaling.device-cloud.example".equals(dns)) {
                    activity.showDeviceDns(dns);
                }
                else if ("signaling.device-cloud.example".equals(dns)) {
                    activity.showDeviceDns(dns);
                }
                else if ("newsignaling.device-cloud.example".equals(dns)) {
                    activity.showDeviceDns(dns);
                }
                else {
                    activity.showDeviceDns(dns);
                }
                // Runs after showDeviceDns, so the radio group is refreshed in the same UI pass
                // using the activity's current deviceDns and appDns values.
                activity.updateRadioGroup(activity.deviceDns, activity.appDns);
            }
            else {
                DialogUtils.showDialog(activity.context, "", "Failed to get device DNS setting", null);
            }
    }

    protected void onPostExecute(String dns) {
        onSignalingDnsFetched(dns);
    }
}
