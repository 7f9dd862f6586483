/*
 * Turns connectivity broadcasts into connection actions on the activity. When the network goes
 * from down to connected, connectRemote runs with the current connectMode. When all connectivity
 * is lost, every call is hung up and an error is reported. The shared activity fields
 * thermalSupported and retryInterval let repeated broadcasts of the same condition pass without
 * effect.
 */
package com.quavofen.ndconnect.pixi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quavofen.ndconnect.util.NdLog;

// Handler for the network connectivity changes
class NetworkChangeReceiver extends BroadcastReceiver{

	final PixiRemoteActivity activity;
	
	NetworkChangeReceiver(PixiRemoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that carry no extras are ignored, even connectivity ones.
		if(intent == null || intent.getExtras() == null)
			return;
		
		String action = intent.getAction();
		if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			NdLog.logInfo("Debug", "CONNECTIVITY_CHANGE");
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			// thermalSupported records whether the network was last seen connected, so
			// connectRemote runs only on a change from down to up.
			if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
				if (!activity.thermalSupported) {
					activity.thermalSupported = true;
					NdLog.logInfo("Debug", "Network " + info.getTypeName() + " connected");
					
					// retryInterval keeps the ConnectivityManager type of the connected network. A
					// later switch of type, say Wi-Fi to mobile, is then only logged and recorded,
					// with no reconnect.
					activity.retryInterval = info.getType();
					
					activity.connectRemote(activity.connectMode);
				} else if (activity.retryInterval != info.getType()) {
					NdLog.logInfo("Debug", "Network " + info.getTypeName() + " connected");
					activity.retryInterval = info.getType();
				}
			} else {
				// A null or not-connected active network on its own does nothing. The calls are
				// torn down only when the broadcast flags no connectivity at all.
				boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if (noConnectivity) {
					if (activity.thermalSupported) {
						NdLog.logWarn("Debug", "There's no network connectivity");
						activity.thermalSupported = false;
						
						activity.hangupP2p();
						activity.hangupRelay();
						activity.hangupMqttP2p();
						activity.hangupMqttRelay();
						
						activity.onConnectionError();
					}
				}
			}
		}
	}
	
}
