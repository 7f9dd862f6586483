/*
 * Relay call listener for the direct connection path, coordinated with the P2P call through
 * remoteFlag. Each state is stored in mqttFlag. On the in-call state it publishes the proxy
 * endpoint as deviceName and deviceId and calls onConnectionReady, unless remoteFlag is 5. On
 * failure or termination it hangs up the relay and then, depending on remoteFlag, reports the
 * failure, falls back to the P2P port, or raises an error.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.DialogUtils;

class RelayCallStateListener implements TcpProxyOverTcpRelayCallCallBack{

	final PixiRemoteActivity activity;
	
	RelayCallStateListener(PixiRemoteActivity activity) {
		this.activity = activity;
	}

	@Override
	public void CallStateChangedCallback(TcpProxyOverTcpRelayCall call, int state) {
		activity.mqttFlag = state;

		NdLog.logDebug("Relay", "Relay CallStateChangedCallback " + state);
		switch(state) {
		case 3:
			NdLog.logInfo("Relay", "In call we can connect remote at port " + call.getProxyServerPort());
			if (activity.remoteFlag == 5) {
				return;
			}
			activity.deviceName = "localhost";
			activity.deviceId = String.valueOf(call.getProxyServerPort());

			activity.connectingDialog.dismiss();
			activity.onConnectionReady();
			break;
		case 4:
			NdLog.logDebug("Debug", "P2P CallStateChangedCallback: TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_FAILED");
			activity.hangupRelay();
			// With remoteFlag 5 the P2P call carries the connection, so the failure is not reported.
			if (activity.remoteFlag == 5) {
				break;
			}

			activity.connectingDialog.dismiss();
			// The failure text uses the selected device's name and activity.reason, which is the
			// latest value stored by CallActionFailedCallback. Entries accumulate in logBuilder,
			// so the dialog also shows lines from earlier attempts.
			activity.logBuilder.append("Relay: " +String.format(activity.getString(R.string.connection_failed_msg),
					DeviceManager.associatedList.get(activity.selectedDevice).device.name, activity.reason));
			activity.logBuilder.append("\n");
			DialogUtils.showDialog(activity.context, activity.getString(R.string.connection_failed_title),
					activity.logBuilder.toString(), null);
			break;
		case 5:
			NdLog.logDebug("Debug", "P2P CallStateChangedCallback: TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_TERMINATED");
			activity.hangupRelay();

			// With remoteFlag 5 the endpoint falls back to the P2P call's proxy port, and with 7
			// an error is raised. Any other value only hangs up the relay.
			if (activity.remoteFlag == 5) {
				activity.setDeviceInfo("localhost", String.valueOf(activity.p2pCall.getProxyServerPort()));
			}
			else if (activity.remoteFlag == 7) {
				activity.onConnectionError();
			}
			break;
		}
	}

	@Override
	public void CallActionFailedCallback(TcpProxyOverTcpRelayCall call, int action, int reason) {
		activity.reason = reason;
		NdLog.logWarn("Relay", "Relay CallActionFailedCallback action " + action + " reason " + reason);

		// Only a dialog that is already showing is updated; reason 7, for example, shows the
		// connecting text followed by "(7)".
		if (activity.connectingDialog.isShowing()) {
			activity.connectingDialog.setMessage(activity.getString(R.string.connecting) + "(" + reason + ")");
		}
		switch(action) {
		default:
			break;
		}
	}
}
