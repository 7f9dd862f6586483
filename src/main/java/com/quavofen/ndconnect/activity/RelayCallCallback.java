package com.quavofen.ndconnect.activity;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;

class RelayCallCallback implements TcpProxyOverTcpRelayCallCallBack {

	final FileListActivity activity;

	RelayCallCallback(FileListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void CallStateChangedCallback(TcpProxyOverTcpRelayCall call, int callState) {
		// Stored before the switch, so the activity sees every state, including unhandled ones.
		// callState holds the P2P call's state, which the check below reads.
		activity.lastState = callState;
		NdLog.logDebug("Relay", "Relay CallStateChangedCallback "
				+ callState);
		switch (callState) {
		case 3:
			NdLog.logInfo("Relay",
					"In call we can connect remote at port " + call.getProxyServerPort());
			// When the P2P call is already in call (5), a late state 3 neither starts a session
			// nor dismisses the progress dialog.
			if (activity.callState != 5) {
				activity.relayHost = "localhost";
				// The session then targets the local proxy, for example "localhost" on port
				// "40000".
				activity.relayPort = String.valueOf(call.getProxyServerPort());
				activity.progressDialog.dismiss();
				if (activity.preferences.getBoolean("dev", false)) {
					activity.titleView.setText(
							DeviceManager.associatedList.get(activity.deviceIndex).device.name + " Relay");
				}
				activity.startSession();
			}
			break;
		case 4:
			activity.closeConnection();
			// A P2P call in call (5) carries the session, so the relay's failure is not reported.
			if (activity.callState != 5) {
				activity.progressDialog.dismiss();
				// errorCode holds the last reason reported by CallActionFailedCallback, or its
				// earlier value if none came.
				DialogUtils.showDialog(activity.dialogContext, activity.getString(R.string.connection_failed_title),
						String.format(activity.getString(R.string.connection_failed_msg),
								DeviceManager.associatedList.get(activity.deviceIndex).device.name, activity.errorCode),
						null);
			}
			break;
		case 5:
			activity.closeConnection();
			break;
		default:
			break;
		}
	}

	@Override
	public void CallActionFailedCallback(TcpProxyOverTcpRelayCall call, int action, int reason) {
		// Kept so that a later state 4 dialog can show this reason.
		activity.errorCode = reason;
		NdLog.logWarn("Relay",
				"Relay CallActionFailedCallback action " + action
				+ " reason " + reason);
		if (activity.progressDialog.isShowing()) {
			activity.progressDialog.setMessage(
					activity.getString(R.string.connecting) + "(" + reason + ")");
		}
		// No action is handled, so this always returns.
		switch (action) {
		default:
			return;
		}
	}

}
