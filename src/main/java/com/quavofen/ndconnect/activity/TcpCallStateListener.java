/*
 * Handles state and failure callbacks from a TcpProxyOverUdpCall for its FileListActivity. Every
 * state change is stored on the activity. State 5 points the activity's host and port at the local
 * proxy port, closes the call dialog, and either opens the remote or loads its files. States 6 and
 * 7 end the call.
 */
package com.quavofen.ndconnect.activity;

import com.quavofen.cloudclient.TcpProxyOverUdpCall;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.util.NdLog;

class TcpCallStateListener implements TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback {
	final FileListActivity activity;
	
	TcpCallStateListener(FileListActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void CallStateChangedCallback(TcpProxyOverUdpCall caller, int callState) {
		// Every state is recorded, including ones the switch ignores.
		activity.callState = callState;
		
		NdLog.logDebug("P2P", "P2P CallStateChangedCallback " + callState);
		 switch (callState) {
         case 5:
             NdLog.logInfo("P2P", "In call we can connect remote at port "
                     + caller.getProxyServerPort());

             // Later remote requests go to the proxy port on localhost that the call reports.
             activity.host = "localhost";
             activity.port = String.valueOf(caller.getProxyServerPort());
             activity.callProgressDialog.dismiss();
             // With the "dev" preference on, the title shows the associated device's name with "
             // P2P" added.
             if (activity.preferences.getBoolean("dev", false))
            	 activity.titleView.setText(DeviceManager.associatedList.get(activity.deviceIndex).device.name + " P2P");
             // A requestAction of 3 opens the remote at the proxy. Any other value loads the
             // remote file list.
             if(activity.requestAction == 3){
            	 activity.openRemote(activity.host, activity.port);
             }else{
            	 activity.loadRemoteFiles();
             }
             break;
         // States 6 and 7 are handled the same way, through onCallEnded.
         case 6:
             activity.onCallEnded();
             break;
         case 7:
    	 { 
             activity.onCallEnded();
    		 break;
    	 }
    	default: break;
         }
		 
	}

	
	@Override
	public void CallActionFailedCallback(TcpProxyOverUdpCall caller,
            int action, int state) {
		
		// The reported state is kept on the activity. The action code is only logged, since the
		// switch returns in every case.
		activity.callFailReason = state;
		NdLog.logWarn("P2P", "CallActionFailedCallback action: " + action + " reason: " + state);
		switch (action) {
		default:
			return;
		}
	}
}
