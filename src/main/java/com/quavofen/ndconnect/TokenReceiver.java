/*
 * Receiver that only logs the outcome of token registration: it reads the "sentTokenToServer" flag
 * from default shared preferences, defaulting to false, and logs success when the flag is true or
 * an error description otherwise. It changes no state on the activity it holds.
 */
package com.quavofen.ndconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.quavofen.ndconnect.util.NdLog;

class TokenReceiver extends BroadcastReceiver {
    final LauncherActivity activity;

    TokenReceiver(final LauncherActivity activity) {
        super(
        );

        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false)) {
            NdLog.logDebug("LauncherActivity", "Token retrieved and sent to server! You can now use gcmsender to send downstream messages to this app.");
        } 
        else {
            NdLog.logDebug("LauncherActivity", "An error occurred while either fetching the InstanceID token, sending the fetched token to the server or subscribing to the PubSub topic. Please try running the sample again.");
        }
    }
}
